/*
 * Builds every server request URL. Each method produces a parameter string starting with "&act="
 * plus query pairs and passes it to AppUtils.buildRequestUrl with the application context. Text
 * values go through encode, while numbers are appended as plain digits. Nothing here touches the
 * network; the returned URL is fetched elsewhere.
 */
package com.norvino.net;

import com.norvino.MainApplication;
import com.norvino.util.AppUtils;

import java.net.URLEncoder;

/**
 * 接口地址：参数拼接后经AppUtils.buildRequestUrl加密为 sbase?reqpara=...
 */
public class ApiUrls {

    /**
     * Reads MainApplication.appContext, which is set in MainApplication.onCreate, so these
     * builders work only after the application has started.
     */
    private static String build(String paras) {
        return AppUtils.buildRequestUrl(MainApplication.appContext, paras);
    }

    /**
     * Null becomes an empty value rather than "null". Spaces turn into "+" and non-ASCII text into
     * UTF-8 percent escapes, so "a b" gives "a+b". If encoding throws, the value is sent empty.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // 广告及升级配置，纯文本 key=value;key=value
    public static String buildConfigUrl(long versionCode, String timecode) {
        // versionCode is a long appended as plain digits. timecode is text and is encoded.
        return build("&act=config&versionCode=" + versionCode + "&timecode=" + encode(timecode));
    }

    // 登录状态校验，纯文本 userid;Y|N;token
    public static String buildUrl(long userId, String token) {
        return build("&act=checkuser&userid=" + userId + "&token=" + encode(token));
    }

    public static String buildUserLoginUrl(String openId, String nickName, String avatarUrl) {
        // All three values are encoded, so a nickname with "&" or spaces cannot break the
        // parameter list.
        return build("&act=qqlogin&openid=" + encode(openId) + "&nickname=" + encode(nickName) + "&headimg=" + encode(avatarUrl));
    }

    public static String buildWxLoginUrl(String code) {
        return build("&act=wxlogin&code=" + encode(code));
    }

    public static String userInfoUrl(String userId) {
        return build("&act=userinfo&userid=" + encode(userId));
    }

    public static String bindQqUrl(String userId, String openId, String nickName) {
        return build("&act=bindqq&userid=" + encode(userId) + "&openid=" + encode(openId) + "&nickname=" + encode(nickName));
    }

    public static String bindWxUrl(String userId, String code) {
        return build("&act=bindwx&userid=" + encode(userId) + "&code=" + encode(code));
    }

    public static String getPayOrderUrl(String userId, String payType, String amount, String productCode, String outTradeNo) {
        // amount is passed as text and encoded like the other values, so its decimal format is
        // whatever the caller supplies.
        return build("&act=payorder&userid=" + encode(userId) + "&paytype=" + encode(payType) + "&amount=" + encode(amount)
                + "&code=" + encode(productCode) + "&outtradeno=" + encode(outTradeNo));
    }

    public static String getPayResultUrl(String userId, String productCode, String outTradeNo, String payType) {
        return build("&act=payresult&userid=" + encode(userId) + "&code=" + encode(productCode) + "&outtradeno=" + encode(outTradeNo)
                + "&paytype=" + encode(payType));
    }

    public static String getRecommendUrl() {
        return build("&act=recommend");
    }

    // 视频列表，sort: 0最新 1最热
    public static String getVideoListUrl(int page, int classCode, int type, String keyword, int sort) {
        // Shares its parameter layout with the song and album list builders below, differing only
        // in act. sort is sent under the name order.
        return build("&act=videos&page=" + page + "&classid=" + classCode + "&type=" + type + "&keyword=" + encode(keyword) + "&order=" + sort);
    }

    // 单曲列表
    public static String getDanquListUrl(int page, int classCode, int type, String keyword, int sort) {
        return build("&act=songs&page=" + page + "&classid=" + classCode + "&type=" + type + "&keyword=" + encode(keyword) + "&order=" + sort);
    }

    // 专辑列表
    public static String buildListUrl(int page, int classCode, int type, String keyword, int sort) {
        return build("&act=albums&page=" + page + "&classid=" + classCode + "&type=" + type + "&keyword=" + encode(keyword) + "&order=" + sort);
    }

    // 大师列表，keyword非空时为搜索
    public static String buildArtistsUrl(int page, int classCode, String keyword, int sort) {
        // Unlike the song and album lists, this sends no type parameter.
        return build("&act=artists&page=" + page + "&classid=" + classCode + "&keyword=" + encode(keyword) + "&order=" + sort);
    }

    // 剧种列表
    public static String storyTagsUrl(int page, String keyword) {
        return build("&act=cates&page=" + page + "&keyword=" + encode(keyword));
    }

    // 分类标签：videoClassCode 1视频 0音频；classCode 1单曲 2专辑 3大师
    public static String getClassTagsUrl(String videoClassCode, String classCode) {
        // Both codes arrive as strings and are encoded, so callers pass "1" rather than 1.
        return build("&act=classtags&isvideo=" + encode(videoClassCode) + "&classcode=" + encode(classCode));
    }

    public static String getCityTagsUrl() {
        return build("&act=citytags");
    }

    public static String getTheatreListUrl(int page, int cityCode, String keyword, int sort) {
        // cityCode is sent as cityid.
        return build("&act=theatres&page=" + page + "&cityid=" + cityCode + "&keyword=" + encode(keyword) + "&order=" + sort);
    }

    // 搜索单曲或视频，type: 0单曲 1视频
    public static String searchUrl(int page, int startPage, int type, String keyword, int sort) {
        // The page sent is startPage + page, so with startPage 1, page 0 goes out as 1.
        return build("&act=search&page=" + (startPage + page) + "&type=" + type + "&keyword=" + encode(keyword) + "&order=" + sort);
    }

    public static String hotSearchUrl() {
        return build("&act=hotsearch");
    }

    public static String getArtistIntroUrl(int artistId) {
        // Numeric ids are appended as digits without encoding.
        return build("&act=artistintro&id=" + artistId);
    }

    public static String artistSongsUrl(String artistId) {
        return build("&act=artistsongs&id=" + encode(artistId));
    }

    public static String getArtistSeriesUrl(String artistId) {
        return build("&act=artistalbums&id=" + encode(artistId));
    }

    public static String albumInfoUrl(String sid) {
        return build("&act=albuminfo&sid=" + encode(sid));
    }

    public static String albumSongsUrl(String sid) {
        return build("&act=albumsongs&sid=" + encode(sid));
    }

    // 单曲的故事文本 {"content":"..."}
    public static String getContentUrl(long unitId) {
        // Takes a numeric id, while buildStoryUrl below takes a string id for the same act.
        return build("&act=content&id=" + unitId);
    }

    // 作品的文本，musicId已做URL编码
    public static String buildStoryUrl(String musicId) {
        // This string is appended without encode, unlike the other text parameters. Encoding it
        // here would double-escape it, turning %20 into %2520.
        return build("&act=content&id=" + musicId);
    }

    public static String getVideoDetailUrl(int danquId, int userId) {
        // Both ids are ints and go out as plain digits.
        return build("&act=videodetail&id=" + danquId + "&userid=" + userId);
    }

    public static String getRelatedListUrl(int cateId) {
        return build("&act=related&cateid=" + cateId);
    }
}
