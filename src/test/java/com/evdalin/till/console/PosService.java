/*
 * Stands in for the Ciontek POS service for a test. Lib_PrnBmp holds a bitmap, and Lib_PrnStart
 * counts that bitmap's dark pixels and appends its width, height and dark count to the printed
 * records. The other calls answer with fixed values. Every printer method locks the same instance,
 * so a start never sees a half-set bitmap.
 */
package com.evdalin.till.console;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ciontek.ciontekposservice.ICiontekPosService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The console's Ciontek POS service: its printer takes bitmaps and prints each on start. */
class PosService extends ICiontekPosService.Stub {
    /**
     * The one instance that the console hands out as the service.
     */
    static final PosService service = new PosService();

    /**
     * Grows by one record for each successful Lib_PrnStart and is never cleared.
     */
    private final JSONArray printed = new JSONArray();
    private Bitmap pending;

    @Override public String getDeviceId() { return "CT0001"; }
    @Override public int Lib_PrnInit() { return 0; }
    @Override public int Lib_PrnCheckStatus() { return 0; }

    @Override
    public synchronized int Lib_PrnBmp(Bitmap bitmap) {
        // A second Lib_PrnBmp before a start replaces the first, so only the last bitmap is
        // printed.
        pending = bitmap;
        return 0;
    }

    @Override
    public synchronized int Lib_PrnStart() {
        // A start with no bitmap pending records nothing.
        if (pending == null)
            return -1022;
        // Only the red channel is tested: a pixel with red 127 counts as dark, one with red 128
        // does not.
        int dark = 0;
        for (int y = 0; y < pending.getHeight(); y++)
            for (int x = 0; x < pending.getWidth(); x++)
                if (Color.red(pending.getPixel(x, y)) < 128)
                    dark++;
        try {
            printed.put(new JSONObject().put("width", pending.getWidth()).put("height", pending.getHeight()).put("dark", dark));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Clearing the bitmap makes each one print once; a second start right after returns -1022.
        pending = null;
        return 0;
    }

    /**
     * Gives the live array, not a copy.
     */
    synchronized JSONArray printed() {
        return printed;
    }
}
