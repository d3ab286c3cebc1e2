/*
 * Checks the splash start-up path: the privacy dialog on first run, agreeing through to the splash
 * ad and MainActivity, returning from an ad click without restarting the flow, the text edition on
 * a store channel, the no-network retry dialog, and the session check that keeps or drops a saved
 * login. Tests that skip the privacy dialog clear the pending flag before the launch.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.norvino.activity.MainActivity;
import com.norvino.activity.MainTxtActivity;
import com.norvino.activity.SplashActivity;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartFlowTest extends AppTest {

    /**
     * Uses the launcher intent so the splash takes the same path as a start from the home screen.
     */
    private SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void firstRunShowsPrivacyDialogAndDisagreeFinishes() {
        SplashActivity splash = launch();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        assertTrue(dialog.findViewById(R.id.tv_see).isShown());
        // Disagreeing must finish the splash without starting anything.
        dialog.findViewById(R.id.btn_notagree).performClick();
        assertTrue(splash.isFinishing());
        assertNull(nextStartedActivity());
    }

    @Test
    public void agreeSetsUpQqFetchesConfigShowsSplashAdThenMain() {
        SplashActivity splash = launch();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.btn_agree).performClick();
        // The static QQ client must already be set right after the agree tap, before any wait.
        assertNotNull(MainApplication.tencent);
        // the config brings kaiping=CSJ-Y: the CSJ splash ad fills the container, then closes
        waitUntil(() -> splash.findViewById(R.id.splash_container) != null
                && ((android.view.ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount() > 0);
        // The fetched ad config and the show-ad flag are read back from settings once the ad has
        // appeared.
        assertTrue(SettingsManager.getInstance(app).adConfigContains("kaiping=CSJ-Y"));
        assertTrue(SettingsManager.getInstance(app).isShowAd());
        waitUntil(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comingBackFromAnAdClickDoesNotStartTheFlowAgain() throws Exception {
        SettingsManager.getInstance(app);
        SettingsManager.setPrivacyPending(false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ViewGroup ad = controller.get().findViewById(R.id.splash_container);
        waitUntil(() -> ad.getChildCount() > 0);
        // Walks through leaving for the ad's target and coming back; the restart must not begin a
        // second splash flow.
        controller.pause().stop().restart().start().resume();
        waitUntil(controller.get()::isFinishing);
        // Three rounds of a short real sleep plus 4 s of looper time (12 s of looper time in all)
        // let worker threads and delayed posts run, so a second start would show up by now.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Only one MainActivity start is allowed.
        assertNull(nextStartedActivity());
    }

    @Test
    public void laterRunOnStoreChannelWithoutOnlineGoesToTextEdition() {
        SettingsManager.getInstance(app);
        SettingsManager.setPrivacyPending(false);
        // On this channel the splash goes to the text edition without any dialog and leaves ads
        // off.
        useChannel("vivo");
        SplashActivity splash = launch();
        waitUntil(splash::isFinishing);
        assertNull(latestDialog());
        assertFalse(SettingsManager.getInstance(app).isShowAd());
        assertEquals(MainTxtActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkAsksToRetryAndCancelFinishes() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the splash show an AlertDialog; its negative button finishes
        // the splash without starting anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        waitUntil(() -> latestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(splash::isFinishing);
        assertNull(nextStartedActivity());
    }

    @Test
    public void sessionCheckLogsInAKnownUserAndOutAnUnknownOne() {
        // Registers a user through the login URL so the server knows its id; a new MainActivity's
        // session check must then log it in and store a token.
        JsonObject user = ResponseParser.fetchJson(ApiUrls.buildUserLoginUrl("qq-session", "听戏人", ""));
        SettingsManager.getInstance(app).setUserId(user.get("userid").getAsString());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> SettingsManager.getInstance(app).isLoginSuccess());
        assertFalse(SettingsManager.getInstance(app).getToken().isEmpty());

        // An id the server doesn't know must log the user out and clear the token to an empty
        // string.
        SettingsManager.getInstance(app).setUserId("99999");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> !SettingsManager.getInstance(app).isLoginSuccess());
        assertEquals("", SettingsManager.getInstance(app).getToken());
    }
}
