/*
 * Stores the user's session, account, ad and app settings in a private SharedPreferences file,
 * through a singleton built from the application context. Some accessors are static and read the
 * static preferences field directly, so getInstance must have run once before they are used. Ad
 * decisions combine the stored show-ad flag with VIP state, where VIP counts only when the user is
 * logged in, flagged as VIP and not past the stored expiry. saveUserInfo parses a user JSON object
 * and passes its fields to the individual setters, each of which commits synchronously.
 */
package com.norvino.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.norvino.MainApplication;
import com.norvino.json.UserGson;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsManager {

    private static SharedPreferences preferences;

    private static SettingsManager instance;

    private SettingsManager(Context context) {
        preferences = context
                .getSharedPreferences("com.norvino", Context.MODE_PRIVATE);
    }

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * Expected as a yyyyMMddHHmm number, which isTimecodeExpired parses back.
     */
    public static void saveTimecode(long timecode) {
        Editor editor = preferences.edit();
        editor.putLong("timecode", timecode);
        editor.commit();
    }
    
    public static void setPrivacyPending(boolean yinsi) {
        Editor editor = preferences.edit();
        editor.putBoolean("yinsi", yinsi);
        editor.commit();
    }
    
    public static void setMinorMode(boolean young) {
        Editor editor = preferences.edit();
        editor.putBoolean("young", young);
        editor.commit();
    }

    public static void setMinorPassword(String pwd) {
        Editor editor = preferences.edit();
        editor.putString("youngpwd", pwd);
        editor.commit();
    }

    public static long getTimecode() {
        return preferences.getLong("timecode", 0);
    }

    public static boolean isPrivacyPending() {
        // An unset value reads as pending, so a first start shows the privacy dialog.
        return preferences.getBoolean("yinsi", true);
    }

    public static boolean isMinorMode() {
        // The same key that setMinorMode writes; it is off until set.
        return preferences.getBoolean("young", false);
    }

    public static String getMinorPassword() {
        return preferences.getString("youngpwd", "");
    }
    
    /**
     * Shared by setVipDate, getVipDate and isTimecodeExpired, and parsed in the default time zone.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    private final static SimpleDateFormat TIMECODE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
    
      /**
     * 解析appDownUrl
     * @param adOpenConfig
     */
    private void parseDownloadUrl(String adOpenConfig) {
        String downApkUrl = "";
        // The config is a list of key=value entries separated by semicolons. Only the first entry
        // whose trimmed text starts with appDownUrl= is used, so "a=1; appDownUrl=x?y=z" saves
        // "x?y=z".
        String[] strArr = adOpenConfig.split(";");
        for (String s : strArr) {
            if (AppUtils.trimOrEmpty(s).startsWith("appDownUrl=")) {
                String[] ss = s.split("=", 2);
                // Only the first '=' separates key and value, so a URL with a query keeps its '='.
                if (ss.length == 2) {
                    downApkUrl = ss[1];
                }
                break;
            }
        }
        // With no matching entry, an empty URL is saved, replacing any earlier one.
        saveDownApkUrl(downApkUrl);
    }

    public boolean isAdRequired() {
        return isShowAd() && !isVipActive();
    }

    public boolean isTimecodeExpired() {
        try {
            long timecode = SettingsManager.getTimecode();
            if (timecode > 0) {
                // The stored number is parsed as local yyyyMMddHHmm. It counts as expired once it
                // is more than one hour old, so a code stamped 12:00 expires just after 13:00.
                long timecodeMillis = TIMECODE_FORMAT.parse(String.valueOf(timecode)).getTime();
                return System.currentTimeMillis() - timecodeMillis > 60 * 60 * 1000;
            } else {
                // No stored code counts as expired, while a parse failure is caught and falls
                // through to false.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public void saveAdOpenConfig(String adOpenConfig) {
        Editor editor = preferences.edit();
        editor.putString("adOpenConfig", adOpenConfig);
        editor.commit();
        // The raw config is saved first, then the download URL derived from it.
        parseDownloadUrl(adOpenConfig);
        
    }

    public void saveDownApkUrl(String downApkUrl) {
        Editor editor = preferences.edit();
        editor.putString("downApkUrl", downApkUrl);
        editor.commit();
        
    }

    /**
     * The only setter that returns commit's result, which is true when the write reached storage.
     */
    public boolean saveFontSize(float fontSize) {
        Editor editor = preferences.edit();
        editor.putFloat("fontsize", fontSize);
        return editor.commit();
    }

    public void saveGuestCoin(String guestCoin) {
        Editor editor = preferences.edit();
        editor.putString("guestcoin", guestCoin);
        editor.commit();

    }

    public void setLoginSuccess(boolean isLoginSuccess) {
        Editor editor = preferences.edit();
        editor.putBoolean("isLoginSuccess", isLoginSuccess);
        editor.commit();
    }

    public void setShowAd(boolean isShowAd) {
        Editor editor = preferences.edit();
        editor.putBoolean("isShowAd", isShowAd);
        editor.commit();
    }

    public void setVip(boolean isVip) {
        Editor editor = preferences.edit();
        editor.putBoolean("isVip", isVip);
        editor.commit();
    }

    public void setHeadImg(String headimg) {
        Editor editor = preferences.edit();
        editor.putString("headimg", headimg);
        editor.commit();
    }

    public void setMobile(String mobile) {
        Editor editor = preferences.edit();
        editor.putString("mobile", mobile);
        editor.commit();
    }

    public void setNickname(String nickname) {
        Editor editor = preferences.edit();
        editor.putString("nickname", nickname);
        editor.commit();
    }

    public void setMyCoin(String mycoin) {
        Editor editor = preferences.edit();
        editor.putString("mycoin", mycoin);
        editor.commit();
    }

    public void setToken(String token) {
        Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.commit();
    }

    public void setPendingToken(String pendingToken) {
        Editor editor = preferences.edit();
        editor.putString("pendingtoken", pendingToken);
        editor.commit();
    }

    /**
     * 保存服务器返回的用户信息（UserGson的JSON）
     */
    public void saveUserInfo(String userJson) {
        UserGson user = MainApplication.getGson().fromJson(userJson, UserGson.class);
        // A null result or a user id at or below zero returns without writing anything.
        if (user == null || user.getUserid() <= 0) {
            return;
        }
        // Each setter commits on its own, so the fields are written one after another rather than
        // together.
        setUserId(user.getUserid() + "");
        setNickname(user.getNickname());
        setHeadImg(user.getHeadimg());
        setMobile(user.getMobile());
        setMyCoin(user.getMycoin() + "");
        // An isvip value of 1 maps to true; any other value maps to false.
        setVip(user.getIsvip() == 1);
        setVipDate(user.getVipdate());
    }

    public void setUserId(String userid) {
        Editor editor = preferences.edit();
        editor.putString("userid", userid);
        editor.commit();
    }

    public void setVipDate(String vipdate) {
        try {
            // A blank value stores 0, meaning no VIP date. A yyyy-MM-dd date parses to local
            // midnight, so isVipExpired treats VIP as ended from the start of that day. A parse
            // failure is caught and keeps the previous value.
            if (AppUtils.isNotBlank(vipdate)) {
                Date date = DATE_FORMAT.parse(vipdate);
                Editor editor = preferences.edit();
                editor.putLong("vipdate", date.getTime());
                editor.commit();
            } else {
                Editor editor = preferences.edit();
                editor.putLong("vipdate", 0);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAdOpenConfig() {
        return preferences.getString("adOpenConfig", "");
    }

    public String getDownApkUrl() {
        return preferences.getString("downApkUrl", "");
    }

    public float getFontSize() {
        return preferences.getFloat("fontsize", 1);
    }

    public String getGuestCoin() {
        return preferences.getString("guestcoin", "0");
    }

    public String getHeadImg() {
        return preferences.getString("headimg", "");
    }

    public String getMobile() {
        return preferences.getString("mobile", "");
    }
    
    public String getMyCoin() {
        return preferences.getString("mycoin", "0");
    }

    public String getNickname() {
        return preferences.getString("nickname", "-");
    }

    public String getToken() {
        return preferences.getString("token", "");
    }

    public boolean hasPendingLogin() {
        // A pending login exists while a pending token that AppUtils.isNotBlank accepts is stored.
        return AppUtils.isNotBlank(preferences.getString("pendingtoken", ""));
    }

    public String getUserId() {
        return preferences.getString("userid", "0");
    }

    public String getVipDate() {
        long vipdate = preferences.getLong("vipdate", 0);
        // 0 means no date was stored and gives an empty string.
        if (vipdate > 0) {
            Date date = new Date(vipdate);
            return DATE_FORMAT.format(date);
        }
        return "";
    }

    /**
     * 广告配置是否包含某个指定的关键字
     * @param keyword
     * @return
     */
    public boolean adConfigContains(String keyword) {
        // A plain substring test on the raw config string, so the keyword also matches inside
        // longer keys or values.
        return getAdOpenConfig().contains(keyword);
    }
    
    public boolean isVipExpired() {
        long vipdate = preferences.getLong("vipdate", 0);
        // An unset value of 0 is always in the past, so a missing date counts as expired.
        return vipdate - System.currentTimeMillis() < 0;
    }
    
    public boolean isLoginSuccess() {
        return preferences.getBoolean("isLoginSuccess", false);
    }

    public boolean isVipActive() {
        // All three must hold: a VIP flag without a login, or with a past or missing date, is not
        // active.
        return isLoginSuccess() && isVip() && !isVipExpired();
    }

    public boolean isVivoOrOppo() {
        // Calls equals on the static channel name, so the channel must be set before this runs.
        return MainApplication.channel.equals("vivo") || MainApplication.channel.equals("oppo");
    }

    /**
     * The three channel checks compare the same two names and always agree.
     */
    public boolean isVivoOrOppoForAd() {
        return MainApplication.channel.equals("vivo") || MainApplication.channel.equals("oppo");
    }

    public boolean isVivoOrOppoForDownload() {
        return MainApplication.channel.equals("vivo") || MainApplication.channel.equals("oppo");
    }

    /**
     * 广告配置是否包含某个指定的关键字
     * @param keyword
     * @return
     */
    public boolean adConfigContainsKey(String keyword) {
        return getAdOpenConfig().contains(keyword);
    }

    public boolean isShowAd() {
        // Ads stay off until setShowAd(true) has been stored.
        return preferences.getBoolean("isShowAd", false);
    }
    
    public boolean isHuaweiAdRequired() {
        // Same as isAdRequired, plus a match on the channel name.
        return isShowAd() && !isVipActive() && MainApplication.channel.equals("huawei");
    }

    public boolean isVip() {
        return preferences.getBoolean("isVip", false);
    }
}
