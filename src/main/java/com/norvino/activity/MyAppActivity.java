/*
 * About screen: shows the version name and wires each row to an action, with reviews in an app
 * market, the disclaimer, user agreement and privacy policy in YinsiActivity with a title and a
 * URL from AppUtils, and the filing site in a browser. The toolbar's back arrow calls
 * onBackPressed.
 */
package com.norvino.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvino.R;
import com.norvino.util.AppUtils;
import com.norvino.widget.SafeClickListener;

public class MyAppActivity extends BaseActivity {
	private Toolbar toolbar;
	private ActionBar actionBar;
	private LinearLayout userAgreementLayout;
	private LinearLayout privacyPolicyLayout;
	private LinearLayout privacyLayout;
	private LinearLayout icpLayout;
	private LinearLayout haoPingLayout;
	private TextView versionText;
	private Context context;

	/**
	 * Needs toolbar to be found first; the title is hidden and a custom back arrow is used.
	 */
	private void initToolbar() {
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        onBackPressed();
			}
		});
	}

	/**
	 * The market: scheme needs an app that handles it; if none does, startActivity throws and a
	 * toast is shown instead.
	 */
	private void openMarket()
	{
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开应用市场", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_myapp);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		versionText=(TextView)findViewById(R.id.version);
		versionText.setText("Version "+AppUtils.getVersionName(this));

		haoPingLayout=findViewById(R.id.haoping_layout);
		haoPingLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				openMarket();
			}
		});
		privacyLayout = findViewById(R.id.mianze_layout);
		privacyLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				YinsiActivity.start(MyAppActivity.this,"免责声明", AppUtils.getMianzeUrl(MyAppActivity.this));
			}
		});
		userAgreementLayout = findViewById(R.id.yhxy_layout);
		userAgreementLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				YinsiActivity.start(MyAppActivity.this, "用户协议", AppUtils.getYhxyUrl(MyAppActivity.this));
			}
		});
		privacyPolicyLayout = findViewById(R.id.ystk_layout);
		privacyPolicyLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				YinsiActivity.start(MyAppActivity.this, "隐私政策", AppUtils.getYstkUrl(MyAppActivity.this));
			}
		});

		icpLayout = findViewById(R.id.icp_layout);
		icpLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				// Opened with a plain VIEW intent, so whichever browser handles https shows it.
				Uri uri = Uri.parse("https://beian.miit.gov.cn");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Runs last, after toolbar has been looked up, because setSupportActionBar uses it.
		initToolbar();
	}
}
