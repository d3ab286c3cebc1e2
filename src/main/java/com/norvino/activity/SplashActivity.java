/*
 * Runs the launch sequence: privacy consent while it is pending, a remote splash-ad config fetch,
 * an optional splash ad, then the main screen. onCreate builds the consent dialog and finds the ad
 * container. The first onStart then posts startSplashFlow, which requires network. It shows the
 * consent dialog while consent is pending and otherwise goes straight to fetchSplashConfig. The
 * saved config decides whether ads are shown and whether a failed CSJ load may fall back to GDT.
 * The ad callbacks that end the splash call goToMainScreen, which picks MainActivity or
 * MainTxtActivity and finishes this activity.
 */
package com.norvino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.util.AdManager;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.widget.SafeClickListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;
import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;

public class SplashActivity extends BaseSuperActivity{

	/**
	 * Hosts whichever splash ad is shown. It is also the view whose post defers the flow in
	 * onStart, so initViews must find it before onStart runs.
	 */
	private FrameLayout splashContainer;

	private SplashAD gdtSplashAd;
	private TTAdNative csjAdNative;
	private CSJSplashAd csjSplashAd;

	private AlertDialog agreementDialog;
	private boolean flowStarted;

	private void requestGdtSplash(Activity activity, String ad_posId, SplashADListener listener, int fetchDelay) {
		// Creates the GDT splash ad with the given fetch delay and only fetches it. Showing
		// happens later in onADLoaded, which relies on gdtSplashAd being assigned here.
		gdtSplashAd = new SplashAD(activity, ad_posId, listener, fetchDelay);
		gdtSplashAd.fetchAdOnly();
	}

	//弹出隐私政策
	private void showPrivacyPopup(){
		// Builds the consent dialog without showing it; startSplashFlow shows it. Its text is HTML
		// with two links whose URLs come from AppUtils.
		View contentView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.popup_window_yinsi, null);
		TextView textView = (TextView) contentView.findViewById(R.id.tv_see);
		StringBuffer sb = new StringBuffer();
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;1.我们会遵循本APP隐私政策收集使用信息，但不会仅因同意本APP隐私政策而采取强制捆绑的方式收集信息。<br/>");
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;2.相机，相册，文件读写权限均不会默认开启，只有经过明示授权才会在为实现功能或服务时使用，不会在功能服务不需要时而通过您授权的权限收集信息。<br/><br/>");
		sb.append("详看<a href='").append(AppUtils.getYhxyUrl(SplashActivity.this)).append("'>《用户协议》</a>和<a href='")
				.append(AppUtils.getYstkUrl(SplashActivity.this)).append("'>《隐私政策》</a>");

		textView.setText(Html.fromHtml(sb.toString()));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = textView.getText();
		// Each URLSpan is replaced by a PolicyLinkSpan over the same range, so a tap opens
		// YinsiActivity with a title instead of the default link handling.
		if (text instanceof Spannable) {
			int end = text.length();
			Spanned sp = (Spannable) textView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// The builder copies the old spans from text; clearing them keeps the original
			// URLSpans from also handling the tap.
			style.clearSpans();//should clear old spans

			for (URLSpan url : urls) {
				PolicyLinkSpan myURLSpan = new PolicyLinkSpan(getPolicyName(url.getURL()), url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			textView.setText(style);
		}

		View agree = contentView.findViewById(R.id.btn_agree);
		agree.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Consent is not accepted without network, because the next step,
				// fetchSplashConfig, needs it; the dialog stays open.
				if(!NetworkUtils.isNetworkAvailable(SplashActivity.this)){
					Toast.makeText(SplashActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
				}else{
					// Tencent and Umeng are initialised only after consent. The pending flag is
					// then cleared, so later launches skip the dialog.
					initTencentAndUmeng();
					SettingsManager.getInstance(SplashActivity.this);
					SettingsManager.setPrivacyPending(false);

					agreementDialog.dismiss();

					fetchSplashConfig();
				}
			}
		});

		TextView notAgree = (TextView) contentView.findViewById(R.id.btn_notagree);
		// Underlines the refuse button; choosing it finishes the activity without recording
		// anything.
		notAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		notAgree.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
				.setView(contentView)
				.setCancelable(false);
		agreementDialog = builder.create();
		Window w = agreementDialog.getWindow();
		// A transparent window background leaves the inflated layout's own drawing as the visible
		// frame.
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Maps a link URL to its dialog title by file-name suffix; a URL matching neither suffix gives
	 * an empty title.
	 */
	private String getPolicyName(String url){
		String title = "";
		if(url.endsWith("yhxy.html")){
			title = title + "用户协议";
		}

		if(url.endsWith("ystk.html")){
			title = title + "隐私政策";
		}

		return title;
	}

