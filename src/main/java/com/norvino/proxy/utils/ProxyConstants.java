/*
 * Holds string constants for the proxy code: HTTP header names and range syntax for reading
 * requests and writing responses, plus a set of action-style strings that start with the package
 * name.
 */
package com.norvino.proxy.utils;

/**
 * Declared final with only static fields, so it is a constant holder and cannot be extended.
 */
public final class ProxyConstants {
    public static final String RANGE = "Range";
    public static final String HOST = "Host";
    public static final String USER_AGENT = "User-Agent";
    /**
     * Prefix of a Range request value such as "bytes=500-"; StreamProxyThread skips past it to
     * parse the start offset, which gives 500 here.
     */
    public static final String BYTES_PREFIX = "bytes=";
    public static final String BYTES_FROM_ZERO = "bytes=0-";
    /**
     * Prefix of a Content-Range response value, whose full form is "bytes start-end/total".
     */
    public static final String CONTENT_RANGE_PREFIX = "bytes ";
    public static final String CRLF = "\r\n";
    /**
     * Two CRLFs in a row end an HTTP header block, and the response body begins right after them.
     */
    public static final String HEADER_TERMINATOR = "\r\n\r\n";
    public static final String PACKAGE_NAME = "com.norvino";
    /**
     * Code that matches on these strings sees only the value. Renaming a constant changes nothing,
     * but editing a value, including its spelling, changes what matches.
     */
    public static final String VIDEO_ID_CHANGED = "com.norvino.videoidchanged";
    public static final String REFRESH_MY_COIN = "com.norvino.refreshmycoin";
    public static final String DANQU_CLASS_CHANGED = "com.norvino.danquclasschanged";
    public static final String ALBUM_CLASS_CHANGED = "com.norvino.alumbclasschanged";
    public static final String VIDEO_CLASS_CHANGED = "com.norvino.videoclasschanged";
    public static final String ARTIST_CLASS_CHANGED = "com.norvino.artistclasschanged";
    public static final String PLAY_MODE_CHANGED = "com.norvino.playmodechanged";
    public static final String FAVORITE_LIST_CHANGED = "com.norvino.favorite_list_changed";
    public static final String PLAYLIST_COUNT_CHANGED = "com.norvino.playlistcountchanged";
    public static final String STOP_PLAY_TIME_CHANGED = "com.norvino.stopplaytimechanged";
    public static final String STOP_PLAY_TIME_CANCEL = "com.norvino.stopplaytimecancle";
    public static final String EMPTY_PLAYLIST = "com.norvino.emptyplaylist";
    public static final String THEATRE_CITY_CHANGED = "com.norvino.theatrecitychanged";
    public static final String FONT_SIZE_CHANGED = "com.norvino.fontsizechanged";
    public static final String CLING_SERVICE_INIT = "com.norvino.cling.service.init";
    public static final String CLING_SERVICE_DESTROY = "com.norvino.cling.service.destory";
    public static final String USER_LOGIN_CHANGED = "com.norvino.userloginchanged";
    public static final String USER_INFO_CHANGED = "com.norvino.userinfochanged";
    public static final String USER_WEIXIN_BINDING_CHANGED = "com.norvino.userweixinbangding";
}
