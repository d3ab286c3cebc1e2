/*
 * Android service that owns one Cling UpnpService for casting: created in onCreate and shut down
 * in onDestroy. Clients bind, get this instance through LocalBinder, and then use its registry and
 * control point.
 */
package com.norvino.cling.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * 投屏用的UPnP服务，绑定期间运行
 */
public class ClingUpnpService extends Service {

    private UpnpService upnpService;
    private final LocalBinder binder = new LocalBinder();

    /**
     * Hands back the service object directly, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public ClingUpnpService getService() {
            return ClingUpnpService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops the UPnP stack together with the service. A registry or control point obtained
        // earlier must not be used after this.
        upnpService.shutdown();
        super.onDestroy();
    }

    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    public ControlPoint getControlPoint() {
        return upnpService.getControlPoint();
    }
}
