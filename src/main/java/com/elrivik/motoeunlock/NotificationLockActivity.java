package com.elrivik.motoeunlock;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the service's notification: locks the screen and closes without showing anything.
 */
public class NotificationLockActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ScreenLockUtility().lockScreen(this);
        finish();
    }
}
