/*
 * Null-tolerant string helpers that pass blank checks and trimming to AppUtils and date work to
 * DateUtil. The number parsers and formatTime fall back to 0, a given default or the trimmed input
 * instead of throwing, so callers can feed raw server text straight in.
 */
package com.norvino.util;

import android.content.Context;
import android.text.Html;

import java.net.URLEncoder;
import java.util.Date;

/**
 * 字符串工具：空值处理、数字转换、时间显示
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return AppUtils.isBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return AppUtils.isNotBlank(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String trim(String s) {
        return AppUtils.trimOrEmpty(s);
    }

    // 非数字返回0
    public static int toInt(String s) {
        // The input is trimmed first, so " 42 " gives 42. "abc" gives 0, and so does "3000000000",
        // because overflow also throws NumberFormatException.
        try {
            return Integer.parseInt(trim(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Passes 0 as the fallback, so unparsable or out-of-range text reads as 0.
     */
    public static long parseLong(String s) {
        return parseLong(s, 0);
    }

    public static long parseLong(String s, long defaultValue) {
        try {
            return Long.parseLong(trim(s));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // 毫秒数显示为 mm:ss 或 HH:mm:ss
    public static String formatDuration(Context context, long millis) {
        return DateUtil.formatElapsed(millis);
    }

    // "yyyy-MM-dd HH:mm:ss" 显示为 "yyyy-MM-dd HH:mm"
    public static String formatTime(String time) {
        Date date = DateUtil.parseDate(time, "yyyy-MM-dd HH:mm:ss");
        // A null date means the text did not match the full seconds pattern, so the trimmed
        // original is shown unchanged instead of being reformatted.
        if (date == null) {
            return trim(time);
        }
        return DateUtil.formatLocal(date.getTime(), "yyyy-MM-dd HH:mm");
    }

    public static String urlEncode(String s) {
        try {
            // A null input is encoded as an empty string. The catch covers the checked encoding
            // exception from URLEncoder.
            return URLEncoder.encode(nullToEmpty(s), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // 去掉HTML标记，用作分享的摘要
    public static String summarize(String html) {
        // Html.fromHtml turns markup into styled text, toString drops the styling and the result
        // is trimmed, so "<p>Hi</p>" gives "Hi".
        return trim(Html.fromHtml(nullToEmpty(html)).toString());
    }
}
