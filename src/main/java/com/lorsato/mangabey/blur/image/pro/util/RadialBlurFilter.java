package com.lorsato.mangabey.blur.image.pro.util;

import android.graphics.Bitmap;

/**
 * The "line" blur: a radial zoom blur around a centre. Each pixel averages samples taken on the
 * way from it towards the centre, over strength times its distance; the centre stays sharp.
 */
public class RadialBlurFilter {
    private static final int SAMPLES = 10;

    public static Bitmap applyBlur(Bitmap bitmap, int centreX, int centreY, float strength) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float stepX = (centreX - x) * strength / (SAMPLES - 1);
                float stepY = (centreY - y) * strength / (SAMPLES - 1);
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = 0; i < SAMPLES; i++) {
                    int sx = Math.min(w - 1, Math.max(0, Math.round(x + stepX * i)));
                    int sy = Math.min(h - 1, Math.max(0, Math.round(y + stepY * i)));
                    int p = in[sy * w + sx];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                out[y * w + x] = (a / SAMPLES) << 24 | (r / SAMPLES) << 16 | (g / SAMPLES) << 8 | b / SAMPLES;
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }
}
