package com.norvino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.norvino.service.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/**
 * Base of the tests. It plays Android's part around the app: the installed package's signature,
 * media that plays for a while, the app's own MediaService bound on request, and the stand-in
 * content server on the port R.string.sbase names. Static state the app keeps between activities
 * is cleared after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    /**
     * Static, so one server answers every test class in the run.
     */
    protected static ContentServer server;
    /** The phone's shared storage: it outlives the app's process, so it stays for the whole run. */
    private static Path sdcard;
    protected Application app;
    protected MediaService mediaService;

    @BeforeClass
    public static void startServer() throws Exception {
        // JUnit runs this once per test class. The null check stops a second class from starting
        // another server on 8090.
        if (server == null) {
            server = ContentServer.start(8090);
        }
    }

    @Before
    public void playHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("norvino-sdcard");
        }
        // The directory is set before every test, though it is created only once.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        // The app reads its own package's signature, so one is installed here. The bytes are
        // fixed, so every test sees the same signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x0d, 0x06, 0x09, 0x2a})};
        // Every media source reports 60000 ms, so each track lasts one minute. The sleep-timer
        // test relies on that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        startPlayerService();
    }

    /** The app's MediaService as Android creates it for the first bind of a new process. */
    protected void startPlayerService() {
        // A fresh service for each test. It is registered so that a bindService call for
        // MediaService gets this instance's binder.
        mediaService = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaService.class),
                new ComponentName(app, MediaService.class), mediaService.onBind(null));
    }

    /** Hands the commands the app sent with startService or startForegroundService to MediaService. */
    protected void deliverServiceCommands() {
        Intent intent;
        // Drains every queued start request. Only requests aimed at MediaService are handed on;
        // the others are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MediaService.class.getName().equals(intent.getComponent().getClassName())) {
                mediaService.onStartCommand(intent, 0, 1);
            }
        }
    }

    @After
    public void clearStatics() throws Exception {
        // These classes keep state in statics. Non-final references are set to null and primitives
        // to false or zero; final fields are left alone.
        for (String name : new String[]{"com.norvino.util.SettingsManager", "com.norvino.util.AppStateStore",
                "com.norvino.util.RewardAdManager", "com.norvino.provider.MusicDB", "com.norvino.provider.FavoriteProvider",
                "com.norvino.provider.HistoryProvider", "com.norvino.provider.LocalMusicProvider",
                "com.norvino.provider.SearchHistoryStore", "com.norvino.handler.ContextHandler",
                "com.norvino.alipay.AlipayHelper", "com.norvino.wxapi.WxPayHelper", "com.norvino.service.MusicPlayerService",
                "com.norvino.util.AdManager", "com.bytedance.sdk.openadsdk.TTAdSdk", "com.qq.e.comm.managers.GDTAdSdk",
                "com.norvino.activity.MainActivity", "com.norvino.MainApplication"}) {
            // Only fields declared on the class itself are reset; inherited statics are not.
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                } else if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L : (Object) 0);
                }
            }
        }
        // The fields cleared above include MainActivity's listener. A new controller goes back in,
        // and the Cling manager and device registry are emptied through their singletons.
        com.norvino.activity.MainActivity.registryListener = new app.discovery.ClingController();
        manager.ClingManager.getInstance().destroy();
        manager.ClingManager.getInstance().setUpnpService(null);
        com.norvino.cling.entity.ClingDeviceRegistry.getInstance().clearDevices();
    }

    /**
     * Runs the main looper, letting worker threads and the server answer and the clock move on
     * (ads close after a few seconds), until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is 10 s of real time. The looper clock moves 100 ms per round, so it can
        // run far ahead of the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moves the paused main looper's clock on and runs whatever falls due, so delayed
            // posts fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // A short real pause lets background threads and the server make progress between
                // checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The privacy terms were agreed on an earlier run, so this start of the app sets up QQ. */
    protected void agreedPrivacyEarlier() {
        // getInstance comes first so the settings exist before the flag is written. onCreate then
        // runs again with the privacy step already done.
        com.norvino.util.SettingsManager.getInstance(app);
        com.norvino.util.SettingsManager.setPrivacyPending(false);
        app.onCreate();
    }

    /** The APK was built for this channel (its UMENG_CHANNEL meta-data). */
    protected void useChannel(String channel) {
        // Both the meta-data and the static field are set, so code reading either one sees the
        // same channel.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
        MainApplication.channel = channel;
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** A tap after a pause, as a user's second tap on a button comes (taps closer together are one). */
    protected static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    /** A fragment of the given class anywhere in the activity, child fragments included. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Breadth-first walk. The list grows as children are appended, so it is indexed rather
        // than iterated, because an iterator would throw ConcurrentModificationException.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (type.isInstance(f)) {
                return (T) f;
            }
            // Children are read only from fragments that are added.
            if (f.isAdded()) {
                all.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        return null;
    }

    /** The number of rows a fragment's list holds once it has loaded. */
    protected static int rows(Fragment fragment, int listId) {
        // Gives 0 until the fragment, its view, the list and the adapter all exist, so waitUntil
        // can poll before anything has loaded.
        if (fragment == null || fragment.getView() == null) {
            return 0;
        }
        RecyclerView list = fragment.getView().findViewById(listId);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row at the position of a fragment's list, scrolled to and laid out. */
    protected static View row(Fragment fragment, int listId, int position) {
        return row((RecyclerView) fragment.getView().findViewById(listId), position);
    }

    protected static View row(RecyclerView list, int position) {
        // Scrolling makes the list create the holder. Layout happens on the main looper, hence the
        // wait.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static void clickRow(Fragment fragment, int listId, int position) {
        row(fragment, listId, position).performClick();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
