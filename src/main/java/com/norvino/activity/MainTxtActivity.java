/*
 * Hosts four bottom-tab fragments in one container and runs an in-app update flow. At creation the
 * first tab's fragment is added, and each radio change hides every created fragment, then shows
 * the chosen one or adds it on first use. A delayed check opens a non-cancelable update dialog
 * when the ad config holds both canUpdate=Y and tipsUpdate=Y. Its confirm button either installs a
 * finished download or, after any needed install-permission check, binds DownloadService, whose
 * progress callback drives the dialog views. serviceBound records the binding so the callback or
 * onDestroy unbinds it once.
 */
package com.norvino.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvino.R;
import com.norvino.fragmentnet.ArtistsTxtFragment;
import com.norvino.fragmentnet.DramaTypeFragment;
import com.norvino.fragmentnet.MyTxtFragment;
import com.norvino.fragmentnet.TheatreTxtFragment;
import com.norvino.handler.ContextHandler;
import com.norvino.net.NetworkUtils;
import com.norvino.service.DownloadService;
import com.norvino.util.AppUtils;
import com.norvino.util.SettingsManager;
import com.norvino.widget.NumberProgressBar;
import com.norvino.widget.SafeClickListener;

import java.io.File;

public class MainTxtActivity extends BaseActivity {

	/**
	 * Comes from ContextHandler and is used only to post the update check and remove it in
	 * onDestroy.
	 */
	private Handler handler;
	private RadioGroup bottomRadioGroup;
	private RadioButton bottomDsRadioButton;
	private FragmentManager fragmentManager;
	/**
	 * Replaced on each tab change, because a FragmentTransaction can be committed only once.
	 */
	private FragmentTransaction fragmentTransaction;
	/**
	 * The four tab fragments are null until their tab is first chosen; hideFragments skips any
	 * that are still null.
	 */
	private ArtistsTxtFragment artistsFragment;
	private DramaTypeFragment dramaTypeFragment;
	private TheatreTxtFragment theatreFragment;
	private MyTxtFragment myFragment;
	/**
	 * Set only by the progress callback at 100 or more, after which the confirm button installs
	 * instead of downloading.
	 */
	private boolean downloadComplete=false;
	/**
	 * Holds the bindService result and is cleared on every unbind path, so unbindService is not
	 * called again for a connection that is already released.
	 */
	private boolean serviceBound;
	/**
	 * The dialog views are assigned only in showUpdateDialog, so the callback and beginDownload
	 * need the dialog to have been shown first.
	 */
	private AlertDialog updateDialog;
	private TextView cancelButton;
	private TextView sureButton;
	private TextView updateContentText;
	private NumberProgressBar downloadProgressBar;

	private Runnable checkUpdateTask=new Runnable(){
		@Override
		public void run() {
			// Both flags must be present; either one alone shows nothing.
			if(SettingsManager.getInstance(MainTxtActivity.this).adConfigContains("canUpdate=Y")&&SettingsManager.getInstance(MainTxtActivity.this).adConfigContains("tipsUpdate=Y")) {
				showUpdateDialog();
			}
		}
	};

