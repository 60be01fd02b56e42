// Stand-in for the vendor's passport-reading library TalvaDexUtil (not served). The reading itself is
// handed to jmrtd: basic access control with the MRZ fields, then DG1 (and DG2 with the photo) are read.
package com.vallerex.talvadex

import android.content.Context
import com.vallerex.bean.TalvaDexData
import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

object TalvaDexUtil {
    interface LogCallback {
        fun onLog(msg: String)
    }

    interface TaskCallback {
        fun onSuccess(data: TalvaDexData)

        fun onFailure(msg: String)
    }

    private var logCallback: LogCallback? = null

    fun setLogCallback(callback: LogCallback) {
        logCallback = callback
    }

    fun startReadTask(
        context: Context,
        service: CardService,
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String,
        readPhoto: Boolean,
        maxBlockSize: Int,
        callback: TaskCallback
    ) {
        Thread {
            val start = System.currentTimeMillis()
            try {
                // 模块的帧只有一个字节的长度：按 jmrtd 的默认块长读，安全报文的应答才放得下
                val blockSize = minOf(maxBlockSize, PassportService.DEFAULT_MAX_BLOCKSIZE)
                val passport = PassportService(service, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, blockSize, false, false)
                passport.open()
                passport.sendSelectApplet(false)
                passport.doBAC(BACKey(documentNumber, dateOfBirth, dateOfExpiry))
                logCallback?.onLog("BAC ok")
                val mrz = DG1File(passport.getInputStream(PassportService.EF_DG1)).mrzInfo
                val face = if (readPhoto) {
                    DG2File(passport.getInputStream(PassportService.EF_DG2)).faceInfos.firstOrNull()
                        ?.faceImageInfos?.firstOrNull()?.imageInputStream?.readBytes()
                } else null
                callback.onSuccess(
                    TalvaDexData(
                        mrz.documentCode, mrz.primaryIdentifier, mrz.secondaryIdentifier,
                        mrz.gender.toString(),
                        mrz.dateOfBirth, mrz.nationality, mrz.dateOfExpiry, mrz.documentNumber, mrz.issuingState,
                        false, false, System.currentTimeMillis() - start, mrz.personalNumber,
                        faceImage = face
                    )
                )
            } catch (e: Exception) {
                logCallback?.onLog("read failed: " + e.message)
                callback.onFailure(e.message ?: "read failed")
            } finally {
                service.close()
            }
        }.start()
    }
}
