/*
 * Shows an artist's title and HTML-formatted description in a bottom-anchored dialog with a
 * transparent background, whose height is a fixed share of the screen height. newInstance packs
 * the three strings into the argument bundle; onCreateView reads them back, inflates the layout,
 * and shows either the parsed description or an empty-state view. onStart sizes the window once
 * the dialog exists. It uses the host activity stored by the base class for display metrics, so it
 * relies on the fragment having been attached.
 */
package com.norvino.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norvino.R;
import com.norvino.util.StringUtils;
import com.norvino.widget.SafeClickListener;

/**
 * 艺术家传记
 */

public class ArtistsDescFragment extends AttachDialogFragment {

    private LinearLayout closeLayout;

    private TextView titleView;

    private TextView descView;

    private String artistId;

    private RelativeLayout emptyLayout;

    /**
     * Fraction of the screen height given to the dialog in onStart. For example, a 2000-pixel-tall
     * display yields a 1200-pixel dialog.
     */
    private double heightRatio = 0.6;

    private String artistTitle;

    private String artistDesc;

    /**
     * Values travel in the argument Bundle rather than in fields, so the framework can recreate
     * the fragment with the same title and description.
     */
    public static ArtistsDescFragment newInstance(String artistId, String artistTitle, String artistDesc) {
        ArtistsDescFragment fragment = new ArtistsDescFragment();
        Bundle args = new Bundle();
        args.putString("artistId", artistId);
        args.putString("artistTitle", artistTitle);
        args.putString("artistDesc", artistDesc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, for the frameless
        // custom theme to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        WindowManager.LayoutParams wl = getDialog().getWindow().getAttributes();
        // Anchors the window to the bottom edge of the screen, centred horizontally.
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(wl);

        // Without arguments the three fields stay null. The title then shows no text, and the
        // empty-state layout is displayed.
        if (getArguments() != null) {
            artistId = getArguments().getString("artistId");
            artistTitle = getArguments().getString("artistTitle");
            artistDesc = getArguments().getString("artistDesc");
        }

        View contentView = inflater.inflate(R.layout.artists_desc_fragment, container);

        titleView = (TextView) contentView.findViewById(R.id.pop_title);
        titleView.setText(artistTitle);

        emptyLayout = (RelativeLayout) contentView.findViewById(R.id.empty);

        descView = (TextView) contentView.findViewById(R.id.desc);
        // 让TextView能滚动
        descView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Resets the scroll position so a long biography always opens at its beginning.
        descView.scrollTo(0, 0);
        descView.setGravity(Gravity.LEFT);

        // A null or empty description hides the text view and shows the empty-state layout.
        // Otherwise the HTML markup in the string is rendered as styled text.
        if(StringUtils.isNotEmpty(artistDesc)){
            emptyLayout.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            descView.setText(Html.fromHtml(artistDesc));
        }else{
            emptyLayout.setVisibility(View.VISIBLE);
            descView.setVisibility(View.GONE);
        }

        closeLayout = (LinearLayout) contentView.findViewById(R.id.closed_layout);
        closeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Goes through the base class dismiss, which tolerates state loss and swallows
                // exceptions.
                dismiss();
            }
        });

        return contentView;
    }
    /**
     *
     * 屏幕显示
     */
    @Override
    public void onStart() {
        super.onStart();
        int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // Relies on the activity captured in onAttach. The multiplied height is truncated to whole
        // pixels.
        DisplayMetrics size = activity.getResources().getDisplayMetrics();
        int dialogHeight = (int) (size.heightPixels * heightRatio);

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        // Tapping outside the window closes the dialog.
        getDialog().setCanceledOnTouchOutside(true);
    }

}
