/*
 * Lets a user buy a VIP package and pay for it with Alipay or WeChat Pay. onCreate fills the
 * header from the stored login and VIP state, shows the VipTaocanEnum packages in a three-column
 * grid, and records the tapped package's code and price in productCode and amount. The pay button
 * sends users who are not logged in to the login screen; otherwise submitPay stamps a new
 * outTradeNo and, depending on the checked radio button, requests an order off the UI thread and
 * hands it to the matching pay helper. On success, onPayResult calls refreshUserInfo, which reuses
 * those same fields to query the result, stores the new user info, broadcasts the change and
 * closes the screen.
 */
package com.norvino.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.adapter.VipTaocanAdapter;
import com.norvino.alipay.AlipayHelper;
import com.norvino.handler.ContextHandler;
import com.norvino.info.VipTaocanEnum;
import com.norvino.json.WxPayGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.NetworkUtils;
import com.norvino.net.ResponseParser;
import com.norvino.provider.MainPlayJumpActionProvider;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.util.CoverUtils;
import com.norvino.util.SettingsManager;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;
import com.norvino.wxapi.WxPayCallbacks;
import com.norvino.wxapi.WxPayHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 开通vip
 */

public class VipActivity extends BaseActivity implements WxPayCallbacks.PayResultListener {
    /**
     * Set to this activity in onCreate, so the anonymous listeners and background tasks can use it
     * for SettingsManager lookups and intents.
     */
    private Context context;
    /**
     * Formats the current time down to milliseconds as one 17-digit string, which submitPay uses
     * as the order number.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    private Toolbar toolbar;
    private ActionBar actionBar;
    private ImageView topBackground;   //头像背景
    /**
     * Rebuilt on every run of avatarLoader from the head image address stored at that moment.
     */
    private ImageRequest avatarRequest;

    private LinearLayout loginLayout;
    private SimpleDraweeView headImage;
    private TextView nickText;
    private TextView vipStatusText;
    private ImageView vipLogo;
    /**
     * Runs avatarLoader. onDestroy removes that same Runnable, so a pending load does not start
     * after the screen is gone.
     */
    private Handler handler;

    private RecyclerView taocanList;
    private TextView serviceAgreement;

    private VipTaocanAdapter taocanAdapter;
    private GridLayoutManager layoutManager;

    private RadioGroup payGroup;
    private RadioButton wxRadio;
    private RadioButton alipayRadio;
    private Button payButton;

