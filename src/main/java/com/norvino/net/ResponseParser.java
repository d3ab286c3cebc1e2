package com.norvino.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步GET请求，只能在后台线程调用；失败时返回null
 */
public class ResponseParser {

    public static String fetchString(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 10 s to connect and up to 20 s for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status other than 200 yields null, so callers cannot tell an error page from a
            // network failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return on a bad status.
                conn.disconnect();
            }
        }
        return null;
    }

    public static JsonObject fetchJson(String url) {
        String body = fetchString(url);
        if (body == null) {
            return null;
        }
        return parseJson(body);
    }

    /** The body as a JSON object, or null when it is not one, as an error page is not. */
    public static JsonObject parseJson(String body) {
        try {
            // Valid JSON that is an array or a plain value also ends in null.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** A number of the reply, such as its page count, or 0 when an error reply has none. */
    public static int intField(JsonObject json, String name) {
        JsonElement field = json.get(name);
        // Missing or non-primitive fields give 0.
        return field != null && field.isJsonPrimitive() ? field.getAsInt() : 0;
    }

    /** The reply's "content" array, or null when it has none, as in an error reply. */
    public static JsonArray contentArray(JsonObject json) {
        JsonElement content = json.get("content");
        return content != null && content.isJsonArray() ? content.getAsJsonArray() : null;
    }
}
