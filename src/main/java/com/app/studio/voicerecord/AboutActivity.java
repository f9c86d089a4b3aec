/*
 * Shows the about screen with the installed version name filled into the about_version string; if
 * the package info cannot be read, the version stays empty. The title bar is removed before the
 * layout is set, as requestWindowFeature requires.
 */
package com.app.studio.voicerecord;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the app's name and version, opened from the settings screen.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.about_version, version));
    }
}
