/*
 * IntentService whose worker thread is named LogUploadService; onHandleIntent receives each queued
 * intent and does no work on it.
 */
package io.nold.keychain.services;

import android.app.IntentService;
import android.content.Intent;

public class LogUploadService extends IntentService {

    public LogUploadService() {
        super("LogUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