	//初始化广告SDK
	private void initGdtSdk(){
		//关闭应用安装状态采集
		GlobalSetting.setEnableCollectAppInstallStatus(false);

		// Initialises the GDT SDK without starting it, then starts it. Both start callbacks are
		// empty, so the flow does not wait on them.
		GDTAdSdk.initWithoutStart(getApplicationContext(), getString(R.string.gdt_appid));

		GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
			@Override
			public void onStartSuccess() {
			}

			@Override
			public void onStartFailed(Exception e) {
			}
		});

		AdManager.initialize(getApplicationContext());
	}

	private void initTencentAndUmeng(){
		//初始化腾讯sdk QQ
		MainApplication.tencent = Tencent.createInstance(getString(R.string.qq_appid),
				this, "com.norvino.fileprovider");
		//初始化Umeng
		UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, "");
	}
	//选择展示哪个广告SDK
	private void chooseSplashAd(){
		//先判断当前SDK的广告总开关是否打开
		if(SettingsManager.getInstance(SplashActivity.this).isAdRequired()){
			//先判断是不是符合预期展示的规则
			if(SettingsManager.getInstance(SplashActivity.this).isTimecodeExpired()){
				// An expired timecode always tries the CSJ ad. Otherwise CSJ is tried only when
				// isVivoOrOppoForAd is false, and the remaining case skips the ad. For example,
				// ads required, timecode not expired and isVivoOrOppoForAd true goes straight to
				// the main screen.
				loadCsjSplash();
			}else if(!SettingsManager.getInstance(SplashActivity.this).isVivoOrOppoForAd()){
				loadCsjSplash();
			}else{
				goToMainScreen();
			}
		}else{
			goToMainScreen();
		}

	}
	//加载穿山甲的广告
	private void loadCsjSplash(){
		//创建TTAdNative对象
		csjAdNative = AdManager.getAdManager().createAdNative(SplashActivity.this);
		//创建开屏广告请求参数AdSlot
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(getResources().getString(R.string.csj_kaiping)) //广告位id
				.setSupportDeepLink(true)
				.setImageAcceptedSize(1080, 1920)
				.build();
		//请求广告，对请求回调的广告作渲染处理
		csjAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
			// The 4000 passed after this listener is the timeout argument for the load. A
			// successful load alone shows nothing; the ad is displayed only in
			// onSplashRenderSuccess.
			@Override
			public void onSplashLoadSuccess(CSJSplashAd ad) {
			}

			@Override
			public void onSplashLoadFail(CSJAdError error) {
				// The saved config marker kaiping=CSJ-Y allows a fallback to the GDT splash when
				// CSJ fails to load; without it the app goes straight to the main screen.
				if (SettingsManager.getInstance(SplashActivity.this).adConfigContains("kaiping=CSJ-Y")) {
					loadGdtSplash();
				} else {
					goToMainScreen();
				}
			}

			@Override
			public void onSplashRenderSuccess(CSJSplashAd ad) {
				if (ad == null) {
					return;
				}
				csjSplashAd = ad;
				// The container is cleared before the ad view is added, so only one splash view is
				// shown.
				splashContainer.removeAllViews();
				//把SplashView 添加到ViewGroup中
				csjSplashAd.showSplashView(splashContainer);
				//设置开屏广告交互监听
				csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
					@Override
					public void onSplashAdShow(CSJSplashAd ad) {}

					@Override
					public void onSplashAdClick(CSJSplashAd ad) {}

					@Override
					public void onSplashAdClose(CSJSplashAd ad, int closeType) {
						// Closing the ad, with any closeType, continues to the main screen.
						goToMainScreen();
					}
				});
			}

			@Override
			public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
				goToMainScreen();
			}
		}, 4000);
	}
	//加载腾讯广点通的广告
	private void loadGdtSplash(){
		// A fetch delay of 0 is passed to SplashAD. onADLoaded shows the fetched ad in
		// splashContainer; both no-ad and dismissal continue to the main screen.
		requestGdtSplash(SplashActivity.this, getResources().getString(R.string.gdt_kaiping), new SplashADListener() {
			@Override
			public void onNoAD(AdError adError) {
				goToMainScreen();
			}

			@Override
			public void onADPresent() {}

			@Override
			public void onADLoaded(long expireTimestamp) {
				gdtSplashAd.showAd(splashContainer);
			}

			@Override
			public void onADClicked() {}

			@Override
			public void onADExposure() {}

			@Override
			public void onADTick(long l) {}

			@Override
			public void onADDismissed() {
				goToMainScreen();
			}
		}, 0);
	}
	//网络异常时的对话框
	private void showNetworkErrorDialog(){
		// Shown whenever the flow finds no network. Retry restarts startSplashFlow from the top,
		// Cancel finishes the activity, and neither back nor an outside tap dismisses it.
		androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(SplashActivity.this)
				.setTitle("网络异常")
				.setMessage("网络连接异常将影响您的使用，请检查网络后再次重试！")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						finish();
					}
				})
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						startSplashFlow(SplashActivity.this);
					}
				})
				.setCancelable(false)
				.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		// The buttons exist only after show(), so they are styled afterwards.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_dark));
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
	}

	/**
	 * 向网络获取开屏广告设置状态，决定下一步显示哪个广告
	 */
	private void fetchSplashConfig(){
		// Network is checked again here because both the consent button and startSplashFlow lead
		// to this method.
		if(NetworkUtils.isNetworkAvailable(SplashActivity.this)) {
			new BackgroundTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					//获取软件当前版本
					long versionCode = AppUtils.getVersionCode(SplashActivity.this);
					//获取默认广告配置时间戳
					SettingsManager.getInstance(SplashActivity.this);
					// The stored timecode is sent with the app version code in the config request.
					String timecode = SettingsManager.getTimecode() + "";
					return ResponseParser.fetchString(ApiUrls.buildConfigUrl(versionCode, timecode));
				}

				@Override
				protected void onPostExecute(String ad_config) {
					// The response is saved before branching. Only a response containing kaiping=
					// enables ads, starts the GDT SDK and goes on to chooseSplashAd; any other
					// response turns ads off and opens the main screen.
					super.onPostExecute(ad_config);
					//保存广告配置信息
					SettingsManager.getInstance(SplashActivity.this).saveAdOpenConfig(AppUtils.trimOrEmpty(ad_config));
					//开屏广告
					if(!AppUtils.containsText(ad_config, "kaiping=")){
						//如果没有，不展示开屏广告
						SettingsManager.getInstance(SplashActivity.this).setShowAd(false);
						goToMainScreen();
					}else{
						//初始化广告SDK
						initGdtSdk();
						//展示开屏广告
						SettingsManager.getInstance(SplashActivity.this).setShowAd(true);
						chooseSplashAd();
					}


				}
			}.execute();
		}else{
			showNetworkErrorDialog();
		}
	}
	//开启启动流程
	public void startSplashFlow(Activity activity) {
		//判断网络是否良好，不好则弹出对话框进行重试
		if(!NetworkUtils.isNetworkAvailable(SplashActivity.this)){
			showNetworkErrorDialog();
		} else{
			SettingsManager.getInstance(SplashActivity.this);
			// While consent is pending, the current timestamp is saved as the timecode on each
			// attempt, and the dialog's agree button continues the flow. Otherwise the config is
			// fetched directly.
			if (SettingsManager.isPrivacyPending()) {
				//记录广告的展示时间戳
				SettingsManager.getInstance(SplashActivity.this);
				SettingsManager.saveTimecode(AppUtils.currentTimestamp());

				//弹出隐私政策，直到用户同意
				agreementDialog.show();
			} else {
				//向后台请求开屏广告状态
				fetchSplashConfig();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launcher start in a task that already has other activities finishes at once, so no
		// second splash flow starts in that task.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		// initViews builds the consent dialog and finds splashContainer; both are needed before
		// onStart posts the flow.
		setContentView(R.layout.activity_splash);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home key events are consumed here and not passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Posting to splashContainer delays the flow until the view is attached. It runs on the
		// first onStart only, so returning to this activity (after an ad click) does not start it
		// again.
		if (flowStarted) {
			return;
		}
		// Set before posting, so a second onStart returns early even if the posted flow has not
		// run yet.
		flowStarted = true;
		splashContainer.post(new Runnable() {
			@Override
			public void run() {
				startSplashFlow(SplashActivity.this);
			}
		});
	}

	public void initViews() {
		showPrivacyPopup();
		splashContainer = findViewById(R.id.splash_container);
	}
	//加载主界面
	protected void goToMainScreen() {
		//允许展示广告时直接进入主界面
		if(SettingsManager.getInstance(SplashActivity.this).isShowAd()){
			// With ads enabled, MainActivity is always opened.
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
			//判断是否符合不进行广告情况
		}else if((MainApplication.channel.equals("vivo"))||(MainApplication.channel.equals("xiaomi"))||(MainApplication.channel.equals("honor"))){
			if(SettingsManager.getInstance(SplashActivity.this).adConfigContains("online=Y")){
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
			}else{
				startActivity(new Intent(SplashActivity.this, MainTxtActivity.class));
			}
		}else{
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
		}
		// The splash finishes after every branch, so it does not stay in the back stack behind the
		// main screen.
		finish();
	}

	/**
	 * Carries the title chosen by getPolicyName for its URL. A tap opens YinsiActivity with both
	 * when network is available and shows a toast otherwise.
	 */
	private class PolicyLinkSpan extends ClickableSpan {
		private String url;
		private String title;

		public PolicyLinkSpan(String text, String url) {
			this.url = url;
			this.title = text;
		}

		@Override
		public void onClick(View widget) {
			if(!NetworkUtils.isNetworkAvailable(SplashActivity.this)){
				Toast.makeText(SplashActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
			}else{
				YinsiActivity.start(SplashActivity.this, title, url);
			}
		}
	}
}
