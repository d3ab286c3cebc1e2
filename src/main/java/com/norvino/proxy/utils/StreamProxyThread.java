/*
 * Relays one upstream HTTP response body to a local client socket on its own thread. run passes
 * the stored connection and socket to transfer. transfer reads the start offset from the
 * connection's Range request property and the length from the upstream response, writes a response
 * header to the socket, then copies the body in 40960-byte chunks. Copying ends at end of stream,
 * when setRunning(false) is called, or when PlaybackHolder.activeThread no longer points at this
 * thread. On an exception the context is cast to MediaService and stopped, and the streams are
 * closed.
 */
package com.norvino.proxy.utils;

import android.content.Context;

import com.norvino.service.MediaService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class StreamProxyThread extends Thread{
        /**
         * Must be a MediaService instance, because the error paths in transfer cast it to one to
         * stop playback.
         */
        private Context context;
        private HttpURLConnection connection;
        private Socket socket;
        private boolean running = true;
        private BufferedInputStream inputStream = null;
        /**
         * Start offset from the client's Range header, set at the start of transfer; it stays 0
         * when no Range was sent.
         */
        private int startPosition = 0;

        public StreamProxyThread(Context context, HttpURLConnection httpURLConnection, Socket socket){
            this.connection = httpURLConnection;
            this.socket = socket;
            this.context = context;
        }

        private int getTotalLength() {
            int totalLength;
            String headerField = this.connection.getHeaderField("Content-Range");
            if (headerField != null) {
                // For "bytes 100-999/1000" the text between "-" and "/" is "999", so this returns
                // 1000, which is the range end plus one. A value without either character, or with
                // a non-numeric end, throws, and transfer handles that by stopping the service.
                totalLength = Integer.parseInt(headerField.substring(headerField.indexOf("-") + 1, headerField.indexOf("/"))) + 1;
            } else {
                // Without Content-Range, the body length reported by the connection is used;
                // HttpURLConnection gives -1 when the length is unknown.
                totalLength = this.connection.getContentLength();
            }
            return totalLength;
        }

        /**
         * Reads the Range request property set on the connection, not a response header, so
         * "bytes=500-" yields 500. Only the start is parsed; anything after "-" is ignored.
         */
        private int getRangeStart(HttpURLConnection connection) {
            int rangeStart = 0;
            String range = connection.getRequestProperty(ProxyConstants.RANGE);
            if(range != null)
                rangeStart = Integer.parseInt(range.substring(range.indexOf(ProxyConstants.BYTES_PREFIX) + ProxyConstants.BYTES_PREFIX.length(), range.indexOf("-")));
            return rangeStart;
        }

        private void transfer(HttpURLConnection httpURLConnection, Socket socket) {
            if (httpURLConnection != null) {
                try {
                    try {
                        this.startPosition = getRangeStart(httpURLConnection);
                        int totalLength = getTotalLength();
                        // With a start of 500 and a total of 1000, the header describes bytes 500
                        // through 999 of 1000. The header is written before the upstream body
                        // stream is opened, so the client receives it even if opening that stream
                        // then fails.
                        writeResponseHeader(this.startPosition, totalLength - 1, totalLength, null);
                        this.inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                        // Each write forwards only the count that read actually returned, so short
                        // reads are handled correctly.
                        byte[] buffer = new byte[40960];
                        // stop when cancelled or when another proxy thread has taken over
                        while (this.running && Thread.currentThread() == PlaybackHolder.activeThread) {
                            int read = this.inputStream.read(buffer, 0, buffer.length);
                            if (read == -1) {
                                break;
                            }
                            socket.getOutputStream().write(buffer, 0, read);
                        }
                        // Flush and close run only after the loop exits normally; the catch blocks
                        // below repeat the same close steps.
                        socket.getOutputStream().flush();
                        try {
                            if (this.inputStream != null) {
                                this.inputStream.close();
                                this.inputStream = null;
                            }
                            if (socket != null) {
                                if (socket.getOutputStream() != null) {
                                    socket.getOutputStream().close();
                                }
                                socket.close();
                            }
                        } catch (Exception ignored) {
                        }
                    } catch (SocketException e) {
                        ((MediaService) this.context).stop();
                        // A socket error on either side ends up here: playback is stopped first,
                        // then the streams are closed.
                        try {
                            if (this.inputStream != null) {
                                this.inputStream.close();
                                this.inputStream = null;
                            }
                            if (socket != null) {
                                if (socket.getOutputStream() != null) {
                                    socket.getOutputStream().close();
                                }
                                socket.close();
                            }
                        } catch (Exception ignored) {
                        }
                    } catch (SocketTimeoutException e) {
                        ((MediaService) this.context).stop();
                        // SocketTimeoutException extends InterruptedIOException, not
                        // SocketException, so it is caught separately; the stop-and-close handling
                        // is the same.
                        try {
                            if (this.inputStream != null) {
                                this.inputStream.close();
                                this.inputStream = null;
                            }
                            if (socket != null) {
                                if (socket.getOutputStream() != null) {
                                    socket.getOutputStream().close();
                                }
                                socket.close();
                            }
                        } catch (Exception ignored) {
                        }
                    } catch (Exception e) {
                        ((MediaService) this.context).stop();
                        // Any other exception takes this path too, including a
                        // NumberFormatException from a malformed Range or Content-Range value.
                        try {
                            if (this.inputStream != null) {
                                this.inputStream.close();
                                this.inputStream = null;
                            }
                            if (socket != null) {
                                if (socket.getOutputStream() != null) {
                                    socket.getOutputStream().close();
                                }
                                socket.close();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Throwable th) {
                    // Catches Errors and any exception thrown inside the inner handlers, such as
                    // one from stop(). The streams are closed and the throwable is rethrown to
                    // run.
                    try {
                        if (this.inputStream != null) {
                            this.inputStream.close();
                            this.inputStream = null;
                        }
                        if (socket != null) {
                            if (socket.getOutputStream() != null) {
                                socket.getOutputStream().close();
                            }
                            socket.close();
                        }
                    } catch (Exception ignored) {
                    }
                    throw th;
                }
            }
        }

        /**
         * Writes the text from HttpResponseHeaders.build, encoded with the platform default
         * charset, then the optional body. transfer always passes null, so only the header is
         * sent.
         */
        private void writeResponseHeader(int rangeStart, int rangeEnd, int totalLength, byte[] body) throws IOException {
            byte[] bytes = HttpResponseHeaders.build(rangeStart, rangeEnd, totalLength).toString().getBytes();
            this.socket.getOutputStream().write(bytes, 0, bytes.length);
            if (body != null && body.length > 0) {
                this.socket.getOutputStream().write(body, 0, body.length);
            }
        }

        /**
         * Setting this to false makes the copy loop exit before its next read; a read that is
         * already blocked finishes first.
         */
        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            // Exceptions that escape transfer are printed and the thread ends; Errors are not
            // caught here.
            try {
                transfer(this.connection, this.socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
