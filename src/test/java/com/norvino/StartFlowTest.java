package com.norvino;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.norvino.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartFlowTest extends AppTest {

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstRunShowsPrivacyDialogAndDisagreeFinishes() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        SplashActivity splash = controller.get();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        View agree = dialog.findViewById(R.id.btn_agree);
        assertNotNull(agree);
        assertTrue(dialog.findViewById(R.id.tv_see).isShown());
        dialog.findViewById(R.id.btn_notagree).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(agree == null);
    }
}
