/*
 * Collects a password typed across four text boxes and either switches the minor mode off or sets
 * it up, depending on the mode stored in SettingsManager. The activity is its own TextWatcher on
 * all four boxes. As boxes fill, focus moves forward, and the submit button is enabled only when
 * every box is non-empty. On submit in minor mode, the joined input must equal the stored password
 * before the mode and password are cleared. Outside minor mode, the input becomes the new password
 * and the mode is turned on. Either success sets a result code and finishes.
 */
package com.norvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvino.R;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;

/**
 * 青少年保护密码相关界面
 */
public class YoungPwdActivity extends BaseActivity implements TextWatcher {

    private Toolbar toolbar;
    private ActionBar actionBar;
    private TextView titleView;
    private TextView pwdBox1;
    private TextView pwdBox2;
    private TextView pwdBox3;
    private TextView pwdBox4;
    private Button submitButton;
    private Context context;

    /**
     * Runs 100 ms later on a Handler bound to the calling thread's looper. It either forces the
     * soft keyboard to toggle on or hides it using pwdBox1's window token, so pwdBox1 must already
     * be assigned when this is called.
     */
    private void showKeyboard(final boolean show) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) pwdBox1.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (show) {
                    imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                } else {
                    imm.hideSoftInputFromWindow(pwdBox1
                            .getWindowToken(), 0);
                }
            }
        }, 100);
    }

    /**
     * Must run after toolbar is found, so that setSupportActionBar installs it and
     * getSupportActionBar returns it. The navigation (up) icon is routed to onBackPressed, so it
     * behaves like the back key.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);

        actionBar.setDisplayShowTitleEnabled(false); // We use a custom title view
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Shared by all four boxes, so the box that changed is not known here. Each filled box pulls
     * focus to the next one, checked in order, so the last request wins. For example, with boxes 1
     * and 2 filled, focus goes to box 2 and then to box 3. Clearing a box never moves focus
     * backward.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        {
            if (StringUtils.isNotEmpty(pwdBox1.getText().toString()))
                pwdBox2.requestFocus();
            if (StringUtils.isNotEmpty(pwdBox2.getText().toString()))
                pwdBox3.requestFocus();
            if (StringUtils.isNotEmpty(pwdBox3.getText().toString()))
                pwdBox4.requestFocus();
        }
    }

    /**
     * Re-checks all four boxes on every edit. With "1", "2", "" and "4", the third box is empty,
     * so the button turns gray and is disabled. Only four non-empty boxes enable it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (StringUtils.isNotEmpty(pwdBox1.getText().toString()) &&
                StringUtils.isNotEmpty(pwdBox2.getText().toString()) &&
                StringUtils.isNotEmpty(pwdBox3.getText().toString()) &&
                StringUtils.isNotEmpty(pwdBox4.getText().toString())) {

            submitButton.setBackgroundResource(R.drawable.bg_young_button_open);
            submitButton.setEnabled(true);
        } else {

            submitButton.setBackgroundResource(R.drawable.bg_youngpwd_button_gray);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_young_pwd);
        toolbar = findViewById(R.id.toolbar);
        initToolbar();
        titleView = findViewById(R.id.toolbar_title);
        // The stored mode also decides what submit does, so the title and the click behavior
        // always follow the same flag.
        if (SettingsManager.getInstance(this).isMinorMode()) {
            titleView.setText("输入密码");
        } else {
            titleView.setText("设置密码");
        }


        // Focus starts in the first box, and the keyboard is shown only if that focus request
        // succeeded.
        pwdBox1 = (EditText) findViewById(R.id.pwd1);
        pwdBox1.requestFocus();
        showKeyboard(pwdBox1.isFocused());

        pwdBox2 = (EditText) findViewById(R.id.pwd2);
        pwdBox3 = (EditText) findViewById(R.id.pwd3);
        pwdBox4 = (EditText) findViewById(R.id.pwd4);
        // All four boxes report to this activity, so an edit in any box re-runs both the focus
        // logic and the enable check.
        pwdBox1.addTextChangedListener(this);
        pwdBox2.addTextChangedListener(this);
        pwdBox3.addTextChangedListener(this);
        pwdBox4.addTextChangedListener(this);


        submitButton = findViewById(R.id.bt_submit);
        // Stays disabled until afterTextChanged sees all four boxes filled.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                String yourPwd = SettingsManager.getInstance(YoungPwdActivity.this).getMinorPassword();
                // The password is the four box texts joined in order, so "1", "2", "3", "4"
                // becomes "1234".
                String inputPwd = pwdBox1.getText().toString() + pwdBox2.getText().toString() + pwdBox3.getText().toString() + pwdBox4.getText().toString();
                boolean appCurrentYoungMode = SettingsManager.getInstance(YoungPwdActivity.this).isMinorMode();

                // In minor mode the input must match the stored password; otherwise the input is
                // saved as a new password with no second entry to confirm it.
                if (appCurrentYoungMode) {
                    if (!yourPwd.equals(inputPwd)) {
                        Toast.makeText(YoungPwdActivity.this, "密码错误，请重新输入", Toast.LENGTH_SHORT).show();
                        // Leaves the screen open with the typed digits still in place so the user
                        // can try again; nothing is saved.
                        return;
                    } else {
                        Toast.makeText(YoungPwdActivity.this, "青少年模式已关闭", Toast.LENGTH_SHORT).show();
                        SettingsManager.getInstance(YoungPwdActivity.this).setMinorMode(false);
                        // The stored password is cleared together with the mode, so turning the
                        // mode on again requires a new password.
                        SettingsManager.getInstance(YoungPwdActivity.this).setMinorPassword("");
                        // YoungActivity tells the two outcomes apart by these result codes.
                        setResult(YoungActivity.REQUEST_YOUNG_OFF, null);
                        finish();
                    }
                } else {
                    Toast.makeText(YoungPwdActivity.this, "青少年模式已开启", Toast.LENGTH_SHORT).show();
                    SettingsManager.getInstance(YoungPwdActivity.this).setMinorMode(true);
                    // The joined input is saved unchanged as the password that will later be
                    // needed to switch the mode off.
                    SettingsManager.getInstance(YoungPwdActivity.this).setMinorPassword(inputPwd);
                    setResult(YoungActivity.REQUEST_YOUNG_ON, null);
                    finish();

                }

            }
        });
    }
}
