/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the base of its barcode
 * processors. setup keeps the data that the processor reads and then sets the processor up.
 */
package com.solralio.payment_sdk.scanner.barcode

import com.solralio.payment_sdk.scanner.SetupBarcodeData

abstract class BarcodeProcessor {
    var setupBarcodeData: SetupBarcodeData? = null
        private set

    fun setup(setupData: SetupBarcodeData) {
        setupBarcodeData = setupData
        onSetup(setupData)
    }

    abstract fun onSetup(setupData: SetupBarcodeData)

    abstract fun onShutdown()

    /** Decodes one luminance frame of [width] x [height]; [onDone] is called once it is done. */
    abstract fun onProcess(buffer: ByteArray, width: Int, height: Int, onDone: () -> Unit)
}
