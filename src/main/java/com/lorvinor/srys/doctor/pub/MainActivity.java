/*
 * Cordova host activity that loads the configured launch URL into its web view on creation.
 */
package com.lorvinor.srys.doctor.pub;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
