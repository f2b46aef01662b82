package com.SoldeLor.nl100.net.response;

/** Reply of URL_CHECK_UPDATE: the newest version of the app and its file path. */
public class UpdateResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private AppBean app;

        public AppBean getApp() {
            return app;
        }
    }

    public static class AppBean {
        private String versions;
        private String path;

        public String getVersions() {
            return versions;
        }

        /** Relative to SdkConstants.ROOT_URL_FILE. */
        public String getPath() {
            return path;
        }
    }
}
