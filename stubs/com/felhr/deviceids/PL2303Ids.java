/*
 * Stand-in for the UsbSerial library's device table (a modified fork that no registry serves):
 * the vendor and product IDs of the Prolific PL2303 USB serial chips.
 */
package com.felhr.deviceids;

public class PL2303Ids {
    /**
     * Only some of UsbSerial's IDs.
     */
    private static final int[] ids = { 0x067B, 0x2303, 0x067B, 0x23A3, 0x067B, 0x23C3, 0x067B, 0x23D3 };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        for (int i = 0; i < ids.length; i += 2)
            if (ids[i] == vendorId && ids[i + 1] == productId)
                return true;
        return false;
    }
}
