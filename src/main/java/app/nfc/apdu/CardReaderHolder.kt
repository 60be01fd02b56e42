/*
 * Process-wide slot for the current driver and a weak reference to the app Context; reader and
 * cardReader read the same field, and the weak reference does not keep the Context alive.
 */
package app.nfc.apdu

import android.content.Context
import java.lang.ref.WeakReference

/**
 * 当前读卡驱动与应用 Context
 */
object CardReaderHolder {
    @JvmField
    var reader: CardReader? = null

    val cardReader: CardReader? get() = reader

    val holder: CardReaderHolder get() = this

    var appContextRef: WeakReference<Context> = WeakReference(null)
}
