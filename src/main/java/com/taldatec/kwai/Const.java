/*
 * Shared constants for the ad code: a log tag, the action and extra key that KWAdManager.track
 * uses for local broadcasts, ad type codes, a JSON request template, a filled-in sample request, a
 * request endpoint and error codes. KWAdManager.getPostData parses testJsonData into PostData and
 * overwrites most of its values, so the keys here shape every request it builds.
 */
package com.taldatec.kwai;

public class Const {
    /**
     * Log tag used by both classes; KWAdManager declares an equal TAG of its own.
     */
    public static String TAG = "log-kwai";
    /**
     * Extra key under which track puts the event name.
     */
    public static String EVENT = "event";
    /**
     * Broadcast action for track; a receiver must register with LocalBroadcastManager for this
     * exact string to get events.
     */
    public static String TRACK = "kwai.sdk.track";

    /**
     * Distinct type codes for the two ad kinds.
     */
    public static final int REWARD_AD = 1;
    public static final int INT_AD = 2;
    /**
     * getPostData overwrites imp.rewarded, imp.tagid, app id and bundle, both geo countries, ifa,
     * dpidmd5, model, make, osv and user id. The rest goes out as written here: minduration 10,
     * maxduration 30, devicetype 1, connectiontype 0, os, and empty ua, ip and didmd5. The osv
     * value "11" is replaced by the numeric API level, for example "30".
     */
    public static String testJsonData = "{\n" +
            "    \"imp\": {\n" +
            "        \"minduration\": 10,\n" +
            "        \"maxduration\": 30,\n" +
            "        \"rewarded\": 1,\n" +
            "        \"tagid\": \"\"\n" +
            "    },\n" +
            "    \"app\": {\n" +
            "        \"id\": \"\",\n" +
            "        \"bundle\": \"\"\n" +
            "    },\n" +
            "    \"device\": {\n" +
            "        \"devicetype\": 1,\n" +
            "        \"geo\": {\n" +
            "            \"country\": \"\"\n" +
            "        },\n" +
            "        \"connectiontype\": 0,\n" +
            "        \"model\": \"\",\n" +
            "        \"make\": \"\",\n" +
            "        \"didmd5\": \"\",\n" +
            "        \"dpidmd5\": \"\",\n" +
            "        \"ifa\": \"\",\n" +
            "        \"os\": \"Android\",\n" +
            "        \"osv\": \"11\",\n" +
            "        \"ua\": \"\",\n" +
            "        \"ip\": \"\",\n" +
            "        \"lmt\": 0,\n" +
            "        \"dnt\": 0\n" +
            "    },\n" +
            "    \"user\": {\n" +
            "        \"id\": \"\",\n" +
            "        \"geo\": {\n" +
            "            \"country\": \"\"\n" +
            "        }\n" +
            "    }\n" +
            "}";

    /**
     * Sample request with example values; unlike testJsonData it has no "os" key and gives osv as
     * an API level.
     */
    public static String fortest = "{\n" +
            "    \"imp\": {\n" +
            "        \"minduration\": 10,\n" +
            "        \"maxduration\": 30,\n" +
            "        \"rewarded\": 1,\n" +
            "        \"tagid\": \"YOUR_TAG_ID\"\n" +
            "    },\n" +
            "    \"app\": {\n" +
            "        \"id\": \"YOUR_APP_ID\",\n" +
            "        \"bundle\": \"com.example.game\" \n" +
            "    },\n" +
            "    \"device\": {\n" +
            "        \"devicetype\": 1,\n" +
            "        \"geo\": {    \n" +
            "            \"country\": \"BRA\"\n" +
            "        },\n" +
            "        \"connectiontype\": 0,\n" +
            "        \"model\": \"V1981A\",\n" +
            "        \"make\": \"vivo\",\n" +
            "        \"didmd5\": \"\",\n" +
            "        \"dpidmd5\": \"YOUR_DPID_MD5\",\n" +
            "        \"ifa\": \"00000000-0000-0000-0000-000000000000\",\n" +
            "        \"osv\": \"30\",\n" +
            "        \"ua\": \"Dalvik/2.1.0 (Linux; U; Android 11; V1981A Build/RP1A.200720.012)\",\n" +
            "        \"ip\": \"203.0.113.67\",\n" +
            "        \"lmt\": 0,\n" +
            "        \"dnt\": 0\n" +
            "    },\n" +
            "    \"user\": {\n" +
            "        \"id\": \"YOUR_USER_ID\",\n" +
            "        \"geo\": {\n" +
            "            \"country\": \"BRA\"\n" +
            "        }\n" +
            "    }\n" +
            "}";


    /**
     * Endpoint that ad requests are sent to.
     */
    public static String url = "https://ads.adserver.example/kwai/ad_json";

    /**
     * Error codes form a run from 600: network failure 600, JSON parse failure 601, VAST error
     * 602, download failure 603.
     */
    public static final int net_failed = 600;

    public static final int json_failed = 601;
    public static final int vast_error = 602;
    public static final int download_error = 603;


}
