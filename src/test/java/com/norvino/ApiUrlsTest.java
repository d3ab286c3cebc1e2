/*
 * Fetches JSON from the content server with URLs built by ApiUrls and read by
 * ResponseParser.fetchJson. It checks that paging, category filtering, play-count ordering, audio
 * or video search and theatre filtering come back as each URL asks.
 */
package com.norvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;

import org.junit.Test;

/** Requests as ApiUrls encodes them, answered by the stand-in server's rules. */
public class ApiUrlsTest extends AppTest {

    @Test
    public void listsArePagedFilteredOrderedAndSearched() {
        // This takes page 1 and page 3 of the unfiltered video list. The arithmetic implies 24
        // videos at ten a page, so allpage is 3 and page 1 is full. Page 3 holds the 4 left after
        // the first 20.
        JsonObject first = ResponseParser.fetchJson(ApiUrls.getVideoListUrl(1, 0, 0, null, 0));
        JsonObject last = ResponseParser.fetchJson(ApiUrls.getVideoListUrl(3, 0, 0, null, 0));
        assertEquals(3, first.get("allpage").getAsInt());
        assertEquals(10, first.getAsJsonArray("content").size());
        assertEquals(24 - 20, last.getAsJsonArray("content").size());

        // A category argument of 2 must leave only items whose cateid is 2.
        for (JsonElement v : ResponseParser.fetchJson(ApiUrls.getVideoListUrl(1, 2, 0, null, 0)).getAsJsonArray("content")) {
            assertEquals(2, v.getAsJsonObject().get("cateid").getAsInt());
        }
        // Ordering argument 1 on the danqu list must give play counts that never rise from one
        // item to the next.
        JsonArray hot = ResponseParser.fetchJson(ApiUrls.getDanquListUrl(1, 0, 0, null, 1)).getAsJsonArray("content");
        for (int i = 1; i < hot.size(); i++) {
            assertTrue(hot.get(i - 1).getAsJsonObject().get("playcount").getAsInt() >= hot.get(i).getAsJsonObject().get("playcount").getAsInt());
        }

        // The same keyword is searched with a third argument of 0 and of 1. These return song
        // paths and video paths respectively.
        JsonArray audio = ResponseParser.fetchJson(ApiUrls.searchUrl(1, 0, 0, "空城计", 0)).getAsJsonArray("content");
        JsonArray video = ResponseParser.fetchJson(ApiUrls.searchUrl(1, 0, 1, "空城计", 0)).getAsJsonArray("content");
        assertTrue(audio.size() > 0 && video.size() > 0);
        assertTrue(audio.get(0).getAsJsonObject().get("path").getAsString().contains("/media/song_"));
        assertTrue(video.get(0).getAsJsonObject().get("path").getAsString().contains("/media/video_"));
        assertTrue(video.get(0).getAsJsonObject().get("title").getAsString().contains("空城计"));

        // Every theatre in the filtered list must report the one expected province.
        for (JsonElement t : ResponseParser.fetchJson(ApiUrls.getTheatreListUrl(1, 2, null, 1)).getAsJsonArray("content")) {
            assertEquals("上海", t.getAsJsonObject().get("province").getAsString());
        }
    }
}
