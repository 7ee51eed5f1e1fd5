/*
 * Downloads one URL over HTTP GET to a file path on whatever thread runs it, and reports progress,
 * success or failure to its listener. run connects and checks the response, then saveFile streams
 * the body to disk. saveFile reports its own failures and returns null, so run does not report
 * them twice. The connection is closed in the finally block on every exit.
 */
package com.taldatec.kwai.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable{

    /**
     * Connect and read timeouts in milliseconds, 15 seconds each.
     */
    private static final int DEFAULT_TIMEOUT = 15000;
    private String mUrl;
    private String mFilePath;
    private DownloadListener mListener;

    /**
     * Package-private; DownloadUtil in this package builds the tasks and passes its wrapper
     * listener.
     */
    DownloadTask(String url,String filePath,DownloadListener listener){
        mUrl = url;
        mFilePath = filePath;
        mListener = listener;
    }
    @Override
    public void run() {
        HttpURLConnection urlConnection = null;
        try {
            //通过字符串的方式创建URL对象
            URL url = new URL(mUrl);
            //根据URL对象获得HTTP连接
            urlConnection = (HttpURLConnection)url.openConnection();
            //设置相关参数
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(DEFAULT_TIMEOUT);
            urlConnection.setReadTimeout(DEFAULT_TIMEOUT);
            //发送连接请求
            urlConnection.connect();
            //得到响应码
            int responseCode = urlConnection.getResponseCode();

            //得到响应的正文部分
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int fileSize = urlConnection.getContentLength();
                // getContentLength gives -1 when the server sends no length, and such a response
                // fails here. saveFile divides by this size to compute progress.
                if (fileSize <= 0) {
                    mListener.onFailure(mUrl,"InputStream is Empty");
                    return;
                }
                InputStream inputStream = urlConnection.getInputStream();
                File file = saveFile(inputStream,fileSize,mFilePath);
                // saveFile 失败时已回调 onFailure
                if (file != null) {
                    mListener.onSuccess(mUrl,file);
                }
            }else{
                mListener.onFailure(mUrl,"ResponseCode not 200");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // e.getMessage may be null, and the listener then receives null as desc.
            mListener.onFailure(mUrl,e.getMessage());
        } finally {
            // Also runs after the early return for an empty body.
            disconnectURLConnection(urlConnection);
        }

    }

    private File saveFile(InputStream inputStream,int fileSize,String filePath){
        File saveFile = new File(filePath);
        File folder = saveFile.getParentFile();
        // Creates any missing parent directories before the output file is opened.
        if (!folder.exists()){
            folder.mkdirs();
        }
        int len = 0;
        long readSize = 0;
        byte[] bytes = new byte[1024];
        try (FileOutputStream out = new FileOutputStream(saveFile)) {
            while ((len = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, len);
                readSize += len;
                // Percentage of the declared length read so far, computed in long so large files
                // do not overflow; for example, 512 of 2048 bytes gives 25. A body longer than
                // declared can push the value past 100.
                int progress = (int) (readSize * 100 / fileSize);
                mListener.onProgress(mUrl,progress);
            }
            out.flush();
        }catch (Exception e){
            e.printStackTrace();
            // Removes the partial file. This matters because DownloadUtil treats any existing file
            // at the path as a finished download.
            saveFile.delete();
            mListener.onFailure(mUrl,e.getMessage());
            return null;
        }
        return saveFile;
    }

    //关闭连接
    private void disconnectURLConnection(HttpURLConnection connection) {
        if (connection != null) {
            try {
                // Closes the body stream before disconnecting; an IOException here is only
                // printed.
                connection.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            connection.disconnect();
        }
    }

    /**
     * Lets DownloadUtil reach a running task's wrapper listener to swap its receiver.
     */
    DownloadListener getDownloadListener(){
        return mListener;
    }
}
