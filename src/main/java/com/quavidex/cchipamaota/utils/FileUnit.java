package com.quavidex.cchipamaota.utils;

import com.quavidex.cchipamaota.AMAOTAApplication;

import java.io.File;

public class FileUnit {

    /**
     * The folder of firmware files: the app's external files folder "OTA", where downloads go
     * and where .bin files can be copied by hand.
     */
    public static String getOTAFilePath() {
        File folder = new File(AMAOTAApplication.getInstance().getExternalFilesDir(null), "OTA");
        folder.mkdirs();
        return folder.getPath();
    }
}
