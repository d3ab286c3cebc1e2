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
        private Context context;
        private HttpURLConnection connection;
        private Socket socket;
        private boolean running = true;
        private BufferedInputStream inputStream = null;
        private int startPosition = 0;

        public StreamProxyThread(Context context, HttpURLConnection httpURLConnection, Socket socket){
            this.connection = httpURLConnection;
            this.socket = socket;
            this.context = context;
        }

        private int getTotalLength() {
            int i;
            String headerField = this.connection.getHeaderField("Content-Range");
            if (headerField != null) {
                i = Integer.valueOf(headerField.substring(headerField.indexOf("-") + 1, headerField.indexOf("/"))).intValue() + 1;
            } else {
                i = this.connection.getContentLength();
            }
            return i;
        }

        private int getRangeStart(HttpURLConnection connection) {
            int i = 0;
            String str = connection.getRequestProperty(ProxyConstants.RANGE);
            if(str != null)
                i = Integer.valueOf(str.substring(str.indexOf(ProxyConstants.BYTES_PREFIX) + ProxyConstants.BYTES_PREFIX.length(), str.indexOf("-"))).intValue();
            return i;
        }

        private void transfer(HttpURLConnection httpURLConnection, Socket socket) {
            if (httpURLConnection != null) {
                try {
                    try {
                        this.startPosition = getRangeStart(httpURLConnection);
                        int totalLength = getTotalLength();
                        writeResponseHeader(this.startPosition, totalLength - 1, totalLength, null);
                        this.inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                        byte[] bArr = new byte[40960];
                        // stop when cancelled or when another proxy thread has taken over
                        while (this.running && Thread.currentThread() == PlaybackHolder.activeThread) {
                            int read = this.inputStream.read(bArr, 0, bArr.length);
                            if (read == -1) {
                                break;
                            }
                            socket.getOutputStream().write(bArr, 0, read);
                        }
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
                        } catch (Exception e) {
                        }
                    } catch (SocketException e2) {
                        ((MediaService) this.context).stop();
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
                        } catch (Exception e3) {
                        }
                    } catch (SocketTimeoutException e4) {
                        ((MediaService) this.context).stop();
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
                        } catch (Exception e5) {
                        }
                    } catch (Exception e6) {
                        ((MediaService) this.context).stop();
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
                        } catch (Exception e7) {
                        }
                    }
                } catch (Throwable th) {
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
                    } catch (Exception e8) {
                    }
                    throw th;
                }
            }
        }

        private void writeResponseHeader(int i, int i2, int i3, byte[] bArr) throws IOException {
            byte[] bytes = HttpResponseHeaders.build(i, i2, i3).toString().getBytes();
            this.socket.getOutputStream().write(bytes, 0, bytes.length);
            if (bArr != null && bArr.length > 0) {
                this.socket.getOutputStream().write(bArr, 0, bArr.length);
            }
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            try {
                transfer(this.connection, this.socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
