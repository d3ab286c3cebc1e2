/*
 * Shows whether minor mode is on and lets the user switch it through YoungPwdActivity. The
 * starting labels come from SettingsManager. A button tap opens the password screen with request
 * code REQUEST_YOUNG_ON when the mode is off and REQUEST_YOUNG_OFF when it is on. When that screen
 * returns, the result code is compared with the same two constants to choose which
 * label-and-colour state to show.
 */
package com.norvino.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvino.R;
import com.norvino.util.SettingsManager;
import com.norvino.widget.SafeClickListener;

/**
 * 青少年模式设置
 */

public class YoungActivity extends BaseActivity {

    /**
     * Serves both as the request code when opening the password screen and as the result code
     * expected on return.
     */
    protected final static int REQUEST_YOUNG_ON = 1;
    protected final static int REQUEST_YOUNG_OFF = 2;

    private Context context;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private TextView statusText;
    private Button submitButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode. Any other value, such as RESULT_OK (-1) or
        // RESULT_CANCELED (0), leaves the labels unchanged.
        switch (resultCode) {
            case REQUEST_YOUNG_ON:
                statusText.setText("青少年模式已开启");
                submitButton.setText("关闭青少年模式");
                submitButton.setTextColor(Color.BLUE);
                submitButton.setBackgroundResource(R.drawable.bg_young_button_closed);
                break;
            case REQUEST_YOUNG_OFF:
                statusText.setText("青少年模式未开启");
                submitButton.setText("开启青少年模式");
                submitButton.setTextColor(Color.WHITE);
                submitButton.setBackgroundResource(R.drawable.bg_young_button_open);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_young);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        statusText = (TextView) findViewById(R.id.tv_status);
        submitButton = (Button) findViewById(R.id.bt_submit);
        // These branches set the same texts, colours and backgrounds as onActivityResult; keep the
        // two identical so both paths show the same state.
        if(SettingsManager.getInstance(this).isMinorMode()) {
            statusText.setText("青少年模式已开启");
            submitButton.setText("关闭青少年模式");
            submitButton.setTextColor(Color.BLUE);
            submitButton.setBackgroundResource(R.drawable.bg_young_button_closed);
        } else {
            statusText.setText("青少年模式未开启");
            submitButton.setText("开启青少年模式");
            submitButton.setTextColor(Color.WHITE);
            submitButton.setBackgroundResource(R.drawable.bg_young_button_open);
        }
        submitButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(YoungActivity.this, YoungPwdActivity.class);
                // For example, with minor mode off the stored flag is false, so the request code
                // sent is 1 (REQUEST_YOUNG_ON).
                startActivityForResult(intent, !SettingsManager.getInstance(YoungActivity.this).isMinorMode()
                        ? REQUEST_YOUNG_ON : REQUEST_YOUNG_OFF);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });
    }

    /**
     * Installs the toolbar as the action bar with a back arrow and an empty title; tapping its
     * navigation icon acts like the back key.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

}
