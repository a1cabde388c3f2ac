/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the scanner's frame and
 * result types, its preferences and its time helper, as the barcode processors use them.
 */
package com.solralio.payment_sdk.scanner

import android.util.Size
import com.solralio.payment_sdk.ScannerBarcodeFormatEnum
import com.solralio.payment_sdk.ScannerBarcodeFormatEnum.*
import java.util.concurrent.atomic.AtomicInteger

/** Angles by which a frame is turned before it is decoded. */
enum class Rotation(val value: Int) {
    NORMAL(0), ROT_30(30), ROT_45(45), ROT_60(60), ROT_90(90), ROT_120(120), ROT_135(135), ROT_150(150)
}

/**
 * A luminance frame on its way to the decoders: [count] is shared by every copy of the frame and
 * counts the decoders that have still to try it.
 */
data class BufferHolder(
    val buffer: ByteArray,
    val width: Int,
    val height: Int,
    val rotation: Rotation,
    val count: AtomicInteger,
    val releaseBuffer: ByteArray,
    val startTime: Long
)

/** A decoded code, with the times at which its frame came in and it was read. */
data class QueueEntry(val text: String, val format: ScannerBarcodeFormatEnum, val startTime: Long, val endTime: Long)

/**
 * What a processor is set up with: the camera's frame [size], a call with each frame's processing
 * time, and one with each decoded code.
 */
class SetupBarcodeData(
    val size: Size,
    val onProcessFrame: ((Long) -> Unit)?,
    val onBarcode: ((QueueEntry) -> Unit)?
)

/** The symbologies to look for and the angles to try (90, 45 or 30 degree steps). */
class ScannerPreferences {
    var productFormats: List<ScannerBarcodeFormatEnum> = listOf(EAN_13, EAN_8, UPC_A, UPC_E)
    var industrialFormats: List<ScannerBarcodeFormatEnum> = listOf(CODE_128, CODE_39, CODE_93, ITF, CODABAR)
    var alternateFormats: List<ScannerBarcodeFormatEnum> = listOf(QR_CODE, DATA_MATRIX, PDF_417, AZTEC)
    var scanningOrientations: Int = 90
}

val prefs = ScannerPreferences()

fun fromNanoToMillis(nanos: Long): Long = nanos / 1_000_000
