/*
 * Stand-in for the UsbSerial library's device table (a modified fork that no registry serves):
 * the vendor and product IDs of the Silicon Labs CP210x USB serial chips.
 */
package com.felhr.deviceids;

public class CP210xIds {
    /**
     * Only some of UsbSerial's IDs.
     */
    private static final int[] ids = { 0x10C4, 0xEA60, 0x10C4, 0xEA61, 0x10C4, 0xEA70, 0x10C4, 0xEA71 };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        for (int i = 0; i < ids.length; i += 2)
            if (ids[i] == vendorId && ids[i + 1] == productId)
                return true;
        return false;
    }
}
