/*
 * Image helpers for the player screens. blur shrinks a bitmap to a quarter of each side and runs a
 * horizontal and then a vertical box blur. compressBitmap lowers JPEG quality until the bytes fit
 * in 32 KB, createViewBitmap renders a view at a fixed size, and saveBitmap writes a JPEG file.
 * The shared instance holds the current cover, album title, ids and cover address through plain
 * getters and setters.
 */
package com.norvino.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 封面图片工具：模糊背景、缩略图、截图保存；instance缓存当前播放的封面和专辑名
 */
public class CoverUtils {

    public static final CoverUtils instance = new CoverUtils();

    private long currentId;
    private Drawable coverDrawable;
    private String albumTitle;
    private long albumId;
    private String coverUrl;

    public long getCurrentId() {
        return currentId;
    }

    public void setCurrentId(long currentId) {
        this.currentId = currentId;
    }

    public Drawable getCoverDrawable() {
        return coverDrawable;
    }

    public void setCoverDrawable(Drawable coverDrawable) {
        this.coverDrawable = coverDrawable;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * 缩小后做两遍均值模糊，用作页面背景
     */
    public static Drawable blur(Bitmap source, Context context, int radius) {
        // Quartering both sides cuts the blur work roughly 16-fold and widens the visible radius;
        // a 100x60 source becomes 25x15, and Math.max keeps tiny sources at least 1 pixel.
        int width = Math.max(1, source.getWidth() / 4);
        int height = Math.max(1, source.getHeight() / 4);
        // The mutable ARGB_8888 copy gives 32-bit pixels that getPixels and setPixels can read and
        // write.
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two one-dimensional passes give a square box blur: first rows, then the columns of the
        // row result.
        boxBlur(pixels, width, height, radius, true);
        boxBlur(pixels, width, height, radius, false);
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return new BitmapDrawable(context.getResources(), small);
    }

    /**
     * Averages each pixel with up to radius neighbours on each side along one axis, writing to a
     * separate buffer so the sums read only unblurred input. Windows are clipped at the edges, so
     * with radius 2 the pixel at i = 0 averages 3 pixels.
     */
    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int[] result = new int[pixels.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = pixels[horizontal ? line * width + k : k * width + line];
                    // The unsigned shift keeps alpha in 0-255; the other channels are shifted and
                    // then masked.
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                // Integer division truncates each channel's mean.
                result[horizontal ? line * width + i : i * width + line] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        System.arraycopy(result, 0, pixels, 0, pixels.length);
    }

    /**
     * 微信分享的缩略图，JPEG压缩到32K以内
     */
    public static byte[] compressBitmap(Bitmap bitmap) {
        int quality = 90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality drops in steps of 10 from 90 down to 10. If even quality 10 exceeds 32 KB, that
        // larger result is returned.
        while (out.size() > 32 * 1024 && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    /**
     * 按给定大小测量、布局并绘制View
     */
    public static Bitmap createViewBitmap(View view, int width, int height) {
        // EXACTLY specs force the given size regardless of what the view requests, so measure and
        // layout produce exactly width by height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static boolean saveBitmap(Bitmap bitmap, File dir, String name) {
        // A null dir returns false. The result of mkdirs is ignored, so a directory that could not
        // be created fails when the stream opens and returns false.
        if (dir == null) {
            return false;
        }
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // Returns compress's own success flag.
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
