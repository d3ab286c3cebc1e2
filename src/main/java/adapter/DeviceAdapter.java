/*
 * Shows cast devices as one-line text rows, each row's text coming from the item's toString. The
 * text color is picked by the style given at construction.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvino.cling.entity.ClingDeviceItem;

/**
 * 投屏设备列表；style 0竖屏对话框（深色字），1横屏侧边弹窗（白色字）
 */
public class DeviceAdapter extends ArrayAdapter<ClingDeviceItem> {
    private final int style;

    public DeviceAdapter(Context context, int style) {
        super(context, android.R.layout.simple_list_item_1);
        this.style = style;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Style 1 gives white text. Any other value falls back to dark gray, not only 0.
        view.setTextColor(style == 1 ? Color.WHITE : Color.DKGRAY);
        return view;
    }
}
