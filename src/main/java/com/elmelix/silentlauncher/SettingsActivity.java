package com.elmelix.silentlauncher;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elmelix.silentlauncher.preference.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
