/*
 * Scans camera frames for barcodes with ZXing by cropping each frame's luminance to a centered
 * square and sending it to one decoding coroutine per format group and angle. onSetup must run
 * first. It starts a rotating coroutine for each non-normal angle and a decoder, each with its own
 * MultiFormatReader, for every format group and angle, then starts processFrameLoop when any
 * decoder exists. onProcess feeds the normal-angle decoders and the rotators, and each rotator
 * forwards a rotated copy to the decoders of its angle. Decoded text leaves as QueueEntry values
 * on each decoder's output channel, and a counter in the frame's BufferHolder lets the last
 * decoder report timing and call onDone.
 */
package com.solralio.payment_sdk.scanner.barcode.zxing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Environment
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.solralio.payment_sdk.ScannerBarcodeFormatEnum
import com.solralio.payment_sdk.scanner.BufferHolder
import com.solralio.payment_sdk.scanner.QueueEntry
import com.solralio.payment_sdk.scanner.Rotation
import com.solralio.payment_sdk.scanner.SetupBarcodeData
import com.solralio.payment_sdk.scanner.barcode.BarcodeProcessor
import com.solralio.payment_sdk.scanner.fromNanoToMillis
import com.solralio.payment_sdk.scanner.prefs
import com.solralio.platform.LogLevel
import com.solralio.platform.logger.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ZxingBarcodeProcessor : BarcodeProcessor() {
    companion object {
        internal const val TAG = "ZxingBarcodeProcessor"
        private const val USE_B_W = false
        private const val USE_MAX_CONTRAST = false
    }

    /**
     * One holder per non-normal rotation. Each pairs a rotating coroutine's input channel with its
     * job. onSetup fills the list and onShutdown clears it.
     */
    private val rotateChannelHolders = arrayListOf<RotateChannelHolder>()
    /**
     * One holder per decoder. Product and industrial formats get one per supported rotation and
     * alternate formats only a normal one, so with scanningOrientations 45 and all groups
     * non-empty there are 4 + 4 + 1 = 9.
     */
    private val processChannelHolders = arrayListOf<ProcessChannelHolder>()

    internal val receiverChannels get() = processChannelHolders.map { it.receiveChannel }
    private val processChannels get() = processChannelHolders.map { it.processChannel }
    private val rotateChannels get() = rotateChannelHolders.map { it.rotateChannel }
    private val rotateReceiveChannels get() = rotateChannelHolders.map { it.receiveChannel }

    /**
     * Lets onShutdown cancel and await processFrameLoop; stays null when no decoder was set up.
     */
    private var processFrame: Deferred<Unit>? = null
    /**
     * Callback of the latest onProcess call, overwritten per frame and invoked by the decoder that
     * finishes a frame last.
     */
    private var onDoneCb : (() -> Unit)? = null

    override fun onSetup(setupData: SetupBarcodeData) {
        // The normal angle needs no rotator because onProcess feeds those decoders directly.
        getSupportedRotations().forEach { rotation ->
            if (rotation != Rotation.NORMAL) {
                // A Channel with no capacity is a rendezvous channel, so each send to a rotator
                // suspends until it takes the frame.
                val channel = Channel<BufferHolder>()
                val job = rotateBuffer(channel, rotation)
                rotateChannelHolders.add(RotateChannelHolder(channel, job, rotation))
            }
        }

        with(prefs) {
            // create top processors
            if (productFormats.isNotEmpty()) {
                setupProcessingChannel(productFormats, true)
            }
            if (industrialFormats.isNotEmpty()) {
                setupProcessingChannel(industrialFormats, true)
            }
            if (alternateFormats.isNotEmpty()) {
                setupProcessingChannel(alternateFormats, false)
            }
        }

        if (receiverChannels.isNotEmpty()) {
            processFrame = GlobalScope.async {
                processFrameLoop()
            }
        }
    }

    /**
     * An angle with no decoders, such as any non-normal angle when only alternate formats are set,
     * yields an empty list.
     */
    private fun getProcessChannels(rotation: Rotation) : List<Channel<BufferHolder>> {
        return processChannelHolders.filter {
            it.rotation == rotation
        }.map {
            it.processChannel
        }
    }

    override fun onShutdown() {
        // Cancels every channel so decoders and rotators stop consuming, then blocks the caller
        // until processFrameLoop has finished cancelling.
        runBlocking {
            processChannels.forEach {
                it.cancel()
            }
            receiverChannels.forEach {
                it.cancel()
            }
            rotateChannels.forEach {
                it.cancel()
            }
            rotateReceiveChannels.forEach {
                it.cancel()
            }

            processFrame?.cancelAndJoin()
        }

        rotateChannelHolders.clear()
        processChannelHolders.clear()
    }

    override fun onProcess(buffer: ByteArray, width: Int, height: Int, onDone: () -> Unit) {
        // Without decoders the frame is reported at once with zero time, so the caller is not left
        // waiting.
        if (processChannelHolders.isEmpty()) {
            setupBarcodeData?.onProcessFrame?.invoke(0) // notify UI
            onDone()
            return
        }
        onDoneCb = onDone

        // The buffer is read as a row-major luminance plane of width by height bytes. For 640 by
        // 480 the crop is Rect(80, 0, 560, 480), so each of rows 0 to 479 copies 480 bytes from
        // index row * 640 + 80.
        val crop = getCropRect(width, height)
        val cropBuffer = ByteArray(crop.width() * crop.height())
        var offset = 0
        for (i in crop.top until crop.bottom) {
            System.arraycopy(
                buffer,
                i * width + crop.left,
                cropBuffer,
                offset,
                crop.width()
            )
            offset += crop.width()
        }

        // Sends run off the caller's thread because each rendezvous send suspends until its
        // consumer is free.
        GlobalScope.launch {
            // Each decoder of any angle decrements this once per frame, so with 9 decoders the
            // ninth decrement reaches zero.
            val countBuffer = AtomicInteger(processChannels.size)
            // The crop is passed both as the buffer to decode and as the copy that the 90 degree
            // rotator reads.
            val holder = BufferHolder(cropBuffer, crop.width(), crop.height(), Rotation.NORMAL, countBuffer, cropBuffer,
                    fromNanoToMillis(System.nanoTime())
            )

            // send straight to the processors without rotation
            getProcessChannels(Rotation.NORMAL).forEach {
                it.send(holder)
            }

            // send buffer to the rotators
            rotateChannels.forEach {
                it.send(holder)
            }
        }
    }

    /**
     * allowAllAngles decides whether the group gets a decoder for every supported rotation or only
     * the normal one.
     */
    private fun setupProcessingChannel(barcodeTypes: List<ScannerBarcodeFormatEnum>, allowAllAngles: Boolean) {
        val hints: MutableMap<DecodeHintType, Any> = HashMap()
        val zxingBarcodeType = transposeBarcodeToZxingBarcode(barcodeTypes)
        // When no format maps to a ZXing format, no decoder is created and the group is only
        // logged.
        if (zxingBarcodeType.isNotEmpty()) {
            hints[DecodeHintType.POSSIBLE_FORMATS] = zxingBarcodeType
            hints[DecodeHintType.CHARACTER_SET] = "UTF-8"

            getSupportedRotations().forEach {
                if (allowAllAngles.not() && it != Rotation.NORMAL) {
                    return@forEach
                }

                // A reader per decoder means decodeWithState and reset never run on one reader
                // from two coroutines; decodeWithState reuses the hints stored by setHints.
                val reader = MultiFormatReader()
                reader.setHints(hints)

                val channel = Channel<BufferHolder>()

                val job = handleBuffer(channel, reader)
                processChannelHolders.add(ProcessChannelHolder(channel, job, it))
                Logger.log(LogLevel.LOG_DEBUG, "${TAG}Setup barcode processing channel for:$barcodeTypes for $it")
            }
        } else {
            Logger.log(LogLevel.LOG_DEBUG, "${TAG}Unsupported symbologies:$barcodeTypes")
        }
    }

    /**
     * Emits a QueueEntry on the returned channel for each decoded frame; produce's send suspends
     * until the entry is read.
     */
    private fun handleBuffer(channel: ReceiveChannel<BufferHolder>, reader: MultiFormatReader): ReceiveChannel<QueueEntry> {
        return GlobalScope.produce {
            channel.consumeEach {
                // extract buffer
                val data = it.buffer

                // No crop offset is applied because the plane arrives already cropped to exactly
                // width by height bytes.
                val source = PlanarYUVLuminanceSource(data, it.width, it.height, 0, 0, it.width, it.height, false)

                // use HybridBinarizer
                val binarizer = HybridBinarizer(source)
                val bitmap = BinaryBitmap(binarizer)

                var result : Result? = null
                // A ReaderException means nothing readable was found, which counts as no result.
                // reset runs in every case so the next frame starts clean.
                try {
                    result = reader.decodeWithState(bitmap)
                } catch (ex: ReaderException) {
                    result = null
                } finally {
                    reader.reset()
                }

                if (result != null) {
                    val rawResult = result.text
                    Logger.log(LogLevel.LOG_DEBUG, "${TAG}rawResult:$rawResult found for ${it.rotation}")

                    val barcodeFormat = result.barcodeFormat
                    val mappedBarcodeType = barcodeFormat.getBarcodeFormatFromZxingFormat()
                    val entry = QueueEntry(rawResult, mappedBarcodeType,
                            it.startTime,
                            fromNanoToMillis(System.nanoTime())
                    )
                    send(entry)
                }

                // the last processor of a frame reports completion
                if (it.count.decrementAndGet() == 0) {
                    // The value is the milliseconds from capture until the last decoder finished.
                    setupBarcodeData?.onProcessFrame?.invoke(fromNanoToMillis(System.nanoTime()) - it.startTime) // notify UI
                    onDoneCb?.invoke()
                }
            }
        }
    }

    // rotates a luminance plane 90 degrees clockwise
    private fun rotateCW(data: ByteArray, imageWidth: Int, imageHeight: Int, yuv: ByteArray) {
        // Output row x is source column x read bottom to top, so the output is imageHeight wide. A
        // 2 wide, 3 tall source with rows ab, cd, ef gives rows eca and fdb.
        var i = 0
        for (x in 0 until imageWidth) {
            for (y in imageHeight - 1 downTo 0) {
                yuv[i] = data[y * imageWidth + x]
                i++
            }
        }
    }

    private fun rotateBuffer(channel: ReceiveChannel<BufferHolder>, rotation: Rotation) : Job {
        return GlobalScope.launch {

            // Sizes are fixed once from the setup frame size, so frames given to onProcess are
            // expected to match it, and setupBarcodeData must be non-null when this coroutine
            // starts.
            val cropRotate = getCropRect(setupBarcodeData!!.size.width, setupBarcodeData!!.size.height)
            val rotateWidth : Int = cropRotate.width()
            val rotateHeight : Int = cropRotate.height()
            val size = rotateWidth * rotateHeight
            val rotateResult = ByteArray(size)

            val is90 = rotation == Rotation.ROT_90

            // Only angles other than 90 need bitmaps and a matrix, because they rotate through an
            // Android Canvas; 90 degrees is a plain index remap.
            var bmpDecode: Bitmap? = if (is90) null else Bitmap.createBitmap(rotateWidth, rotateHeight, Bitmap.Config.ARGB_8888)
            var myPixelsDecode: IntArray? = if (is90) null else IntArray(size)
            // Positive Matrix angles turn clockwise on screen, so the negated angle turns the
            // image rotation.value degrees the other way about the square's center.
            val matrix: Matrix? = if (is90) null else Matrix().apply {
                postRotate(-rotation.value.toFloat(), rotateWidth / 2f, rotateHeight / 2f)
            }

            var bmpRotate = if (is90) null else Bitmap.createBitmap(rotateWidth, rotateHeight, Bitmap.Config.ARGB_8888)
            var canvas = if (is90) null else bmpRotate?.let { Canvas(it) }
            var bmpEncode = Bitmap.createBitmap(rotateHeight, rotateWidth, Bitmap.Config.ARGB_8888)

            var myPixelsEncode: IntArray = IntArray(size)
            channel.consumeEach {
                if (is90) {
                    // Reads releaseBuffer, the unrotated crop, and swaps width and height in the
                    // new holder.
                    rotateCW(it.releaseBuffer, it.width, it.height, rotateResult)
                    val holder = it.copy(rotateResult, it.height, it.width, Rotation.ROT_90)
                    getProcessChannels(Rotation.ROT_90).forEach {
                        it.send(holder)
                    }
                } else {
                    // Luminance is copied into all three colour channels for the Canvas rotation
                    // and read back from the lowest one.
                    fromYuvToBw(myPixelsDecode!!, it.buffer!!, rotateWidth, rotateHeight)
                    bmpDecode?.setPixels(myPixelsDecode, 0 /* offset */, rotateWidth, 0, 0, rotateWidth, rotateHeight)

                    canvas!!.drawBitmap(bmpDecode!!, matrix!!, null)
                    bmpRotate?.getPixels(myPixelsDecode /* destination */, 0 /* offset */, rotateWidth, 0, 0, rotateWidth, rotateHeight)

                    fromBwToYuv(rotateResult, myPixelsDecode, rotateWidth, rotateHeight)

                    val holder = it.copy(rotateResult, rotateWidth, rotateHeight, rotation)
                    val processChannels = getProcessChannels(rotation)
                    processChannels.forEach {
                        it.send(holder)
                    }
                }
            }
        }
    }

    /**
     * Masking with 0xff reads each byte as 0 to 255. 65793 is 0x010101, so y = 200 gives grey
     * 0xFFC8C8C8.
     */
    private fun fromYuvToBw(outRgb: IntArray, yuv: ByteArray, width: Int, height: Int) {
        val frameSize = width * height
        for (j in 0 until frameSize) {
            val y = yuv[j].toInt() and 0xff
            outRgb[j] = (0xff shl 24) or (y * 65793)
        }
    }

    /**
     * Takes the low byte, the blue channel, as luminance; values above 127 become negative bytes
     * with the same bits.
     */
    private fun fromBwToYuv(outYuv: ByteArray, outRgb: IntArray, width: Int, height: Int) {
        val frameSize = width * height
        for (j in 0 until frameSize) {
            val y = outRgb[j] and 0xff
            outYuv[j] = (y.toByte())
        }
    }

    /**
     * Compresses to JPEG at quality 95 in memory, writes the bytes to the named file at the
     * external storage root and returns its absolute path.
     */
    private fun writeToFile(bitmap: Bitmap, name: String): String {
        val file = File(Environment.getExternalStorageDirectory(), name)
        file.createNewFile()
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos)
        val bitmapData = bos.toByteArray()

        // write the bytes in file
        val fos = FileOutputStream(file)
        fos.write(bitmapData)
        fos.flush()
        fos.close()

        return file.absolutePath
    }

    // centered square with the side of the shorter frame dimension
    private fun getCropRect(width : Int, height : Int) : Rect {
        // For 640 by 480 the side is 480, left 80 and top 0; an odd difference such as 641 by 480
        // rounds left down to 80.
        val eventualSize = min(width, height)
        val left = ((width - eventualSize) / 2.0f).toInt()
        val top = ((height - eventualSize) / 2.0f).toInt()

        return Rect(left, top, left + eventualSize, top + eventualSize)
    }
    private fun getSupportedRotations(): List<Rotation> {
        // Treats the preference as a step in degrees. Any value other than 90, 45 or 30 falls back
        // to the 90 degree set.
        return when (prefs.scanningOrientations) {
            90 -> listOf(Rotation.NORMAL, Rotation.ROT_90)
            45 -> listOf(Rotation.NORMAL, Rotation.ROT_45, Rotation.ROT_90, Rotation.ROT_135)
            30 -> listOf(Rotation.NORMAL, Rotation.ROT_30, Rotation.ROT_60, Rotation.ROT_90, Rotation.ROT_120, Rotation.ROT_150)
            else -> listOf(Rotation.NORMAL, Rotation.ROT_90)
        }
    }
}
