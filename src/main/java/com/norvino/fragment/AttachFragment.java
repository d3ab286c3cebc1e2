/*
 * Base fragment for screens that react to host events. onShow forwards to refreshAdapter and
 * onHide to reloadData. Both are empty here for subclasses to override. The listener registration
 * made in onAttach(Context) is undone in onDetach.
 */
package com.norvino.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.norvino.activity.ActivityCallbacks;
import com.norvino.activity.BaseActivity;

/**
 * 保存宿主Activity的Fragment基类；宿主是BaseActivity时登记为它的监听者，
 * 播放状态变化时调用refreshAdapter，收藏列表变化时调用reloadData
 */
public class AttachFragment extends Fragment implements ActivityCallbacks {

    public Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads store the activity, but only this one registers the listener.
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).addListener(this);
        }
    }

    @Override
    public void onDetach() {
        // Uses the stored activity, so the removal matches the host that was registered in
        // onAttach(Context).
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeListener(this);
        }
        super.onDetach();
    }

    // 播放状态变化后刷新列表显示
    public void refreshAdapter() {
    }

    // 收藏等数据变化后重新加载
    public void reloadData() {
    }

    @Override
    public void onShow() {
        refreshAdapter();
    }

    @Override
    public void onHide() {
        reloadData();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFinish() {
    }
}
