/*
 * Holds a single null check, true for any non-null reference.
 */
package utils;

/**
 * 投屏工具
 */
public class ClingUtils {

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }
}
