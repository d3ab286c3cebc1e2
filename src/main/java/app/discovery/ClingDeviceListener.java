/*
 * Callback contract through which discovery code reports devices appearing and disappearing.
 */
package app.discovery;

import com.norvino.cling.entity.ClingDeviceEvent;

public interface ClingDeviceListener {

    public void onDeviceRemoved(final ClingDeviceEvent event);

    public void onDeviceAdded(final ClingDeviceEvent event);

}
