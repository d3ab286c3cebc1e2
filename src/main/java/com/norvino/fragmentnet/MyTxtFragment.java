/*
 * Builds the "my" settings page: each row in the inflated layout opens a screen, copies text or
 * shares, and the version row drives an in-app update. When settings flag an update,
 * showUpdateDialog builds a dialog whose confirm button goes through the install-permission check
 * to startDownload, which binds DownloadService. The service's progress callback then rewrites the
 * dialog's text and buttons, and on completion sets installReady so the next confirm tap calls
 * installApk. The dialog views, serviceBound and installReady are fields shared between these
 * steps, so the dialog must exist before any download starts, and onDestroy unbinds whatever is
 * still bound.
 */
package com.norvino.fragmentnet;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norvino.R;
import com.norvino.activity.FeedBackActivity;
import com.norvino.activity.MyAppActivity;
import com.norvino.activity.MyFavoriteTxtActivity;
import com.norvino.fragment.AttachFragment;
import com.norvino.net.NetworkUtils;
import com.norvino.service.DownloadService;
import com.norvino.util.SettingsManager;
import com.norvino.util.ShareUtil;
import com.norvino.widget.NumberProgressBar;
import com.norvino.widget.SafeClickListener;

import java.io.File;

/**
 * 我的页面
 */
public class MyTxtFragment extends AttachFragment {

    private View rootView;
    private LinearLayout myFavoriteLayout;
    private LinearLayout versionLayout;
    private LinearLayout shareLayout;
    private LinearLayout systemLayout;
    private LinearLayout kefuLayout;
    private LinearLayout jubaoLayout;
    private LinearLayout aboutLayout;
    private TextView versionText;

