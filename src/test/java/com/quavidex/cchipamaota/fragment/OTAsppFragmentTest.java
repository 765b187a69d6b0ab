/*
 * Runs 3266 upgrades through UpgradeActivity and its OTAsppFragment. Images written into the OTA
 * folder appear in the file list when they fit the speaker. The upgrade sends them block by block
 * over SPP to a SpeakerStandIn and ends in a success dialog, a fail dialog with a reason, or a
 * toast. A test can set the speaker field before openUpgradeScreen to change how the speaker
 * answers; screen holds the upgrade screen for the helpers.
 */
package com.quavidex.cchipamaota.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.quavidex.cchipamaota.AppTestBase;
import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.activity.AmazonAlexaActivity;
import com.quavidex.cchipamaota.activity.UpgradeActivity;
import com.quavidex.cchipamaota.dialog.FailDialogFragment;
import com.quavidex.cchipamaota.dialog.SuccessDialogFragment;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.standin.SpeakerStandIn;
import com.quavidex.cchipamaota.utils.FileUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OTAsppFragmentTest extends AppTestBase {
    private SpeakerStandIn speaker;
    private UpgradeActivity screen;

    /** A 3266 image of four 16-byte blocks: version hi/lo at 5/4, SSSS, rom at 14. */
    static byte[] image(int versionHi, int rom) {
        // For example, image(0x67, 13) reads as version 6730 (high byte 0x67, then the fixed low
        // byte 0x30) and rom 13. Bytes 16 to 63 hold their own offsets, so the data blocks are not
        // all zero.
        byte[] image = new byte[64];
        image[4] = 0x30;
        image[5] = (byte) versionHi;
        image[6] = 4;
        System.arraycopy("SSSS".getBytes(), 0, image, 8, 4);
        image[14] = (byte) rom;
        for (int i = 16; i < image.length; i++) {
            image[i] = (byte) i;
        }
        return image;
    }

    static void write(String name, byte[] content) throws IOException {
        try (FileOutputStream output = new FileOutputStream(new File(FileUnit.getOTAFilePath(), name))) {
            output.write(content);
        }
    }

    @Before
    public void emptyTheOtaFolder() {
        // Each test starts from an empty OTA folder, because the list counts asserted below would
        // include files left by earlier tests.
        for (File old : new File(FileUnit.getOTAFilePath()).listFiles()) {
            old.delete();
        }
    }

    private void openUpgradeScreen() throws Exception {
        // A speaker the test has already prepared is kept; only when there is none is a default
        // 3266 speaker made.
        if (speaker == null) {
            speaker = speaker3266();
        }
        AmazonAlexaActivity assistant = connect(speaker);
        assistant.findViewById(R.id.btn_skip).performClick();
        screen = launch(UpgradeActivity.class, started(assistant, UpgradeActivity.class));
    }

    private void pickAndUpgrade() throws Exception {
        ListView files = screen.findViewById(R.id.lv_files);
        waitFor("the file list", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        // Picks row 0 through the list's item-click path, as a tap would.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        screen.findViewById(R.id.tv_upgrade).performClick();
    }

    private void sendEveryBlockToASpeakerThatGivesNoResult() throws Exception {
        speaker = speaker3266();
        // With no image result, the speaker answers nothing after the last block; the link-loss
        // and timeout tests build on this.
        speaker.imageResult = null;
        write("S3266-13_us.bin", image(0x67, 13));
        openUpgradeScreen();
        pickAndUpgrade();
        // Progress 100 marks that every block has been sent.
        waitFor("the last block", () -> ((android.widget.ProgressBar) screen.findViewById(R.id.pb_progress)).getProgress() == 100);
    }

    private CharSequence failTip() {
        return ((TextView) dialog(screen, FailDialogFragment.class).getView().findViewById(R.id.tv_tip)).getText();
    }

    @Test
    public void upgradeSendsTheFittingFileAndEndsInSuccess() throws Exception {
        // Six files, of which only S3266-13_us.bin is expected to be listed. The others differ in
        // area (eu), have the device's own rom 12, have a .txt extension, name model S7777, or
        // carry no area.
        write("S3266-13_us.bin", image(0x67, 13));
        write("S3266-13_eu.bin", image(0x67, 13));
        write("S3266-12_us.bin", image(0x67, 12));
        write("S3266-14_us.txt", image(0x67, 14));
        write("S7777-14_us.bin", image(0x67, 14));
        write("S3266-14.bin", image(0x67, 14));
        openUpgradeScreen();
        waitFor("the device version", () -> text(screen, R.id.tv_DeviceVersion).equals("6630"));
        assertEquals("12", text(screen, R.id.tv_DeviceRomVersion));
        assertEquals(ADDRESS, text(screen, R.id.tv_address));

        ListView files = screen.findViewById(R.id.lv_files);
        waitFor("the list", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        assertEquals("S3266-13_us.bin", files.getAdapter().getItem(0));
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        // The picked header gives version 6730 and rom 13, against the device's 6630 and 12.
        assertEquals("6730", text(screen, R.id.tv_OTAVersion));
        assertEquals("13", text(screen, R.id.tv_OTARomVersion));
        assertTrue(screen.findViewById(R.id.tv_upgrade).isEnabled());

        screen.findViewById(R.id.tv_upgrade).performClick();
        waitFor("the success dialog", () -> dialog(screen, SuccessDialogFragment.class) != null);
        dialog(screen, SuccessDialogFragment.class).getView().findViewById(R.id.tv_done).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void speakersBadResultShowsTheFailDialog() throws Exception {
        speaker = speaker3266();
        // A result of 0 from the speaker counts as a failed image.
        speaker.imageResult = 0;
        write("S3266-13_us.bin", image(0x67, 13));
        openUpgradeScreen();
        pickAndUpgrade();
        waitFor("the fail dialog", () -> dialog(screen, FailDialogFragment.class) != null);
        assertEquals("Fail! Please reboot device", failTip());
    }

    @Test
    public void linkLostDuringTheUpgradeShowsTheDisconnectFail() throws Exception {
        sendEveryBlockToASpeakerThatGivesNoResult();
        // Closing the socket's input stream after the last block cuts the link while the screen is
        // waiting for a result.
        SppManager.getInstance().getBtSocket().getInputStream().close();
        waitFor("the fail dialog", () -> dialog(screen, FailDialogFragment.class) != null);
        assertEquals("disconect with device", failTip());
    }

    @Test
    public void sameVersionStopsWithItsToast() throws Exception {
        // Version byte 0x66 makes the file read 6630, the device's own version, so the upgrade
        // stops even though its rom (13 against 12) is newer.
        write("S3266-13_us.bin", image(0x66, 13));
        openUpgradeScreen();
        pickAndUpgrade();
        assertEquals("rom version the same", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.tv_upgrade).isEnabled() && dialog(screen, SuccessDialogFragment.class) != null);
    }

    @Test
    public void noVersionWithinFourSecondsToastsAlsoAfterRefresh() throws Exception {
        speaker = speaker3266();
        speaker.answers3266Version = false;
        openUpgradeScreen();
        // There is no toast at the start; the version wait toasts at 4000 ms, and the refresh
        // starts a second wait that gives a second toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        idle(4000);
        assertEquals("Get Device Version Fail", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.lay_right).performClick();
        idle(4000);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void noResultWithinEightSecondsOfTheLastBlockFails() throws Exception {
        sendEveryBlockToASpeakerThatGivesNoResult();
        // A real 200 ms passes first; then the looper clock moves 7900 ms with no fail dialog, and
        // 100 ms more brings the timeout dialog at 8000 ms.
        Thread.sleep(200);
        idle(7900);
        assertEquals(null, dialog(screen, FailDialogFragment.class));
        idle(100);
        assertEquals("Timeout! some thing wrong, disconect with device", failTip());
    }
}
