/*
 * Stand-in for the UsbSerial library's device table (a modified fork that no registry serves):
 * the vendor and product IDs of the FTDI USB serial chips.
 */
package com.felhr.deviceids;

public class FTDISioIds {
    /**
     * Only some of UsbSerial's IDs.
     */
    private static final int[] ids = { 0x0403, 0x6001, 0x0403, 0x6010, 0x0403, 0x6011, 0x0403, 0x6014, 0x0403, 0x6015 };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        for (int i = 0; i < ids.length; i += 2)
            if (ids[i] == vendorId && ids[i + 1] == productId)
                return true;
        return false;
    }
}
