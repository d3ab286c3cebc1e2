/*
 * Dialog fragment base class that keeps a reference to its host activity, set by whichever
 * onAttach overload runs. It wraps show and dismiss so that any exception they throw is swallowed.
 * dismiss uses the state-loss-tolerant variant, so subclasses can close the dialog even after the
 * host has saved its state.
 */
package com.norvino.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * 保存宿主Activity的对话框基类,onAttach(Context)用于安卓6.0及以上
 */

public class AttachDialogFragment extends DialogFragment {

    public Activity activity;

    @Override
    public void dismiss() {
        try {
            super.dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are stored; any other context leaves the field unchanged.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {

        }
    }
}
