package com.quavidex.cchipamaota.bean;

import java.util.List;

/**
 * The firmware index, as Gson reads it: {"updates": [{"device", "version", "file": [...],
 * "filesize": [...]}]}, with filesize[i] the length in bytes of file[i].
 */
public class OnlineFileBean {
    private List<UpdatesBean> updates;

    public List<UpdatesBean> getUpdates() {
        return updates;
    }

    public static class UpdatesBean {
        private String device;
        private String version;
        private List<String> file;
        private List<String> filesize;

        public String getDevice() {
            return device;
        }

        public String getVersion() {
            return version;
        }

        public List<String> getFile() {
            return file;
        }

        public List<String> getFilesize() {
            return filesize;
        }

        @Override
        public String toString() {
            return device + " " + version + " " + file;
        }
    }
}
