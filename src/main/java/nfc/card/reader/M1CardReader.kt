/*
 * Performs MIFARE Classic block reads, block writes and sector-key changes on the tag delivered in
 * an NFC intent, and stores network and identity settings for the reader. Each public entry point
 * stores the listener and intent, then calls m1 with a mode: 0 for readCardByBytes, 1 for
 * readCardWithFlow, 2 for readCardWithMode. m1 takes the tag from the stored intent and
 * authenticates the requested sector. It then runs the chosen operation inside an RxLifeScope
 * launch that connects the card first and closes it afterwards. Progress and results go to the
 * shared listener through notifyReadState, and readCardStop clears that listener.
 */
package nfc.card.reader

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.text.TextUtils

import app.nfc.apdu.ReadCardBase
import app.http.util.SocketManager

import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils

class M1CardReader : ReadCardBase(), SocketDataListener {


    /**
     * The type is global state in Constant, so creating any instance switches the shared read type
     * to NFC_M1.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.NFC_M1
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, sourceport: Int, initListener: InitListener) {


        val deviceId = DevicesUtils.getDeviceId(context)

        // An empty device id yields ININ_FAILE, and none of the settings below are stored.
        val state = if (TextUtils.isEmpty(deviceId)) {
            StatusCode.ININ_FAILE
        } else {

            // Both a non-empty ip and a non-zero port are needed to overwrite the address;
            // otherwise the previously stored address stays in effect.
            if (ip.isNotEmpty() && sourceport != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = sourceport

                SpManager.serviceIp = ip
                SpManager.servicePort = sourceport
            }
            SpManager.token = ""


            // The identity joins the app id and device id around a fixed middle part; appid "a1"
            // with device "d9" gives "a1&nfc&d9".
            Constant.SNH = "$appid&nfc&$deviceId"

            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId

            StatusCode.ININ_OK
        }

        initListener.onResponse(state.code)
    }

    override fun readCardByBytes(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener

        // The listener is assigned before this check so that the failure can still be reported to
        // it.
        if (intent == null) {

            notifyReadState(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }

        this.intent = intent

        m1(byteArray, 0)

    }


    /**
     * Expects byteArray laid out as byte 0 sector, byte 1 key type, bytes 2 to 7 the six-byte key
     * and byte 8 block index within the sector; mode 1 takes its data from byte 9 onward, and mode
     * 2 takes the new key from bytes 8 to 13. Failures before the launch are caught by the outer
     * try, and failures inside it go to the second lambda.
     */
    fun m1(byteArray: ByteArray?, m1type: Int) {

        try {


            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)

            val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            val techList = tag?.techList

            val techJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            LogUtils.i(this.tag, "NFC标签： " + techJson)

            // Only tags listing the MifareClassic technology are handled; any other tag, including
            // a missing one, is reported as an unsupported card.
            if (techList != null && techList.contains("android.nfc.tech.MifareClassic")) {
                val mifareClassic = MifareClassic.get(tag)

                RxLifeScope().launch({


                    val area = byteArray!![0]
                    val keytype = byteArray[1]
                    val keyarr = byteArray.copyOfRange(2, 8)
                    val index = byteArray[8]

                    LogUtils.i(this@M1CardReader.tag, "扇区索引：$area，块索引：$index，秘钥类型：$keytype")

                    // Key type 0 authenticates with key A, and any other value uses key B.
                    val isOK = if (keytype.toInt() == 0) {
                        mifareClassic.authenticateSectorWithKeyA(area.toInt(), keyarr)
                    } else {
                        mifareClassic.authenticateSectorWithKeyB(area.toInt(), keyarr)
                    }

                    // A failed authentication sends two notifications, the specific password
                    // failure and then the generic failure, and performs no read or write.
                    if (!isOK) {
                        notifyReadState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                        notifyReadState(StatusCode.READCARD_FAILE.code, "M1卡认证失败")
                        return@launch
                    }

                    when (m1type) {
                        0 -> {
                            notifyReadState(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)


                            // The block index is relative to the sector, so sector 2 (first block
                            // 8) with index 1 reads absolute block 9.
                            val pos = index + mifareClassic.sectorToBlock(area.toInt())
                            val bs = mifareClassic.readBlock(pos)

                            // Only the read result is posted through the handler; the other
                            // notifications in this block are sent directly from the launched
                            // code.
                            handler.post {
                                notifyReadState(StatusCode.READCARD_SUCCESS.code, BytesUtils.bytesToHexString(bs))
                            }

                        }
                        1 -> {
                            notifyReadState(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)

                            val pos = index + mifareClassic.sectorToBlock(area.toInt())

                            // Short data is zero-padded to a full 16-byte block, so 5 data bytes
                            // become 5 bytes followed by 11 zeros.
                            var wBytes = byteArray.copyOfRange(9, byteArray.size)

                            if (wBytes.size < 16) {
                                val t = ByteArray(16)
                                System.arraycopy(wBytes, 0, t, 0, wBytes.size)
                                wBytes = t
                            }

                            mifareClassic.writeBlock(pos, wBytes)

                            notifyReadState(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "M1卡写卡成功")
                        }
                        2 ->{
                            notifyReadState(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)

                            // 修改扇区尾块：新密钥替换A或B密钥，保留控制位
                            val bs =byteArray.copyOfRange(8, 14)


                            // The trailer is the sector's last block, so sector 1 (first block 4,
                            // 4 blocks) gives block 7, and a 16-block sector on a 4K card ends 15
                            // blocks after its first.
                            val startPosition = mifareClassic.sectorToBlock(area.toInt()) + mifareClassic.getBlockCountInSector(area.toInt()) - 1

                            val controlBytes = mifareClassic.readBlock(startPosition)

                            val rs = ByteArray(16)

                            // The trailer holds key A in bytes 0 to 5, access bits in bytes 6 to 9
                            // and key B in bytes 10 to 15; the new key replaces the slot chosen by
                            // the key type, and the other slot is copied from the block just read.
                            if(keytype.toInt()==0){

                                System.arraycopy(bs,0,rs,0,6)
                                System.arraycopy(controlBytes,10,rs,10,6)


                            }else{
                                System.arraycopy(controlBytes,0,rs,0,6)
                                System.arraycopy(bs,0,rs,10,6)
                            }

                            // Copying the current access bits unchanged keeps the sector's
                            // permissions as they were.
                            System.arraycopy(controlBytes, 6, rs,6,4)

                            mifareClassic.writeBlock(startPosition, rs)

                            notifyReadState(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "M1卡改密成功")
                        }
                        else ->{
                            // Any mode other than 0, 1 or 2 is reported as unsupported, although
                            // authentication has already run.
                            notifyReadState(StatusCode.READCARD_FAILE.code, "暂不支持该操作")
                        }
                    }



                }, {

                    // Exceptions from the card calls, such as readBlock or writeBlock, arrive here
                    // and are reported as an M1 error, followed by a generic failure with the same
                    // message.
                    notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg+it.message)
                    notifyReadState(StatusCode.READCARD_FAILE.code, "读卡异常："+it.message)

                }, {
                    // 开始前连接卡片
                    mifareClassic.connect()
                }, {
                    // 结束后关闭连接
                    mifareClassic.close()
                })

            } else {
                notifyReadState(StatusCode.READCARD_FAILE.code, "M1卡操作不支持的类型卡")
            }
        } catch (e: Exception) {
            // This catches failures while the intent's tag is being inspected before the launch.
            notifyReadState(StatusCode.READCARD_FAILE.code, "M1卡操作失败," + e.message)
        }
    }


    /**
     * Mode 2 changes one key in the sector trailer.
     */
    override fun readCardWithMode(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener
        if (intent == null) {

            notifyReadState(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }
        this.intent = intent

        m1(byteArray, 2)

    }

    /**
     * Marks the reader finished, closes the socket, cancels a pending read future and drops the
     * listener, so later notifyReadState calls have no listener to reach.
     */
    override fun readCardStop() {
        LogUtils.i(this.tag, "读卡关闭")
        finished = true
        SocketManager.close()

        if (readFuture != null && !readFuture!!.isDone) {
            readFuture!!.cancel(true)

        }

        listener = null


    }

    /**
     * Mode 1 writes the data that starts at byte 9 into the addressed block.
     */
    override fun readCardWithFlow(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener

        if (intent == null) {

            notifyReadState(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }

        this.intent = intent

        m1(byteArray, 1)
    }


}
