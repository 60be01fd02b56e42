/*
 * Reads a card from an NFC intent, choosing the path by the tag's technology list. NfcB tags go
 * through a network exchange that can restart itself. startReadCardWithIntent resets state and
 * calls onReadFinished(false); that reads the UUID on the executor and opens the socket with this
 * reader as listener. onSocketReady sends dn data to the server, onRepSocketData and
 * onSocketDataStage3 pass server bytes to the tag and tag replies back, and readSqBlock fills
 * sqData3–6. Most tag or server errors call onReadFinished(true), which restarts the exchange
 * without re-reading the UUID. IsoDep tags are offered to the enabled scanners instead, and all
 * other tags report their id.
 */
package nfc.card.reader

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.SystemClock
import android.text.TextUtils
import app.nfc.apdu.ReadCardBase
import app.nfc.apdu.ReadCardDispatcher
import card.seid.iso.CardReader
import card.seid.iso.LctCardScanner
import app.nfc.apdu.reader.scanner.SbCardScanner
import app.http.util.SocketManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 本地nfc读卡
 */
class NfcCardReader : ReadCardBase(), SocketDataListener {

    /**
     * Runs on each construction, so creating this reader sets the global read type that other code
     * reading Constant.READCARD_TYPE will see.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.NFC
    }

    /**
     * Clearing readData makes readSqBlock return or leave its loop at its next check. Cancelling
     * with interruption stops a queued or running onReadFinished task, and nulling the listener
     * drops the caller's callback reference.
     */
    override fun readCardStop() {
        finished = true
        readData = false
        SocketManager.close()
        readFuture?.let { if (!it.isDone) it.cancel(true) }
        listener = null
    }

