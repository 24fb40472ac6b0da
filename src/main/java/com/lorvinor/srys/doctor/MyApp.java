/*
 * Initializes the IM host component with this application when the process starts.
 */
package com.lorvinor.srys.doctor;

import android.app.Application;

import com.lorvinor.plugin.im.ImHostCallDx;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ImHostCallDx.initWithApp(this, null, 0);
    }
}
