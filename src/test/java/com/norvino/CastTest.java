/*
 * Robolectric tests for casting a video from VideoPlayActivity to UPnP renderers. videoOnWifi
 * reports a connected Wi-Fi network, binds ClingUpnpService, builds MainActivity and then the
 * video page for id 5003. Each cast test opens the device picker: a dialog in portrait, the
 * devicePopup in landscape. It switches StandInRenderer instances on or off and waits until the
 * picker's adapter count and the renderer's state match. switchOff runs after every test, so a
 * renderer left on cannot reach the next test. The no-Wi-Fi test skips the helper and checks the
 * picker's empty state.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvino.activity.MainActivity;
import com.norvino.activity.VideoPlayActivity;
import com.norvino.cling.service.ClingUpnpService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import manager.ClingManager;
import renderer.StandInRenderer;

public class CastTest extends AppTest {
    private final StandInRenderer livingRoom = new StandInRenderer("客厅电视");
    private final StandInRenderer bedroom = new StandInRenderer("卧室电视");

    /** Wi-Fi on and the cast service bindable. */
    private VideoPlayActivity videoOnWifi() {
        // Robolectric's shadow reports an active, connected Wi-Fi network; without it the picker
        // shows the empty layout that withoutWifiThePickerSaysSo expects.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The service is created directly, and any bindService for its intent is answered with its
        // binder, so the app gets a working service with no real system binding.
        ClingUpnpService cling = Robolectric.buildService(ClingUpnpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClingUpnpService.class),
                new ComponentName(app, ClingUpnpService.class), cling.onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("danquId", "5003")).setup().get();
        // The title is filled only once video 5003 has loaded, so the tests wait for it before
        // they tap anything.
        waitUntil(() -> ((TextView) video.findViewById(R.id.tv_title)).getText().length() > 0);
        return video;
    }

    @After
    public void switchOff() {
        livingRoom.switchOff();
        bedroom.switchOff();
    }

    @Test
    public void pickerListsRenderersCastsTheVideoAndStops() {
        VideoPlayActivity video = videoOnWifi();
        video.findViewById(R.id.iv_lelink_varical).performClick();
        Dialog picker = latestDialog();
        ListView devices = picker.findViewById(R.id.rv_list);
        // The renderers are switched on only after ClingManager holds the bound service.
        waitUntil(() -> ClingManager.getInstance().getService() != null);
        livingRoom.switchOn();
        bedroom.switchOn();
        // The count goes from 2 to 1 when bedroom switches off, so the list drops renderers that
        // leave as well as adding ones that join.
        waitUntil(() -> devices.getAdapter().getCount() == 2);
        bedroom.switchOff();
        waitUntil(() -> devices.getAdapter().getCount() == 1);
        assertEquals("客厅电视", devices.getAdapter().getItem(0).toString());

        // Clicking position 0, the one remaining entry, selects the living-room renderer as the
        // cast target.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        waitUntil(() -> "PLAYING".equals(livingRoom.getState()));
        // The renderer was handed a URI that ends in the media file for video 5003.
        assertTrue(livingRoom.getUri().endsWith("video_5003.wav"));
        waitUntil(() -> "投屏中".equals(((TextView) video.findViewById(R.id.tv_lelink_status)).getText().toString()));
        // Casting also sends a broadcast with the playing action, which is looked for among all
        // intents the app has broadcast.
        waitUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.norvino.cling.action.playing".equals(i.getAction())));

        // Closing the cast stops the renderer and clears both the static
        // MainActivity.clingController and the service held by ClingManager.
        video.findViewById(R.id.ll_lelink_close).performClick();
        waitUntil(() -> "STOPPED".equals(livingRoom.getState()));
        waitUntil(() -> MainActivity.clingController == null);
        assertNull(ClingManager.getInstance().getService());
    }

    @Test
    public void landscapePickerCastsToo() {
        VideoPlayActivity video = videoOnWifi();
        video.findViewById(R.id.iv_lelink_horizontal).performClick();
        // In landscape the device list lives in the activity's devicePopup content view, not in a
        // dialog.
        ListView devices = video.devicePopup.getContentView().findViewById(R.id.rv_list);
        waitUntil(() -> ClingManager.getInstance().getService() != null);
        livingRoom.switchOn();
        waitUntil(() -> devices.getAdapter().getCount() == 1);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        waitUntil(() -> "PLAYING".equals(livingRoom.getState()));
    }

    @Test
    public void withoutWifiThePickerSaysSo() {
        // No network info is set and the service is not bound here.
        Robolectric.buildActivity(MainActivity.class).setup();
        VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("danquId", "5003")).setup().get();
        video.findViewById(R.id.iv_lelink_varical).performClick();
        Dialog picker = latestDialog();
        // The empty layout shows and the loading layout stays hidden.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_loading).getVisibility());
    }
}
