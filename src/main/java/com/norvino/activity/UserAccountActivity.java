/*
 * Runs the account screen, where the signed-in user can copy their ID, bind WeChat or QQ, log out,
 * or delete the account. onCreate wires the click handlers, registers a WeChat-bind receiver and
 * starts a background fetch of the user record; that fetch sets the three bound flags and shows
 * the linked nicknames. QQ binding is a chain: loginQq starts the Tencent login, onActivityResult
 * hands the result to LoginListener, which stores the openid and token and calls fetchQqUserInfo,
 * whose callback posts to messageHandler, which calls bindQqAccount. WeChat binding sends an auth
 * request, and the outcome arrives only as a broadcast. Logout and deletion reset the stored
 * login, announce the change by broadcast and close the screen.
 */
package com.norvino.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.json.UserGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.provider.HistoryProvider;
import com.norvino.provider.MainPlayJumpActionProvider;
import com.norvino.util.BackgroundTask;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountActivity extends BaseActivity {

	/**
	 * Set to this in onCreate before any listener can run; the static getContext reads it back for
	 * the anonymous listeners.
	 */
	private Context context;
	private Toolbar toolbar;
	private ActionBar actionBar;
	/**
	 * Public and assigned only when the options menu is created, so it is null before
	 * onCreateOptionsMenu runs.
	 */
	public MainPlayJumpActionProvider actionProvider;
	private LinearLayout userIdLayout;
	private TextView userIdText;
	private LinearLayout weixinLayout;
	private TextView weixinText;
	private LinearLayout qqLayout;
	private TextView qqText;
	private LinearLayout exitLayout;
	private LinearLayout destroyLayout;
	
	/**
	 * Replaced with a new instance on every loginQq call; onActivityResult passes whichever
	 * instance is current to the Tencent SDK.
	 */
	private LoginListener loginListener;
	
	/**
	 * All three stay false until loadUserInfo succeeds or a bind succeeds. The exit button reads
	 * them, so a tap before the fetch returns gets the plain logout dialog.
	 */
	private boolean mobileBound;
	private boolean qqBound;
	private boolean weixinBound;
	
	/**
	 * 注册广播,用于接收微信绑定后发来的消息
	 */
	private BroadcastReceiver weixinBindReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registered in onCreate admits only this action, so every delivery takes
			// this branch; result and wxname are extras set by the sender.
			if(action.equals("com.norvino.userweixinbangding")){
				String result = intent.getStringExtra("result");
				String nickname = intent.getStringExtra("wxname");
				handleWeixinBindResult(result,nickname);
			}
		}
	};
	
	/**
	 * Tied to the main looper so that the QQ user-info callback, on whatever thread it arrives,
	 * starts bindQqAccount and its UI work from the main thread.
	 */
	Handler messageHandler = new Handler(Looper.getMainLooper()) {
		// 创建消息处理器对象
		public void handleMessage(Message msg) {
			// 处理消息
			if (msg.what == 0) {
				// fetchQqUserInfo is the only sender, and it always uses what 0 with the SDK's
				// user-info object as obj.
				JSONObject json = (JSONObject) msg.obj;
				// If the reply has no nickname, nothing happens: no bind request is sent and no
				// message is shown.
				if (json.has("nickname")) { // 昵称
					try {
						String nickname = json.getString("nickname");
						// The openid was stored on the shared Tencent instance by
						// LoginListener.handleLoginSuccess before the user-info request was made.
						String openid = MainApplication.tencent.getOpenId();
						bindQqAccount(openid, nickname);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Hides the toolbar title and routes the back arrow to onBackPressed, so it behaves like the
	 * system back key.
	 */
	private void setSupportActionToolbar() {
		//将toolbar加入到Activity中,然后让Actionbar继承他
		setSupportActionBar(toolbar);
		//让toolbar与ActionBar同步                                                                                                      
		actionBar = getSupportActionBar();
		//Actionbar默认是显示title的,我们将他设置成不显示.;
		actionBar.setDisplayShowTitleEnabled(false);
		//设置返回箭头
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		// Together with the custom indicator set just above, this shows the back arrow at the
		// toolbar's start.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		//为箭头或其他图标设置事件
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
		@Override

		public void onClick(View v) {
			onBackPressed();
		}
		});
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_useraccount);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionToolbar();

		userIdLayout = (LinearLayout) findViewById(R.id.ll_userid);
		userIdLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Copies the raw stored ID and shows a toast; no network call is involved.
				ClipboardManager manager = (ClipboardManager)getContext(UserAccountActivity.this).getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the stored user ID exactly as it is, not the key form that
                // StringUtils.trim builds for requests.
                ClipData clipData = ClipData.newPlainText(null, SettingsManager.getInstance(getContext(UserAccountActivity.this)).getUserId());
                manager.setPrimaryClip(clipData);
                Toast.makeText(getContext(UserAccountActivity.this), "用户ID已复制", Toast.LENGTH_SHORT).show();
			}
			
		});
		userIdText = (TextView) findViewById(R.id.tv_userid);
		// Filled from local settings at once, so the ID shows even when the server fetch fails.
		userIdText.setText(SettingsManager.getInstance(context).getUserId());
		
		weixinLayout = (LinearLayout) findViewById(R.id.weixin_layout);
		weixinLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				bindWeixin();
			}
		});
		weixinText = (TextView) findViewById(R.id.tv_weixin);
		qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
		qqLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				loginQq();
			}
		});
		qqText = (TextView) findViewById(R.id.tv_qq);
		destroyLayout = (LinearLayout) findViewById(R.id.destory_layout);
		destroyLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Deletion works only on local data: history of type 3 and favorites of types 1
				// and 2 for the numeric user ID are cleared, then the login is reset the same way
				// logout does it.
				AlertDialog dialog = new AlertDialog.Builder(getContext(UserAccountActivity.this))
						.setTitle("确定要注销账号吗？一旦注销，数据被清空，后果自行承担！").setPositiveButton(
								getContext(UserAccountActivity.this).getString(R.string.sure),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// These three calls must run before setUserId("0") below,
										// because each reads the current user ID; after the reset
										// they would target user 0.
										HistoryProvider.getInstance(MainApplication.appContext).clearHistory(3,StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
										FavoriteProvider.getInstance(MainApplication.appContext).removeFavoritesByType(1,StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
										FavoriteProvider.getInstance(MainApplication.appContext).removeFavoritesByType(2,StringUtils.toInt(SettingsManager.getInstance(MainApplication.appContext).getUserId()));
										SettingsManager.getInstance(MainApplication.appContext).setLoginSuccess(false);
										SettingsManager.getInstance(MainApplication.appContext).setUserId("0");
										Intent intent = new Intent();
										// setPackage limits this login-changed broadcast to
										// receivers in this app.
										intent.setAction("com.norvino.userloginchanged");
										intent.setPackage(getPackageName());
										sendBroadcast(intent);
										dialogInterface.dismiss();
										finish();
									}
								}).setNegativeButton(getContext(UserAccountActivity.this)
								.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).show();
				// AlertDialog buttons exist only after show(), so their styling has to come after
				// it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor (getContext(UserAccountActivity.this), R.color.material_blue_grey_800));
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor (getContext(UserAccountActivity.this), R.color.dialogCancelBg));
			}
		});
		exitLayout = (LinearLayout) findViewById(R.id.exit_layout);
		exitLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// An account bound only to a mobile number, with neither QQ nor WeChat bound, is
				// refused logout. Example: the fetch returns mobile "x", empty qqid and empty
				// openid, so mobileBound is true and the other two flags are false, and this
				// dialog appears.
				if(isMobileBound(UserAccountActivity.this) && !isQqBound(UserAccountActivity.this) && !isWeixinBound(UserAccountActivity.this)){
					AlertDialog dialog = new AlertDialog.Builder(UserAccountActivity.this)
							.setTitle("")
							.setMessage("原手机登录用户请先绑定微信或QQ!")
							.setCancelable(true)
							.setPositiveButton(UserAccountActivity.this.getString(R.string.close),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(UserAccountActivity.this), R.color.dialogSureBg));
					return;
				}
				AlertDialog dialog = new AlertDialog.Builder(getContext(UserAccountActivity.this))
						.setTitle("确定要退出登录吗?").setPositiveButton(
								getContext(UserAccountActivity.this).getString(R.string.sure),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Same reset as in deletion, but history and favorites are
										// kept.
										SettingsManager.getInstance(MainApplication.appContext).setLoginSuccess(false);
										SettingsManager.getInstance(MainApplication.appContext).setUserId("0");
										Intent intent = new Intent();
										intent.setAction("com.norvino.userloginchanged");
										intent.setPackage(getPackageName());
										sendBroadcast(intent);
										dialogInterface.dismiss();
										finish();
									}
								}).setNegativeButton(getContext(UserAccountActivity.this)
								.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).show();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor (getContext(UserAccountActivity.this), R.color.material_blue_grey_800));
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor (getContext(UserAccountActivity.this), R.color.dialogCancelBg));
			}
		});

		// 注册微信绑定成功广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvino.userweixinbangding");
		// Not exported, so other apps cannot send to this receiver; onDestroy unregisters it.
		ContextCompat.registerReceiver(this, weixinBindReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// Runs last, so the views the result writes to are already bound.
		loadUserInfo();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QQ登录结果
		if (requestCode == 11101) {
			if (resultCode == RESULT_OK) {
				Tencent.handleResultData(data, loginListener);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_playjump, menu);
		MenuItem item = menu.findItem(R.id.main_play_audio_jump);
		// Cast without a check, so the menu item must declare this provider class.
		actionProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(item);
		actionProvider.setContext(context);
		setStateCallbacks(actionProvider);
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(weixinBindReceiver);
		super.onDestroy();
	}

	private void loadUserInfo() {
		new BackgroundTask<Void, Void, UserGson>() {
			@Override
			protected UserGson doInBackground(Void... params) {
				// The request uses the trimmed key, not the raw ID that is shown and copied.
				String keyId = StringUtils.trim(SettingsManager.getInstance(UserAccountActivity.this).getUserId());
				JsonObject tempJson = ResponseParser.fetchJson(ApiUrls.userInfoUrl(keyId));
				// A failed fetch returns null, which onPostExecute treats the same as an unknown
				// user.
				if (tempJson == null) {
					return null;
				}
				UserGson gson = MainApplication.getGson().fromJson(tempJson, UserGson.class);
				if (gson == null) {
					return null;
				}
				return gson;
			}

			@Override
			protected void onPostExecute(UserGson result) {
				super.onPostExecute(result);
				// A record is used only if it exists and its userid is positive; otherwise the
				// flags keep their values and the labels keep their layout text.
				if (result != null && result.getUserid() > 0) {
					// Each flag is true exactly when its field is non-empty, so an empty string
					// counts as not bound.
					setMobileBound(UserAccountActivity.this, StringUtils.isNotEmpty(result.getMobile()));
					setQqBound(UserAccountActivity.this, StringUtils.isNotEmpty(result.getQqid()));
					setWeixinBound(UserAccountActivity.this, StringUtils.isNotEmpty(result.getOpenid()));
					// Labels change only for bound accounts; nullToEmpty shows a blank label
					// instead of failing when the name field is null.
					if(isWeixinBound(UserAccountActivity.this)){
						weixinText.setText(StringUtils.nullToEmpty(result.getWxname()));
					}
					if(isQqBound(UserAccountActivity.this)){
						qqText.setText(StringUtils.nullToEmpty(result.getQqname()));
					}
				}
			}
		}.execute();
	}

	private void bindQqAccount(final String id, final String nick) {
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Reads the same stored ID through the application context and sends it in the
				// same trimmed key form as loadUserInfo.
				String keyId = StringUtils.trim(SettingsManager.getInstance(MainApplication.appContext).getUserId());
				String url = ApiUrls.bindQqUrl(keyId, id, nick);
				String tempStr = ResponseParser.fetchString(url);
				if (tempStr == null) {
					return null;
				}
				return tempStr;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// "s" means bound, and "e" means this QQ already belongs to another user. Any
				// other reply, including null from a failed fetch, gets the generic retry message.
				if("s".equals(result)){
					qqText.setText(nick);
					setQqBound(UserAccountActivity.this, true);
				}else if ("e".equals(result)){
					AlertDialog dialog = new AlertDialog.Builder(UserAccountActivity.this)
							.setTitle("")
							.setMessage("绑定失败,此QQ已被其他用户注册或绑定.")
							.setCancelable(true)
							.setPositiveButton(UserAccountActivity.this.getString(R.string.close),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(UserAccountActivity.this), R.color.dialogSureBg));
				}else{
					AlertDialog dialog = new AlertDialog.Builder(UserAccountActivity.this)
							.setTitle("")
							.setMessage("绑定QQ出错，请稍后重试.")
							.setCancelable(true)
							.setPositiveButton(UserAccountActivity.this.getString(R.string.close),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(UserAccountActivity.this), R.color.dialogSureBg));
				}
			}
		}.execute();
	}

	/**
	 * Each attempt gets a fresh listener. If the shared Tencent instance is null, none of the
	 * steps below run and nothing happens.
	 */
	private void loginQq() {
		loginListener = new LoginListener();

		if (MainApplication.tencent != null) {
			Tencent.setIsPermissionGranted(true);
		}
		// 先注销当前会话
		if (MainApplication.tencent != null) {
			// Logging out first clears the old session, so the session check below is expected to
			// pass and open a new login.
			MainApplication.tencent.logout(this);
		}
		// Login starts only when no valid session remains; otherwise the tap ends here with no
		// feedback.
		if (MainApplication.tencent != null && !MainApplication.tencent.isSessionValid()) {
			MainApplication.tencent.login(this, "all", loginListener);
		}
	}

	private void fetchQqUserInfo() {
		try {
			//根据 token 和 openId 获取用户信息
			UserInfo info = new UserInfo(this, MainApplication.tencent.getQQToken());
			info.getUserInfo(new DefaultUiListener() {
				public void onComplete(Object o) {
					Message msg = new Message();
					msg.obj = o;
					msg.what = 0;
					// Only success posts a message; onError and onCancel do nothing, so a failed
					// lookup ends the flow silently.
					messageHandler.sendMessage(msg);
				}

				@Override
				public void onError(UiError uiError) {
				}

				@Override
				public void onCancel() {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same reply codes as bindQqAccount: "s" updates the label and sets the flag
	 * directly, "e" reports a WeChat account that is already taken, and anything else asks the
	 * user to retry.
	 */
	private void handleWeixinBindResult(String result,String nickname){
		if(result.equals("s")){
			weixinText.setText(nickname);
			weixinBound = true;
		}else if (result.equals("e")){
			AlertDialog dialog = new AlertDialog.Builder(UserAccountActivity.this)
					.setTitle("")
					.setMessage("绑定失败,此微信已被其他用户注册或绑定.")
					.setCancelable(true)
					.setPositiveButton(UserAccountActivity.this.getString(R.string.close),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(UserAccountActivity.this), R.color.dialogSureBg));
		}else{
			AlertDialog dialog = new AlertDialog.Builder(UserAccountActivity.this)
					.setTitle("")
					.setMessage("绑定微信出错，请稍后重试.")
					.setCancelable(true)
					.setPositiveButton(UserAccountActivity.this.getString(R.string.close),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(UserAccountActivity.this), R.color.dialogSureBg));
		}
	}
	
	private void bindWeixin() {
		// Without the WeChat client no request is sent, and only a toast is shown.
		if(!MainApplication.wxApi.isWXAppInstalled()){
			Toast.makeText(UserAccountActivity.this,"您还未安装微信客户端!",Toast.LENGTH_SHORT).show();
			return;
		}		
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "xiqudashi_wx_bangding";
		// Nothing is read back here; this screen learns the outcome only from the
		// com.norvino.userweixinbangding broadcast.
		MainApplication.wxApi.sendReq(req);
	}

	/**
	 * These package-level static helpers read or write the activity's fields, or call its private
	 * methods, for a given instance. The listeners above use the getContext and bound-flag
	 * helpers.
	 */
	static Context getContext(UserAccountActivity activity){
		return activity.context;
	}

	static TextView getQqText(UserAccountActivity activity){
		return activity.qqText;
	}

	static TextView getWeixinText(UserAccountActivity activity){
		return activity.weixinText;
	}

	static boolean isMobileBound(UserAccountActivity activity){
		return activity.mobileBound;
	}

	static boolean isQqBound(UserAccountActivity activity){
		return activity.qqBound;
	}

	static boolean isWeixinBound(UserAccountActivity activity){
		return activity.weixinBound;
	}

	static void setMobileBound(UserAccountActivity activity,boolean bound){
		activity.mobileBound = bound;
	}

	static void setQqBound(UserAccountActivity activity,boolean bound){
		activity.qqBound = bound;
	}

	static void setWeixinBound(UserAccountActivity activity,boolean bound){
		activity.weixinBound = bound;
	}

	/**
	 * Each forwarder below only calls the matching private method on the given activity, so it has
	 * the same threading needs as that method.
	 */
	static void requestQqBind(UserAccountActivity activity,String id,String nick){
		activity.bindQqAccount(id,nick);
	}

	static void startQqLogin(UserAccountActivity activity){
		activity.loginQq();
	}

	static void onWeixinBindBroadcast(UserAccountActivity activity,String result,String nickname){
		activity.handleWeixinBindResult(result, nickname);
	}

	static void requestQqUserInfo(UserAccountActivity activity){
		activity.fetchQqUserInfo();
	}

	static void startWeixinBind(UserAccountActivity activity){
		activity.bindWeixin();
	}

	/**
	 * Gets the QQ login result through Tencent.handleResultData in onActivityResult.
	 */
	private class LoginListener extends DefaultUiListener {

		@Override
		public void onComplete(Object o) {
			// A null reply and an empty JSON object both count as a failed login and show the same
			// toast.
			if (o == null) {
				Toast.makeText(UserAccountActivity.this,"登录失败,返回为空",Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jo = (JSONObject) o;

			if (jo.length() == 0) {
				Toast.makeText(UserAccountActivity.this,"登录失败,返回为空",Toast.LENGTH_SHORT).show();
				return;
			}
			handleLoginSuccess(jo);
		}

		/**
		 * getString throws if any of the three keys is missing. The empty catch then ends the flow
		 * with no token stored and no message shown.
		 */
		protected void handleLoginSuccess(JSONObject values) {
			try {
				String openId = values.getString("openid");
				String accssToken = values.getString("access_token");
				String expires = values.getString("expires_in");
				MainApplication.tencent.setOpenId(openId);
				MainApplication.tencent.setAccessToken(accssToken, expires);
				// Runs only after the openid and token are set, because the user-info request and
				// messageHandler both read them from the shared Tencent instance.
				requestQqUserInfo(UserAccountActivity.this);
			} catch (Exception e) {
			}
		}

		/**
		 * Cancel and error are ignored, so the screen stays unchanged and shows no message.
		 */
		@Override
		public void onCancel() {
		}

		@Override
		public void onError(UiError error) {
		}

	}
}
