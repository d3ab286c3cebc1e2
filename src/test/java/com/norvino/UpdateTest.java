/*
 * Robolectric tests that walk the app's update dialog from launch to the install intent. Each test
 * launches through SplashActivity for one channel, builds whichever main screen the splash
 * started, and waits for the update dialog. It then either goes through the install-permission
 * refusal and the settings round trip, or downloads straight away when the permission is already
 * granted. Helper calls run in a fixed order: launch, shownUpdateDialog, allowInstallsInSettings
 * where needed, then downloaded, which calls installIntent. The setup and teardown methods share
 * one JVM-wide system property and the package manager's install flag.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.norvino.activity.MainActivity;
import com.norvino.activity.MainTxtActivity;
import com.norvino.activity.SplashActivity;
import com.norvino.fragmentnet.MyTxtFragment;
import com.norvino.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The update dialogs download the package named by the config through DownloadService, bound as Android binds it. */
public class UpdateTest extends AppTest {

    @Before
    public void bindRealServices() {
        // System properties are JVM-wide, so this one is set before each test and cleared in the
        // teardown to keep it from reaching other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        // Install permission starts refused so the permission path runs; the text-edition start
        // test grants it itself to skip that path.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void bindStandInServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The launcher starts the app of this channel; the screen the splash opens is returned. */
    private Activity launch(String channel) {
        useChannel(channel);
        SettingsManager.getInstance(app);
        SettingsManager.setPrivacyPending(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The splash starts the next screen and finishes, so once it is finishing, the next
        // started intent is the one it launched.
        waitUntil(splash::isFinishing);
        Intent next = nextStartedActivity();
        // Any component other than MainActivity is built as MainTxtActivity, and the splash's own
        // intent is reused so its extras reach the new screen.
        Class<? extends Activity> screen = next.getComponent().getClassName().equals(MainActivity.class.getName())
                ? MainActivity.class : MainTxtActivity.class;
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static Dialog shownUpdateDialog() {
        // Requiring number_bar tells the update dialog apart from other dialogs, such as the
        // permission prompt that shows later.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.number_bar) != null);
        return latestDialog();
    }

    /** Android refuses the install permission, the user allows it in the system settings and comes back. */
    private void allowInstallsInSettings(Activity activity, int requestCode) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.REQUEST_INSTALL_PACKAGES", asked.requestedPermissions[0]);
        // Robolectric only records permission requests, so the denial is delivered by calling the
        // callback with the recorded request code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // android.R.id.button1 is an AlertDialog's positive button.
        tap(latestDialog().findViewById(android.R.id.button1));
        // Runs the work the click posted, which starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings;
        // Skips any earlier started-for-result intents; if the settings one never comes, the queue
        // runs out and the loop fails with a NullPointerException.
        while (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals((settings = shadowOf(activity).getNextStartedActivityForResult()).intent.getAction())) {
        }
        // The request code depends on where the download began: 1200 from the start dialog, 1100
        // from the Me tab.
        assertEquals(requestCode, settings.requestCode);
        // Granted before the result is delivered so the activity's check sees the permission
        // allowed.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Robolectric matches the intent to its request and calls onActivityResult with that
        // request code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    }

    /** The download runs to 100 and the service offers the package; the dialog then offers to install it. */
    private Intent downloaded(Dialog dialog) {
        TextView sure = dialog.findViewById(R.id.tv_sure);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.number_bar).getVisibility());
        waitUntil(() -> "点击安装".equals(sure.getText().toString()));
        assertEquals("新版本的安装包下载完成！", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // The service starts its own install intent when the download ends; it is taken off the
        // queue before the tap so the next call gets the dialog's intent.
        Intent byService = installIntent();
        tap(sure);
        Intent byDialog = installIntent();
        assertEquals(byService.getData(), byDialog.getData());
        return byDialog;
    }

    private Intent installIntent() {
        Intent intent;
        // Skips intents that are not APKs; an empty queue ends the loop with a
        // NullPointerException.
        while (!"application/vnd.android.package-archive".equals((intent = nextStartedActivity()).getType())) {
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The package must be offered as a content URI from the app's FileProvider.
        assertEquals("com.norvino.fileprovider", intent.getData().getAuthority());
        return intent;
    }

    @Test
    public void mustUpdateAtStartAsksForTheInstallPermissionDownloadsAndInstalls() {
        Activity main = launch("oppo");
        Dialog dialog = shownUpdateDialog();
        // The cancel button is hidden, so the dialog gives no way to skip this update.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_cancle).getVisibility());
        tap(dialog.findViewById(R.id.tv_guanwang));
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());

        tap(dialog.findViewById(R.id.tv_sure));
        allowInstallsInSettings(main, 1200);
        // The button changes right after the settings result, before any download progress is
        // checked.
        assertEquals("下载中...", ((TextView) dialog.findViewById(R.id.tv_sure)).getText().toString());
        Intent install = downloaded(dialog);
        assertTrue(install.getData().getPath().endsWith(".apk"));
    }

    @Test
    public void textEditionUpdateAtStartInstallsTheDownloadedPackage() {
        // Already granted, so tapping the button downloads without any permission request.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch("xiaomi");
        Dialog dialog = shownUpdateDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_cancle).getVisibility());
        tap(dialog.findViewById(R.id.tv_sure));
        downloaded(dialog);
    }

    @Test
    public void meTabVersionRowOfTheTextEditionDownloadsAfterTheSettingsAnswer() {
        // The cast only works because the xiaomi channel launches the text edition.
        MainTxtActivity main = (MainTxtActivity) launch("xiaomi");
        // Closes the start dialog first so the Me tab can open its own dialog later.
        tap(shownUpdateDialog().findViewById(R.id.tv_cancle));
        main.findViewById(R.id.main_bottom_rb_me).performClick();
        // Clicking the tab creates the fragment asynchronously, so the test waits for both the
        // fragment and its view.
        waitUntil(() -> fragment(main, MyTxtFragment.class) != null && fragment(main, MyTxtFragment.class).getView() != null);
        View me = fragment(main, MyTxtFragment.class).getView();
        assertEquals("有新版本，点击升级", ((TextView) me.findViewById(R.id.version)).getText().toString());
        tap(me.findViewById(R.id.version_layout));
        Dialog dialog = shownUpdateDialog();
        tap(dialog.findViewById(R.id.tv_sure));
        allowInstallsInSettings(main, 1100);
        downloaded(dialog);
    }
}
