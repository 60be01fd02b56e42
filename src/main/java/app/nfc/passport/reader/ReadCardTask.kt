/*
 * Runnable that startReadTask submits; it either completes a read from cached passport data or
 * starts a network read. When showProgress is false, it first sends the find-card start, find-card
 * success and read-start statuses. If the local cache is on and the stored passportData matches
 * the requested document number and both dates, it sets the duration, reports success, posts
 * message 1001 and marks the manager stopped. Otherwise it clears passportData and calls connect2.
 * Any exception is reported as a failure and logged.
 */
package app.nfc.passport.reader

import android.os.SystemClock
import app.http.util.SocketManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.utils.LogUtils

class ReadCardTask(
    val manager: NfcPassportManager,
    val showProgress: Boolean
) : Runnable {


    override fun run() {
        try {
            if (!showProgress) {
                manager.notifyStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                manager.notifyStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                manager.notifyStatus(StatusCode.READCARD_START.code, "读卡中...")
            }

            // Reuse the cached result when the same document is read again
            if (Constant.isOpenLocalCache) {
                // A cache hit needs all three fields to match.
                if (manager.passportData?.documentNumber == manager.documentNumber &&
                    manager.passportData?.dateOfBirth == manager.dateOfBirth &&
                    manager.passportData?.dateOfExpiry == manager.dateOfExpiry
                ) {
                    // For example, a start time of 5000 ms and a current time of 5800 ms give a
                    // duration of 800.
                    manager.passportData?.duration = SystemClock.elapsedRealtime() - manager.startTime
                    manager.notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    manager.mainHandler.sendEmptyMessage(1001)
                    manager.stopped = true
                    return
                }
            }

            // Clearing passportData stops the earlier document's data from being kept once a fresh
            // read starts.
            manager.passportData = null

            LogUtils.i(manager.TAG, "socket开启")
            SocketManager.instance.connect2(manager)

        } catch (e: Exception) {
            manager.notifyStatus(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            LogUtils.e(manager.TAG, "未知异常${e.message}")
        }
    }


}
