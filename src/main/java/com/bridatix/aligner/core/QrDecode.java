/*
 * Turns one image into the text of a QR code it contains, or null. Both public entry points check
 * the buffer size and wrap it as a zxing luminance source. They then run decode() once normally
 * and once on the inverted source, so light-on-dark codes are also found. Camera frames use the
 * default search, while pixel arrays add the TRY_HARDER hint.
 */
package com.bridatix.aligner.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR decoding of camera frames (YUV) and pixel arrays (ARGB) with zxing.
 * Uses HybridBinarizer and retries on the inverted image when nothing is found.
 * Returns the decoded string, or null when no code could be decoded.
 */
public final class QrDecode {
    private QrDecode() {}

    /** build hints: restricted to QR, UTF-8, optionally tryHarder */
    private static Map<DecodeHintType, Object> hints(boolean tryHarder) {
        Map<DecodeHintType, Object> h = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Limiting formats to QR keeps the reader from trying other symbologies; CHARACTER_SET
        // tells zxing how to read byte-mode text.
        h.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        h.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (tryHarder) h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return h;
    }

    /**
     * Decode a YUV frame using its Y (luminance) plane; retries inverted when no code is found.
     *
     * @param y      luminance plane, at least width * height bytes
     * @param width  frame width
     * @param height frame height
     * @return decoded string; null when no code was decoded
     */
    public static String fromYuv(byte[] y, int width, int height) {
        // The buffer needs at least one luminance byte per pixel. Trailing bytes, such as chroma
        // planes after Y, are ignored because the source covers only the width x height area from
        // offset 0,0.
        if (y == null || width <= 0 || height <= 0 || y.length < width * height) return null;
        // The final false means the frame is not mirrored horizontally.
        PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false);
        String r = decode(src, false);
        // invert() swaps dark and light, which lets a light code on a dark background be found.
        if (r == null) r = decode(src.invert(), false);
        return r;
    }

    /**
     * Decode packed ARGB pixels with tryHarder; retries inverted when no code is found.
     */
    public static String fromArgb(int[] argb, int width, int height) {
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height) return null;
        // RGBLuminanceSource reduces each ARGB pixel to a single luminance value.
        RGBLuminanceSource src = new RGBLuminanceSource(width, height, argb);
        String r = decode(src, true);
        if (r == null) r = decode(src.invert(), true);
        return r;
    }

    /** core: decode a single luminance source once, no code/failure = null */
    private static String decode(LuminanceSource src, boolean tryHarder) {
        try {
            // HybridBinarizer thresholds block by block, which copes with uneven lighting better
            // than one global threshold.
            Result res = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src)), hints(tryHarder));
            return res == null ? null : res.getText();
        } catch (Exception ex) {
            return null;       // not found / checksum / format = not decoded
        }
    }
}
