/*
 * Android activity that starts the Cordova web view and loads its inherited launchUrl on creation.
 */
package de.dortalor.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class JETKLICKe extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
