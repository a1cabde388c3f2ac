/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the channel holders and
 * format mapping of its ZXing processor, and the loop that hands the decoded codes on.
 */
package com.solralio.payment_sdk.scanner.barcode.zxing

import com.google.zxing.BarcodeFormat
import com.solralio.payment_sdk.ScannerBarcodeFormatEnum
import com.solralio.payment_sdk.scanner.BufferHolder
import com.solralio.payment_sdk.scanner.QueueEntry
import com.solralio.payment_sdk.scanner.Rotation
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** A rotator: the channel that takes frames in and the job that turns them. */
internal class RotateChannelHolder(val rotateChannel: Channel<BufferHolder>, val receiveChannel: Job, val rotation: Rotation)

/** A decoder: the channel that takes frames in and the one that gives its codes out. */
internal class ProcessChannelHolder(
    val processChannel: Channel<BufferHolder>,
    val receiveChannel: ReceiveChannel<QueueEntry>,
    val rotation: Rotation
)

/** The ZXing formats of the given symbologies; those that ZXing doesn't read are left out. */
internal fun transposeBarcodeToZxingBarcode(barcodeTypes: List<ScannerBarcodeFormatEnum>): List<BarcodeFormat> =
    barcodeTypes.mapNotNull { type -> BarcodeFormat.values().firstOrNull { it.name == type.name } }

internal fun BarcodeFormat.getBarcodeFormatFromZxingFormat(): ScannerBarcodeFormatEnum =
    ScannerBarcodeFormatEnum.values().firstOrNull { it.name == name } ?: ScannerBarcodeFormatEnum.UNKNOWN

/** Hands each code that a decoder finds to the scanner, until the decoders' channels close. */
internal suspend fun ZxingBarcodeProcessor.processFrameLoop() = coroutineScope {
    receiverChannels.forEach { channel ->
        launch { channel.consumeEach { setupBarcodeData?.onBarcode?.invoke(it) } }
    }
}
