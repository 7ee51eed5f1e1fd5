/*
 * Asynchronous HTTP helpers: get and post queue a request on a shared pool of five threads and
 * return at once. The worker thread reads the whole response and posts the result or error to the
 * main thread. Every outcome reaches the callback through deliverResponse or deliverError, and a
 * null callback silently drops it. Status codes other than 200 become failures, and POST requests
 * carry a timestamp header plus a signature computed from that timestamp.
 */
package com.taldatec.kwai.n;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldatec.kwai.Const;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkUtils {

    // 创建线程池
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    // 创建主线程 Handler
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // 定义回调接口
    public interface NetworkCallback {
        /**
         * Called on the main thread with the full response body.
         */
        void onSuccess(String response);

        /**
         * Called on the main thread with the exception message, which may be null.
         */
        void onFailure(String message);
    }

    /**
     * Returns before the request starts; the callback runs later on the main thread.
     */
    public static void get(final String url, final NetworkCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleGetRequest(url, callback);
            }
        });
    }

    public static void post(final String url, final String data, final NetworkCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handlePostRequest(url, data, callback);
            }
        });
    }

    // 处理 GET 请求
    private static void handleGetRequest(String url, NetworkCallback callback) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            Log.i(Const.TAG, "Get url :" + url);
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();

            // 请求头
            connection.setRequestProperty("http.protocol.version", "HTTP/1.1");

            connection.setRequestMethod("GET");
            // getResponseCode opens the connection and sends the request, so no explicit connect
            // call is needed.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder response = new StringBuilder();
                // readLine strips line terminators, so a multi-line body arrives joined with no
                // newlines.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                Log.i(Const.TAG, "Get success :");
                deliverResponse(response.toString(), callback);
            } else {
                // Thrown so non-200 responses take the same failure path as other exceptions; for
                // example, a 404 reaches onFailure as "HTTP error code: 404".
                throw new IOException("HTTP error code: " + responseCode);
            }
        } catch (Exception e) {
            Log.e(Const.TAG, "exception url" + url);
            deliverError(e.getMessage(), callback);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 处理 POST 请求
    private static void handlePostRequest(String url, String data, NetworkCallback callback) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            // Millisecond timestamp sent as the tm header and also used as the input of the sign
            // header, so both headers refer to the same instant.
            long startTime = System.currentTimeMillis();
            String tm = String.valueOf(startTime);
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 请求类型
            connection.setRequestProperty("Content-Type", "application/json");
            // 时间
            connection.setRequestProperty("tm", tm);
            // 签名
            connection.setRequestProperty("sign", encryptData(tm));
            // Uses the platform default charset. The write must come before getResponseCode, which
            // sends the request and reads the reply.
            connection.getOutputStream().write(data.getBytes());
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                deliverResponse(response.toString(), callback);
            } else {
                throw new IOException("HTTP error code: " + responseCode);
            }
        } catch (Exception e) {
            // Unlike the GET path, failures here are not logged.
            deliverError(e.getMessage(), callback);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 将响应数据传递给回调接口
    private static void deliverResponse(final String response, final NetworkCallback callback) {
        // Posting to the main looper means callbacks run on the UI thread, whichever pool thread
        // finished the request.
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(response);
                }
            });
        }
    }

    // 将错误信息传递给回调接口
    private static void deliverError(final String error, final NetworkCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Builds the sign header value: the MD5 of the timestamp text followed by a fixed suffix,
     * written as lowercase hex.
     */
    private static String encryptData(String tm) {
        try {
            // 时间戳拼接签名密钥
            String originalData = tm + "YOUR_SIGN_SECRET";

            // 获取 MD5 MessageDigest 对象
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 计算摘要
            byte[] digest = md.digest(originalData.getBytes());

            // 将字节数组转换为16进制字符串
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF makes a negative byte print as two hex digits instead of a
                // sign-extended int.
                String hex = Integer.toHexString(0xFF & b);
                // Pads single-digit values; for example, byte 0x0A gives "a" and becomes "0a", so
                // the 16-byte digest always yields 32 characters.
                if (hex.length() == 1) {
                    stringBuilder.append('0');
                }
                stringBuilder.append(hex);
            }

            // 返回MD5哈希值
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            // 如果发生异常，打印堆栈跟踪
            e.printStackTrace();
            // With no MD5 available the request still goes out, with an empty sign header.
            return "";
        }
    }

}
