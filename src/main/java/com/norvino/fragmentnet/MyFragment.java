/*
 * Builds the personal "my" page: it shows the user's avatar, nickname, VIP status, coin balance
 * and font size, and opens other screens from each row. Local broadcasts feed the page after it is
 * built. The receiver registered in onCreate refreshes login, VIP and coin views and asks for a
 * restart on a font-size change. The update flow runs in a fixed order: checkUpdate creates the
 * dialog and its buttons, startDownload binds DownloadService, the progress callback enables
 * installing, and installApk hands the file to the system installer. hasUpdate, apkReady and
 * serviceBound are the state those steps share, and onDestroy undoes the registration and binding.
 */
package com.norvino.fragmentnet;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.activity.FeedBackActivity;
import com.norvino.activity.LoginInnerActivity;
import com.norvino.activity.MainActivity;
import com.norvino.activity.MyAppActivity;
import com.norvino.activity.MyFavoriteActivity;
import com.norvino.activity.MyPlayHistoryActivity;
import com.norvino.activity.UserAccountActivity;
import com.norvino.activity.VipActivity;
import com.norvino.activity.YoungActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.fragment.FontSizeFragment;
import com.norvino.net.NetworkUtils;
import com.norvino.service.DownloadService;
import com.norvino.util.StringUtils;
import com.norvino.util.ShareUtil;
import com.norvino.util.SettingsManager;
import com.norvino.widget.NumberProgressBar;
import com.norvino.widget.SafeClickListener;

import java.io.File;
import java.lang.reflect.Field;

public class MyFragment extends AttachFragment {
	
	//更新相关
	private boolean hasUpdate = false;
	/**
	 * True from a successful bindService call until the progress callback or onDestroy unbinds; it
	 * keeps unbindService from being called on a connection that is no longer bound.
	 */
	private boolean serviceBound;
	/**
	 * Set only when the download reports completion; after that, the next tap on the confirm
	 * button installs instead of downloading again.
	 */
	private boolean apkReady = false;
	private View rootView;
	/**
	 * A new dialog is built on every checkUpdate call, so these widget fields always point at the
	 * most recent one.
	 */
	private AlertDialog updateDialog;
	/**
	 * The progress bar and the four text views below are assigned only inside checkUpdate, yet
	 * startDownload and the progress callback use them, so checkUpdate must run first.
	 */
	private NumberProgressBar progressBar;
    private TextView cancelButton;
    private TextView websiteButton;
    private TextView sureButton;
    private TextView contentText;
	
    //头像与我的等级
    private LinearLayout headerLayout;
    private LinearLayout vipLayout;
    private TextView vipStatus;
    private SimpleDraweeView headImage;
    private TextView nickText;
    
    //我的收藏与观看历史
    private LinearLayout favoriteLayout;
    private LinearLayout playHistoryLayout;
    
    //我的金币
    private LinearLayout myCoinLayout;
    private TextView myCoinText;
    
    //字体大小
    private float fontSize = 1.0f;
    private LinearLayout fontSizeLayout;
    private TextView fontSizeText;
    
    //更新
    private LinearLayout versionLayout;
    private TextView versionText;
    
    //系统设置 
    private LinearLayout systemLayout;

    
    //分享 
    private LinearLayout shareLayout;
    
    //客服
    private LinearLayout kefuLayout;
    
    //举报建议
    private LinearLayout reportLayout;
    
    //青少年模式
    private LinearLayout youngLayout;
    private View youngLine;
    
    //关于
    private LinearLayout aboutLayout;
    
