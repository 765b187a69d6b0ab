/*
 * Checks the online firmware list, which fetches the files that fit a device's model, area and
 * rom. It downloads the chosen file into the OTA folder and returns the file's path as the
 * activity result, which UpgradeActivity then lists. Other tests cover a missing network and a
 * server without an index.
 */
package com.quavidex.cchipamaota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidex.cchipamaota.AppTestBase;
import com.quavidex.cchipamaota.R;
import com.quavidex.cchipamaota.standin.FirmwareServerStandIn;
import com.quavidex.cchipamaota.utils.Constants;
import com.quavidex.cchipamaota.utils.FileUnit;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OnlineFilesActivityTest extends AppTestBase {

    /**
     * Opens the list directly for an S3266 in area eu at rom 12, without going through
     * UpgradeActivity.
     */
    private OnlineFilesActivity onlineFiles() {
        Intent intent = new Intent(app, OnlineFilesActivity.class)
                .putExtra(Constants.INTENT_DEVICE_AREA, "eu")
                .putExtra(Constants.INTENT_DEVICE_TYPE, "S3266")
                .putExtra(Constants.INTENT_ROM_VERSION, "12");
        return launch(OnlineFilesActivity.class, intent);
    }

    @Test
    public void onlineButtonListsFittingFilesAndDownloadsTheChosenOne() throws Exception {
        serve(FirmwareServerStandIn.FIRMWARE);
        // Removes any earlier download so that the bytes compared below are freshly written.
        new File(FileUnit.getOTAFilePath(), "S3266-13_us.bin").delete();
        AmazonAlexaActivity assistant = connect(speaker3266());
        assistant.findViewById(R.id.btn_skip).performClick();
        UpgradeActivity screen = launch(UpgradeActivity.class, started(assistant, UpgradeActivity.class));
        waitFor("the device version", () -> "6630".equals(text(screen, R.id.tv_DeviceVersion)));

        screen.findViewById(R.id.tv_online).performClick();
        Intent online = started(screen, OnlineFilesActivity.class);
        OnlineFilesActivity list = launch(OnlineFilesActivity.class, new Intent(online));
        RecyclerView files = list.findViewById(R.id.lv_file_list);
        // Waits for the row view as well as the adapter count, because getChildAt(0) needs the
        // layout pass to be done.
        waitFor("the online list", () -> files.getAdapter().getItemCount() == 1 && files.getChildCount() == 1);
        assertEquals("S3266-13_us.bin", ((TextView) files.getChildAt(0).findViewById(R.id.tv_file_name)).getText());

        files.getChildAt(0).performClick();
        list.findViewById(R.id.online_file).performClick();
        waitFor("the download", list::isFinishing);
        // The list finishes with result code 15 and the file's path in EXTRA_FILENAME; its bytes
        // must equal the served firmware/S3266-13_us.bin.
        assertEquals(15, shadowOf(list).getResultCode());
        File downloaded = new File(shadowOf(list).getResultIntent().getStringExtra(Constants.EXTRA_FILENAME));
        assertEquals(new File(FileUnit.getOTAFilePath(), "S3266-13_us.bin"), downloaded);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(FirmwareServerStandIn.FIRMWARE, "firmware/S3266-13_us.bin").toPath()),
                Files.readAllBytes(downloaded.toPath())));

        // Hands the list's result back to the upgrade screen for the original request; its local
        // list must then show the new file first.
        shadowOf(screen).receiveResult(online, 15, shadowOf(list).getResultIntent());
        ListView local = screen.findViewById(R.id.lv_files);
        assertEquals("S3266-13_us.bin", local.getAdapter().getItem(0));
    }

    @Test
    public void noNetworkShowsTheErrorViewThatATapHides() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the error view must show as soon as the list opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OnlineFilesActivity list = onlineFiles();
        View error = list.findViewById(R.id.rl_neterror);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void serverErrorLeavesTheListEmptyAndConfirmWithNothingPickedCloses() throws Exception {
        // The empty folder holds no index, so the request fails while the progress dialog is up,
        // and the list stays empty.
        File empty = Files.createTempDirectory("firmware").toFile();
        serve(empty);
        OnlineFilesActivity list = onlineFiles();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("the request to fail", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.lv_file_list)).getAdapter().getItemCount());

        // Confirming with no file picked finishes with no result intent, so the caller gets
        // nothing to list.
        list.findViewById(R.id.online_file).performClick();
        assertTrue(list.isFinishing());
        assertEquals(null, shadowOf(list).getResultIntent());
    }
}
