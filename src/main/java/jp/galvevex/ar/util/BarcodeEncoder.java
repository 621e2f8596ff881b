/*
 * Turns text into a barcode image with ZXing. An encode overload produces a BitMatrix through
 * MultiFormatWriter, with or without encoding hints, and createBitmap paints it into an ARGB_8888
 * Bitmap at one pixel per matrix cell. The encodeBitmap overloads chain these two steps.
 */
package jp.galvevex.ar.util;

import android.graphics.Bitmap;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * バーコード画像を生成する
 */
public class BarcodeEncoder {
    /**
     * Both colours are fully opaque ARGB: set cells become black and clear cells white.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * ビットマットの生成
     *
     * @return BitMatrix
     * @throws WriterException
     */
    public BitMatrix encode(String contents, BarcodeFormat format, int width,
                                     int height) throws WriterException {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // null hints make ZXing use its defaults.
            return writer.encode(contents, format, width, height, null);
        } catch (WriterException iae) {
            // A WriterException is rethrown unchanged, and any other exception is wrapped in WriterException, so callers
            // only need to handle one type.
            throw iae;
        } catch (Exception e) {
            throw new WriterException(e);
        }
    }

    /**
     * バーコードのビットマップの生成
     *
     * @return Bitmap
     * @throws WriterException
     */
    public Bitmap encodeBitmap(String contents,
                                                          BarcodeFormat format, int width, int height)
            throws WriterException {
        BitMatrix bitMatrix = encode(contents, format, width,
                height);
        return createBitmap(bitMatrix);
    }

    /**
     * バーコードのビットマップの生成
     *
     * @return Bitmap
     * @throws WriterException
     */
    public Bitmap encodeBitmap(String contents,
                                                          BarcodeFormat format, int width, int height,
                                                          Map<EncodeHintType, ?> hints) throws WriterException {
        BitMatrix bitMatrix = encode(contents, format, width,
                height, hints);
        return createBitmap(bitMatrix);
    }

    /**
     * ビットマットの生成
     *
     * @return BitMatrix
     * @throws WriterException
     */
    public BitMatrix encode(String contents, BarcodeFormat format, int width,
                                     int height, Map<EncodeHintType, ?> hints) throws WriterException {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // Same as the four-argument encode, but it forwards the caller's hints and uses the
            // same exception wrapping.
            return writer.encode(contents, format, width, height, hints);
        } catch (WriterException iae) {
            throw iae;
        } catch (Exception e) {
            throw new WriterException(e);
        }
    }

    /**
     * ビットマットからビットマップを生成
     *
     * @return Bitmap
     */
    public Bitmap createBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are stored row by row, so cell (x, y) lands at index y * width + x. In a 3-wide
        // matrix, (1, 2) goes to 7.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = (matrix.get(x, y)) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // The stride equals width because the array rows are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