    ///params
    private String productCode = "10";
    /**
     * Together with productCode (default "10"), this is the price sent with an order until a
     * package is tapped. onItemClick overwrites both, and this starting value is also given to the
     * adapter as its initial selected amount.
     */
    private double amount = 86d;
    private String payType = "1";   //支付方式：1支付宝，2微信
    /**
     * Empty until submitPay sets it. refreshUserInfo sends the value from the last submit, so the
     * result query names the same order that was paid.
     */
    private String outTradeNo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip);
        context = this;
        handler = ContextHandler.getInstance(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();

        // Both helpers are fetched before any click handler exists, because submitPay's tasks rely
        // on them.
        alipayHelper = AlipayHelper.getInstance();
        wxPayHelper = WxPayHelper.getInstance();

        loginLayout = (LinearLayout) findViewById(R.id.ll_vip_login);
        loginLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The tap only acts when no login is stored; for a logged-in user it does nothing.
                if (!SettingsManager.getInstance(MainApplication.appContext).isLoginSuccess()) {
                    Intent intent = new Intent(context, LoginInnerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                }
            }
        });
        serviceAgreement = (TextView) findViewById(R.id.tv_hyfw);
        serviceAgreement.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The agreement page is remote, so with no network a toast is shown instead of
                // opening the web screen.
                if (NetworkUtils.isNetworkAvailable(VipActivity.this)) {
                    YinsiActivity.start(VipActivity.this, "会员服务协议", AppUtils.getHyfwUrl(VipActivity.this));
                } else {
                    Toast.makeText(VipActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                }
            }
        });

        topBackground = (ImageView) findViewById(R.id.top_pic_bg);
        headImage = (SimpleDraweeView) findViewById(R.id.headimg);
        nickText = (TextView) findViewById(R.id.nick);
        vipStatusText = (TextView) findViewById(R.id.tv_userid);
        vipLogo = (ImageView) findViewById(R.id.iv_vip_logo);

        // The avatar, nickname and VIP line are filled only when a login is stored.
        // onUserLoginChanged repeats these same branches, so any change here should be made there
        // too.
        if (SettingsManager.getInstance(context).isLoginSuccess()) {
            // Posts the blurred background load instead of running it inline; the Drawee view
            // below shows the sharp avatar from the same address.
            handler.post(avatarLoader);
            headImage.setImageURI(Uri.parse(SettingsManager.getInstance(context).getHeadImg()));
            nickText.setText(SettingsManager.getInstance(context).getNickname());
            vipStatusText.setVisibility(View.VISIBLE);
            boolean letti = SettingsManager.getInstance(context).isVip();
            if (letti) {
                //如果已经过期
                if (SettingsManager.getInstance(context).isVipExpired()) {
                    vipStatusText.setText("VIP已过期 期至 " + SettingsManager.getInstance(context).getVipDate());
                } else {
                    vipStatusText.setText("VIP有效 期至 " + SettingsManager.getInstance(context).getVipDate());
                }
                vipLogo.setVisibility(View.VISIBLE);
            } else {
                vipStatusText.setText("未开通VIP");
                vipLogo.setVisibility(View.GONE);
            }
        } else {
            vipStatusText.setVisibility(View.GONE);
            vipLogo.setVisibility(View.GONE);
        }

        taocanList = (RecyclerView) findViewById(R.id.list_taocan);
        payGroup = (RadioGroup) findViewById(R.id.rg_pay);
        wxRadio = (RadioButton) findViewById(R.id.rb_wx);
        alipayRadio = (RadioButton) findViewById(R.id.rb_zfb);
        // Copies the checked id onto both buttons; submitPay later reads isChecked on them
        // directly to choose the provider.
        payGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_wx:
                        wxRadio.setChecked(true);
                        alipayRadio.setChecked(false);
                        break;
                    case R.id.rb_zfb:
                        wxRadio.setChecked(false);
                        alipayRadio.setChecked(true);
                        break;
                }
            }
        });
        payButton = (Button) findViewById(R.id.vip_pay);
        payButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Without a login, the user is sent to the login screen instead of paying, because
                // the order request needs the stored user id.
                if (!SettingsManager.getInstance(MainApplication.appContext).isLoginSuccess()) {
                    Intent intent = new Intent(context, LoginInnerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                } else {
                    submitPay();
                }
            }
        });

        //应用RecyclerView
        final VipTaocanEnum[] taocans = VipTaocanEnum.values();
        // Passes the default amount so the adapter starts with that price as its selected value.
        taocanAdapter = new VipTaocanAdapter(this, taocans, amount);
        // With three columns, the VipTaocanEnum values fill rows of three in declaration order.
        layoutManager = new GridLayoutManager(this, 3);
        taocanList.setLayoutManager(layoutManager);
        taocanList.setAdapter(taocanAdapter);
        taocanAdapter.setOnItemClickListener(new VipTaocanAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The (int) cast drops any fraction from the label, so an amount of 86.0 shows as
                // 86.
                payButton.setText("立即开通（¥ " + (int) taocans[position].getAmount() + " 元）");
                productCode = taocans[position].getCode();   //代码
                amount = taocans[position].getAmount();
                // notifyDataSetChanged rebinds every cell, so each one can redraw against the new
                // selected amount.
                taocanAdapter.setSelectedAmount(taocans[position].getAmount());
                taocanAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Installs the toolbar as the action bar with a white back arrow and no title; tapping its
     * navigation icon acts like the back key.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_white);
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

    private Runnable avatarLoader = new Runnable() {
        public void run() {
            // Reads the head image address when it runs, so a post made after a login change picks
            // up the new address.
            avatarRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(SettingsManager.getInstance(context).getHeadImg()))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            ImagePipeline pipeline = Fresco.getImagePipeline();

            // Fetches the decoded bitmap through Fresco's pipeline, with this activity as the
            // caller context.
            DataSource<CloseableReference<CloseableImage>> dataSource = pipeline.fetchDecodedImage(avatarRequest, VipActivity.this);
            // The immediate UI-thread executor delivers the callbacks on the main thread, so
            // crossFadeAvatar may touch the ImageView directly.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                    if (bitmap != null) {
                        Drawable blurred = null;
                        try {
                            // Blurs with an argument of 8. Any exception leaves blurred null, and
                            // the background stays as it was, just as it does after a failed
                            // fetch.
                            blurred = CoverUtils.blur(bitmap, VipActivity.this, 8);
                        } catch (Exception e) {
                        }
                        if (blurred != null) {
                            crossFadeAvatar(blurred);
                        }
                    }
                }

                //加载失败时不做处理
                @Override
                protected void onFailureImpl(DataSource dataSource) {
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    };

    /**
     * Fades the top background from whatever it shows now to newImage over 800 ms.
     */
    private void crossFadeAvatar(Drawable newImage) {
        if (newImage == null) {
            return;
        }
        Drawable[] layers = new Drawable[2];
        Drawable currentImage = topBackground.getDrawable();
        // With no current image, the fade starts from transparent. After an earlier fade the view
        // holds a TransitionDrawable whose layer 1 is the image that fade ended on; taking that
        // layer keeps two flat layers instead of nesting transitions on each reload.
        if (currentImage == null) {
            currentImage = new ColorDrawable(Color.TRANSPARENT);
        } else if (currentImage instanceof TransitionDrawable) {
            currentImage = ((TransitionDrawable) currentImage).getDrawable(1);
        }
        layers[0] = currentImage;
        layers[1] = newImage;
        TransitionDrawable drawable = new TransitionDrawable(layers);
        // With cross-fade on, the old layer fades out while the new one fades in, rather than the
        // new one being drawn over a fully visible old one.
        drawable.setCrossFadeEnabled(true);
        drawable.startTransition(800);
        topBackground.setImageDrawable(drawable);
    }

    ///支付及回调方法
    private AlipayHelper alipayHelper;
    private WxPayHelper wxPayHelper;

    /**
     * Checks the network, stamps a fresh order number, then records payType for refreshUserInfo
     * and starts the provider for the checked radio button. If neither button is checked nothing
     * is sent, although outTradeNo still changes.
     */
    private void submitPay() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(VipActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
            return;
        }
        outTradeNo = dateFormat.format(new Date());
        if (alipayRadio.isChecked()) {
            payType = "1";
            startAlipayPay();
        } else if (wxRadio.isChecked()) {
            payType = "2";
            startWxPay();
        }
    }

    private void startWxPay() {
        // Stops early when the WeChat app is missing, since the payment is handed to that app.
        if (!MainApplication.wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端!", Toast.LENGTH_SHORT).show();
            return;
        }
        new BackgroundTask<Void, Void, WxPayGson>() {

            @Override
            protected WxPayGson doInBackground(Void... params) {
                // Builds the order request with type "2". amount is joined to a string as a
                // double, so 86d is sent as "86.0".
                JsonObject data = ResponseParser.fetchJson(ApiUrls.getPayOrderUrl(SettingsManager
                        .getInstance(context).getUserId(), "2", amount + "", productCode, outTradeNo));
                // A null reply becomes a null result, which onPostExecute turns into the error
                // toast.
                if (data == null) return null;
                WxPayGson wxPayGson = MainApplication.getGson().fromJson(data, WxPayGson.class);
                return wxPayGson;
            }

            @Override
            protected void onPostExecute(WxPayGson wxPayGson) {
                super.onPostExecute(wxPayGson);
                if (wxPayGson != null) {
                    // Copies each server-provided field into the request unchanged. Registering
                    // this activity as the listener before pay() sends the outcome to onPayResult.
                    WxPayHelper.PayRequest payRequest = new WxPayHelper.PayRequest();
                    payRequest.appId = wxPayGson.getAppId();
                    payRequest.partnerId = wxPayGson.getPartnerId();
                    payRequest.prepayId = wxPayGson.getPrepayId();
                    payRequest.packageValue = wxPayGson.getPackageValue();
                    payRequest.nonceStr = wxPayGson.getNonceStr();
                    payRequest.timeStamp = wxPayGson.getTimeStamp();
                    payRequest.sign = wxPayGson.getSign();

                    wxPayHelper.setPayRequest(payRequest);
                    wxPayHelper.setPayResultListener(VipActivity.this);
                    wxPayHelper.pay();
                } else {
                    Toast.makeText(VipActivity.this, "操作出错，请稍后重试.", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private void startAlipayPay() {
        // Follows the same flow with type "1": the reply string is passed unchanged as the order
        // info to the Alipay helper, together with this activity as the host and as the result
        // listener. A null reply shows the error toast.
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String signedInfo = ResponseParser.fetchString(ApiUrls.getPayOrderUrl(SettingsManager
                        .getInstance(context).getUserId(), "1", amount + "", productCode, outTradeNo));
                if (signedInfo == null) return null;
                return signedInfo;
            }

            @Override
            protected void onPostExecute(String signedInfo) {
                super.onPostExecute(signedInfo);
                if (signedInfo == null) {
                    Toast.makeText(VipActivity.this, "操作出错，请稍后重试.", Toast.LENGTH_SHORT).show();
                    return;
                }
                alipayHelper.setOrderInfo(signedInfo);
                alipayHelper.setActivity(VipActivity.this);
                alipayHelper.setPayResultListener(VipActivity.this);
                alipayHelper.pay();
            }
        }.execute();
    }

    @Override
    public void onPayResult(int paytype, int errorcode, String extraMsg) {
        // Result codes differ by provider: paytype 1 is Alipay, where 9000 means success, and
        // paytype 0 is WeChat, where 0 means success; any other paytype is ignored. These numbers
        // are not the payType strings sent to the server. Only a success calls refreshUserInfo; a
        // failure leaves the screen open.
        if (paytype == 1) {
            if (errorcode == 9000) {
                Toast.makeText(VipActivity.this, "支付宝支付成功", Toast.LENGTH_SHORT).show();
                refreshUserInfo();
            } else {
                Toast.makeText(VipActivity.this, "支付宝支付失败", Toast.LENGTH_SHORT).show();
            }
        } else if (paytype == 0) {
            if (errorcode == 0) {
                Toast.makeText(VipActivity.this, "微信支付成功", Toast.LENGTH_SHORT).show();
                refreshUserInfo();
            } else {
                Toast.makeText(VipActivity.this, "微信支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 刷新用户信息，主动拉去最新的用户信息
     */
    private void refreshUserInfo() {
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Queries the payment result using the productCode, outTradeNo and payType fields
                // as they stand when the task runs.
                String signedInfo = ResponseParser.fetchString(ApiUrls.getPayResultUrl(SettingsManager
                        .getInstance(context).getUserId(), productCode, outTradeNo, payType));
                // A null reply becomes an empty string, so onPostExecute skips the update.
                if (signedInfo == null) return "";
                return signedInfo;
            }
            @Override
            protected void onPostExecute(String signedInfo) {
                super.onPostExecute(signedInfo);
                // Any non-empty reply counts as success: VIP is flagged, the reply is saved as
                // user info, and a broadcast limited to this package tells the app's other
                // components to refresh.
                if (StringUtils.isNotEmpty(signedInfo)) {
                    SettingsManager.getInstance(context).setVip(true);
                    SettingsManager.getInstance(context).saveUserInfo(signedInfo);
                    Intent intent = new Intent("com.norvino.userinfochanged");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
                // Closes the screen whether or not the update happened.
                finish();
            }
        }.execute();
    }

    @Override   //用户登陆信息改变
    public void onUserLoginChanged(Intent intent) {
        // Re-runs the same header logic as onCreate when the login state changes, including a new
        // blurred background load.
        if (SettingsManager.getInstance(context).isLoginSuccess()) {
            handler.post(avatarLoader);
            headImage.setImageURI(Uri.parse(SettingsManager.getInstance(context).getHeadImg()));
            nickText.setText(SettingsManager.getInstance(context).getNickname());
            vipStatusText.setVisibility(View.VISIBLE);
            if (SettingsManager.getInstance(context).isVip()) {
                if (SettingsManager.getInstance(context).isVipExpired()) {
                    vipStatusText.setText("VIP已过期 期至 " + SettingsManager.getInstance(context).getVipDate());
                } else {
                    vipStatusText.setText("VIP有效 期至 " + SettingsManager.getInstance(context).getVipDate());
                }
                vipLogo.setVisibility(View.VISIBLE);
            } else {
                vipStatusText.setText("未开通VIP");
                vipLogo.setVisibility(View.GONE);
            }
        } else {
            vipStatusText.setVisibility(View.GONE);
            vipLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the play-jump menu and keeps its action provider, tinted white to match this
        // screen's toolbar.
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        MenuItem menuItem = menu.findItem(R.id.main_play_audio_jump);
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(menuItem);
        playJumpProvider.setIconColor(this, R.color.white);
        setStateCallbacks(playJumpProvider);
        return true;
    }

    /**
     * Stays null until the options menu has been created.
     */
    public MainPlayJumpActionProvider playJumpProvider;

    @Override
    protected void onDestroy() {
        // Removes a still-pending avatarLoader post before the activity is torn down.
        handler.removeCallbacks(avatarLoader);
        super.onDestroy();
    }

}
