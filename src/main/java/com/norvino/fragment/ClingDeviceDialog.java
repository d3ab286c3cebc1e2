/*
 * Bottom-anchored, non-cancelable dialog that lists cast devices from the discovery controller and
 * reports the chosen one to a listener. onCreate inflates the layout and seeds the list from the
 * shared device registry. It then registers a callback on the controller, so device add and remove
 * events update the adapter on the UI thread. Choosing a device passes it to the manager and then
 * to the listener, and removes the controller from the registry listeners; the close button also
 * removes it. setListener must be called before any device is tapped, because the click handler
 * first calls the listener with null.
 */
package com.norvino.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.norvino.R;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.cling.entity.ClingDeviceEvent;
import com.norvino.cling.entity.ClingDeviceItem;
import com.norvino.cling.entity.ClingDeviceRegistry;
import com.norvino.util.AppUtils;
import com.norvino.widget.SafeClickListener;
import app.discovery.ClingController;
import app.discovery.ClingDeviceListener;
import manager.ClingManager;
import adapter.DeviceAdapter;
import utils.ClingUtils;

import org.fourthline.cling.model.meta.Device;

/**
 * @describe 投屏设备dialog
 *
 */
public class ClingDeviceDialog extends AppCompatDialog {
    private LinearLayout closeLayout;
    private VideoPlayActivity activity;
    private ArrayAdapter<ClingDeviceItem> adapter;
    private LinearLayout emptyLayout;
    private LinearLayout loadingLayout;
    private ImageView loadingImage;
    private ListView deviceList;
    private ClingController controller;
    private DeviceSelectListener listener;
    private Context context;

    public interface DeviceSelectListener {
        void onDeviceSelected(Device device);
    }

    public ClingDeviceDialog(@NonNull Context context, VideoPlayActivity activity, ClingController controller) {
        // Uses the centred dialog theme. The no-title feature is requested here, before any
        // content view is set.
        super(context, R.style.dialog_center);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.activity = activity;
        this.controller = controller;
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // With cancelling disabled, neither back nor an outside tap closes the dialog. The only
        // ways out are the close button or selecting a device.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public final void initViews(View view) {
        deviceList = view.findViewById(R.id.rv_list);
        emptyLayout = view.findViewById(R.id.llEmpty);
        loadingLayout = view.findViewById(R.id.ll_loading);
        loadingImage = view.findViewById(R.id.iv_loading);
        closeLayout = view.findViewById(R.id.closed_layout);
        closeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The controller is detached from the registry only when the manager has a
                // service.
                if (ClingManager.getInstance().getService() != null) {
                    ClingManager.getInstance().getRegistry().removeListener(controller);
                }
                dismiss();
            }
        });
        // Glide loads the loading indicator drawable into its image view.
        Glide.with(context).asDrawable().apply(new RequestOptions()).load(R.drawable.ic_video_lelink_loading).into(loadingImage);
        adapter = new DeviceAdapter(context, 0);
        // Devices discovered before the dialog opened are shown straight away. Otherwise the
        // visibilities defined in the layout file stay in place until the first add event.
        if (ClingDeviceRegistry.getInstance().getDevices().size() > 0) {
            adapter.addAll(ClingDeviceRegistry.getInstance().getDevices());
            deviceList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Network types -1 and 1 block the selection with a message that the phone and the
                // device must be on the same Wi-Fi.
                if (AppUtils.getNetworkType(context) == -1
                        || AppUtils.getNetworkType(context) == 1) {
                    Toast.makeText(context, "手机与投屏设备必须连接于同一WiFi", Toast.LENGTH_LONG).show();
                    return;
                }
                // The listener is notified with null first, before the dialog closes and before
                // the real device is known, so implementations must accept null.
                listener.onDeviceSelected(null);
                dismiss();
                ClingDeviceItem item = adapter.getItem(position);
                if (ClingUtils.isNotNull(item)) {
                    // The manager records the selected item before the listener receives its
                    // device.
                    ClingManager.getInstance().selectDevice(item);
                    Device device = item.getDevice();
                    if (ClingUtils.isNotNull(device)) {
                        if (listener != null) {
                            listener.onDeviceSelected(device);
                        }
                        //选中设备后移除注册表监听
                        if (ClingManager.getInstance().getService() != null) {
                            ClingManager.getInstance().getRegistry().removeListener(controller);
                        }
                        dismiss();
                    }
                }
            }
        });
    }

    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //代码初始化dialog布局
        ViewGroup contentView = (ViewGroup) View.inflate(context, R.layout.dialog_cling_device, null);
        initViews(contentView);
        setContentView(contentView);
        configureWindow();
        // Without a suitable network, the loading indicator is replaced by the empty view at once,
        // before any discovery event arrives.
        if (AppUtils.getNetworkType(context) == -1
                || AppUtils.getNetworkType(context) == 1) {
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Each event is applied through runOnUiThread, because adapter and view changes must
        // happen on the main thread.
        controller.setCallback(new ClingDeviceListener() {

            @Override
            public void onDeviceRemoved(final ClingDeviceEvent event) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The event is cast to a device item, so the controller must deliver
                        // ClingDeviceItem instances or this cast throws.
                        adapter.remove((ClingDeviceItem) event);

                        // Visibility follows the shared registry count, not the adapter. When that
                        // count reaches zero, the list is hidden and the empty view is shown.
                        if (ClingDeviceRegistry.getInstance().getDevices().size() == 0) {
                            deviceList.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onDeviceAdded(final ClingDeviceEvent event) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.add((ClingDeviceItem) event);

                        // A registry count of exactly 1 marks the first device and switches from
                        // loading or empty to the list. Later additions leave the visibility as it
                        // is.
                        if (ClingDeviceRegistry.getInstance().getDevices().size() == 1) {
                            deviceList.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }
}
