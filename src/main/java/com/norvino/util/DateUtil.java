/*
 * Static date and time helpers built on Date, SimpleDateFormat and GregorianCalendar. They convert
 * between milliseconds, Unix seconds and Date objects, format and parse date strings, display
 * durations and do calendar arithmetic. Each formatting or parsing call builds its own
 * SimpleDateFormat. formatMillis, formatTimestamp and formatUnixSeconds format in GMT, which also
 * makes them fit for durations; formatLocal and formatDate use the device's default zone.
 */
package com.norvino.util;

import android.annotation.SuppressLint;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateUtil {

    /**
     * 当前时间毫秒数
     *
     * @return
     */
    public static long currentMillis() {
        return new Date().getTime();
    }

    /**
     * 当前时间秒数
     *
     * @return
     */
    public static int currentUnixSeconds() {
        // The int cast holds seconds up to Integer.MAX_VALUE; larger values wrap.
        return (int) (new Date().getTime() / 1000);
    }

    public static String formatDate(long millSec) {

        String dateString = "";
        // Zero or negative input returns an empty string rather than a date at or before the
        // epoch.
        if (millSec <= 0) {
            return dateString;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            dateString = sdf.format(new Date(millSec));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * 时间毫秒数转日期对象
     *
     * @param millis
     * @return
     */
    public static Date toDate(long millis) {
        return new Date(millis);
    }

    /**
     * 日期对象转毫秒数
     *
     * @param date
     * @return
     */
    public static Long toMillis(Date date) {
        return date.getTime();
    }

    /**
     * 日期对象转UNIX秒数
     *
     * @param date
     * @return
     */
    public static int toUnixSeconds(Date date) {
        return (int) (date.getTime() / 1000);
    }

    /**
     * 时间毫秒数字符串转日期对象
     *
     * @param millisString
     * @return
     */
    public static Date fromMillisString(String millisString) {
        // Long.valueOf throws NumberFormatException for a non-numeric or null string, and nothing
        // here catches it.
        return new Date(Long.valueOf(millisString));
    }

    /**
     * 按格式输出时间字符串
     *
     * @param millis
     * @param pattern
     * @return
     */
    public static String formatMillis(long millis, String pattern) {
        return formatGmt(toDate(millis), pattern);
    }

    public static String formatTimestamp(Timestamp timestamp, String pattern) {
        return formatGmt(toDate(timestamp.getTime()), pattern);
    }

    /**
     * 按格式输出当地时区时间字符串
     *
     * @param millis
     * @param pattern
     * @return
     */
    public static String formatLocal(long millis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(toDate(millis));
    }

    /**
     * 按格式输出时间字符串
     */
    public static String formatGmt(Date date, String pattern) {
        DateFormat df = new SimpleDateFormat(pattern);
        // A zero offset prints milliseconds without any zone shift, so formatGmt(new Date(90000),
        // "mm:ss") gives 01:30 on every device.
        df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return df.format(date);
    }

    /**
     * 按格式输出时间字符串
     *
     * @param unixSeconds
     * @param pattern
     * @return
     */
    public static String formatUnixSeconds(int unixSeconds, String pattern) {
        // Multiplying by 1000L widens to long before the product, so large second counts do not
        // overflow int.
        return formatGmt(new Date(unixSeconds * 1000L), pattern);
    }

    /**
     * 格式化显示消息时间
     *
     * @param unixSeconds
     * @return
     */
    public String formatRelativeTime(int unixSeconds) {

        // Instance method, unlike the rest. Times print in local time. A future timestamp gives a
        // negative diff and shows as HH:mm.
        int diff = (int) (new Date().getTime() / 1000) - unixSeconds;
        long millis = unixSeconds * 1000L;

        // Under one day shows the clock time; under 180 days (15552000 s) shows month and day;
        // anything older shows the full date. For example, diff 3600 gives HH:mm.
        if (diff < 24 * 60 * 60) {
            return formatLocal(millis, "HH:mm");
        }
        // 最后发言时间在6个月以内
        if (diff < 180 * 24 * 60 * 60) {
            return formatLocal(millis, "MM-dd");
        }

        return formatLocal(millis, "yyyy-MM-dd");
    }

    /**
     * 从字符串解析日期
     *
     * @param str
     * @param format
     * @return null if error
     */
    public static Date parseDate(String str, String format) {
        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            // Any failure, including a null string or an invalid pattern, is caught and yields
            // null.
            date = formatter.parse(str);
        } catch (Exception e) {
            return date;
        }
        return date;
    }

    /**
     * 格式化耗时显示（毫秒）
     *
     * @param durationSeconds 毫秒数
     * @param mode            0:时分秒, 1:冒号分隔, 2:时分秒毫秒, 3:冒号分隔含毫秒
     * @return
     */
    public static String formatDuration(int mode, long durationSeconds) {

        // Durations under one hour (3600000 ms) leave out hours; for example, mode 1 with 125000
        // gives 02:05. An unknown mode skips this block and falls through to HH:mm:ss below.
        if (durationSeconds < 60 * 60 * 1000) {
            if (mode == 0) {
                return formatMillis(durationSeconds, "mm分ss秒");
            } else if (mode == 1) {
                return formatMillis(durationSeconds, "mm:ss");
            } else if (mode == 2) {
                return formatMillis(durationSeconds, "mm分ss秒SSS毫秒");
            } else if (mode == 3) {
                return formatMillis(durationSeconds, "mm:ss:SSS");
            }
        }

        // Hours come from the HH field of a GMT time of day, so they always print in the range 00
        // to 23.
        if (mode == 0) {
            return formatMillis(durationSeconds, "HH时mm分ss秒");
        } else if (mode == 1) {
            return formatMillis(durationSeconds, "HH:mm:ss");
        } else if (mode == 2) {
            return formatMillis(durationSeconds, "HH时mm分ss秒SSS毫秒");
        } else if (mode == 3) {
            return formatMillis(durationSeconds, "HH:mm:ss:SSS");
        } else {
            return formatMillis(durationSeconds, "HH:mm:ss");
        }
    }

    public static String threeDigits(int num) {
        // Pads to three digits: 7 gives 007 and 42 gives 042; values of 100 or more are returned
        // as they are.
        if (num < 10) {
            return "00" + num;
        } else if (num < 100) {
            return "0" + num;
        } else {
            return num + "";
        }
    }

    public static String twoDigits(int num) {
        // Pads below 10 with one zero: 5 gives 05.
        if (num < 10) {
            return "0" + num;
        } else {
            return num + "";
        }
    }

    /**
     * 将毫秒数转换成具体时间的文字显示
     *
     * @param second
     * @return
     */
    public static String formatElapsed(long second) {
        // The value is milliseconds despite the parameter name. From one hour up the hours field
        // is added, so 3725000 gives 01:02:05, while 125000 gives 02:05.
        if (second >= 3600 * 1000) {
            return formatMillis(second, "HH:mm:ss");
        } else {
            return formatMillis(second, "mm:ss");
        }
    }

    /**
     * 增加天数获取日期
     *
     * @param date
     * @param value
     * @return
     */
    public static Date addDays(Date date, int value) {
        // The calendar uses the default zone, so adding days keeps the local clock time; a
        // negative value subtracts.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.DAY_OF_MONTH, value);
        return calendar.getTime();
    }

    /**
     * 增加若干个月获取日期
     *
     * @param date
     * @param value
     * @return
     */
    public static Date addMonths(Date date, int value) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // When the target month is shorter, the day is clamped, so adding one month to the 31st of
        // a month before a 30-day month gives the 30th.
        calendar.add(GregorianCalendar.MONTH, value);
        return calendar.getTime();
    }

    /**
     * 增加若干年日期
     *
     * @param date
     * @param value
     * @return
     */
    public static Date addYears(Date date, int value) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.YEAR, value);
        return calendar.getTime();
    }
}
