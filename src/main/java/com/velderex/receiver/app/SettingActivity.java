/*
 * Shows DlnaSettingsFragment as the whole window content by placing it in android.R.id.content,
 * with no layout of its own.
 */
package com.velderex.receiver.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import meltavo.DlnaSettingsFragment;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                new DlnaSettingsFragment()).commit();
    }
}