	private ServiceConnection downloadConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
			DownloadService downloadService = binder.getService();
			// The callback is set on each connection: progress -1 means failure and 100 or more
			// means done, and any other value only moves the bar.
			downloadService.setProgressCallback(new DownloadService.ProgressCallback() {
				@Override
				public void onProgress(int progress) {
					downloadProgressBar.setProgress(progress);
					// On failure the buttons are re-enabled and the binding is dropped, so the
					// next confirm press binds again and restarts the download.
					if (progress == -1) {
						updateContentText.setText("下载出现问题，请重试.");
						cancelButton.setEnabled(true);
						sureButton.setEnabled(true);
						sureButton.setText("立即升级");
						unbindService(downloadConnection);
						serviceBound=false;
					}
					if (progress >= 100) {
						// The bound check lets the completion block run once: a second report of
						// 100 arrives after serviceBound is false and is skipped.
						if(serviceBound) {
							updateContentText.setText("新版本的安装包下载完成！");
							unbindService(downloadConnection);
							serviceBound = false;
							cancelButton.setEnabled(true);
							downloadComplete = true;
							sureButton.setEnabled(true);
							sureButton.setText("点击安装");
						}
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public void bindDownloadService(String url) {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("url", url);
		// BIND_AUTO_CREATE starts the service if needed; if binding fails, bindService returns
		// false and serviceBound stays false.
		serviceBound = bindService(intent, downloadConnection, BIND_AUTO_CREATE);
	}

	public void showUpdateDialog() {
		// Not cancelable, so the back key does not dismiss it, and it is shown only while the
		// activity is not finishing.
		updateDialog = new AlertDialog.Builder(this).create();
		updateDialog.setCancelable(false);
		if(!isFinishing()){
			updateDialog.show();
		}
		// The custom layout goes onto the window after show(), once the dialog has built its own
		// content, so the custom layout replaces it.
		Window window = updateDialog.getWindow();
		window.setContentView(R.layout.alertdialog_update_app);
		downloadProgressBar=(NumberProgressBar)window.findViewById(R.id.number_bar);
		// Kept hidden until beginDownload starts a download.
		downloadProgressBar.setVisibility(View.INVISIBLE);

		updateContentText=(TextView)window.findViewById(R.id.tv_content);
		updateContentText.setText("发现新版本，请升级到最新版。");

		sureButton = (TextView) window.findViewById(R.id.tv_sure);

		cancelButton=(TextView)window.findViewById(R.id.tv_cancle);
		cancelButton.setText("下次提醒");
		// With mustUpdate=Y the cancel button is hidden, and because the dialog is not cancelable
		// it then has no way to be closed.
		if(SettingsManager.getInstance(MainTxtActivity.this).adConfigContains("mustUpdate=Y")){
			cancelButton.setVisibility(View.GONE);
		}else{
			cancelButton.setVisibility(View.VISIBLE);
		}
		cancelButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				updateDialog.cancel();
			}
		});
		sureButton.setText("立即升级");

		sureButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Without a network neither the install path nor the download path runs.
				if (NetworkUtils.isNetworkAvailable(MainTxtActivity.this) == false) {
					Toast.makeText(MainTxtActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}

				// After a completed download the same button installs the saved file.
				if (downloadComplete == true) {
					installApk();
				} else {
					if (AppUtils.isAtLeastMarshmallow()) {
						checkInstallPermissionAndDownload();
					} else {
						beginDownload();
					}
				}
			}
		});
	}

	@TargetApi(23)
	private void checkInstallPermissionAndDownload() {
		// canRequestPackageInstalls exists only from API 26; below that the download starts
		// without a check, and request code 1023 is matched in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			boolean isGranted = getPackageManager().canRequestPackageInstalls();
			if (!isGranted) {
				requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
						1023);
			} else {
				beginDownload();
			}
		} else {
			beginDownload();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled: 1100 is passed to the "me" tab fragment if it exists, and
		// 1200 is the return from the unknown-sources settings screen, which restarts the
		// download.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1100) {
				if (myFragment != null) {
					myFragment.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == 1200) {
				beginDownload();
			}
		}
	}

	@Override
	public void onStopPlayTime() {

	}

	@Override
	public void refreshPlayState() {
		super.refreshPlayState();
	}

	@Override
	public void onBackPressed() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_txt);
		handler=ContextHandler.getInstance(this);
		fragmentManager=getSupportFragmentManager();
		initBottomTabs();
		// Posted, not run directly, so the dialog opens after onCreate returns.
		handler.postDelayed(checkUpdateTask,10);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Removing the pending check keeps the dialog from opening after the activity is
		// destroyed.
		handler.removeCallbacks(checkUpdateTask);
		handler=null;
		if (serviceBound) {
			unbindService(downloadConnection);
			serviceBound = false;
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant starts the download; a denial explains why and offers the settings screen, which
		// reports back through request code 1200.
		if (requestCode == 1023) {
			if (allPermissionsGranted(grantResults)) {
				beginDownload();
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(MainTxtActivity.this)
						.setTitle("权限申请")
						.setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
						.setCancelable(false)
						.setPositiveButton(getString(R.string.go2open), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startInstallPermissionSettingActivity();
							}
						}).setNegativeButton(getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				// The dialog's buttons exist only after show(), so styling follows it.
				AlertDialog requestWritePermissionDialog = dialog.show();
				requestWritePermissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
				requestWritePermissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_dark));
				requestWritePermissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
				requestWritePermissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
				return;
			}
		}
	}
	@TargetApi(26)
	private void startInstallPermissionSettingActivity() {
		// The package: URI opens the unknown-sources setting for this app alone.
		Uri packageURI = Uri.parse("package:" + getPackageName());
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
		startActivityForResult(intent, 1200);
	}
	/**
	 * Returns false at the first denial, for example {GRANTED, DENIED} gives false; an empty array
	 * gives true.
	 */
	private boolean allPermissionsGranted(int[] grantResults) {
		boolean isGranted = true;
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				isGranted = false;
				break;
			}
		}
		return isGranted;
	}

	/**
	 * Every created fragment is hidden first so the caller can show just one.
	 */
	private void hideFragments(FragmentTransaction transaction)
	{
		if(artistsFragment!=null)
		{
			transaction.hide(artistsFragment);
		}
		if(dramaTypeFragment!=null)
		{
			transaction.hide(dramaTypeFragment);
		}
		if(theatreFragment!=null)
		{
			transaction.hide(theatreFragment);
		}
		if(myFragment!=null)
		{
			transaction.hide(myFragment);
		}
	}
	
	private void initBottomTabs()
	{
		bottomRadioGroup=(RadioGroup)findViewById(R.id.main_bottom_rg);
		bottomDsRadioButton=(RadioButton)findViewById(R.id.main_bottom_rb_ds);
		// Checked before the listener is set, so no change event fires and the first fragment is
		// added directly below.
		bottomDsRadioButton.setChecked(true);
		artistsFragment=new ArtistsTxtFragment();
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.main_fl_show, artistsFragment);
		fragmentTransaction.commit();
		bottomRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				fragmentTransaction = fragmentManager.beginTransaction();
				hideFragments(fragmentTransaction);
				switch (checkedId) {
				case R.id.main_bottom_rb_ds: 
					if(artistsFragment==null)
					{
						artistsFragment=new ArtistsTxtFragment();
						fragmentTransaction.add(R.id.main_fl_show, artistsFragment);
					}else
					{
						fragmentTransaction.show(artistsFragment);						
					}
					break;
				
				case R.id.main_bottom_rb_jz: 
					if(dramaTypeFragment==null)
					{
						dramaTypeFragment=new DramaTypeFragment();
						fragmentTransaction.add(R.id.main_fl_show, dramaTypeFragment);
					}else
					{
						fragmentTransaction.show(dramaTypeFragment);							
					}
					break;
				case R.id.main_bottom_rb_ly: 
					if(theatreFragment==null)
					{
						theatreFragment=new TheatreTxtFragment();
						fragmentTransaction.add(R.id.main_fl_show, theatreFragment);
					}else
					{
						fragmentTransaction.show(theatreFragment);							
					}
					break;
				case R.id.main_bottom_rb_me: 
					if(myFragment==null)
					{
						myFragment=new MyTxtFragment();
						fragmentTransaction.add(R.id.main_fl_show, myFragment);
					}else
					{
						fragmentTransaction.show(myFragment);					
					}
					break;
				default:
					break;
				}
				// commitAllowingStateLoss commits even after state is saved, at the cost of the
				// change possibly not being restored.
				fragmentTransaction.commitAllowingStateLoss();
			}
		});	
	}

	private void installApk() {
		// The path comes from DownloadService's static directory and file name; if no file is
		// there, nothing happens.
		File file = new File(DownloadService.DOWNLOAD_DIR + File.separator + DownloadService.fileName);
		if (false == file.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri apkUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			apkUri = FileProvider.getUriForFile(getApplicationContext(), "com.norvino.fileprovider", file);
		} else {
			apkUri = Uri.fromFile(file);
		}
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Both buttons stay disabled until the progress callback reports failure or completion.
	 */
	private void beginDownload() {
		String url = SettingsManager.getInstance(MainTxtActivity.this).getDownApkUrl();
		bindDownloadService(url);
		cancelButton.setEnabled(false);
		sureButton.setEnabled(false);
		sureButton.setText("下载中...");
		downloadProgressBar.setVisibility(View.VISIBLE);
	}


}
