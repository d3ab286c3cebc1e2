/*
 * Bottom dialog listing five font-size scales. Choosing one broadcasts the new scale to the app's
 * own package when it differs from the stored setting, then closes the dialog. onCreateView sets
 * up the window and the RecyclerView, then fills the item list and builds the adapter, attaches
 * the click listener and the adapter, and adds a divider, in that order. The listener step needs
 * the adapter created while filling the list. The stored size is read once, when the listener is
 * built, so comparisons use the setting as it was when the dialog opened.
 */
package com.norvino.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.adapter.FontSizeAdapter;
import com.norvino.adapter.FontSizeItem;
import com.norvino.util.SettingsManager;
import com.norvino.widget.DividerItemDecoration;
import com.norvino.widget.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体大小设置
 */

public class FontSizeFragment extends AttachDialogFragment {

    private RecyclerView recyclerView;
    /**
     * Entries are kept in display order, so a row position is also the index of its scale.
     */
    private List<FontSizeItem> fontSizeItems = new ArrayList<>();
    private FontSizeAdapter adapter;
    private LinearLayoutManager layoutManager;

    private LinearLayout closeLayout;

    public static FontSizeFragment newInstance() {
        return new FontSizeFragment();
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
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

        View contentView = inflater.inflate(R.layout.fragment_fontsize, container);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.pop_list);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);

        closeLayout = (LinearLayout) contentView.findViewById(R.id.closed_layout);
        closeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });

        populateSizes();
        setupAdapterListener();
        addDivider();
        return contentView;
    }

    /**
     * The click handler maps row positions 0 to 4 to these same scales by hand. Any reordering or
     * addition here must be mirrored in its switch.
     */
    private void populateSizes() {
        addSizeItem("标准", 1.0f);
        addSizeItem("大一号", 1.15f);
        addSizeItem("超大号", 1.3f);
        addSizeItem("特大号", 1.45f);
        addSizeItem("巨大号", 1.6f);
        // The adapter is created only after all five items are added, and it receives the shared
        // list.
        adapter = new FontSizeAdapter(activity, fontSizeItems);
    }

    public void addSizeItem(String title, float size) {
        FontSizeItem fontSizeItem = new FontSizeItem();
        fontSizeItem.setValue(size);
        fontSizeItem.setTitle(title);
        fontSizeItems.add(fontSizeItem);
    }


    private void setupAdapterListener() {
        // A tapped row whose scale equals this value closes the dialog without sending a
        // broadcast.
        float fontSize = SettingsManager.getInstance(MainApplication.appContext).getFontSize();
        if (adapter != null) {
            adapter.setOnItemClickListener(new FontSizeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, String position) {
                    // The adapter reports the position as a string, which is parsed back to an
                    // int. For example, "2" selects 1.3.
                    int selectPosition = Integer.parseInt(position);
                    // A position outside 0 to 4 matches no case, so nothing is broadcast and the
                    // dialog stays open.
                    switch (selectPosition) {
                        case 0:
                            // The broadcast is sent only when the stored size differs from this
                            // row's scale.
                            if (fontSize != 1.0F) {
                                // The intent carries the scale under the "fontsize" extra and is
                                // limited to this app's package, so only the app's own receivers
                                // get it.
                                Intent intent = new Intent("com.norvino.fontsizechanged");
                                intent.putExtra("fontsize", 1.0F);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        case 1:
                            if (fontSize != 1.15F) {
                                Intent intent = new Intent("com.norvino.fontsizechanged");
                                intent.putExtra("fontsize", 1.15F);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        case 2:
                            if (fontSize != 1.3F) {
                                Intent intent = new Intent("com.norvino.fontsizechanged");
                                intent.setPackage(activity.getPackageName());
                                intent.putExtra("fontsize", 1.3F);
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        case 3:
                            if (fontSize != 1.45F) {
                                Intent intent = new Intent("com.norvino.fontsizechanged");
                                intent.putExtra("fontsize", 1.45F);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        case 4:
                            if (fontSize != 1.6F) {
                                Intent intent = new Intent("com.norvino.fontsizechanged");
                                intent.putExtra("fontsize", 1.6F);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                    }
                }

            });
            // The adapter is attached only after its listener is set; if the adapter were null,
            // the list would stay empty.
            recyclerView.setAdapter(adapter);
        }
    }

    //recyclerview添加分割线
    private void addDivider() {
        // Adds a divider line between rows; the app's DividerItemDecoration class interprets the
        // arguments.
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(activity,
                1, false);
        recyclerView.addItemDecoration(mDividerItemDecoration);
    }

    /**
     *
     * 屏幕显示
     */
    @Override
    public void onStart() {
        super.onStart();
        int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // A wrap-content height lets the five rows decide the dialog's height. Together with the
        // full width, this keeps the list flush with the bottom edge.
        int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        // Tapping outside the window closes the dialog without changing the font size.
        getDialog().setCanceledOnTouchOutside(true);
    }


}
