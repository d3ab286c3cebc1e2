/*
 * Shows an album's title and description in a borderless dialog anchored to the bottom of the
 * screen. newInstance packs the values into the arguments bundle, and onCreateView reads them back
 * and fills the views. A non-empty description is rendered as HTML in a scrolling text view;
 * otherwise an empty-state layout is shown instead. onStart then sizes the window to a fraction of
 * the display height, and the close layout dismisses the dialog.
 */
package com.norvino.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvino.R;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;

public class AlbumDescFragment extends AttachDialogFragment {
	private String albumId;
	private String albumTitle;
	private String albumDesc;

	private TextView titleView;
	private TextView descView;
	private LinearLayout closeLayout;
	private RelativeLayout emptyLayout;
	/**
	 * Fraction of the display height given to the dialog in onStart; on a 1920px-tall display the
	 * window gets (int)(1920 * 0.6) = 1152px.
	 */
	private double heightRatio = 0.6;
	

	public AlbumDescFragment() {
	}

	/**
	 * The bundle keys written here must match the ones onCreateView reads back, because the fields
	 * themselves are filled only from the arguments.
	 */
	public static AlbumDescFragment newInstance(String albumId,String albumTitle,String albumDesc) {
		AlbumDescFragment fragment = new AlbumDescFragment();
		Bundle args = new Bundle();
		args.putString("albumId", albumId);
		args.putString("albumTitle", albumTitle);
		args.putString("albumDesc", albumDesc);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // A fully transparent background lets only the inflated layout's own drawing show, with no
	    // default dialog frame colour.
	    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
	    WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
	    lp.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    getDialog().getWindow().setAttributes(lp);	 
	    
		// Without arguments the three fields stay null and the views are filled from those nulls.
		if (getArguments() != null) {
			albumId = getArguments().getString("albumId");
			albumTitle = getArguments().getString("albumTitle");
			albumDesc = getArguments().getString("albumDesc");
		}
		View v=inflater.inflate(R.layout.album_desc_fragment,container);
		titleView = (TextView)v.findViewById(R.id.pop_album_title);
		titleView.setText(albumTitle);
		emptyLayout=(RelativeLayout)v.findViewById(R.id.empty);
		descView=(TextView)v.findViewById(R.id.album_desc);
		// The movement method lets the text view scroll its own long content, and scrollTo(0, 0)
		// starts it at the top.
		descView.setMovementMethod(ScrollingMovementMethod.getInstance());  
		descView.scrollTo(0, 0);
	    descView.setGravity(Gravity.LEFT); 
	    
		// Exactly one of the description and the empty placeholder is visible after this branch.
		if (StringUtils.isNotEmpty(albumDesc)) {
			
			emptyLayout.setVisibility(View.GONE);
			descView.setVisibility(View.VISIBLE);
			// fromHtml turns markup in the description into styled text rather than showing the
			// tags literally.
			descView.setText(Html.fromHtml(albumDesc));
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
			descView.setVisibility(View.GONE);
		}
		closeLayout = (LinearLayout)v.findViewById(R.id.closed_layout);
		closeLayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View paramView) {
				dismiss();
			}
		});

		return v;
	}
	@Override
	public void onStart() {
		// The window height is set here rather than in onCreateView, and tapping outside the
		// dialog cancels it.
		super.onStart();
		//获取手机的高度  
	    int height=(int) (activity.getResources().getDisplayMetrics().heightPixels*heightRatio);//按比例计算dialog高度
	    //调整dialog背景大小  
	    getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, height); 
	    getDialog().setCanceledOnTouchOutside(true);
	}

}
