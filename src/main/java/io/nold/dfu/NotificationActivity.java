package io.nold.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.nold.keychain.MainActivity;

/**
 * Opened from the firmware update notification: brings the app's main screen to the front, or
 * starts it when the app is not running, and closes itself.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }
}
