/*
 * Application subclass whose onCreate only runs the base setup.
 */
package com.elrivik.motoeunlock;

import android.app.Application;

public class VolumeUnlockApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
