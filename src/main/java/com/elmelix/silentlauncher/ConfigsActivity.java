package com.elmelix.silentlauncher;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.elmelix.silentlauncher.preference.PrefsConfigFragment;

/**
 * 一个或多个应用的设置页, 保存按钮 fab 在本页布局中.
 */
public class ConfigsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configs);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new PrefsConfigFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configs, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
