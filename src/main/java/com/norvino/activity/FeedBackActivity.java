/*
 * Feedback screen with a toolbar that navigates back and a submit button. A tap on submit first
 * checks network availability and then checks that both the problem description and the contact
 * field are non-blank. Only when both checks pass does it show a success toast and close the
 * screen.
 */
package com.norvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvino.R;
import com.norvino.net.NetworkUtils;
import com.norvino.util.AppUtils;
import com.norvino.widget.SafeClickListener;

public class FeedBackActivity extends BaseActivity {
    private ActionBar actionBar;
    private Context context;
    private EditText contactEditText;
    private EditText contentEditText;
    private Button submitButton;
    private Toolbar toolbar;

    /**
     * Must run after the toolbar is looked up. setSupportActionBar has to come before
     * getSupportActionBar, or there is no action bar to configure.
     */
    private void initToolbar() {
        setSupportActionBar(this.toolbar);
        this.actionBar = getSupportActionBar();
        this.actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle("");
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedBackActivity.this.onBackPressed();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // The layout must be set before any findViewById call, or the lookups return nothing.
        setContentView(R.layout.activity_feedback);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        this.contentEditText = (EditText) findViewById(R.id.et_content);
        this.contactEditText = (EditText) findViewById(R.id.et_contact);
        this.submitButton = (Button) findViewById(R.id.bt_submit);
        this.submitButton.setOnClickListener(new SafeClickListener() {
            public void onSafeClick(View v) {
                if (NetworkUtils.isNetworkAvailable(FeedBackActivity.this)) {
                    String content = FeedBackActivity.this.contentEditText.getText().toString();
                    String contact = FeedBackActivity.this.contactEditText.getText().toString();
                    // If either field is blank, a long toast is shown and the screen stays open
                    // with its text kept.
                    if (AppUtils.isBlank(content) || AppUtils.isBlank(contact)) {
                        Toast.makeText(FeedBackActivity.this, "问题描述和联系方式都必填", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(FeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                    FeedBackActivity.this.finish();
                    return;
                }
                // Reached only without network. The screen stays open and the entered text is
                // kept.
                Toast.makeText(FeedBackActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
