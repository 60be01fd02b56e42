/*
 * Only logs: it takes the tag from the intent and writes the action and the tag's tech list,
 * passing nothing to the listener. An intent without a tag logs null in place of the list.
 */
package app.nfc.apdu

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.LogUtils

/**
 * NFC 标签分发：在驱动处理 intent 之前记录标签的 id 与技术类型；标签由驱动自己读取
 */
object ReadCardDispatcher {
    fun dispatch(context: Context, intent: Intent, listener: ReadCardListener) {
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        LogUtils.i("readcard", "NFC标签分发：" + intent.action + " " + tag?.techList?.joinToString())
    }
}
