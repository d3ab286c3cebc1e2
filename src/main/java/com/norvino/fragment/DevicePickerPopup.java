/*
 * Shows a popup list of cast devices found through a ClingController and passes the user's choice
 * to a DeviceSelectListener. The constructor fills a DeviceAdapter from the devices already in
 * ClingDeviceRegistry. It then registers a discovery callback that adds or removes adapter items
 * on the activity's UI thread. The list, the loading spinner and the empty notice are switched
 * between by registry size and network type. A click first checks WiFi, then hands the item to
 * ClingManager and gives its Device to the listener.
 */
package com.norvino.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.norvino.R;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.cling.entity.ClingDeviceItem;
import com.norvino.cling.entity.ClingDeviceEvent;
import com.norvino.cling.entity.ClingDeviceRegistry;
import com.norvino.util.AppUtils;

import org.fourthline.cling.model.meta.Device;

import adapter.DeviceAdapter;
import app.discovery.ClingController;
import app.discovery.ClingDeviceListener;
import manager.ClingManager;
import utils.ClingUtils;

public class DevicePickerPopup extends PopupWindow {
    private ClingController deviceSource;
    private VideoPlayActivity activity;
    private DeviceSelectListener listener;
    /**
     * Shared by the click handler and the discovery callback; both change or read it only on the
     * UI thread.
     */
    private ArrayAdapter<ClingDeviceItem> adapter;

    private ListView listView;
    private LinearLayout emptyLayout;

    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    private Context context;
    private ImageView loadingImage;
    private LinearLayout loadingLayout;

    public DevicePickerPopup(Context context, VideoPlayActivity activity, ClingController deviceSource) {
        super(context);
        View inflate = LayoutInflater.from(context).inflate(R.layout.pop_layout_cling_device_horizal, null);
        this.context = context;
        this.activity = activity;
        this.deviceSource = deviceSource;
        this.listView = (ListView) inflate.findViewById(R.id.rv_list);
        this.emptyLayout = (LinearLayout) inflate.findViewById(R.id.llEmpty);
        this.loadingLayout = (LinearLayout) inflate.findViewById(R.id.ll_loading);
        this.loadingImage = (ImageView) inflate.findViewById(R.id.iv_loading);
        Glide.with(this.context).asDrawable().apply(new RequestOptions()).load(R.drawable.ic_video_lelink_loading).into(loadingImage);
        adapter = new DeviceAdapter(this.context, 1);
        // Devices found before the popup opened are shown at once; with none, the layout's default
        // visibility stays until the first add event.
        if (ClingDeviceRegistry.getInstance().getDevices().size() > 0) {
            adapter.addAll(ClingDeviceRegistry.getInstance().getDevices());
            listView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        // -1 and 1 mean no usable WiFi connection
        if (AppUtils.getNetworkType(this.context) == -1 || AppUtils.getNetworkType(this.context) == 1) {
            // Without WiFi the empty notice replaces the spinner even if devices were listed just
            // above; the list view's visibility is left unchanged.
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        listView.setOnItemClickListener(
                new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The network is checked again at click time because it can change while
                        // the popup is open; on failure a long toast shows and the popup stays
                        // open.
                        if (AppUtils.getNetworkType(context) == -1 || AppUtils.getNetworkType(context) == 1) {
                            Toast.makeText(context, "手机与投屏设备必须连接于同一WiFi", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The listener must be set before the first click, since this call is not
                        // null-guarded and always reports null before any real device.
                        listener.onDeviceSelected(null);
                        dismiss();
                        // The clicked position indexes the adapter, which mirrors the add and
                        // remove events below.
                        ClingDeviceItem deviceDisplay = DevicePickerPopup.this.adapter.getItem(position);
                        if (ClingUtils.isNotNull(deviceDisplay)) {
                            // ClingManager records the selection first; the listener only hears
                            // about a non-null Device.
                            ClingManager.getInstance().selectDevice(deviceDisplay);
                            Device d = deviceDisplay.getDevice();
                            if (ClingUtils.isNotNull(d)) {
                                if (listener != null) {
                                    listener.onDeviceSelected(d);
                                }
                                dismiss();
                            }
                        }
                    }
                }
        );
        // Discovery events may arrive off the main thread, so each handler posts its adapter
        // change through runOnUiThread.
        deviceSource.setCallback(new ClingDeviceListener() {
            @Override
            public void onDeviceRemoved(ClingDeviceEvent event) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.remove((ClingDeviceItem) event);
                        // Emptiness is judged from the registry, not the adapter, so the views
                        // follow the registry count.
                        if (ClingDeviceRegistry.getInstance().getDevices().size() == 0) {
                            listView.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onDeviceAdded(ClingDeviceEvent event) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.add((ClingDeviceItem) event);
                        // A registry count of 1 means the first device just appeared; for example
                        // going 0 to 1 shows the list, while 1 to 2 leaves the views as they are.
                        if (ClingDeviceRegistry.getInstance().getDevices().size() == 1) {
                            listView.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        setContentView(inflate);
        // Wrap width and full height; the popup is touchable and closes on outside touches, but
        // takes no focus.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(false);
        //透明背景
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        this.getContentView().setSystemUiVisibility(5638);
        // UNSPECIFIED specs measure the content at its natural size before the popup is shown.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        inflate.measure(w, h);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        update();
    }

    /**
     * Receives the chosen Device, and a null call before it on each accepted click.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(Device device);
    }

}