    /**更新**/
    private TextView contentText;
    private TextView websiteText;
    private TextView sureText;
    private TextView cancelText;
    private NumberProgressBar progressBar;
    private AlertDialog updateDialog;
    /**
     * Set from bindService's return value and cleared after each unbind; onDestroy and the
     * completion branch of the progress callback check it before unbinding.
     */
    private boolean serviceBound;//服务是否已经绑定
    /**
     * Decided once in onCreateView from the settings' config string; when it is false,
     * showUpdateDialog shows a toast instead of the dialog.
     */
    private boolean canUpdate = false;
    //文件是否已经下载并准备好安装
    private boolean installReady = false;
    /**
     * Receives the DownloadService instance through its binder and registers a progress callback
     * that drives the update dialog's views; nothing is done on disconnect.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            DownloadService downloadService = binder.getService();
            downloadService.setProgressCallback(new DownloadService.ProgressCallback() {
                @Override
                public void onProgress(int progress) {
                    // Progress is treated as a percentage, with -1 reported as a failure; both end
                    // states unbind the service and re-enable the buttons that startDownload
                    // disabled.
                    progressBar.setProgress(progress);
                    // On failure the dialog returns to its pre-download state with the confirm
                    // button labelled for retry, so tapping it again goes back through
                    // startDownload and binds a fresh connection.
                    if (progress == -1) {
                        contentText.setText("下载出现问题，请重试.");
                        cancelText.setVisibility(View.VISIBLE);
                        cancelText.setEnabled(true);
                        sureText.setEnabled(true);
                        sureText.setText("立即升级");
                        activity.unbindService(downloadConnection);
                        serviceBound = false;
                    }
                    // The serviceBound check makes this branch run once: the first pass clears the
                    // flag, so any later callback at 100 skips the unbind, which would throw
                    // IllegalArgumentException for a connection no longer registered.
                    if (progress >= 100 && serviceBound) {//下载进度为100时，即下载完成，可以安装
                        contentText.setText("新版本的安装包下载完成！");
                        activity.unbindService(downloadConnection);
                        serviceBound = false;
                        cancelText.setVisibility(View.VISIBLE);
                        cancelText.setEnabled(true);
                        // From here the confirm button's handler calls installApk instead of
                        // downloading again.
                        installReady = true;
                        sureText.setEnabled(true);
                        sureText.setText("点击安装");
                    }
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    //文件准备就绪，可以安装，用户主动点击安装时调用
    private void installApk() {
        // The path must match where DownloadService writes its file; if nothing is there the
        // method returns without feedback and the dialog stays as it is.
        File folder = new File(DownloadService.DOWNLOAD_DIR + File.separator + DownloadService.fileName);
        if (!folder.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = "com.norvino.fileprovider";
            apkUri = FileProvider.getUriForFile(activity.getApplicationContext(), authority, folder);
        } else {
            apkUri = Uri.fromFile(folder);
        }
        // The package-archive MIME type is what routes this VIEW intent to the system package
        // installer.
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * 获取安装权限 点击提示框 开始下载
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0的时候需要权限
            // canRequestPackageInstalls reports whether the user allowed installs from this app;
            // if not, the request with code 1023 is answered in onRequestPermissionsResult, which
            // either downloads or explains how to enable the setting.
            boolean b = getActivity().getPackageManager().canRequestPackageInstalls();
            if (!b) {
                requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1023);
            } else {
                //已经获得安装权限 开始下载
                startDownload();
            }
        } else {
            //8.0以前不需要获取安装权限 直接开始下载
            startDownload();
        }
    }

    /**
     * 安装权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1023, issued by checkInstallPermission, is handled; any other code gets just
        // the superclass call.
        if (requestCode == 1023) {
            if (allGranted(grantResults)) {
                startDownload();
            } else {//用户拒绝权限 给出提示信息
                // The dialog cannot be dismissed by tapping outside, so the user must pick a
                // button; the styling below works only after show(), because the buttons do not
                // exist before then.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("权限申请")
                        .setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.go2open), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The unknown-sources settings screen is scoped to this package by
                                // the package: URI and is started through the host activity with
                                // request code 1100.
                                Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                getActivity().startActivityForResult(intent, 1100);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.menu_item_blue_dark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }

        }

    }

    /**
     * Returns false at the first denied entry, and an empty array yields true. For example
     * {GRANTED, DENIED} returns false on the second element, while {GRANTED} returns true.
     */
    private boolean allGranted(int[] grantResults) {
        boolean result = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return result;
    }

