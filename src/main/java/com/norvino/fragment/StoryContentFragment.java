/*
 * Shows a story's title and HTML content in a frameless dialog at the bottom of the screen, sized
 * to 60% of the screen height. newInstance puts both strings into the arguments and onCreateView
 * reads them back. It then renders the content with Html.fromHtml or shows the empty view in its
 * place, and onStart sizes the window once it is shown.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvino.R;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;

public class StoryContentFragment extends AttachDialogFragment {
	


	private LinearLayout closedLayout;
	private RelativeLayout emptyLayout;

	private String title;
	private String content;
	
	private TextView titleView;
	private TextView contentView;
	
	/**
	 * Fraction of the screen height given to the dialog in onStart; a 2000-pixel-tall screen gives
	 * a 1200-pixel dialog.
	 */
	private double heightRatio = 0.6;
	
	public StoryContentFragment() {
	}
	
	public static StoryContentFragment newInstance(String title, String content) {
		StoryContentFragment fragment = new StoryContentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        fragment.setArguments(args);

        return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);      
        // Arguments are read before the views are filled so title and content are ready; with no
        // arguments both stay null.
        if(getArguments() != null) {
	        title = getArguments().getString("title");
	        content = getArguments().getString("content");
        }

        View view = inflater.inflate(R.layout.story_content_fragment, container);
        
        titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(title);
        emptyLayout = (RelativeLayout)view.findViewById(R.id.empty);
        contentView = (TextView)view.findViewById(R.id.content);
        // ScrollingMovementMethod lets the TextView scroll its own text within the fixed height
        // set in onStart, and scrollTo(0, 0) starts it at the top.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance()); 
        contentView.scrollTo(0, 0);
        contentView.setGravity(Gravity.LEFT);
        // Exactly one of the empty view and the content view is visible: the content shows only
        // when StringUtils.isNotEmpty(content) is true, and otherwise the empty layout takes its
        // place.
        if (StringUtils.isNotEmpty(content)) {
        	emptyLayout.setVisibility(View.GONE);
        	contentView.setVisibility(View.VISIBLE);
        	contentView.setText(Html.fromHtml(content));
        } else {
        	emptyLayout.setVisibility(View.VISIBLE);
        	contentView.setVisibility(View.GONE);
        }
        
        closedLayout = (LinearLayout)view.findViewById(R.id.closed_layout);
    	
    	closedLayout.setOnClickListener(new SafeClickListener(){

			@Override
			public void onSafeClick(View paramView) {
			    dismiss();
			}
        	
        });
        
        return view;
    }

	@Override
	public void onStart() {
		super.onStart();
		// The cast drops the fraction, so 1366 × 0.6 = 819.6 becomes 819 pixels.
		int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * heightRatio); 
	    getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);  
	    getDialog().setCanceledOnTouchOutside(true);
	}

}
