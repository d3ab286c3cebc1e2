/*
 * Robolectric tests that drive the account screens against the test server: QQ and WeChat login,
 * the account page's copying, binding, logout and deregistration, and VIP purchase. QQ answers are
 * fed back as activity results. WeChat answers are sent through the WeChat SDK's message channel
 * into WXEntryActivity. Each test begins by calling agreedPrivacyEarlier. Each test ends by
 * resetting the Alipay result status and the server's paid flag, so one test's paying setup cannot
 * leak into the next.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.norvino.activity.LoginInnerActivity;
import com.norvino.activity.MainActivity;
import com.norvino.activity.UserAccountActivity;
import com.norvino.activity.VipActivity;
import com.norvino.activity.YinsiActivity;
import com.norvino.fragmentnet.MyFragment;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.provider.FavoriteProvider;
import com.norvino.util.SettingsManager;
import com.norvino.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class AccountTest extends AppTest {

    @Before
    public void agreedEarlier() {
        agreedPrivacyEarlier();
    }

    @After
    public void unpaid() {
        // Restores status 6001 and an unpaid server, so the 9000 success setup in the paying test
        // reaches no later test.
        PayTask.setResultStatus("6001");
        ContentServer.setPaid(false);
    }

    private SettingsManager settings() {
        return SettingsManager.getInstance(app);
    }

    /** Logs in on the server and keeps the answer as the login screen does; returns the user id. */
    private String loggedIn(String loginUrl) {
        // Calls the login URL directly, QQ or WeChat alike; the JSON answer must carry a userid
        // field for the return value.
        JsonObject user = ResponseParser.fetchJson(loginUrl);
        settings().setLoginSuccess(true);
        settings().saveUserInfo(user.toString());
        return user.get("userid").getAsString();
    }

    /** The QQ app answers the login request the activity started for a result. */
    private void qqAnswers(Activity activity, String openId, String nickname) throws Exception {
        ShadowActivity.IntentForResult asked;
        // Skips earlier started activities until reaching the one aimed at the
        // com.tencent.mobileqq package, which is the login request to answer.
        while (!"com.tencent.mobileqq".equals((asked = shadowOf(activity).getNextStartedActivityForResult()).intent.getPackage())) {
        }
        // Expiry and avatar are fixed; openId and nickname vary per call, and the token is derived
        // from openId.
        JSONObject answer = new JSONObject().put("openid", openId).put("access_token", "token-" + openId)
                .put("expires_in", "7776000").put("nickname", nickname).put("figureurl_qq_2", "");
        // Answered as RESULT_OK for the exact request intent, so the activity receives a result
        // for its own QQ request.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", answer.toString()));
    }

    /** The WeChat app sends its authorisation answer to the app's WXEntryActivity. */
    private void weChatAnswers(String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = state;
        Bundle bundle = new Bundle();
        // toBundle writes code and state into the bundle that WXEntryActivity's wxApi.handleIntent
        // reads back.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        // send starts an activity in this app's package; the loop below finds that start among any
        // earlier ones.
        MMessageActV2.send(app, args);
        Intent sent;
        while (!(sent = nextStartedActivity()).getComponent().getClassName().equals(WXEntryActivity.class.getName())) {
        }
        // setup runs onCreate, which starts login or binding. For those two states the activity
        // finishes only after onPostExecute, so waiting for finishing waits for the background
        // request and its broadcast.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, sent).setup().get();
        waitUntil(entry::isFinishing);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void qqLoginFromTheMeTabNeedsThePolicyTickAndLogsInWithTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_bottom_rb_me).performClick();
        // Waits until the Me fragment and its view exist before reaching into them.
        waitUntil(() -> fragment(main, MyFragment.class) != null && fragment(main, MyFragment.class).getView() != null);
        MyFragment me = fragment(main, MyFragment.class);
        me.getView().findViewById(R.id.header_layout).performClick();
        LoginInnerActivity login = Robolectric.buildActivity(LoginInnerActivity.class, nextStartedActivity()).setup().get();

        tap(login.findViewById(R.id.qq_login));
        assertEquals("请先勾选 同意<用户协议>和<隐私政策>", ShadowToast.getTextOfLatestToast());
        // A null next activity shows the QQ request was blocked, not merely delayed.
        assertNull(nextStartedActivity());

        ((CheckBox) login.findViewById(R.id.cb_yszc)).setChecked(true);
        tap(login.findViewById(R.id.qq_login));
        qqAnswers(login, "qq-login", "戏迷甲");
        waitUntil(login::isFinishing);
        assertTrue(settings().isLoginSuccess());
        assertEquals("戏迷甲", settings().getNickname());
        // A fresh QQ account is expected not to be VIP.
        assertFalse(settings().isVip());
        assertEquals("戏迷甲", ((TextView) me.getView().findViewById(R.id.nick)).getText().toString());
    }

    @Test
    public void weChatLoginSaysTheAppIsMissingAndWeChatsAnswerLogsIn() {
        LoginInnerActivity login = Robolectric.buildActivity(LoginInnerActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cb_yszc)).setChecked(true);
        // The tap only checks the missing-app toast; the login itself is driven by the simulated
        // WeChat answer below.
        tap(login.findViewById(R.id.wx_login));
        assertEquals("您还未安装微信客户端!", ShadowToast.getTextOfLatestToast());

        weChatAnswers("xiqudashi_wx_login", "wx-login");
        waitUntil(login::isFinishing);
        assertTrue(settings().isLoginSuccess());
        // The stored nickname comes from the server's answer to the wx-login code.
        assertEquals("微信用户", settings().getNickname());
    }

    @Test
    public void accountCopiesTheIdShowsBindingsAndBindsQq() throws Exception {
        // Logs in through WeChat, then registers qq-taken to another user so the second QQ bind
        // below collides with an identity already in use.
        String userId = loggedIn(ApiUrls.buildWxLoginUrl("wx-account"));
        ResponseParser.fetchJson(ApiUrls.buildUserLoginUrl("qq-taken", "别人", ""));
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        TextView weixin = account.findViewById(R.id.tv_weixin);
        // The WeChat row shows a name once the page's binding data has loaded.
        waitUntil(() -> weixin.getText().toString().equals("微信用户"));
        assertEquals(userId, ((TextView) account.findViewById(R.id.tv_userid)).getText().toString());

        // Tapping the id row must put the user id on the system clipboard.
        tap(account.findViewById(R.id.ll_userid));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(userId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(account.findViewById(R.id.qq_layout));
        qqAnswers(account, "qq-bind", "戏迷乙");
        TextView qq = account.findViewById(R.id.tv_qq);
        waitUntil(() -> qq.getText().toString().equals("戏迷乙"));

        // Binding qq-taken, registered above to another user, must end in the failure dialog.
        tap(account.findViewById(R.id.qq_layout));
        qqAnswers(account, "qq-taken", "别人");
        waitUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("绑定失败,此QQ已被其他用户注册或绑定.", message((AlertDialog) latestDialog()));
    }

    @Test
    public void weChatBindIsAnsweredThroughWXEntryActivity() {
        // A QQ user logs in, and wx-taken is registered as a separate WeChat account, so the
        // second bind below collides.
        loggedIn(ApiUrls.buildUserLoginUrl("qq-wxbind", "戏迷丙", ""));
        ResponseParser.fetchJson(ApiUrls.buildWxLoginUrl("wx-taken"));
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        tap(account.findViewById(R.id.weixin_layout));
        assertEquals("您还未安装微信客户端!", ShadowToast.getTextOfLatestToast());

        // The bind result travels through WXEntryActivity's broadcast, which the open account
        // screen must pick up.
        weChatAnswers("xiqudashi_wx_bangding", "wx-bind");
        TextView weixin = account.findViewById(R.id.tv_weixin);
        waitUntil(() -> weixin.getText().toString().equals("微信用户"));

        weChatAnswers("xiqudashi_wx_bangding", "wx-taken");
        waitUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("绑定失败,此微信已被其他用户注册或绑定.", message((AlertDialog) latestDialog()));
    }

    @Test
    public void logoutIsRefusedToAMobileOnlyAccountAndOtherwiseLogsOut() {
        // Only a login flag and id 10000 are set, with no QQ or WeChat data, which the screen is
        // expected to treat as a mobile-only account.
        settings().setLoginSuccess(true);
        settings().setUserId("10000");
        UserAccountActivity mobileOnly = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        // The tap is retried inside the wait until the refusal dialog's message matches.
        waitUntil(() -> {
            tap(mobileOnly.findViewById(R.id.exit_layout));
            return "原手机登录用户请先绑定微信或QQ!".equals(message((AlertDialog) latestDialog()));
        });
        // The refusal must leave the login in place.
        assertTrue(settings().isLoginSuccess());

        loggedIn(ApiUrls.buildUserLoginUrl("qq-logout", "戏迷丁", ""));
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        TextView qq = account.findViewById(R.id.tv_qq);
        waitUntil(() -> qq.getText().toString().equals("戏迷丁"));
        tap(account.findViewById(R.id.exit_layout));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(account::isFinishing);
        assertFalse(settings().isLoginSuccess());
        assertEquals("0", settings().getUserId());
    }

    @Test
    public void deregisterClearsThisUsersFavouritesThenLogsOut() {
        // Two favourites of this user, in kinds 1 and 2, and one of user 7 are added.
        // Deregistering must remove only the current user's entries.
        int userId = Integer.parseInt(loggedIn(ApiUrls.buildUserLoginUrl("qq-leave", "戏迷戊", "")));
        FavoriteProvider favorites = FavoriteProvider.getInstance(app);
        favorites.addFavorite(1, userId, 1001, "空城计", 201, "", 101, "", "", "03:00", 0, 0, "", "", 0);
        favorites.addFavorite(2, userId, 0, "", 201, "京剧名段", 101, "", "", "0", 0, 5, "", "", 0);
        favorites.addFavorite(1, 7, 1002, "锁麟囊", 201, "", 101, "", "", "03:00", 0, 0, "", "", 0);
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        tap(account.findViewById(R.id.destory_layout));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(account::isFinishing);
        assertTrue(favorites.getFavorites(1, userId).isEmpty());
        assertTrue(favorites.getFavorites(2, userId).isEmpty());
        assertEquals(1, favorites.getFavorites(1, 7).size());
        assertFalse(settings().isLoginSuccess());
    }

    @Test
    public void vipShowsThreePlansTheTermsAndAsksToLogIn() {
        // Opened without a login: the user id row is hidden, and the three plans fill one 3-column
        // row. Choosing the third plan must set the pay button's price text.
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals(View.GONE, vip.findViewById(R.id.tv_userid).getVisibility());
        RecyclerView plans = vip.findViewById(R.id.list_taocan);
        assertEquals(3, plans.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) plans.getLayoutManager()).getSpanCount());
        row(plans, 2).performClick();
        assertTrue(((TextView) vip.findViewById(R.id.vip_pay)).getText().toString().startsWith("立即开通（¥ "));

        tap(vip.findViewById(R.id.tv_hyfw));
        assertEquals(YinsiActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        tap(vip.findViewById(R.id.vip_pay));
        // Paying while logged out must open the login screen instead of starting payment.
        assertEquals(LoginInnerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payingStaysUnpaidUnlessTheTestPays() {
        loggedIn(ApiUrls.buildUserLoginUrl("qq-vip", "戏迷己", ""));
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        // Logged in but not VIP, so the status line shows the not-opened text.
        assertEquals("未开通VIP", ((TextView) vip.findViewById(R.id.tv_userid)).getText().toString());

        vip.findViewById(R.id.rb_wx).performClick();
        tap(vip.findViewById(R.id.vip_pay));
        // WeChat pay stops at the missing-app toast.
        assertEquals("您还未安装微信客户端!", ShadowToast.getTextOfLatestToast());

        vip.findViewById(R.id.rb_zfb).performClick();
        tap(vip.findViewById(R.id.vip_pay));
        // With the reset Alipay status the screen shows the failure toast, stays open and stores
        // no VIP.
        waitUntil(() -> "支付宝支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings().isVip());
        assertFalse(vip.isFinishing());

        // Only when PayTask reports 9000 and the server marks the order paid does the screen close
        // and store VIP with the server's expiry date.
        PayTask.setResultStatus("9000");
        ContentServer.setPaid(true);
        tap(vip.findViewById(R.id.vip_pay));
        waitUntil(vip::isFinishing);
        assertEquals("支付宝支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(settings().isVip());
        assertEquals("2099-12-31", settings().getVipDate());
    }
}
