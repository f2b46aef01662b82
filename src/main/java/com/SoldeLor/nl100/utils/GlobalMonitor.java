/*
 * Hooks into FileDownloader's monitor and logs every stage of a download, from the request of a
 * task or a batch to its start and its end with the final status. It keeps no state, and getImpl
 * hands out the one shared instance.
 */
package com.SoldeLor.nl100.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;

/**
 * Global download monitor: logs each download task as it starts and ends.
 */
public class GlobalMonitor implements FileDownloadMonitor.IMonitor {
    private static final String TAG = "GlobalMonitor";
    /**
     * Made once when the class loads, so getImpl needs no locking.
     */
    private static final GlobalMonitor INSTANCE = new GlobalMonitor();

    public static GlobalMonitor getImpl() {
        return INSTANCE;
    }

    @Override
    public void onRequestStart(int count, boolean serial, FileDownloadListener listener) {
        LogUtil.dt(TAG, "request start: " + count + " tasks, serial " + serial);
    }

    @Override
    public void onRequestStart(BaseDownloadTask task) {
        LogUtil.dt(TAG, "request start: " + task.getUrl());
    }

    @Override
    public void onTaskBegin(BaseDownloadTask task) {
        LogUtil.dt(TAG, "task begin: " + task.getUrl());
    }

    @Override
    public void onTaskStarted(BaseDownloadTask task) {
        LogUtil.dt(TAG, "task started: " + task.getUrl());
    }

    @Override
    public void onTaskOver(BaseDownloadTask task) {
        LogUtil.dt(TAG, "task over: " + task.getUrl() + " status " + task.getStatus());
    }
}
