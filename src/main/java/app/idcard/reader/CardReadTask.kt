/*
 * Runs one card-read attempt. It gets the card UID from an already received frame or by querying
 * the reader, reports each stage through the shared SerialReadCard session, and then either
 * answers from cached card data or hands the session to SocketManager.connect2. All state it reads
 * and changes lives on that session. Every exit except the socket hand-off ends by calling
 * onRetryRead or setting finished.
 */
package app.idcard.reader

import android.os.SystemClock
import app.http.util.SocketManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

class CardReadTask(private val session: SerialReadCard, private val frame: ByteArray?) : Runnable {
    override fun run() {
        try {
            val uidReader: ByteArray?
            if (frame != null) {
                // Bytes 3..10 of the frame are the 8-byte UID, and everything from index 11 on is
                // kept as pending data. A frame shorter than 11 bytes throws and lands in the
                // catch block.
                uidReader = frame.copyOfRange(3, 11)
                session.pendingDn = frame.copyOfRange(11, frame.size)
                // An all-zero tail is treated as no pending data.
                if (BytesUtils.isByteArrayAllZero(session.pendingDn)) {
                    session.pendingDn = byteArrayOf()
                }
            } else {
                uidReader = IdCardReader.instance.sendCommandAndParse(NFcCmd.CMD_READ_UUID).second
                session.pendingDn = byteArrayOf()
            }
            // Only an 8-byte UID counts. A failed or short reply reports failure and always calls
            // onRetryRead, whatever keepReading is.
            if (uidReader == null || uidReader.size != 8) {
                session.notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                session.onRetryRead()
                return
            }
            session.uuid = BytesUtils.bytesToHexString(uidReader)
            Constant.count = 0
            LogUtils.i("readcard", "寻卡成功UID：${session.uuid}")
            // startTime is taken before the cache check, so distime below measures from the moment
            // the UID was found.
            session.startTime = SystemClock.elapsedRealtime()
            session.notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            session.notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
            // When local caching is on and the stored data belongs to the same UID, success is
            // reported without any socket connection.
            if (Constant.isOpenLocalCache && session.idCardData?.uuid == session.uuid) {
                session.lastReadTime = SystemClock.elapsedRealtime()
                session.idCardData?.distime = SystemClock.elapsedRealtime() - session.startTime
                session.notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                session.handler.sendEmptyMessage(1001)
                // Without keepReading the session restarts reading; with it, the session is only
                // marked finished.
                if (!session.keepReading) {
                    session.onRetryRead()
                } else {
                    session.finished = true
                }
                return
            }
            session.idCardData = null
            // retryCount is only incremented here and never reset in this task. For example, at 3
            // it becomes 4 and connects, and the next run fails.
            if (session.retryCount > 3) {
                LogUtils.i("readcard", "任务失败")
                session.notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败${StatusCode.SOCKET_SYS_CODE.code}")
                if (!session.keepReading) {
                    session.onRetryRead()
                } else {
                    session.finished = true
                }
                return
            } else {
                session.retryCount++
            }
            LogUtils.i("readcard", "socket开启")
            SocketManager.connect2(session)
        } catch (e: Exception) {
            session.notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            LogUtils.e("readcard", "未知异常${e.message}")
            if (!session.keepReading) {
                session.onRetryRead()
            } else {
                session.finished = true
            }
        }
    }
}
