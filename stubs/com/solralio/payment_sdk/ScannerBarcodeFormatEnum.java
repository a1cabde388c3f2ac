/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the symbologies that its
 * barcode scanner reads. The names match ZXing's BarcodeFormat, which the scanner maps by name.
 */
package com.solralio.payment_sdk;

public enum ScannerBarcodeFormatEnum {
    EAN_8, EAN_13, UPC_A, UPC_E, CODE_39, CODE_93, CODE_128, ITF, CODABAR,
    QR_CODE, DATA_MATRIX, PDF_417, AZTEC,
    /** A code of a symbology that has no name here. */
    UNKNOWN
}
