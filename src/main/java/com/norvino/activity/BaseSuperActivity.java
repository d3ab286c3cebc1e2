/*
 * Base activity that rebuilds the base context with the font scale from SettingsManager, so every
 * subclass screen draws text at the chosen size.
 */
package com.norvino.activity;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.norvino.util.SettingsManager;

/**
 * 所有界面的基类，按设置的字体大小显示
 */
public class BaseSuperActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The configuration is copied so that the resources' own configuration object is not
        // changed.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = SettingsManager.getInstance(newBase).getFontSize();
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }
}
