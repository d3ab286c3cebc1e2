/*
 * Shows a share dialog at the bottom of the screen with four targets: WeChat chat, WeChat Moments,
 * QQ and Qzone. newInstance packs title, picture URL, link URL and text into the fragment
 * arguments, and onCreateView copies them into fields. Each target's click handler checks
 * connectivity (and, for WeChat, that the client is installed), starts the share and dismisses the
 * dialog. The WeChat paths run on a new thread because they download the picture to build a
 * 150x150 thumbnail before sending a webpage message through MainApplication.wxApi. The QQ paths
 * hand the picture URL straight to MainApplication.tencent. Every target cuts the text to at most
 * 60 characters for its summary or description.
 */
package com.norvino.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.net.NetworkUtils;
import com.norvino.util.AppUtils;
import com.norvino.util.CoverUtils;
import com.norvino.widget.SafeClickListener;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ShareFragment extends AttachDialogFragment {
	
	
	private LinearLayout weixinLayout;
	private LinearLayout weixinQuanLayout;
	private LinearLayout qqLayout;
	private LinearLayout qzoneLayout;
	private LinearLayout closedLayout;
	
	/**
	 * Filled from the arguments in onCreateView, so the share methods see real values only after
	 * that runs; until then they stay null.
	 */
	private String title = null;
	private String pic = null;
	private String url = null;
	private String text = null;
	
	/**
	 * Callback for both the QQ and Qzone shares; each method body is empty, so completion, error,
	 * cancel and warning results arrive but are ignored.
	 */
	IUiListener qqListener = new DefaultUiListener() {

        @Override
        public void onComplete(Object response) {};

        @Override
        public void onError(UiError e) {};

        @Override
        public void onCancel(){};

        @Override
        public void onWarning(int stage){};
    };

	/**
	 * 分享到qq空间
	 */
	private void shareToQzone() {
		// Qzone takes a list of image URLs, so the single picture URL is wrapped in a one-item
		// list.
		final ArrayList<String> imageUrls = new ArrayList<String>();
    	imageUrls.add(pic);
    	
		final Bundle bundle = new Bundle();
		bundle.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
		bundle.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
		// The summary keeps the first 60 characters of the trimmed text when it is longer; a
		// 75-character text yields characters 0 to 59, while a 40-character text is passed whole.
		bundle.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, AppUtils.trimOrEmpty(text).length() > 60 ? AppUtils.trimOrEmpty(text).substring(0, 60) : AppUtils.trimOrEmpty(text));
		bundle.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
		bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
		MainApplication.tencent.shareToQzone(activity, bundle, qqListener);		
		
	}
	
	/**
	 * 分享到QQ
	 */
	private void shareToQq() {
		final Bundle bundle = new Bundle();
		bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, AppUtils.trimOrEmpty(text).length() > 60 ? AppUtils.trimOrEmpty(text).substring(0, 60) : AppUtils.trimOrEmpty(text));
		bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
		bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, pic);
		// The QQ share runs only when MainApplication.tencent exists; otherwise the click does
		// nothing beyond closing the dialog.
		if (MainApplication.tencent != null) {
			Tencent.setIsPermissionGranted(true);
			MainApplication.tencent.shareToQQ(activity, bundle, qqListener);
		}
	}
	
	/**
	 * 获取唯一的id
	 */
    private String makeUniqueId(String type) {
        // Returns the type followed by the current time in milliseconds, so "webpage" at 123456 ms
        // gives "webpage123456"; with a null type only the digits are returned.
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return type + System.currentTimeMillis();
    }
    
    /**
     * The framework re-creates fragments through a public no-argument constructor, which is why
     * the values travel in the arguments bundle rather than as constructor parameters.
     */
    public ShareFragment() {
    }
    
    /**
     * Stores the four values under the keys "title", "pic", "url" and "text", which onCreateView
     * reads back; arguments survive the fragment being re-created.
     */
    public static ShareFragment newInstance(String title, String pic, String url, String text) {
    	ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("pic", pic);
        args.putString("url", url);
        args.putString("text", text);
        fragment.setArguments(args);

        return fragment;
    }
    
    
    /**
	 * 分享到微信朋友圈 
	 */
	private void shareToWeixinTimeline() {
		
        // The work runs on a new thread because opening the picture URL is network I/O, which
        // Android does not allow on the main thread.
        new Thread(new Runnable() {
            public void run() {
            	try {
	                WXWebpageObject webpage = new WXWebpageObject();
	                webpage.webpageUrl = url;
	                WXMediaMessage msg = new WXMediaMessage(webpage);
	                msg.title = title;
	                msg.description = AppUtils.trimOrEmpty(text).length() > 60 ?  AppUtils.trimOrEmpty(text).substring(0, 60) : AppUtils.trimOrEmpty(text);
	                // The thumbnail is best effort: any exception while downloading, decoding,
	                // scaling or compressing is caught here, so the message is still sent, just
	                // without thumbData.
	                try {
	                	InputStream picStream = new URL(pic).openStream();
	                	Bitmap bitmap = BitmapFactory.decodeStream(picStream);
	                	picStream.close();
		    			// Scaled to exactly 150 by 150 pixels whatever the source's aspect ratio,
		    			// with filtering on; the full-size bitmap is then recycled to release its
		    			// pixels.
		    			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		    			bitmap.recycle();
		                msg.thumbData = CoverUtils.compressBitmap(thumbBmp);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	 
	                SendMessageToWX.Req req = new SendMessageToWX.Req();
	                req.transaction = makeUniqueId("webpage");
	                req.message = msg;
	                // This scene value is the only thing that sets Moments apart from
	                // shareToWeixin.
	                req.scene = SendMessageToWX.Req.WXSceneTimeline;
	                MainApplication.wxApi.sendReq(req);
            	}catch(Exception e) {
                	e.printStackTrace();
                }
            }
        }).start();
	}
	
	/**
	 * Same steps as shareToWeixinTimeline, including the background thread and best-effort
	 * thumbnail, but posts to a chat (WXSceneSession) instead of Moments.
	 */
	private void shareToWeixin() {
		
		new Thread(new Runnable() {
            public void run() {
            	try {
	                WXWebpageObject webpage = new WXWebpageObject();
	                webpage.webpageUrl = url;
	                WXMediaMessage msg = new WXMediaMessage(webpage);
	                msg.title = title;
	                msg.description = AppUtils.trimOrEmpty(text).length() > 60 ? AppUtils.trimOrEmpty(text).substring(0, 60) :  AppUtils.trimOrEmpty(text);
	                try {
	                	InputStream picStream = new URL(pic).openStream();
	                	Bitmap bitmap = BitmapFactory.decodeStream(picStream);
	                	picStream.close();
		    			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		    			bitmap.recycle();
		                msg.thumbData = CoverUtils.compressBitmap(thumbBmp);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	 
	                SendMessageToWX.Req req = new SendMessageToWX.Req();
	                req.transaction = makeUniqueId("webpage");
	                req.message = msg;
	                req.scene = SendMessageToWX.Req.WXSceneSession;
	                MainApplication.wxApi.sendReq(req);
            	}catch(Exception e) {
                	e.printStackTrace();
                }
            }
        }).start();
	}
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, for the frameless style and
        // theme to apply.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// No title bar, a transparent background so the layout's own shape shows, and bottom
		// gravity so the panel sits at the screen's lower edge.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM | Gravity.CENTER;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        View view = inflater.inflate(R.layout.fragment_share, container);
        // Without arguments the four fields stay null and any share runs with null values.
        if(getArguments() != null ) {
        	title = getArguments().getString("title");
        	pic = getArguments().getString("pic");
        	url = getArguments().getString("url");
        	text = getArguments().getString("text");
        }
    
        weixinLayout = (LinearLayout)view.findViewById(R.id.weixin);
        weixinQuanLayout = (LinearLayout)view.findViewById(R.id.weixinquan);
        qqLayout = (LinearLayout)view.findViewById(R.id.qq);
        qzoneLayout = (LinearLayout)view.findViewById(R.id.qzone);
        
    	closedLayout = (LinearLayout)view.findViewById(R.id.closed_layout);
    
    	closedLayout.setOnClickListener(new SafeClickListener(){

			@Override
			public void onSafeClick(View paramView) {
					dismiss();
			}
        	
        });
    	
    	weixinLayout.setOnClickListener(new SafeClickListener(){

			@Override
			public void onSafeClick(View paramView) {
				// The network check comes first, then the WeChat client check; either failure
				// shows a toast and returns, leaving the dialog open so another target can be
				// picked.
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();	
					return;
				}
				if (!MainApplication.wxApi.isWXAppInstalled()) {
					Toast.makeText(activity, "您还未安装微信客户端!", Toast.LENGTH_SHORT).show();
					return;
				}
			
				// The dialog closes right after the share thread starts; the thread reads title,
				// text, url and pic from this fragment's fields, which dismissing does not clear.
				shareToWeixin();
				dismiss();

			}
    		
    	});
    	
    	weixinQuanLayout.setOnClickListener(new SafeClickListener(){

			@Override
			public void onSafeClick(View paramView) {
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();	
					return;
				}
				if (!MainApplication.wxApi.isWXAppInstalled()) {
					Toast.makeText(activity, "您还未安装微信客户端!", Toast.LENGTH_SHORT).show();
					return;
				}
			
				shareToWeixinTimeline();
				dismiss();

			}
    		
    	});
    	
    	
    	qqLayout.setOnClickListener(new SafeClickListener(){

			@Override
			public void onSafeClick(View paramView) {
				// The QQ targets check only connectivity, with no installed-client check.
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();	
					return;
				}
				
				shareToQq();
				dismiss();

			}
    		
    	});
    	
    	qzoneLayout.setOnClickListener(new SafeClickListener(){

			@Override
			public void onSafeClick(View paramView) {
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();	
					return;
				}
			
				shareToQzone();
				dismiss();

			}
    		
    	});
    	
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs after super.onStart(), which shows the dialog, so the full-width, content-height
		// size applies to the shown window; a tap outside it cancels the dialog.
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		getDialog().setCanceledOnTouchOutside(true);
	}
}
