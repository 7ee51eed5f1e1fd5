/*
 * Models the request body as four nested sections. Setters exist only for the values changed per
 * request, and getters expose only the sections whose contents are changed. A Geo is reached
 * through both Device and User.
 */
package com.taldatec.kwai.n;

/**
 * Request body sent to the ad server. Gson fills it from Const.testJsonData, so every key of that
 * template is a field here; KWAdManager.getPostData then overwrites the per-request values.
 */
public class PostData {

    /**
     * The field names are the JSON keys themselves, since no naming annotations are used, so
     * renaming a field changes the request body.
     */
    private Imp imp;
    private App app;
    private Device device;
    private User user;

    public Imp getImp() {
        return imp;
    }

    public App getApp() {
        return app;
    }

    public Device getDevice() {
        return device;
    }

    public User getUser() {
        return user;
    }

    public static class Imp {
        /**
         * minduration and maxduration have no setters, so they keep the values read into them.
         */
        private int minduration;
        private int maxduration;
        private int rewarded;
        private String tagid;

        public void setRewarded(int rewarded) {
            this.rewarded = rewarded;
        }

        public void setTagid(String tagid) {
            this.tagid = tagid;
        }
    }

    public static class App {
        private String id;
        private String bundle;

        public void setId(String id) {
            this.id = id;
        }

        public void setBundle(String bundle) {
            this.bundle = bundle;
        }
    }

    public static class Geo {
        private String country;

        public void setCountry(String country) {
            this.country = country;
        }
    }

    public static class Device {
        private int devicetype;
        /**
         * Null when the parsed JSON has no geo key in this section, so getGeo callers rely on it
         * being present.
         */
        private Geo geo;
        private int connectiontype;
        private String model;
        private String make;
        /**
         * Of the two hashed id fields, only dpidmd5 has a setter. didmd5, like the other fields
         * without setters, keeps its parsed value.
         */
        private String didmd5;
        private String dpidmd5;
        private String ifa;
        private String os;
        private String osv;
        private String ua;
        private String ip;
        private int lmt;
        private int dnt;

        public Geo getGeo() {
            return geo;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setMake(String make) {
            this.make = make;
        }

        public void setDpidmd5(String dpidmd5) {
            this.dpidmd5 = dpidmd5;
        }

        public void setIfa(String ifa) {
            this.ifa = ifa;
        }

        public void setOsv(String osv) {
            this.osv = osv;
        }
    }

    public static class User {
        private String id;
        private Geo geo;

        public Geo getGeo() {
            return geo;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
