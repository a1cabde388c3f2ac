/*
 * Renders receipt lines buffered by the TillPrinter base class into an Android Bitmap that
 * subclasses can send on. The base class hands each laid-out line to addReceiptLine, and
 * generateReceiptBitmap draws every buffered Text and Image at its position, then empties the
 * buffer. Text is drawn with Paint objects prebuilt per text size, which getFont copies and scales
 * per item. Once enableNVBitmapCache has a directory, NV bitmaps are also serialized to files and
 * reloaded when the in-memory store lacks them.
 */
package com.evdalin.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.evdalin.till.pi.TillPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AndroidPrinter extends TillPrinter {

    private static final Logger logger = LoggerFactory.getLogger(AndroidPrinter.class);

    private final List<Line> lines = new ArrayList<>();

    private final Typeface baseFont;
    private final boolean antiAlias;
    private final boolean extraBold;

    private File cacheDir;

    public AndroidPrinter(int dotsPerLine, int dotsPerInch, int charactersPerLine, Typeface baseFont, boolean antiAlias, boolean extraBold) throws IOException {
        // Width in millimetres comes from dots and resolution, e.g. 384 dots at 203 dpi gives
        // round(48.05) = 48; the model string ends in dotsPerLine/12, e.g. 32.
        super(
            dotsPerLine,
            charactersPerLine,
            (int) Math.round(dotsPerLine * 25.4 / dotsPerInch), // MM
            "Evdalin", // Manufacturer
            String.format(Locale.ENGLISH, "%s/%d", Build.MODEL, dotsPerLine/12), // Model
            "1.0.0" // Version
        );
        this.baseFont = baseFont != null ? baseFont : Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        this.antiAlias = antiAlias;
        this.extraBold = extraBold;
        // Built last because createPrinterFont reads baseFont and antiAlias; a subclass override
        // of it runs here, before the subclass constructor body.
        this.fontMap = createFontMap();
    }

    /**
     * Changes the bitmap in place, so it must be mutable. Luminance weighted from red, green and
     * blue, ignoring alpha, is compared with threshold times 256, e.g. 0.5 turns luminance 128 or
     * above white and the rest black.
     */
    public static Bitmap makeMonochrome(Bitmap bitmap, float threshold) {
        float t = 256.0F * threshold;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                final int r = (pixel >> 16) & 0xFF;
                final int g = (pixel >> 8) & 0xFF;
                final int b = pixel & 0xFF;
                bitmap.setPixel(x, y, (0.2126F * r + 0.7152F * g + 0.0722F * b) >= t ? Color.WHITE : Color.BLACK);
            }
        }
        return bitmap;
    }

    /**
     * A null directory leaves the disk cache off; returns this for chaining.
     */
    public AndroidPrinter enableNVBitmapCache(File cacheDir) {
        this.cacheDir = cacheDir;
        if (cacheDir != null) {
            cacheDir.mkdirs();
        }
        return this;
    }

    @Override
    protected void addReceiptLine(Line line) throws IOException {
        lines.add(line);
    }

    private File nvBitmapFile(int id) {
        // Names files by runtime class and id, e.g. id 3 gives the simple class name followed by
        // -3.nv, so different subclasses sharing a directory keep separate files.
        return new File(cacheDir, getClass().getSimpleName() + "-" + id + ".nv");
    }

    @Override
    protected void storeNVBitmap(int id, GrayscaleBitmap bitmap) throws IOException {
        // Memory is updated first; a failed disk write is only logged.
        super.storeNVBitmap(id, bitmap);
        if (cacheDir != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(nvBitmapFile(id)))) {
                out.writeObject(bitmap);
            }
            catch (IOException e) {
                logger.warn("Failed to store cached NV bitmap: {}", e.getMessage());
            }
        }
    }

    @Override
    protected GrayscaleBitmap getNVBitmap(int id) throws IOException {
        // Memory first, then the file; a bitmap read from disk is put back into memory so later
        // lookups skip the file, and a missing or unreadable file is logged and yields null.
        GrayscaleBitmap result = super.getNVBitmap(id);
        if (result == null && cacheDir != null) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(nvBitmapFile(id)))) {
                result = (GrayscaleBitmap)in.readObject();
                super.storeNVBitmap(id, result);
            }
            catch (IOException | ClassNotFoundException | ClassCastException e) {
                logger.warn("Failed to read cached NV bitmap: {}", e.getMessage());
            }
        }
        return result;
    }

    /**
     * The canvas is defaultLineWidth wide, on white; the finally clears the buffer even when
     * drawing throws, so the next receipt never inherits old lines.
     */
    protected Bitmap generateReceiptBitmap(int height, Bitmap.Config config) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(defaultLineWidth, height, config);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.WHITE);

            for (Line line : lines) {
                // Save and restore confine the 180-degree rotation, about the middle of the line's
                // band, to this line.
                canvas.save();
                if (line.upsideDown) {
                    canvas.rotate(180.0F, (float) (defaultLineWidth/2), (float) (line.y + line.height/2));
                }
                for (LineObject object : line.objects) {
                    if (object instanceof Text) {
                        Text text = (Text)object;
                        Paint paint = getFont(text.properties.fontHeight, text.properties.scaleX, text.properties.scaleY);

                        float[] textPositions = null;
                        // Cloned so removing handled attributes leaves the text's properties
                        // untouched; what remains is logged as unsupported.
                        EnumSet<TextAttribute> attributes = text.properties.attributes.clone();

                        // With LIGATURE the string is one run stretched to the laid-out width,
                        // e.g. a run measuring 100 in width 120 gets 1.2 times its scale.
                        if (attributes.remove(TextAttribute.LIGATURE)) {
                            if (text.properties.charSpacing != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                paint.setLetterSpacing(text.properties.charSpacing);
                            }
                            else if (text.properties.charSpacing != 0) {
                                logger.warn("Font ligature with non-zero char-spacing not supported in this Android version: {}", attributes);
                            }
                            paint.setTextScaleX(paint.getTextScaleX() * text.width() / paint.measureText(text.text));
                        }
                        else {
                            // Otherwise characters are spread evenly over the width on the
                            // baseline, e.g. 4 in width 120 start at x, x+30, x+60 and x+90.
                            int length = text.text.length();
                            float x = text.x;
                            textPositions = new float[length*2];
                            for (int i = 0; i < length; i++) {
                                textPositions[2*i] = x;
                                textPositions[2*i+1] = text.y;
                                x = text.x + text.width() * (i+1) / length;
                            }
                        }

                        if (attributes.remove(TextAttribute.BOLD)) {
                            paint.setFakeBoldText(true);
                        }
                        if (attributes.remove(TextAttribute.ITALICS)) {
                            // 25% skew
                            paint.setTextSkewX(-0.25F);
                        }
                        if (attributes.remove(TextAttribute.REVERSE)) {
                            // A block base() above the baseline and height() tall is filled black
                            // before the paint turns white, so glyphs show white on black.
                            int y = text.y - text.base();
                            canvas.drawRect(
                                text.x,
                                y,
                                text.x + text.width(),
                                y + text.height(),
                                paint
                            );
                            paint.setColor(Color.WHITE);
                        }
                        if (attributes.remove(TextAttribute.UNDERLINE)) {
                            paint.setUnderlineText(true);
                        }

                        if (!attributes.isEmpty()) {
                            logger.warn("Unsupported text attributes: {}", attributes);
                        }

                        if (textPositions == null) {
                            canvas.drawText(
                                text.text,
                                text.x,
                                text.y,
                                paint
                            );

                            if (extraBold) {
                                canvas.drawText(
                                    text.text,
                                    text.x,
                                    text.y + 1,
                                    paint
                                );
                            }
                        }
                        else {
                            canvas.drawPosText(text.text, textPositions, paint);

                            if (extraBold) {
                                // Odd indices hold y coordinates, so the extra-bold pass lands one
                                // pixel lower.
                                for (int i = 1; i < textPositions.length; i+=2) {
                                    textPositions[i] += 1.0F;
                                }

                                canvas.drawPosText(text.text, textPositions, paint);
                            }
                        }
                    }
                    else if (object instanceof Image) {
                        Image image = (Image)object;
                        int[] pixels = new int[image.bitmap.width*image.bitmap.height];
                        for (int i = 0; i < pixels.length; i++) {
                            // Values are inverted, so 255 draws black and 0 white.
                            int p = 255 - (image.bitmap.pixels[i] & 0xFF);
                            pixels[i] = Color.argb(255, p, p, p);
                        }
                        Bitmap sub = Bitmap.createBitmap(pixels, image.bitmap.width, image.bitmap.height, Bitmap.Config.RGB_565);
                        Paint pimg = new Paint();
                        pimg.setColor(Color.BLACK);
                        // image.y is the bottom edge, so the top sits height() above it.
                        canvas.drawBitmap(sub, image.x, image.y - image.height(), pimg);
                    }
                }
                canvas.restore();
            }
        }
        finally {
            lines.clear();
        }

        return result;
    }

    private final Map<Integer, Paint> fontMap;

    /**
     * Looks up height times scaleY, e.g. 24 at scaleY 2 uses the 48 entry; an unknown size falls
     * back to 24, which createFontMap always adds. The copy keeps per-text changes out of the map,
     * and scaleX 1 with scaleY 2 halves the horizontal scale.
     */
    protected Paint getFont(int height, int scaleX, int scaleY) {
        // Fonts are keyed by their vertically scaled height
        Paint paint = fontMap.get(height * scaleY);
        if (paint == null) {
            logger.error("No font for size {}, x-scale {}, y-scale {}", height, scaleX, scaleY);
            paint = fontMap.get(24);
        }
        paint = new Paint(paint);
        paint.setTextScaleX(paint.getTextScaleX() * scaleX / scaleY);
        paint.setColor(Color.BLACK);
        return paint;
    }

    protected Paint createPrinterFont() {
        Paint font = new Paint();
        font.setTypeface(baseFont);
        font.setAntiAlias(antiAlias);
        return font;
    }

    /**
     * Produces 16 entries, sizes 17 to 136 in steps of 17 and 24 to 192 in steps of 24, with no
     * size shared.
     */
    private Map<Integer, Paint> createFontMap() {
        // Logical character heights and widths
        int baseX[] = { 17, 24 };
        int baseY[] = { 9, 12 };

        Map<Integer, Paint> map = new HashMap<>();

        for (int i = 0; i < baseX.length; i++) {
            for (int s = 1; s <= 8; s++) {
                // Text size and character width
                int w = baseX[i] * s;
                int h = baseY[i] * s;

                Paint font = createPrinterFont();
                font.setTextSize(w);
                String k = "\u2588";
                // Stretches the full-block glyph to h wide, e.g. if it measures 14.4 at size 24
                // the scale becomes 12/14.4, about 0.83.
                font.setTextScaleX(h/ font.measureText(k));
                map.put(w, font);
            }
        }

        return map;
    }
}
