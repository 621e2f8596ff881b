package jp.galvevex.ar.util;

import android.graphics.Bitmap;

import java.util.Map;

import r1.a_2;
import r1.f_2;

import u1.b_2;

/**
 * バーコード画像を生成する
 */
public class BarcodeEncoder {
    /**
     * Both colours have full alpha, matching the ARGB_8888 bitmap below.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * ビットマットの生成
     *
     * @return b_2
     * @throws f_2
     */
    public b_2 encode(String contents, a_2 format, int width,
                                     int height) throws f_2 {
        try {
            b2.a_2 writer = new b2.a_2(
                    11);
            // The writer receives no hints in this overload.
            return writer.c(contents, format, width, height, null);
        } catch (f_2 iae) {
            // An f_2 is rethrown unchanged, and any other exception is wrapped in f_2, so callers
            // only need to handle one type.
            throw iae;
        } catch (Exception e) {
            throw new f_2(e);
        }
    }

    /**
     * バーコードのビットマップの生成
     *
     * @return Bitmap
     * @throws f_2
     */
    public Bitmap encodeBitmap(String contents,
                                                          a_2 format, int width, int height)
            throws f_2 {
        b_2 bitMatrix = encode(contents, format, width,
                height);
        return createBitmap(bitMatrix);
    }

    /**
     * バーコードのビットマップの生成
     *
     * @return Bitmap
     * @throws f_2
     */
    public Bitmap encodeBitmap(String contents,
                                                          a_2 format, int width, int height,
                                                          Map<r1.b_2, ?> hints) throws f_2 {
        b_2 bitMatrix = encode(contents, format, width,
                height, hints);
        return createBitmap(bitMatrix);
    }

    /**
     * ビットマットの生成
     *
     * @return b_2
     * @throws f_2
     */
    public b_2 encode(String contents, a_2 format, int width,
                                     int height, Map<r1.b_2, ?> hints) throws f_2 {
        try {
            b2.a_2 writer = new b2.a_2(
                    11);
            return writer.c(contents, format, width, height, hints);
        } catch (f_2 iae) {
            throw iae;
        } catch (Exception e) {
            throw new f_2(e);
        }
    }

    /**
     * ビットマットからビットマップを生成
     *
     * @return Bitmap
     */
    public Bitmap createBitmap(b_2 matrix) {
        int width = matrix.a;
        int height = matrix.b;
        // Pixels are row-major, so (x, y) sits at y * width + x. With width 100, the point (3, 2)
        // is index 203.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // A true cell becomes black and a false cell becomes white.
                pixels[offset + x] = (matrix.a(x, y)) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // The stride equals width because the array has no row padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
