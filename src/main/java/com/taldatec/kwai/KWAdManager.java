/*
 * Holds the ad SDK's process-wide static state. init stores the context and app id, opens a
 * private preferences file and fetches the advertising id on a background thread, caching it
 * there. getPostData then fills the Const JSON template with app, device, locale and id values;
 * other helpers count requests per key in the same preferences, map video URLs to local file
 * paths, delete those files and broadcast tracking events within the app. init must run first,
 * because most methods read sContext or sSharedPreferences and throw NullPointerException while
 * they are null.
 */
package com.taldatec.kwai;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.taldatec.kwai.n.PostData;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public class KWAdManager {
    public static final String TAG = "log-kwai";
    private static String sAppId;
    private static String sGaid;
    /**
     * Time in milliseconds when the last advertising-id fetch began.
     */
    private static long mGetGAIDTime;
    private static SharedPreferences sSharedPreferences;
    private static Context sContext;

    public static void init(Context context, String appId) {
        sContext = context;
        sAppId = appId;
        sSharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // getAdvertisingIdInfo blocks and may not be called on the main thread, so the fetch runs
        // on its own thread; getPostData can run before it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    mGetGAIDTime = System.currentTimeMillis();
                    Log.d(Const.TAG, "开始获得gaid");
                    sGaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    Log.d(Const.TAG, "gaid:" + sGaid);
                    saveGaidToCache(sContext, sGaid);
                } catch (Exception e) {
                    // A fixed fallback id is stored only when no id was obtained earlier, so an id
                    // from a previous successful init is kept.
                    if (TextUtils.isEmpty(sGaid)){
                        sGaid = "00000000-0000-0000-0000-000000000001";
                        saveGaidToCache(sContext, sGaid);
                    }

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a 36-character id in UUID layout: dashes at indices 8, 13, 18 and 23, and a random
     * hex digit at every other index, giving groups of 8-4-4-4-12.
     */
    public static String generateGaid() {
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder(36);
        for (int i = 0; i < 36; i++) {
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                stringBuilder.append("-");
            } else {
                stringBuilder.append(Integer.toHexString(random.nextInt(16)));
            }
        }
        return stringBuilder.toString().toLowerCase();
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        // Deletes only the regular files at the top level of the external files directory;
        // subdirectories, and files placed in the internal fallback directory, are left alone.
        File cacheDir = sContext.getExternalFilesDir("");
        if (cacheDir != null && cacheDir.isDirectory()) {
            File[] cacheFiles = cacheDir.listFiles();
            if (cacheFiles != null) {
                for (File file : cacheFiles) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static String getVideoDownloadPathForUrl(String videoUrl) {
        File cacheDir = sContext.getExternalFilesDir("");
        // Without external storage the videos go to the internal files folder.
        if (cacheDir == null) {
            cacheDir = sContext.getFilesDir();
        }
        if (!cacheDir.exists()) {
            try {
                cacheDir.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The file name is the text after the last slash, so "…/ads/v1.mp4?x=1" gives
        // "v1.mp4?x=1", a URL with no slash is used whole, and two URLs ending in the same name
        // share one path.
        String fileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
        return cacheDir.getAbsolutePath() + "/" + fileName;
    }

    public static void saveGaidToCache(Context context, String gaid) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString("gaid", gaid);
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        editor.apply();
    }

    public static String getGaidFromCache() {
        // When nothing is stored yet, the in-memory id is returned instead, which is null until
        // the fetch succeeds or falls back.
        return sSharedPreferences.getString("gaid", sGaid);
    }

    public static void addReqVastCount(String key) {
        // A missing key counts as 0, so the first call for a key stores 1.
        int existingValue = sSharedPreferences.getInt(key, 0);
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putInt(key, existingValue + 1);
        editor.apply();
    }

    public static int getReqVastCount(String key) {
        return sSharedPreferences.getInt(key, 0);
    }


    public static String getPostData(String tagid, int rewarded) {
        Gson gson = new Gson();
        // The template is parsed afresh on each call, so every request starts from the same
        // values.
        PostData data = gson.fromJson(Const.testJsonData, PostData.class);
        data.getImp().setRewarded(rewarded);
        data.getImp().setTagid(tagid);
        data.getApp().setId(sAppId);
        data.getApp().setBundle(sContext.getPackageName());
        String country = getCountryCode();
        data.getDevice().getGeo().setCountry(country);
        data.getDevice().setIfa(getGaidFromCache());
        data.getDevice().setDpidmd5(getHashedAndroidId(sContext));
        data.getDevice().setModel(Build.MODEL);
        data.getDevice().setMake(Build.MANUFACTURER);
        data.getDevice().setOsv(String.valueOf(Build.VERSION.SDK_INT));
        // The user id is the raw Android ID, while dpidmd5 carries its MD5 hash.
        data.getUser().setId(androidId());
        data.getUser().getGeo().setCountry(country);
        String json = gson.toJson(data);
        Log.i(TAG, json);
        return json;
    }

    private static String androidId() {
        return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The country is derived from the default locale's language, not its region: "pt" gives BRA,
     * "id" or "in" gives IDN, and any other language is returned unchanged, for example "es".
     */
    public static String getCountryCode() {

        String languageCode = Locale.getDefault().getLanguage();

        if (languageCode == null) {
            return "";
        } else if (languageCode.equalsIgnoreCase("pt")) {
            Log.i(Const.TAG, "获得编码为 BRA");
            return "BRA";
        } else if (languageCode.equalsIgnoreCase("id") ||
                languageCode.equalsIgnoreCase("in")) {
            Log.i(Const.TAG, "获得编码为 IDN");
            return "IDN";
        } else {
            Log.i(Const.TAG, "获得编码为 " + languageCode);
            return languageCode;
        }

    }

    /**
     * Maps four two-letter codes to three-letter ones and passes any other code through; a null
     * code makes the switch throw NullPointerException.
     */
    public static String convertCountryCode(String code) {
        switch (code) {
            case "BR":
                return "BRA";
            case "CN":
                return "CHN";
            case "MX":
                return "MEX";
            case "ID":
                return "IDN";
            default:
                return code;
        }
    }

    public static String getHashedAndroidId(Context context) {
        // 获取 Android ID
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // 获取 MD5 算法实例
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算 MD5 哈希值
            byte[] hashedBytes = md.digest(androidId.getBytes());
            // 转换为十六进制的哈希字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : hashedBytes) {
                // %02x on a byte prints its unsigned value in two lowercase digits, so (byte) -1
                // becomes "ff" and the hash is 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void track(String event) {
        // The broadcast stays inside this app's process and reaches only receivers registered
        // through LocalBroadcastManager.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(sContext);
        Intent intent = new Intent(Const.TRACK);
        intent.putExtra(Const.EVENT, event);
        broadcastManager.sendBroadcast(intent);
    }
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
