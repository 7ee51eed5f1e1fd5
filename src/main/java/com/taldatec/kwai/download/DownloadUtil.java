/*
 * Process-wide download manager that runs at most one DownloadTask per URL on a cached thread pool
 * and delivers callbacks on the main thread. Running tasks sit in a map keyed by URL. A wrapper
 * listener removes the entry when the task succeeds or fails, so a later request for the same URL
 * starts a new download. A file already present at the target path is reported as finished without
 * any network access.
 */
package com.taldatec.kwai.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadUtil{
    /**
     * Running tasks by source URL; downloadFile adds entries and the wrapper's terminal callbacks
     * remove them.
     */
    private ConcurrentHashMap<String,DownloadTask> mTaskCache = new ConcurrentHashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();

    private DownloadUtil(){}
    /**
     * Holder idiom: the instance is created when getInstance first loads this class.
     */
    private static class SingletonHolder{
        private static final DownloadUtil INSTANCE = new DownloadUtil();
    }

    public static DownloadUtil getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * Synchronized so two callers for the same URL cannot both miss the cache and start two tasks.
     */
    public synchronized void downloadFile(String url,String filePath,DownloadListener listener){
        DownloadTask cacheTask = getCacheTask(url);
        if (cacheTask != null){
            // A repeat request for a running URL replaces the earlier listener, which gets no
            // further callbacks. The new filePath is ignored, and the file lands at the first
            // request's path.
            DownloadListenerWrapper listenerWrapper = (DownloadListenerWrapper) cacheTask.getDownloadListener();
            listenerWrapper.setInternalListener(listener);
        }else{
            File saveFile = new File(filePath);
            if (saveFile.exists()){
                // Called directly on the caller's thread, not posted to the main thread.
                listener.onProgress(url,100);
                listener.onSuccess(url,saveFile);
            }else{
                DownloadTask newTask = new DownloadTask(url,filePath, new DownloadListenerWrapper(listener));
                addCacheTask(url,newTask);
                if (mExecutorService != null){
                    mExecutorService.execute(newTask);
                }
            }

        }
    }

    private DownloadTask getCacheTask(String url){
        if (mTaskCache != null){
            return mTaskCache.get(url);
        }
        return null;
    }

    private void addCacheTask(String url,DownloadTask task){
        if (mTaskCache != null){
            mTaskCache.put(url,task);
        }
    }

    /**
     * Inner class, so it can reach the enclosing singleton's task map and main-thread handler.
     */
    private class DownloadListenerWrapper implements DownloadListener{

        private DownloadListener internalListener;
        DownloadListenerWrapper(DownloadListener listener){
            internalListener = listener;
        }

        void setInternalListener(DownloadListener listener){
            internalListener = listener;
        }

        @Override
        public void onSuccess(String sourceUrl, File target) {
            if (mTaskCache != null){
                // Removed before posting, so the URL is free for a new download as soon as this
                // one ends.
                mTaskCache.remove(sourceUrl);
            }
            if (mHandler != null){
                // The lambda reads internalListener when it runs, so a listener swapped in before
                // then receives the result.
                mHandler.post(() -> internalListener.onSuccess(sourceUrl,target));
            }
        }

        @Override
        public void onProgress(String sourceUrl,int progress) {
            if (mHandler != null){
                mHandler.post(() -> internalListener.onProgress(sourceUrl,progress));
            }
        }

        @Override
        public void onFailure(String sourceUrl,String desc) {
            if (mTaskCache != null){
                mTaskCache.remove(sourceUrl);
            }
            if (mHandler != null){
                mHandler.post(() -> internalListener.onFailure(sourceUrl,desc));
            }
        }
    }

}