    //开始下载安装包
    private void startDownload() {
        // Relies on cancelText, sureText and progressBar having been found by showUpdateDialog.
        // Both buttons stay disabled until the progress callback reports failure or completion,
        // and since the dialog is not cancelable it cannot be closed mid-download.
        bindDownloadService(SettingsManager.getInstance(activity).getDownApkUrl());//下载url地址
        cancelText.setEnabled(false);
        sureText.setEnabled(false);
        sureText.setText("下载中...");
        progressBar.setVisibility(View.VISIBLE);
    }
    private void openAppSettings(Activity activity){
        // Opens the system app-details page for this package, where the user can change its
        // permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivity(intent);
    }
    /**
     * 开启未知来源权限回调 开始下载
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result delivered here calls startDownload regardless of request or result code,
        // which is how returning from the unknown-sources settings screen resumes the update.
        super.onActivityResult(requestCode, resultCode, data);
        startDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Releases the service connection before the fragment goes away; the flag prevents a
        // second unbind when a progress callback has already released it.
        if (serviceBound) {
            activity.unbindService(downloadConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, @Nullable ViewGroup paramViewGroup, @Nullable Bundle savedInstanceState) {

        // Each row below gets a SafeClickListener; the favourites, version and share rows first
        // check network availability and show a toast instead of acting when offline.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_my_txt, paramViewGroup, false);

        myFavoriteLayout = rootView.findViewById(R.id.myfavorite_layout);
        myFavoriteLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                boolean bNetState = NetworkUtils.isNetworkAvailable(activity);
                if (!bNetState) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(activity, MyFavoriteTxtActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        versionLayout = rootView.findViewById(R.id.version_layout);
        versionLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                boolean bNetState = NetworkUtils.isNetworkAvailable(activity);
                if (!bNetState) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                showUpdateDialog();
            }
        });
        versionText = rootView.findViewById(R.id.version);
        // The update flag is read only when the view is created, so a later config change takes
        // effect only after the view is rebuilt.
        if (SettingsManager.getInstance(activity).adConfigContains("canUpdate=Y")) {
            canUpdate = true;
            versionText.setText("有新版本，点击升级");
        }
        systemLayout=rootView.findViewById(R.id.system_layout);
        systemLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                openAppSettings(activity);
            }
        });

        shareLayout = rootView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                boolean bNetState = NetworkUtils.isNetworkAvailable(activity);
                if (!bNetState) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                ShareUtil.shareApp(activity);
            }
        });
        kefuLayout = rootView.findViewById(R.id.kefu_layout);
        kefuLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Copies a fixed text to the clipboard as a plain-text clip with no label, then
                // confirms with a toast.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, "12345678");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "QQ号已复制", Toast.LENGTH_SHORT).show();
            }
        });
        jubaoLayout = rootView.findViewById(R.id.jubao_layout);
        jubaoLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {

                Intent intent = new Intent(activity, FeedBackActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });
        aboutLayout = rootView.findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {

                Intent intent = new Intent(activity, MyAppActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_no_anim);
            }
        });

        return rootView;


    }

    public void bindDownloadService(String sUrl) {
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("url", sUrl);
        // A failed bind leaves serviceBound false, so later code will not try to unbind it; the
        // URL reaches the service as the "url" extra.
        serviceBound = activity.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    public void showUpdateDialog() {
        /**
         * 显示更新dialog
         */
        if (canUpdate) {
            // A fresh dialog is built on every tap, replacing updateDialog and re-finding the
            // shared view fields, so the progress callback writes to the views of the most
            // recently built dialog.
            updateDialog = new AlertDialog.Builder(activity).create();
            updateDialog.setCancelable(false);

            if (null != activity && !activity.isFinishing()) {
                updateDialog.show();
            }
            // The custom layout is installed on the window after show(), because AlertDialog sets
            // up its own content when first shown and would replace a layout applied earlier.
            Window window = updateDialog.getWindow();

            // 设置窗口的内容页面
            window.setContentView(R.layout.alertdialog_update_app);

            progressBar = window.findViewById(R.id.number_bar);
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so the dialog does
            // not resize when startDownload reveals it.
            progressBar.setVisibility(View.INVISIBLE);
            contentText = window.findViewById(R.id.tv_content);
            contentText.setText("发现新版本，请升级到最新版。");

            cancelText = window.findViewById(R.id.tv_cancle);
            cancelText.setText("下次提醒");
            cancelText.setVisibility(View.VISIBLE);
            cancelText.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    // Since the dialog is not cancelable, this button is its only way to close;
                    // startDownload disables it while a download runs.
                    updateDialog.cancel();
                }
            });

            websiteText = window.findViewById(R.id.tv_guanwang);
            websiteText.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    Uri uri = Uri.parse("http://www.appsite.example/showApp_xq.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            sureText = window.findViewById(R.id.tv_sure);
            sureText.setText("立即升级");
            sureText.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    boolean bNetState = NetworkUtils.isNetworkAvailable(activity);
                    if (!bNetState) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Once a download completes installReady stays true, so later taps install
                    // instead of downloading again. Below M the permission check is skipped; on M
                    // and above checkInstallPermission still downloads directly below O.
                    if (installReady) {
                        installApk();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            startDownload();
                        } else {
                            checkInstallPermission();
                        }

                    }
                }
            });
        } else {
            Toast.makeText(activity, "已经是最新版", Toast.LENGTH_SHORT).show();
        }
    }
}