    /**
     * ReadCardDispatcher.dispatch runs first, and then this class's own handling always runs on
     * the same intent and listener.
     */
    override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        ReadCardDispatcher.dispatch(context, intent, readCardListener)
        startReadCardWithIntent(context, readCardListener, intent)
    }

    /**
     * The checks run in order: an NfcB tag is handled and returns; an IsoDep tag is offered to
     * each enabled scanner; anything not consumed and not NfcB is reported as an IC card by its
     * id. Example: techList [IsoDep, NfcA] with no scanner enabled closes the IsoDep and then
     * reports the tag id with CARD_IC.
     */
    private fun startReadCardWithIntent(context: Context, readCardListener: ReadCardListener, intent: Intent) {
        var tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

        val techList = tag?.techList
        // The JSON is only used in the log line below, so a serialization failure just logs an
        // empty string.
        val techListJson = try {
            JsonUtils.gson.toJson(techList)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            ""
        }
        LogUtils.i(this.tag, "NFC标签： " + techListJson)
        if (null != techList && techList.contains("android.nfc.tech.NfcB")) {

            // The background task in onReadFinished reads the tag from this.intent, so the intent
            // must be stored before that call.
            this.listener = readCardListener
            this.intent = intent
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            try {
                finished = false
                lastCode = 0

                LogUtils.i(this.tag, "开启任务")
                if (!finished) {
                    // Clears the per-session values, including the retry counter that caps
                    // restarts. onReadFinished(false) then also clears dn, the sector blocks and
                    // the start time.
                    pendingCommand = ""
                    retryCount = 0
                    dn = ""
                    uuid = ""
                    onReadFinished(false)
                }
            } catch (e: Exception) {
                // Only the synchronous part of onReadFinished can throw here (cancel, close,
                // submit), because work inside the submitted task reports its own errors.
                SocketManager.close()
                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
            }

            return
        }


        if (null != techList && techList.contains(IsoDep::class.java.name)) {
            val isoDep = IsoDep.get(tag)
            // A scanner returns true when it handled the card, which ends the method. False falls
            // through to the next enabled type: LCT, then SB, then SIM, then bank.
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && LctCardScanner.readCard(isoDep, readCardListener)) {
                return
            }
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && SbCardScanner.readCard(isoDep, readCardListener)) {
                return
            }

            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_CMCC_SIM)) {
                // A successful select response to this APDU is what marks the card as the SIM
                // type; the command bytes are used as given.
                val selectCmd = "00A4040010D15600010180000000000004B0015200"

                //检测业务种类
                val cmdBytes = BytesUtils.hexStringToBytes(selectCmd)
                var isSuccess = false
                // Any exception here leaves isSuccess false, so the card moves on to the bank
                // check instead of failing.
                try {
                    if (!isoDep.isConnected) {
                        isoDep.connect()
                    }
                    isSuccess = CardReader.isSuccess(isoDep.transceive(cmdBytes))
                } catch (e: Exception) {
                }
                // Once the select succeeded, every branch below returns, so the bank path is never
                // tried for this card.
                if (isSuccess) {
                    isoDep?.let {
                        try {
                            if (!it.isConnected) {
                                it.connect()
                            }
                            // Empty arrays are written as "" rather than hex, so both keys are
                            // always present. An example result is {"cardInfo":"...","seid":""}
                            // with the CARD_SIM status code.
                            val cardInfo = CardReader.readCardData(it)
                            val seid = CardReader.readSeid(it)
                            val trStrObj = JSONObject()
                            if (cardInfo.isEmpty()) {
                                trStrObj.put("cardInfo", "")
                            } else {
                                trStrObj.put("cardInfo", BytesUtils.bytesToHex(cardInfo))
                            }
                            if (seid.isEmpty()) {
                                trStrObj.put("seid", "")
                            } else {
                                trStrObj.put("seid", BytesUtils.bytesToHex(seid))
                            }
                            val trStrObjStr = trStrObj.toString()
                            readCardListener.onReadICCardSuccess(trStrObjStr, StatusCode.CARD_CMCC_SIM.code)
                        } catch (e: Exception) {
                            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                        } finally {
                            // The IsoDep is closed whether the read succeeded or threw; a close
                            // error is only printed and does not change the result already
                            // reported.
                            try {
                                it.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                        return
                    }
                    readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                    return
                }
            }


            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)) {
                //银行卡
                val mPbocUtil = PBOCUtil(isoDep)
                // A non-negative pbocAppSelect result is taken as a selected bank application. The
                // method returns right away and leaves the IsoDep open, because the coroutine
                // below is still using it.
                if (mPbocUtil.pbocAppSelect() >= 0) {
                    RxLifeScope().launch {
                        val text = withContext(Dispatchers.IO) {
                            // The certificate map gets the transaction detail added under
                            // "transDetail" before the whole map is serialized to one JSON string.
                            val result = mPbocUtil.pbocCertificateNum()
                            val jiluMap = mPbocUtil.pbocGetTransDetail()
                            result.put("transDetail", jiluMap)
                            return@withContext try {
                                JsonUtils.gson.toJson(result)
                            } catch (e: Exception) {
                                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                ""
                            }
                        }

                        // An empty string from a serialization failure lands here and is reported
                        // as a read failure. Otherwise the success state is sent before the data.
                        if (text.isNullOrBlank()) {
                            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        } else {
                            readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                            readCardListener.onReadICCardSuccess(text, StatusCode.CARD_BANK.code)
                        }
                    }
                    return
                }
            }
            // Reached only when no enabled IsoDep scanner took the card; the connection is closed
            // before the IC fallback below.
            isoDep?.close()
        }

        if (null != techList && !techList.contains("android.nfc.tech.NfcB")) {
            //非NfcB芯片按IC卡处理
            val id = tag!!.id
            if (techList.contains("android.nfc.tech.NfcA")) {
                val nfcA = NfcA.get(tag)
                val result = NfcTransceiver.transceive(nfcA, NFcCmd.CMD_READ_UUID)
                LogUtils.i(this.tag, "A卡号： " + BytesUtils.bytesToHexString(result))
            }

            notifyReadState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            readCardListener.onReadICCardSuccess(BytesUtils.bytesToHexString(id), StatusCode.CARD_IC.code)
        }
    }

    /**
     * CMD_SectorDN and then CMD_READ_DN are each tried twice. If CMD_SectorDN fails both times,
     * the exchange restarts with no status message. A null or all-zero READ_DN answer sends a
     * retry notice and restarts. The hex result is kept in dn across retries, because dn is only
     * reset by onReadFinished(false).
     */
    override fun onSocketReady() {
        try {
            LogUtils.i(tag, "当前解码进度===========================dn===========================")
            var dnData = NfcTransceiver.transceiveWithActiveTag(NFcCmd.CMD_SectorDN)
            if (null == dnData) {
                dnData = NfcTransceiver.transceiveWithActiveTag(NFcCmd.CMD_SectorDN)
            }
            if (null == dnData) {
                onReadFinished(true)
                return
            }
            dnData = NfcTransceiver.transceiveWithActiveTag(NFcCmd.CMD_READ_DN)
            if (null == dnData) {
                dnData = NfcTransceiver.transceiveWithActiveTag(NFcCmd.CMD_READ_DN)
            }
            if (null == dnData || BytesUtils.isByteArrayAllZero(dnData)) {
                notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                onReadFinished(true)
                return
            }
            val dnDataStr = BytesUtils.bytesToHexString(dnData)
            // When the dn value changes between attempts, the cached sector blocks were read under
            // a different value and are dropped. When it matches, sqData3–6 survive the retry.
            if (dnDataStr != dn) {
                //清除之前数据
                sqData3 = null
                sqData4 = null
                sqData5 = null
                sqData6 = null
            }
            dn = dnDataStr
            LogUtils.i(tag, "dnData： $dn")

            // The dn bytes are wrapped with type -1 and kept in pendingCommand before sending, so
            // the base class can send the same command again.
            pendingCommand = ReadCardUtils.socketCmd(-1, dnData)
            sendPendingCommand()

        } catch (e: Exception) {
            LogUtils.e(tag, "服务器解码异常:1 ---> " + e.message)
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
        }
    }

    /**
     * 开始读卡
     *
     * @param isContinue 是否在当前任务中重试
     */
    override fun onReadFinished(isContinue: Boolean) {
        if (null != readFuture) {
            if (readFuture?.isDone == false) {
                readFuture?.cancel(true)
            }
        }
        SocketManager.close()
        if (!isContinue) {
            dn = ""
            // 记录开始时间
            startTime = SystemClock.elapsedRealtime()
        }
        readFuture = executor.submit(Runnable {
            try {
                if (!isContinue) {
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                    notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    // The UUID is first read after binding activeNfcB to the intent's tag. If that
                    // returns null, it is tried once more on whatever tag is currently active.
                    val nfcTag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                    val readNfcUuid = if (null == nfcTag) {
                        null
                    } else {
                        NfcTransceiver.activeNfcB = NfcB.get(nfcTag)
                        NfcTransceiver.transceiveWithActiveTag(NFcCmd.CMD_READ_UUID)
                    }

                    val uuid = if (null == readNfcUuid) {
                        NfcTransceiver.transceiveWithActiveTag(NFcCmd.CMD_READ_UUID)
                    } else {
                        readNfcUuid
                    }

                    if (null == uuid) {
                        notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                        SocketManager.close()
                        notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READ_UID_FAILE.msg + StatusCode.READ_UID_FAILE.code)
                        return@Runnable
                    }

                    notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

                    this.uuid = BytesUtils.bytesToHexString(uuid)
                    LogUtils.i(tag, "uuidData： ${this.uuid}")
                    notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
                }

                // 开放UUID的缓存读卡
                if (Constant.isOpenLocalCache) {
                    // The local uuid is out of scope here, so this compares the stored hex UUID
                    // field. A cached idCardData for the same card is reused: distime gets the
                    // time since startTime, and message 1001 is sent to handler.
                    if (idCardData?.uuid == uuid) {
                        idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                        //提交数据
                        notifyReadState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        handler.sendEmptyMessage(1001)
                        finished = true
                        return@Runnable
                    }
                }

                // Cleared before a fresh network attempt, so a result from an earlier card cannot
                // be delivered by this run.
                idCardData = null

                // retryCount starts at 0 and goes up before each connect. Attempts run with values
                // 0, 1, 2 and 3, so four connects are made, and the fifth call ends the read as
                // failed.
                if (retryCount > 3) {
                    LogUtils.e(tag, "任务失败")
                    SocketManager.close()
                    notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    return@Runnable
                }
                retryCount++
                LogUtils.i(tag, "socket开启")
                // Passes this reader as the SocketDataListener for the new connection.
                SocketManager.connect2(this)
            } catch (e: Exception) {
                notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(tag, "未知异常" + e.message)
            }
        })
    }

    /**
     * 解码服务获得解码数据、开始分扇区访问
     */
    override fun onRepSocketData(data: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================2===========================")
        try {
            // A null reply throws here and is caught below as a retry. Example: a 20-byte reply
            // gives a 16-byte slice, taken from index 3 up to index 18. A reply shorter than 4
            // bytes gives a negative size, which throws and also retries.
            val receivedBytes: ByteArray = data?.data!!
            // 跳过前3个字节和最后1个字节，复制中间部分
            val startIndex = 3
            val nmdAuthenABLength = receivedBytes.size - 4

            val nmdAuthenABBytes = ByteArray(nmdAuthenABLength)
            System.arraycopy(receivedBytes, startIndex, nmdAuthenABBytes, 0, nmdAuthenABLength)
            val nmdAuthAB = NfcTransceiver.transceiveWithActiveTag(nmdAuthenABBytes)
            if (nmdAuthAB == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return;
            }
            val get8Byte = NfcTransceiver.transceiveWithActiveTag(NFcCmd.CMD_InternalAuthentic)
            if (get8Byte == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return;
            }
            // copyOfRange throws if the tag returned fewer than 8 bytes, which is caught as a
            // retry.
            val get8BytePack = get8Byte.copyOfRange(0, 8)
            // 拼接所有字节
            val finalBytes = byteArrayOf(0x00.toByte(), 0x00.toByte()) + nmdAuthAB + get8BytePack

            //通过Socket转发给中间件
            val cmd = ReadCardUtils.socketCmd(0x01, finalBytes)
            SocketManager.sendMessage(cmd!!)
            // Blocks until a reply tagged "BBB2" arrives or null is returned; null is treated as a
            // decode failure and restarts the exchange.
            val dataB2B2 = SocketManager.readReplyTagged("BBB2")
            if (dataB2B2 == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                onReadFinished(true)
            } else if (!dataB2B2.success) {
                // Expired token, busy and timeout answers restart the exchange, which counts
                // against retryCount. Any other server error ends the read with the server's
                // message.
                if (isTokenExpired(dataB2B2.msg) || isBusy(dataB2B2.msg) || isOutTime(dataB2B2.msg)) {
                    //Token过期、繁忙或超时则重试
                    onReadFinished(true)
                } else {
                    //其他错误，结束读卡
                    SocketManager.close()
                    notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + dataB2B2.msg)
                }
                return
            } else {
                //如果校验成功，开始读取块数据
                onSocketDataStage3(dataB2B2)
            }
        } catch (e: java.lang.Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:2" + e.message)
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
        }
    }

    /**
     * 收到具体数据，开始轮询读取NFC读卡器块 数据
     */
    override fun readSqBlock(sqBlock: Int) {
        LogUtils.i(tag, "nfcReadMsg")
        if (!readData) {
            return
        }
        // sqBlock 3–6 map to command sets 0–3. Step 0 only prepares the tag, and its reply is
        // discarded. Step 1 starts the block and later steps are appended. Example: three steps
        // with 16-byte replies at steps 1 and 2 give a 32-byte block.
        val currentCmd = NFcCmd.CMD_READ_DATA[sqBlock - 3]
        var trDataB: ByteArray? = null

        for (j in currentCmd.indices) {
            if (!readData) {
                break
            }
            var transceiveWithActiveTag = NfcTransceiver.transceiveWithActiveTag(currentCmd[j])
            if (j == 0) {
                if (transceiveWithActiveTag == null) {
                    //readCard失败，结束读卡任务~
                    readData = false
                    break
                }
            } else {
                if (transceiveWithActiveTag == null) {
                    readData = false
                    trDataB = null
                    break
                } else {
                    if (j == 1) {
                        if (sqBlock == 6) {
                            // For block 6, an all-zero step-1 reply is kept as the whole block and
                            // the remaining steps are skipped.
                            if (BytesUtils.isByteArrayAllZero(transceiveWithActiveTag)) {
                                trDataB = transceiveWithActiveTag
                                break
                            }
                        }
                        trDataB = transceiveWithActiveTag
                    } else {
                        // Any null reply after step 0 leaves trDataB null, so a block is either
                        // complete or missing, never partly filled.
                        trDataB = if (null != trDataB) {
                            trDataB.plus(transceiveWithActiveTag)
                        } else {
                            null
                        }
                    }
                }
            }
        }

        when (sqBlock) {
            3 -> sqData3 = trDataB
            4 -> sqData4 = trDataB
            5 -> sqData5 = trDataB
            6 -> sqData6 = trDataB
        }
        // A missing block turns readData off, so any further readSqBlock calls in the same pass
        // return at once, and the exchange restarts.
        if (null == trDataB) {
            notifyReadState(StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
            onReadFinished(true)
        }
    }

    /**
     * 收到第二次Socket数据，开始读取具体数据
     *
     * @param data
     */
    fun onSocketDataStage3(data: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================3===========================")
        try {
            val receivedBytes: ByteArray = data?.data!!
            // 跳过前3个字节和最后1个字节，复制中间部分
            val startIndex = 3
            val nmdAuthenABLength = receivedBytes.size - 4

            val nmdAuthenABBytes = ByteArray(nmdAuthenABLength)
            System.arraycopy(receivedBytes, startIndex, nmdAuthenABBytes, 0, nmdAuthenABLength)
            // The tag must accept the server's last slice before any block is read. readData is
            // only set to true after that, which is what enables readSqBlock.
            val transceiveWithActiveTag = NfcTransceiver.transceiveWithActiveTag(nmdAuthenABBytes)

            if (null == transceiveWithActiveTag) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            readData = true

            if (Constant.isOneReadAllCardData) {
                // Only on the first connect (retryCount is 1) and only when a block is missing,
                // all four blocks are read up front, each one timed.
                if (retryCount == 1) {
                    if (null == sqData3 || null == sqData4 || null == sqData5 || null == sqData6) {
                        LogUtils.e("第一次进入，直接先读取四个扇区数据")
                        val start1 = SystemClock.elapsedRealtime()
                        readSqBlock(3)
                        val cost1 = (SystemClock.elapsedRealtime() - start1).coerceAtLeast(0)
                        LogUtils.e("11扇区耗时 " + (SystemClock.elapsedRealtime() - start1))
                        val start2 = SystemClock.elapsedRealtime()
                        readSqBlock(4)
                        val cost2 = (SystemClock.elapsedRealtime() - start2).coerceAtLeast(0)
                        LogUtils.e("12扇区耗时 " + (SystemClock.elapsedRealtime() - start2))
                        val start3 = SystemClock.elapsedRealtime()
                        readSqBlock(5)
                        val cost3 = (SystemClock.elapsedRealtime() - start3).coerceAtLeast(0)
                        LogUtils.e("13扇区耗时 " + (SystemClock.elapsedRealtime() - start3))
                        val start4 = SystemClock.elapsedRealtime()
                        readSqBlock(6)
                        val cost4 = (SystemClock.elapsedRealtime() - start4).coerceAtLeast(0)
                        LogUtils.e("21扇区耗时 " + (SystemClock.elapsedRealtime() - start4))
                        // 单个扇区耗时过长则重试
                        if (Math.max(Math.max(cost4, cost3), Math.max(cost1, cost2)) > 360) {
                            onReadFinished(true)
                            return
                        }

                    }
                }
            }

            // Runs whenever the early read did not restart, including when all blocks were cached
            // or the option is off.
            readSqDataBlocks()

            return
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:3" + e.message)
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
        }
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {

        // An empty device id fails initialization and stores nothing.
        val deviceId = DevicesUtils.getDeviceId(context = context)

        var initStatusCode = if (TextUtils.isEmpty(deviceId)) {
            StatusCode.ININ_FAILE
        } else {
            // The address is saved only when both values are given; an empty ip or port 0 keeps
            // the previous Constant and SpManager values.
            if (ip.isNotEmpty() && port != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            //初始化时连接服务清除APPTOKEN
            SpManager.token = ""
            // Example: appid "A1" and deviceId "D9" give SNH "A1&nfc&D9". The same value is stored
            // both in Constant and in SpManager.
            Constant.SNH = appid + "&nfc&" + deviceId
            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId
            StatusCode.ININ_OK
        }
        // The listener is called synchronously before this method returns, with either the ININ_OK
        // or the ININ_FAILE code.
        initListener.onResponse(initStatusCode.code)
    }
}
