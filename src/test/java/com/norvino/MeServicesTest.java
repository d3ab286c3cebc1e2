/*
 * Covers the services reached from the me tab: font size with a process restart, youth mode
 * guarded by a four-digit password, feedback checks, the about page and its web pages, the crash
 * handler's restart alarm, and the system and support rows. Every test starts from the state
 * agreedPrivacyEarlier leaves, so no privacy dialog stands in front of the screens. Activities
 * started for a result are driven by hand: the test builds the started screen from the recorded
 * intent and passes its result code back with receiveResult.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.norvino.activity.FeedBackActivity;
import com.norvino.activity.MainActivity;
import com.norvino.activity.MyAppActivity;
import com.norvino.activity.YinsiActivity;
import com.norvino.activity.YoungActivity;
import com.norvino.activity.YoungPwdActivity;
import com.norvino.fragment.FontSizeFragment;
import com.norvino.fragmentnet.MyFragment;
import com.norvino.util.AppUtils;
import com.norvino.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MeServicesTest extends AppTest {

    /**
     * Runs before each test so every screen opens as on a later run, after the privacy agreement.
     */
    @Before
    public void agreedEarlier() {
        agreedPrivacyEarlier();
    }

    /**
     * Clicks the me tab and waits until its fragment has a view, so callers can look up its rows
     * at once.
     */
    private MyFragment meTab(MainActivity main) {
        main.findViewById(R.id.main_bottom_rb_me).performClick();
        waitUntil(() -> fragment(main, MyFragment.class) != null && fragment(main, MyFragment.class).getView() != null);
        return fragment(main, MyFragment.class);
    }

    @Test
    public void fontSizeIsSavedAndTheAppRestartsWithIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyFragment me = meTab(main);
        // The default label is checked before changing anything, so the later label proves the
        // saved size was applied.
        assertEquals("标准", ((TextView) me.getView().findViewById(R.id.fontsize)).getText().toString());
        tap(me.getView().findViewById(R.id.fontsize_layout));
        // The picker offers 5 sizes; row 2 maps to scale 1.3 and to the label checked after the
        // restart.
        waitUntil(() -> rows(fragment(main, FontSizeFragment.class), R.id.pop_list) == 5);
        clickRow(fragment(main, FontSizeFragment.class), R.id.pop_list, 2);
        // Choosing a size opens a confirm dialog; the wait includes its positive button so the tap
        // below can't hit a null view.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(android.R.id.button1) != null);
        tap(latestDialog().findViewById(android.R.id.button1));
        // Idling the main looper runs the posted restart work before the process-kill and restart
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1.3f, SettingsManager.getInstance(app).getFontSize(), 0f);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent restart = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Building from the recorded restart intent checks that the new activity applies the saved
        // scale to its configuration.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(1.3f, again.getResources().getConfiguration().fontScale, 0f);
        assertEquals("超大号", ((TextView) meTab(again).getView().findViewById(R.id.fontsize)).getText().toString());
    }

    /**
     * Fills the four one-digit boxes in order, then submits; digits must hold at least four
     * characters or substring throws.
     */
    private static void typePassword(YoungPwdActivity screen, String digits) {
        int[] boxes = {R.id.pwd1, R.id.pwd2, R.id.pwd3, R.id.pwd4};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
        }
        tap(screen.findViewById(R.id.bt_submit));
    }

    /** YoungActivity asks YoungPwdActivity for the password and shows the answer it gets. */
    private YoungPwdActivity passwordScreen(YoungActivity young) {
        tap(young.findViewById(R.id.bt_submit));
        // peek leaves the request queued, so answer() can take it later with
        // getNextStartedActivityForResult.
        return Robolectric.buildActivity(YoungPwdActivity.class, shadowOf(young).peekNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Passes the password screen's result code, with null data, to YoungActivity; taking the
     * request here clears it so the next passwordScreen sees the next one.
     */
    private static void answer(YoungActivity young, YoungPwdActivity screen) {
        ShadowActivity.IntentForResult asked = shadowOf(young).getNextStartedActivityForResult();
        shadowOf(young).receiveResult(asked.intent, shadowOf(screen).getResultCode(), null);
    }

    @Test
    public void youthModeTurnsOnWithAPasswordAndOffOnlyWithTheSameOne() {
        YoungActivity young = Robolectric.buildActivity(YoungActivity.class).setup().get();
        YoungPwdActivity set = passwordScreen(young);
        // The first password both turns youth mode on and becomes the one needed to turn it off.
        typePassword(set, "2580");
        assertTrue(set.isFinishing());
        answer(young, set);
        assertTrue(SettingsManager.getInstance(app).isMinorMode());
        assertEquals("青少年模式已开启", ((TextView) young.findViewById(R.id.tv_status)).getText().toString());

        YoungPwdActivity off = passwordScreen(young);
        // A wrong password shows a toast and keeps the screen open, so the same screen can then
        // take the right one.
        typePassword(off, "1234");
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(off.isFinishing());
        typePassword(off, "2580");
        assertTrue(off.isFinishing());
        answer(young, off);
        assertFalse(SettingsManager.getInstance(app).isMinorMode());
        assertEquals("青少年模式未开启", ((TextView) young.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void feedbackNeedsBothFields() {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_content)).setText("播放到一半没有声音");
        tap(feedback.findViewById(R.id.bt_submit));
        assertEquals("问题描述和联系方式都必填", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.et_contact)).setText("13800000000");
        tap(feedback.findViewById(R.id.bt_submit));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutPageShowsTheVersionAndOpensTheMarketTermsAndIcpLink() {
        MyAppActivity about = Robolectric.buildActivity(MyAppActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        tap(about.findViewById(R.id.haoping_layout));
        assertEquals("market://details?id=com.norvino", nextStartedActivity().getDataString());
        // With checkActivities(true) no handler resolves the market link, so the second tap must
        // show the fallback toast instead.
        shadowOf(app).checkActivities(true);
        tap(about.findViewById(R.id.haoping_layout));
        assertEquals("无法打开应用市场", ShadowToast.getTextOfLatestToast());
        // Handler checks are turned off again so the following taps can start their activities.
        shadowOf(app).checkActivities(false);

        tap(about.findViewById(R.id.ystk_layout));
        YinsiActivity page = Robolectric.buildActivity(YinsiActivity.class, nextStartedActivity()).setup().get();
        assertEquals("隐私政策", page.titleText.getText().toString());
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("ystk.html"));
        // A link to another page must leave the web view on the privacy page and open the link
        // outside through a started intent.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://example.org/more.html");
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("ystk.html"));
        assertEquals("http://example.org/more.html", nextStartedActivity().getDataString());
        // The user-agreement URL from AppUtils, by contrast, is loaded inside the same web view.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, AppUtils.getYhxyUrl(page));
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("yhxy.html"));
        tap(about.findViewById(R.id.mianze_layout));
        // The disclaimer and agreement rows reuse YinsiActivity and differ only in the title
        // extra.
        assertEquals("免责声明", nextStartedActivity().getStringExtra(YinsiActivity.TITLE_EXTRA));
        tap(about.findViewById(R.id.yhxy_layout));
        assertEquals("用户协议", nextStartedActivity().getStringExtra(YinsiActivity.TITLE_EXTRA));
        tap(about.findViewById(R.id.icp_layout));
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
    }

    @Test
    public void aCrashRestartsMainActivityUnlessTheLastWasUnderTenSecondsAgo() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The installed default handler is the app's; a first crash kills the process and
        // schedules an alarm whose pending intent starts MainActivity.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A second crash right after the first must schedule no alarm.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void meRowsOpenSystemSettingsYouthModeAndAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyFragment me = meTab(main);
        tap(me.getView().findViewById(R.id.system_layout));
        Intent settings = nextStartedActivity();
        // The system row opens this app's details page in system settings, addressed by a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.norvino", settings.getDataString());
        tap(me.getView().findViewById(R.id.young_layout));
        assertEquals(YoungActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        tap(me.getView().findViewById(R.id.about_layout));
        assertEquals(MyAppActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The support row copies a contact number and confirms with a toast.
        tap(me.getView().findViewById(R.id.kefu_layout));
        assertEquals("QQ号已复制", ShadowToast.getTextOfLatestToast());
    }
}
