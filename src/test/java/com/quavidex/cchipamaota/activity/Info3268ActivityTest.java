/*
 * Drives the 3268 info screen and the update screen against a SpeakerStandIn and served firmware
 * files. The info screen reads the speaker's versions, fetches ota/update3268.json and offers a
 * newer MCU file, and OTAFunctionActivity downloads that file and sends it to the speaker. Tests
 * reach these screens through connect and skip, or open the update screen directly with a file
 * name and length. The speaker field lets a test change how the speaker behaves after connecting,
 * and read its versions after an update.
 */
package com.quavidex.cchipamaota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavidex.cchipamaota.AppTestBase;
import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.dialog.DownloadFailDialogFragment;
import com.quavidex.cchipamaota.dialog.UpdateDialogFragment;
import com.quavidex.cchipamaota.manager.DeviceCommand;
import com.quavidex.cchipamaota.manager.SppManager;
import com.quavidex.cchipamaota.standin.FirmwareServerStandIn;
import com.quavidex.cchipamaota.standin.SpeakerStandIn;
import com.quavidex.cchipamaota.utils.Constants;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Info3268ActivityTest extends AppTestBase {
    private SpeakerStandIn speaker;

    /**
     * Follows the user's path: connect, tap skip on the assistant screen, then launch the info
     * screen from the intent that skip started.
     */
    private Info3268Activity infoScreen() throws Exception {
        speaker = speaker3268();
        AmazonAlexaActivity assistant = connect(speaker);
        assistant.findViewById(R.id.btn_skip).performClick();
        return launch(Info3268Activity.class, started(assistant, Info3268Activity.class));
    }

    /**
     * Opens the update screen without going through the info screen; the length travels as a
     * string, as in the "300" extra checked below.
     */
    private OTAFunctionActivity otaFunction(String file, String length) {
        Intent intent = new Intent(app, OTAFunctionActivity.class)
                .putExtra(Constants.INTENT_ONLINE_FILE, file)
                .putExtra(Constants.INTENT_ONLINE_FILE_LENGTH, length);
        return launch(OTAFunctionActivity.class, intent);
    }

    @Test
    public void showsVersionsAndUpdatesMcuThenOffersDspAfterReconnect() throws Exception {
        serve(FirmwareServerStandIn.FIRMWARE);
        Info3268Activity screen = infoScreen();
        assertEquals("V1.0", text(screen, R.id.tv_app_version));
        assertEquals("WCP032-11_MCU_V3\nWCP032-7_DSP_V2", text(screen, R.id.tv_device_version));
        assertEquals("Room Speaker 9A0B", text(screen, R.id.tv_title));
        // The new badge appears only once the index has arrived, so the test polls for it.
        waitFor("new", () -> screen.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.lay_update).performClick();
        // Runs the main looper's pending work so the dialog fragment added by the click is
        // attached before it is looked up.
        idle(0);
        UpdateDialogFragment ask = dialog(screen, UpdateDialogFragment.class);
        // The speaker runs rom 11 (WCP032-11_MCU_V3), and the index offers rom 13 of the same
        // model and version, so that file is named.
        assertEquals("WCP032-13_MCU_V3.bin", ((TextView) ask.getView().findViewById(R.id.tv_new_version)).getText());
        ask.getView().findViewById(R.id.tv_done).performClick();
        Intent intent = started(screen, OTAFunctionActivity.class);
        assertEquals("300", intent.getStringExtra(Constants.INTENT_ONLINE_FILE_LENGTH));
        assertTrue(intent.getBooleanExtra(Constants.INTENT_3268_BOTH, false));

        OTAFunctionActivity update = launch(OTAFunctionActivity.class, intent);
        assertEquals("Room Speaker 9A0B", text(update, R.id.tv_title));
        waitFor("the update to end", () -> update.findViewById(R.id.lay_success).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.tip_3268_success_both) + "\nWCP032-13_MCU_V3", text(update, R.id.tv_tip_success));
        // The speaker itself now reports the new MCU version, so the file really reached it.
        assertEquals("WCP032-13_MCU_V3", speaker.getMcuVersion());
        update.findViewById(R.id.iv_left).performClick();
        assertTrue(update.isFinishing());

        SppManager.getInstance().disconnect();
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds a throwaway folder that holds only ota/update3268.json, so the screen sees exactly
     * the given index.
     */
    private void serveIndex(String json) throws Exception {
        File folder = Files.createTempDirectory("firmware").toFile();
        new File(folder, "ota").mkdir();
        Files.write(new File(folder, "ota/update3268.json").toPath(), json.getBytes());
        serve(folder);
    }

    @Test
    public void nothingNewerShowsTheToastDialogAndSendsNothing() throws Exception {
        // The index lists the speaker's own MCU file, an MCU file of version 4 where the speaker
        // has 3, and a DSP file older than the speaker's rom 7; none of them may be offered.
        serveIndex("{\"updates\":[{\"device\":\"WCP032\",\"version\":\"3\","
                + "\"file\":[\"WCP032-11_MCU_V3.bin\",\"WCP032-14_MCU_V4.bin\",\"WCP032-6_DSP_V2.bin\"],\"filesize\":[\"1\",\"1\",\"1\"]}]}");
        Info3268Activity screen = infoScreen();
        // Constants.dialog is shared static state that turns null once the loading dialog closes,
        // which marks that the index has been handled.
        waitFor("the index", () -> Constants.dialog == null);
        assertEquals(View.GONE, screen.findViewById(R.id.tv_new).getVisibility());

        screen.findViewById(R.id.lay_update).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, dialog(screen, UpdateDialogFragment.class));
        // The plain dialog shown in place of the update dialog must close itself within 2000 ms.
        idle(2000);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void indexWithoutTheModelClosesTheLoadingDialog() throws Exception {
        // The only entry is for model S3266, so nothing fits WCP032, yet the loading dialog must
        // still close.
        serveIndex("{\"updates\":[{\"device\":\"S3266\",\"version\":\"1\",\"file\":[\"S3266-13_us.bin\"],\"filesize\":[\"64\"]}]}");
        Info3268Activity screen = infoScreen();
        waitFor("the loading dialog to close", () -> Constants.dialog == null);
        assertEquals(View.GONE, screen.findViewById(R.id.tv_new).getVisibility());
    }

    @Test
    public void speakerThatCannotUpdateEndsInFail() throws Exception {
        serve(FirmwareServerStandIn.FIRMWARE);
        connect(speaker = speaker3268());
        // The start command goes out before takesUpdate is cleared; the test then expects the
        // cannot tip and the MCU version still at rom 11.
        SppManager.getInstance().writeOTAIdentify(DeviceCommand.start3268OTA());
        speaker.takesUpdate = false;
        OTAFunctionActivity update = otaFunction("WCP032-13_MCU_V3.bin", "300");
        waitFor("the fail view", () -> update.findViewById(R.id.lay_fail).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.tip_3268_cannot), text(update, R.id.tv_tip_fail));
        assertEquals("WCP032-11_MCU_V3", speaker.getMcuVersion());
    }

    @Test
    public void shortDownloadShowsDownloadFailWhoseDoneCloses() throws Exception {
        serve(FirmwareServerStandIn.FIRMWARE);
        connect(speaker3268());
        // A length of 301, one more than the 300 the index gives for this file, makes the download
        // count as failed, so the updating view never shows.
        OTAFunctionActivity update = otaFunction("WCP032-13_MCU_V3.bin", "301");
        waitFor("the download fail dialog", () -> dialog(update, DownloadFailDialogFragment.class) != null);
        assertEquals(View.GONE, update.findViewById(R.id.lay_updating).getVisibility());
        dialog(update, DownloadFailDialogFragment.class).getView().findViewById(R.id.tv_done).performClick();
        assertTrue(update.isFinishing());
    }
}