    /**
     * Registered with RECEIVER_NOT_EXPORTED in onCreate, so only broadcasts from this app arrive;
     * each action is tested by its own if, and one intent triggers at most one branch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (action.equals("com.norvino.userinfochanged")){
        		onUserInfoChanged(intent);
        	}
        	if (action.equals("com.norvino.userloginchanged")){
        		onUserLoginChanged(intent);
        	}
        	if (action.equals("com.norvino.refreshmycoin")){
        		refreshCoin();
        	}
        	if (action.equals("com.norvino.fontsizechanged")){
        		// A missing extra falls back to 1.0f, which updateFontSizeText labels as the
        		// standard size.
        		float fontSize = intent.getFloatExtra("fontsize", 1.0f);
        		showFontSizeDialog(fontSize);
        	}
        }
    };
    
    /**
     * The intent is ignored; the VIP text and the coin row's visibility are read again from
     * SettingsManager.
     */
    public void onUserInfoChanged(Intent data){
    	refreshVipStatus();
    }
    
    /**
     * Login state comes from SettingsManager, not from the intent, so the broadcast only acts as a
     * signal to re-read.
     */
    public void onUserLoginChanged(Intent data){
    	if (SettingsManager.getInstance(activity).isLoginSuccess()){
    		//头像
    		String headImgUrl = SettingsManager.getInstance(activity).getHeadImg();
    		//昵称
    		String nick = SettingsManager.getInstance(activity).getNickname();

    		//已登录显示后台返回头像, 昵称和vip等级
    		if (!headImgUrl.equals("")){
    			// An empty avatar URL leaves whatever image is already shown instead of loading an
    			// empty URI.
    			headImage.setImageURI(Uri.parse(headImgUrl));
    		}
    		nickText.setText(nick);
            nickText.setTextColor(ContextCompat.getColor(activity, R.color.black));

            //vip等级, 是否开通
            refreshVipStatus();

    	}else{
        	//没有登录, 显示空头像默认等级, 提示立即登陆
            headImage.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.userhome_gray));
        	// In the logged-out state the default gray avatar and a red prompt are shown; tapping
        	// the header then opens the login screen.
        	nickText.setText("未登录，可点击登录");
            nickText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_red));
            
            //vip等级, 是否开通
            refreshVipStatus();
    	}
    }
    
	/**
	 * With hasUpdate false only a toast appears; otherwise a non-cancelable dialog is built, so it
	 * closes only through its own buttons.
	 */
	public void checkUpdate(){
		if (hasUpdate) {
	          updateDialog = new AlertDialog.Builder(activity).create();
	          updateDialog.setCancelable(false);
	          // The dialog is shown only while the activity is alive, but the window setup below
	          // still runs either way.
	          if (activity != null && !activity.isFinishing()){
	        	  updateDialog.show();
	          }
	
	          Window window = updateDialog.getWindow();
	          // Replacing the window content swaps the default alert layout for the custom update
	          // layout, and the widgets below are looked up in that layout.
	          window.setContentView(R.layout.alertdialog_update_app);
	          
	          progressBar = (NumberProgressBar) window.findViewById(R.id.number_bar);
	          // The bar stays invisible until startDownload makes it visible.
	          progressBar.setVisibility(View.INVISIBLE);
	          
	          contentText = (TextView) window.findViewById(R.id.tv_content);
	          contentText.setText("发现新版本，请升级到最新版。");
	          
	          cancelButton = (TextView) window.findViewById(R.id.tv_cancle);
	          cancelButton.setText("下次提醒");
	          cancelButton.setVisibility(View.VISIBLE);
	          // "Later" simply cancels the dialog; hasUpdate stays true, so the next tap on the
	          // version row shows it again.
	          cancelButton.setOnClickListener(new SafeClickListener() {
	       		@Override
	       		public void onSafeClick(View v) {
	       			updateDialog.cancel();
	       		}
	         });
	
	          websiteButton = (TextView) window.findViewById(R.id.tv_guanwang);
	          websiteButton.setOnClickListener(new SafeClickListener() {
	        		@Override
	        		public void onSafeClick(View v) {
	        			Uri uri = Uri.parse("http://www.appsite.example/showApp_xq.html");
	        			Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        			startActivity(it);
	        		}
	          });
	
	          sureButton = (TextView) window.findViewById(R.id.tv_sure);
	          sureButton.setText("立即升级");
	          // The confirm button checks in order: network first, then an already downloaded APK
	          // is installed, otherwise the download starts, going through the install-permission
	          // check on M and above.
	          sureButton.setOnClickListener(new SafeClickListener() {
	        		@Override
	        		public void onSafeClick(View v) {
	        			if (!NetworkUtils.isNetworkAvailable(activity)) {
	        				Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
	        				return;
	        			}
	        			
	        			if (apkReady){
	        				installApk();
	        				return;
	        			}
		    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    				checkInstallPermissionAndStart();
		    		    }else{
	        				startDownload();
		    		    }
	        		}
	        	});
	      }else{
	        	Toast.makeText(activity, "已经是最新版", Toast.LENGTH_SHORT).show();
	      }
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void checkInstallPermissionAndStart() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        if (!getActivity().getPackageManager().canRequestPackageInstalls()) {
	            requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1023);
	        } else {
	        	startDownload();
	        }
	    } else {
	        startDownload();
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if (requestCode == 1023) {
	        if (allGranted(grantResults)) {
    			startDownload();
	        } else {
	            AlertDialog alertDialog = new AlertDialog.Builder(activity)
	                    .setTitle("权限申请")
	                    .setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
	                    .setCancelable(false)
	                    .setPositiveButton(activity.getString(R.string.go2open), new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                    		Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
	                    		//注意这个是8.0新API
	                    		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
	                    		getActivity().startActivityForResult(intent, 1100);
	                        }
	                    })
	                    .setNegativeButton(activity.getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    })
	                    .show();
	            // getButton returns the buttons only after show(), which is why the styling
	            // follows the chained show() call.
	            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
	            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.menu_item_blue_dark));
	            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(16);
	            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
	        }
	    }
	}

	/**
	 * Returns false on the first denied entry; an empty array never enters the loop and so counts
	 * as granted, for example {} gives true and {GRANTED, DENIED} gives false.
	 */
	private boolean allGranted(int[] grantResults) {
	    for (int result : grantResults) {
	        if (result == PackageManager.PERMISSION_DENIED) {
	            return false;
	        }
	    }
	    return true;
	}

	private void installApk() {
    	// The path is built from DownloadService's static directory and file name, which must
    	// match where the service wrote the APK; a missing file makes the method return without
    	// any message.
    	File destFile = new File(DownloadService.DOWNLOAD_DIR + File.separator + DownloadService.fileName);
		if (!destFile.exists()) {
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer activity start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判断版本大于等于7.0
		    // "com.norvino.fileprovider"即是在清单文件中配置的authorities
		    uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.norvino.fileprovider", destFile); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
		    uri = Uri.fromFile(destFile);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
	    activity.startActivity(intent);
	}
    
    /**
     * Opens the system detail page for the given activity's package, where permissions and storage
     * can be changed.
     */
    private void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
    
    /**
     * On connection, the binder is cast to DownloadService.DownloadBinder, which works only
     * because the service runs in this process, and a progress callback is attached that drives
     * the update dialog.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //绑定成功后的操作
        	DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
        	DownloadService downloadService = binder.getService();
        	
        	downloadService.setProgressCallback(new DownloadService.ProgressCallback() {
        		
        		//监听下载并回调
				@Override
				public void onProgress(int progress) {
		            // A progress of -1 marks a failed download: the buttons are re-enabled for a
		            // retry and the service is unbound.
		            progressBar.setProgress(progress);
		            if (progress == -1){
		            	contentText.setText("下载出现问题，请重试.");
		            	cancelButton.setVisibility(View.VISIBLE);
		                cancelButton.setEnabled(true);
		                sureButton.setEnabled(true);
		                sureButton.setText("立即升级");
		            	activity.unbindService(serviceConnection);
		            	serviceBound = false;
		            }
		            // Checking serviceBound makes completion run once, because after the unbind
		            // any further report of 100 or more does nothing here.
		            if (progress >= 100 && serviceBound){
		            	contentText.setText("新版本的安装包下载完成！");
		            	activity.unbindService(serviceConnection);
		            	serviceBound = false;
		            	
		            	cancelButton.setVisibility(View.VISIBLE);
				        cancelButton.setEnabled(true);
		                // With apkReady set, the next confirm tap goes to installApk instead of
		                // downloading again.
		                apkReady = true;
		                
		                sureButton.setEnabled(true);
		                sureButton.setText("点击安装");
		            }
				}
            });
        }

        // Left empty, so serviceBound is not cleared if the service process goes away on its own.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    
	/**
	 * The download URL travels as the "url" extra, and BIND_AUTO_CREATE creates the service if
	 * needed. bindService's return value becomes serviceBound; when it is false, no connection and
	 * no progress callback follow.
	 */
	public void startDownloadService(String url){
        Intent serviceIntent = new Intent(activity, DownloadService.class);
        serviceIntent.putExtra("url", url);
        serviceBound = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        startDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvino.refreshmycoin");
        filter.addAction("com.norvino.fontsizechanged");
        filter.addAction("com.norvino.userinfochanged");
        filter.addAction("com.norvino.userloginchanged");
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_my, container, false);
        //头像与vip等级
        headImage = (SimpleDraweeView) rootView.findViewById(R.id.headimg);
	    nickText = (TextView) rootView.findViewById(R.id.nick);
	    headerLayout = (LinearLayout) rootView.findViewById(R.id.header_layout);
	    vipLayout = (LinearLayout) rootView.findViewById(R.id.vip_layout);
	    vipStatus =  (TextView) rootView.findViewById(R.id.vip_status);

	    //登录了显示用户信息
	    if (SettingsManager.getInstance(activity).isLoginSuccess()) {
	        // Stored avatar and nickname are shown only when logged in; otherwise the layout's
	        // defaults remain until a login broadcast arrives.
	        headImage.setImageURI(Uri.parse(SettingsManager.getInstance(activity).getHeadImg()));
	        nickText.setText(SettingsManager.getInstance(activity).getNickname());
	        nickText.setTextColor(ContextCompat.getColor(activity, R.color.black));
        }

	    //头像点击
	    headerLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Login is checked at click time, so the header follows changes made after the
				// view was built and opens either the account screen or the login screen.
				boolean isLoggedIn = SettingsManager.getInstance(MainApplication.appContext).isLoginSuccess();
    			if (isLoggedIn){
    	            Intent intent = new Intent(activity, UserAccountActivity.class);
    	            activity.startActivity(intent);
    	            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    			}else{
    	            Intent intent = new Intent(activity, LoginInnerActivity.class);
    	            activity.startActivity(intent);
    	            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    			}
			}
		});
	  
	    //开通VIP点击
	    vipLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// 没有网络
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				
				boolean isLoggedIn = SettingsManager.getInstance(MainApplication.appContext).isLoginSuccess();
				if (!isLoggedIn){
					Intent it = new Intent(activity, LoginInnerActivity.class);
					activity.startActivity(it);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
					return;
				}
				
				Intent it = new Intent(activity, VipActivity.class);
				activity.startActivity(it);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
			}
		});
	    
        //我的收藏
        favoriteLayout = (LinearLayout) rootView.findViewById(R.id.myfavorite_layout);
        favoriteLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
    			if (!NetworkUtils.isNetworkAvailable(activity)) {
    				Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			Intent it = new Intent(activity, MyFavoriteActivity.class);
    			activity.startActivity(it);
    			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    		}
        });

        //历史观看
        playHistoryLayout = (LinearLayout) rootView.findViewById(R.id.playhistory_layout);
        playHistoryLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
            	if (!NetworkUtils.isNetworkAvailable(activity)) {
    				Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
    				return;
    			}
            	
                Intent it = new Intent(activity, MyPlayHistoryActivity.class);
                activity.startActivity(it);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        //我的金币
        myCoinLayout = (LinearLayout) rootView.findViewById(R.id.mycoin_layout);
        // The coin row is shown or hidden by a flag from SettingsManager; refreshVipStatus applies
        // the same rule again later.
        if (SettingsManager.getInstance(activity).isHuaweiAdRequired()){
            myCoinLayout.setVisibility(View.VISIBLE);
        }else{
            myCoinLayout.setVisibility(View.GONE);
        }
        myCoinText = (TextView) rootView.findViewById(R.id.mycoin);

        //字体大小
        fontSizeLayout = (LinearLayout) rootView.findViewById(R.id.fontsize_layout);
        fontSizeLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
		        FontSizeFragment dialog = FontSizeFragment.newInstance();
		        // The cast requires the host activity to be an AppCompatActivity; the
		        // "fontsizeFragment" tag names the dialog in the fragment manager.
		        dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "fontsizeFragment");
			}
		});
        fontSizeText = (TextView) rootView.findViewById(R.id.fontsize);

        // The saved font size labels the row on creation; a changed size is labeled again only
        // when the restart dialog is confirmed.
        fontSize = SettingsManager.getInstance(MainApplication.appContext).getFontSize();
        updateFontSizeText(fontSize);
        
        //检查更新
        versionLayout = (LinearLayout) rootView.findViewById(R.id.version_layout);
        versionLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
    			//没有网络
    			if (!NetworkUtils.isNetworkAvailable(activity)) {
    				Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			checkUpdate();
    		}
        });
        versionText = (TextView) rootView.findViewById(R.id.version);
        
        // hasUpdate becomes true only when the ad config contains "canUpdate=Y"; otherwise it
        // keeps its false default and checkUpdate only shows the "already latest" toast.
        if (SettingsManager.getInstance(activity).adConfigContains("canUpdate=Y")){
        	hasUpdate = true;
        	versionText.setText("有新版本，点击升级");
        }
        
        //系统设置
        systemLayout = (LinearLayout) rootView.findViewById(R.id.system_layout);
        systemLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
    			openAppSettings(activity);
    		}
        });

        //分享
        shareLayout = (LinearLayout) rootView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
    			//没有网络
    			if (!NetworkUtils.isNetworkAvailable(activity)) {
    				Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			ShareUtil.shareApp(activity);
    		}
        });

        //客服
        kefuLayout = (LinearLayout) rootView.findViewById(R.id.kefu_layout);
        kefuLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
		        // A fixed number is copied to the clipboard as plain text with a null label, and a
		        // toast confirms the copy.
		        String qqNum = "12345678";
		        //获取剪贴板管理器：
		        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		        // 创建普通字符型ClipData
		        ClipData mClipData = ClipData.newPlainText(null, qqNum);
		        // 将ClipData内容放到系统剪贴板里。
		        cmb.setPrimaryClip(mClipData);
		        Toast.makeText(activity, "QQ号已复制", Toast.LENGTH_SHORT).show();
    		}
        });
        
        //举报建议
        reportLayout = (LinearLayout) rootView.findViewById(R.id.jubao_layout);
        reportLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
                Intent intent = new Intent(activity, FeedBackActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    		}
        });
        
        //青少年模式
        youngLine = rootView.findViewById(R.id.young_line);
        youngLayout = (LinearLayout) rootView.findViewById(R.id.young_layout);
        youngLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
                Intent intent = new Intent(activity, YoungActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    		}
        });
        
        //关于
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(new SafeClickListener() {
    		@Override
    		public void onSafeClick(View v) {
                Intent intent = new Intent(activity, MyAppActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
        	}
        });
        
        refreshVipStatus();
        refreshCoin();

        return rootView;
    }
    
    /**
     * Three texts are possible: a login prompt when logged out, and for logged-in users either
     * "not opened" or the VIP end date, prefixed with an expired marker once isVipExpired is true.
     */
    private void refreshVipStatus(){
    	//vip等级, 是否开通
		if (!SettingsManager.getInstance(activity).isLoginSuccess()){
			//未登录状态
			vipStatus.setText("请先登录");
		}else{
			//已登录
			if (SettingsManager.getInstance(activity).isVip()){
				//已开通vip
				if (SettingsManager.getInstance(activity).isVipExpired()){
					vipStatus.setText("已过期 期至 " + SettingsManager.getInstance(activity).getVipDate());
				}else{
					vipStatus.setText("期至 " + SettingsManager.getInstance(activity).getVipDate());
				}
			}else{
				//未开通vip状态
				vipStatus.setText("未开通");
			}
			
		}

    	// The coin row's visibility is set again here, so a login or user-info broadcast also
    	// updates it.
    	if (SettingsManager.getInstance(activity).isHuaweiAdRequired()){
           myCoinLayout.setVisibility(View.VISIBLE);
    	}else{
            myCoinLayout.setVisibility(View.GONE);
    	}
    }

    /**
     * The stored user id is converted with StringUtils.toInt; a value above zero shows the user's
     * coin count, and anything else shows the guest count, for example "57" shows getMyCoin and
     * "0" shows getGuestCoin.
     */
    private void refreshCoin(){
        if (StringUtils.toInt(SettingsManager.getInstance(activity).getUserId()) > 0){
            myCoinText.setText(SettingsManager.getInstance(activity).getMyCoin() + " 金币");
        }else{
            myCoinText.setText(SettingsManager.getInstance(activity).getGuestCoin() + " 金币");
        }
    }

    /**
     * Exact float comparisons map five sizes to labels, for example 1.30f gives "超大号". Any other
     * value leaves the previous text, so saved sizes must be exactly one of these literals.
     */
    private void updateFontSizeText(float fontSize){
        if (fontSize == 1.0f){
            fontSizeText.setText("标准");
        }
        if (fontSize == 1.15f){
            fontSizeText.setText("大一号");
        }
        if (fontSize == 1.30f){
            fontSizeText.setText("超大号");
        }
        if (fontSize == 1.45f){
            fontSizeText.setText("特大号");
        }
        if (fontSize == 1.60f){
            fontSizeText.setText("巨大号");
        }
    }

    /**
     * Asks for confirmation before applying a new size. On confirm, the label updates and the size
     * is saved; the dialog closes and the app restarts only if saveFontSize returns true,
     * otherwise the dialog stays open. Back and outside touches cannot close it.
     */
    private void showFontSizeDialog(final float fontSize){
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                                .setMessage("更换字体大小需要重启应用才能生效")
                                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        updateFontSizeText(fontSize);
                                                        //设置字体大小
                                                        if (SettingsManager.getInstance(MainApplication.appContext).saveFontSize(fontSize)){
                                                            dialog.dismiss();
                                                            restartApp();
                                                        }
                                                    }
                                                }).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        // show() comes before the button styling because getButton only returns buttons once the
        // dialog has been shown.
        dialog.show();

        //设置按钮的颜色样式
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.blue_dark));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(16);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

        //设置内容的字体大小
        try {
            // Reflection reaches the private controller and its message view to set the message to
            // 16sp. Any failure, such as a renamed field, is printed and ignored, and the dialog
            // keeps its default text size.
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(dialog);
            //获取mMessageView变量
            Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            mMessageView.setTextSize(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MainActivity with CLEAR_TOP and then kills this process, so the app comes back in a
     * fresh process that reads the saved font size again.
     */
    private void restartApp(){
        Intent mStartActivity = new Intent(activity, MainActivity.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        activity.overridePendingTransition(R.anim.slide_no_anim, R.anim.slide_no_anim);
        Process.killProcess(Process.myPid());
    }

    /**
     * Binding comes first, then both buttons are disabled and the progress bar is shown; only the
     * progress callback enables them again, on failure (-1) or completion (100 or more).
     */
    private void startDownload(){
        startDownloadService(SettingsManager.getInstance(activity).getDownApkUrl());

        cancelButton.setEnabled(false);
        sureButton.setEnabled(false);
        sureButton.setText("下载中...");
        progressBar.setVisibility(View.VISIBLE);
	}

	@Override
    public void onDestroy() {
        activity.unregisterReceiver(receiver);
        if (serviceBound) {
            activity.unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
	}

}
