/*
 * Static helpers used across the app: trimming and number parsing that map null or blank input to
 * empty or zero, phone-number checks and masking, unit conversion through display metrics, device
 * and package queries (storage, network, running services, version, channel, signing certificate),
 * and page URLs built from resource strings. buildRequestUrl ties several of these together by
 * joining the signature hash, version, channel and caller parameters into one query string before
 * SignUtils.encrypt encodes it. decryptString chains Base64Utils and AesCrypto. Several methods
 * print exceptions and fall back to defaults instead of throwing.
 */
package com.norvino.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.norvino.MainApplication;
import com.norvino.R;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class  AppUtils {

    /**
     * Twelve digits at minute resolution; currentTimestamp parses the formatted text back into a
     * number.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
    /**
     * Accepts exactly 11 digits: a leading 1, then a digit from 3 to 9, then eight more digits. A
     * number whose second digit is 2 therefore fails.
     */
    private static final String PHONE_REGEX = "^1(3[0-9]|4[0-9]|5[0-9]|6[0-9]|7[0-9]|8[0-9]|9[0-9])\\d{8}$";

    // 获取当前屏幕方向
    public static boolean isLandscape(@NonNull Context context) {
        final Resources res = context.getResources();
        // A missing configuration counts as not landscape.
        return res.getConfiguration() != null
                && res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // API 23级别以上
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    //手机号码格式校验方法
    public static boolean isValidPhone(String input) {
        // Null input throws NullPointerException from matcher, so callers must pass a string.
        Matcher matcher = Pattern.compile(PHONE_REGEX).matcher(input);
        return matcher.matches();
    }

    public static String toTrimmedString(Object obj) {
        // The cast throws ClassCastException for any non-String argument; whitespace-only text
        // becomes "".
        String s = (String) obj;
        if (s == null || s.trim().length() == 0) {
            return "";
        } else {
            return s.trim();
        }
    }

    public static int toInt(Object obj) {
        String s = toTrimmedString(obj);
        // Blank input yields 0; anything else must be a plain int. For example " 42 " gives 42,
        // while "4.2" makes Integer.parseInt throw NumberFormatException.
        if (s == null || s.trim().length() == 0) {
            return 0;
        } else {
            return Integer.parseInt(s.trim());
        }
    }

    public static int parseIntSafe(String s) {
        // The literal text "null" is also treated as 0; other non-numeric text still throws.
        if (s == null || s.equals("null") || s.trim().length() == 0) {
            return 0;
        } else {
            return Integer.parseInt(s.trim());
        }
    }

    public static long toLong(Object obj) {
        String s = toTrimmedString(obj);
        if (s == null || s.trim().length() == 0) {
            return 0L;
        } else {
            return Long.parseLong(s.trim());
        }
    }

    public static long parseLongSafe(String s) {

        // Unlike parseIntSafe, the text "null" gets no special case and throws
        // NumberFormatException.
        if (s == null || s.trim().length() == 0) {
            return 0;
        } else {
            return Long.parseLong(s.trim());
        }
    }

    /**
     * 得到SD卡剩余可用空间
     *
     * @param context :
     * @return 可用空间大小
     */
    public static String getAvailableStorageText(Context context) {
        String dir = "";
        // When external storage is not mounted, the method returns a message string instead of a
        // size.
        boolean sd = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (sd) {
            dir = Environment.getExternalStorageDirectory().getPath();
        } else {
            return "sdcard unable!";
        }

        StatFs sf = new StatFs(dir);
        long blockSize = sf.getBlockSizeLong();
        long availCount = sf.getAvailableBlocksLong();
        // Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
        // gives 4096000 bytes, which Formatter turns into readable text.
        return Formatter.formatFileSize(context, availCount * blockSize);
    }

    /**
     * 通过类名判断某个服务是否正在运行
     *
     * @param mContext    :
     * @param serviceName :
     * @return true ： 正在运行， false ： 未运行
     */
    public static boolean isServiceRunning(Context mContext, String serviceName) {
        boolean isWorking = false;
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first 40 running services are inspected. serviceName must be the fully
        // qualified class name to match.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(40);
        if (runningService != null && runningService.size() > 0) {
            for (int i = 0; i < runningService.size(); i++) {
                if (runningService.get(i).service.getClassName().equals(serviceName)) {
                    isWorking = true;
                    break;
                }
            }
        }

        return isWorking;
    }

    /**
     * -1 没网络 1 移动网络 2 WiFi
     */
    @SuppressLint("MissingPermission")
    public static int getNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return -1;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        return -1;
    }

    /**
     * 关闭IO
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null || closeables.length == 0) {
            return;
        }
        // Each stream is closed on its own: nulls are skipped, and an IOException from one is
        // printed without stopping the rest.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isBlank(String source) {
        String value = trimOrEmpty(source);
        // Null and whitespace-only text both count as blank.
        if (value.equals("")) {
            return true;
        }
        return false;
    }

    public static boolean isNotBlank(String source) {
        return !isBlank(source);
    }

    public static String trimOrEmpty(String src) {
        if (src != null && src.trim().length() != 0) {
            return src.trim();
        }
        return "";
    }

    public static boolean containsText(String srcText, String searchText) {
        // Both texts are trimmed first. A blank search text matches any non-blank source, because
        // indexOf("") is 0, while a blank source never matches.
        if (isNotBlank(srcText) && trimOrEmpty(srcText).indexOf(trimOrEmpty(searchText)) > -1) {
            return true;
        }
        return false;
    }

    public static int spToPx(float sp) {
        final float fontScale = getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds to the nearest pixel: 14sp at scaledDensity 2.75 is
        // 38.5, which becomes 39.
        return (int) (sp * fontScale + 0.5f);
    }

    public static int dipToPx(Context context, int dip) {
        // The result is truncated rather than rounded, and it uses the given context's metrics
        // instead of the application-wide ones.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static float dipToPxFloat(float dip) {
        return dip * getDisplayMetrics().density;
    }

    private static String md5Hex(byte[] source) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(source);
            byte[] tmpBuf = md5.digest();
            for (int i = 0; i < tmpBuf.length; i++) {
                // Each byte becomes two lowercase hex characters, giving 32 characters for MD5. If
                // hashing fails, the partly built or empty string is returned.
                if (Integer.toHexString(0xFF & tmpBuf[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & tmpBuf[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & tmpBuf[i]));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return sb.toString();
    }

    public static String getAudioDir(Context context) {
        return context.getResources().getString(R.string.xiquaudiodir);
    }

    public static String getUsedStorageText(Context context) {
        String dir = "";
        boolean sd = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sd) {
            dir = Environment.getExternalStorageDirectory().getPath();
        } else {
            return "sdcard unable!";
        }

        StatFs sf = new StatFs(dir);
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        // Used space is total blocks minus available blocks, times the block size.
        return Formatter.formatFileSize(context, (blockCount - availCount) * blockSize);
    }

    public static String getUmengChannel(Context context) {
        // "down" is returned when the context, package manager, application info or meta-data is
        // missing. If the meta-data lacks the UMENG_CHANNEL key, getString yields null, so the
        // result can be null.
        String qudao = "down";
        try {
            PackageManager packageManager = null;

            if (context == null || (packageManager = context.getPackageManager()) == null) {
                return qudao;
            }

            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null) {
                return qudao;
            }

            if (applicationInfo.metaData == null) {
                return qudao;
            }

            qudao = applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return qudao;
    }

    public static long getVersionCode(Context context) {
        long result = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; older devices use the int versionCode.
            // The result stays 0 on failure.
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;

    }

    public static String getVersionName(Context context) {
        String result = "";
        try {
            // Stays "" if the package lookup fails.
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Reads from MainApplication.appContext, so spToPx and dipToPxFloat work only after that
        // field is set.
        return MainApplication.appContext.getResources().getDisplayMetrics();
    }

    /**
     * Page URLs append a file name directly to the webdir resource, so any separator must already
     * be part of that resource.
     */
    public static String getHyfwUrl(Context context) {
        return getWebDir(context) + "hyfw.html";
    }

    public static String decryptString(Context context, String src) {
        if (isBlank(src)) {
            return "";
        }
        // Decoding runs in three steps: Base64 text becomes a hex string, which AesCrypto decrypts
        // with the aeskey resource. The result is null if either step fails.
        return AesCrypto.decrypt(Base64Utils.decodeBase64ToString(src), context.getResources().getString(R.string.aeskey));
    }

    public static String getMianzeUrl(Context context) {
        return getWebDir(context) + "mianze.html";
    }

    /**
     * [min, max) 获取随机数
     *
     * @param min 起始
     * @param max 结束
     * @return 生成的随机数
     */
    public static int randomInt(int min, int max) {
        // The range is half-open, and max must exceed min or nextInt throws
        // IllegalArgumentException. For example, randomInt(3, 7) returns 3, 4, 5 or 6.
        return min + (new Random()).nextInt(max - min);
    }

    public static String buildRequestUrl(Context context, String parasString) {
        // requestUrls
        final StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("asn=" + getSignatureHash(context));

        long curVersionCode = getVersionCode(context);
        String curVersionName = getVersionName(context);
        requestBuffer.append("&curVersionCode=");
        requestBuffer.append(curVersionCode);
        requestBuffer.append("&curVersionName=");
        requestBuffer.append(curVersionName);
        // trimOrEmpty turns a null channel into "", so the query never contains "null".
        String qudao = trimOrEmpty(AppUtils.getUmengChannel(context));
        requestBuffer.append("&qudao=");
        requestBuffer.append(qudao);

        // parasString is appended right after the qudao value with no separator, so callers supply
        // the leading "&", as in "&id=5".
        if (!isBlank(parasString)) {
            requestBuffer.append(parasString);
        }
        String enc = SignUtils.encrypt(requestBuffer.toString());
        // The encoded parameter string is placed after the sbase resource as the single reqpara
        // query value.
        return context.getResources().getString(R.string.sbase) + "?reqpara=" + enc;
    }

    private static String getSignatureHash(Context context) {
        String signatureHash = "";
        try {
            // Hashes only the first signing certificate with md5Hex; if the package is not found,
            // the result stays "".
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // 取签名的 md5
            signatureHash = md5Hex(packageInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return signatureHash;
    }

    public static String maskPhone(String phone) {
        // Every run of 11 consecutive digits has its middle four digits masked: "12345678901"
        // becomes "123****8901". Shorter runs are left unchanged.
        return StringUtils.nullToEmpty(phone).replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    public static long currentTimestamp() {
        // The 12-digit value is too large for an int, hence the long parse.
        return parseLongSafe(TIMESTAMP_FORMAT.format(new Date()));
    }

    public static boolean isAlwaysTrue() {
        return true;
    }

    public static String getRootDir(Context context) {
        return context.getResources().getString(R.string.xiqurootdir);
    }

    public static String getWebDir(Context context) {
        return context.getResources().getString(R.string.webdir);
    }

    public static String getYstkUrl(Context context) {
        return getWebDir(context) + "ystk.html";
    }

    public static String getYhxyUrl(Context context) {
        return getWebDir(context) + "yhxy.html";
    }

    public static int playingVideoId;
}
