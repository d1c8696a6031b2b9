/*
 * Runs file uploads away from the caller: uploadFile puts a path and the upload action into an
 * intent, and onHandleIntent later reads the path back on the service's worker thread and starts
 * an UploadRequest for it, printing any error it reports.
 */
package com.elmevia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elmevia.baselib.launch.Logger;
import com.elmevia.report.UploadRequest;

/**
 * 根据{@link Intent}的action执行相应的网络请求
 */
public class NetworkConnectService extends IntentService {
    public static final String ACTION_UPLOAD_FILE = "com.elmevia.service.uploadfile";
    private static final String EXTRL_FILE_PATH = "file_path";

    public NetworkConnectService() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(NetworkConnectService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        switch (intent.getAction()) {
            // Only the upload action has a case, so intents with any other action do nothing.
            case ACTION_UPLOAD_FILE:
                new UploadRequest(intent.getStringExtra(EXTRL_FILE_PATH)).upload().onError(error -> {
                    if (error != null) {
                        error.printStackTrace();
                    }
                });
        }
    }

    public static void uploadFile(Context context, String path) {
        Logger.log("uploadFile:" + path);
        Intent intent = new Intent(context, NetworkConnectService.class);
        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(EXTRL_FILE_PATH, path);
        // The path travels in the intent extra under the same key that onHandleIntent reads.
        context.startService(intent);
    }
}
