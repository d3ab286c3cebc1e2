/*
 * Builds the raw HTTP status line and headers that the proxy sends back to the media player for a
 * byte range of an MPEG audio body, with the range and total size given to build.
 */
package com.norvino.proxy.utils;

/**
 * 代理返回给播放器的HTTP响应头
 */
public class HttpResponseHeaders {
    private final int rangeStart;
    private final int rangeEnd;
    private final int total;

    private HttpResponseHeaders(int rangeStart, int rangeEnd, int total) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.total = total;
    }

    public static HttpResponseHeaders build(int rangeStart, int rangeEnd, int total) {
        return new HttpResponseHeaders(rangeStart, rangeEnd, total);
    }

    @Override
    public String toString() {
        StringBuilder head = new StringBuilder();
        // Only a range that starts after byte 0 gets 206 and a Content-Range line, so a request
        // starting at 0 is answered with 200 OK.
        head.append(rangeStart > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK").append(ProxyConstants.CRLF);
        head.append("Content-Type: audio/mpeg").append(ProxyConstants.CRLF);
        head.append("Accept-Ranges: bytes").append(ProxyConstants.CRLF);
        // The range is inclusive, so a start of 100 and an end of 199 give a Content-Length of
        // 100.
        head.append("Content-Length: ").append(rangeEnd - rangeStart + 1).append(ProxyConstants.CRLF);
        if (rangeStart > 0) {
            head.append("Content-Range: ").append(ProxyConstants.CONTENT_RANGE_PREFIX)
                    .append(rangeStart).append("-").append(rangeEnd).append("/").append(total).append(ProxyConstants.CRLF);
        }
        // The last header is followed by HEADER_TERMINATOR rather than CRLF, which closes the
        // header block.
        head.append("Connection: close").append(ProxyConstants.HEADER_TERMINATOR);
        return head.toString();
    }
}
