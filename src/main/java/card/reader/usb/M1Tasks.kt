/*
 * Builds three suspend tasks for an M1 card on the USB-HID reader board: reading a block with
 * command 0x21, writing with 0x22 and sending a key change with 0x23. Each task reports its start,
 * moves to Dispatchers.IO and checks the input length. It then writes its command through the
 * UsbHidDevice singleton and reads the reply straight after. A reply that does not begin with the
 * command byte and 0x00 leads to verifyM1Key on the first 8 input bytes and one resend of the same
 * command. Outcomes go out as notifyReadState pairs, the M1-specific status first and a general
 * one second.
 */
package card.reader.usb

import app.nfc.apdu.ReadCardBase
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * M1 卡的读、写、改密（USB 读卡板），UsbCardReader 与 UsbApduCardReader 共用
 */

fun readCardByBytesTask(reader: ReadCardBase, data: ByteArray, readCardListener: ReadCardListener): suspend CoroutineScope.() -> Unit = {
    with(reader) {
        // Sent on the dispatcher that launches the task; through RxLifeScope.launch, whose block
        // type this lambda matches, that is Dispatchers.Main.
        notifyReadState(StatusCode.READCARD_START.code, StatusCode.READCARD_START.msg)
        // The blocking USB exchange runs here; each return@withContext leaves only this block, and
        // since nothing follows it, that ends the task.
        withContext(Dispatchers.IO) {
            // The input must be exactly 9 bytes. The first 8 go to verifyM1Key, and the
            // command is 0x21 followed by the first and last byte.
            if (data.size != 9) {
                // A bad length sends the M1 failure, then READCARD_FAILE with LOCAL_DATA_ERROR's
                // text, naming the input rather than the card as the cause.
                notifyReadState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            // 读卡指令：0x21 + 数据首字节 + 数据末字节
            val cmdBytes = byteArrayOf(0x21) + byteArrayOf(data.first()) + byteArrayOf(data.last())
            // 发送读M1卡指令
            UsbHidDevice.getInstance().usbWriteMsg(cmdBytes)
            // For data 0A 11 22 33 44 55 66 77 05 the command just sent is 21 0A 05; this first
            // try goes without key verification, so a good first reply ends the task after one
            // exchange.
            var readReply = UsbHidDevice.getInstance().usbReadMsg(64)
            // Success means the reply echoes the command byte with status byte 0. The block
            // data is bytes 2 to 17, 16 bytes.
            if (readReply != null && readReply[0] == cmdBytes[0] && readReply[1] == 0.toByte()) {
                val blockData = readReply.copyOfRange(2, 18)
                // On success the message slot carries the block as hex instead of a fixed text,
                // and the bytes reach the listener through handler.post rather than being called
                // from the IO thread.
                notifyReadState(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(blockData))
                handler.post { readCardListener.onResultM1Data(blockData) }
                return@withContext
            }
            // 验证密钥
            if (!verifyM1Key(data.copyOfRange(0, 8))) return@withContext
            // 重新读卡
            UsbHidDevice.getInstance().usbWriteMsg(cmdBytes)
            // Reached only when verifyM1Key returned true; a false result ends the task just
            // above, with no status sent from this function.
            readReply = UsbHidDevice.getInstance().usbReadMsg(64)
            // This second check is final: a bad reply now reports READCARD_FAILE with its own text
            // instead of LOCAL_DATA_ERROR's.
            if (readReply == null || readReply[0] != cmdBytes[0] || readReply[1] != 0.toByte()) {
                notifyReadState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                return@withContext
            }
            val blockData = readReply.copyOfRange(2, 18)
            notifyReadState(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(blockData))
            handler.post { readCardListener.onResultM1Data(blockData) }
        }
    }
}

fun readCardWithFlowTask(reader: ReadCardBase, data: ByteArray): suspend CoroutineScope.() -> Unit = {
    with(reader) {
        notifyReadState(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
        withContext(Dispatchers.IO) {
            // Bytes 0 to 7 are the key, and data[0] and data[8] go into the header. Bytes from
            // 9 on are the payload: a 25-byte input gives a 16-byte payload and a 19-byte
            // command.
            if (data.size !in 10..25) {
                notifyReadState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            // At the short end, 10 bytes give 22, data[0], data[8], data[9], a 4-byte command
            // carrying one payload byte.
            val writeCmd = byteArrayOf(0x22, data[0], data[8]) + data.copyOfRange(9, data.size)
            UsbHidDevice.getInstance().usbWriteMsg(writeCmd)
            var writeReply = UsbHidDevice.getInstance().usbReadMsg(64)
            // A good first reply skips verification; otherwise the unchanged command is resent
            // once after verifyM1Key succeeds, and both routes end in the same two success
            // statuses.
            if (writeReply == null || writeReply[0] != 0x22.toByte() || writeReply[1] != 0.toByte()) {
                if (!verifyM1Key(data.copyOfRange(0, 8))) return@withContext
                UsbHidDevice.getInstance().usbWriteMsg(writeCmd)
                writeReply = UsbHidDevice.getInstance().usbReadMsg(64)
                if (writeReply == null || writeReply[0] != 0x22.toByte() || writeReply[1] != 0.toByte()) {
                    notifyReadState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                    notifyReadState(StatusCode.READCARD_FAILE.code, "写卡失败")
                    return@withContext
                }
            }
            notifyReadState(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
            notifyReadState(StatusCode.READCARD_SUCCESS.code, "写卡成功")
        }
    }
}

fun readCardWithModeTask(reader: ReadCardBase, data: ByteArray): suspend CoroutineScope.() -> Unit = {
    with(reader) {
        notifyReadState(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
        withContext(Dispatchers.IO) {
            // Exactly 14 bytes are needed because the key takes indexes 0 to 7 and the command
            // reads through index 13; bytes 0 and 1 appear in both.
            if (data.size != 14) {
                notifyReadState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            // Command is 0x23, then bytes 0 and 1, then bytes 8 to 13, for 9 bytes in all.
            // Bytes 0 to 7 are the key.
            val changePwdCmd = byteArrayOf(0x23) + data.copyOfRange(0, 2) + data.copyOfRange(8, data.size)
            UsbHidDevice.getInstance().usbWriteMsg(changePwdCmd)
            var changeReply = UsbHidDevice.getInstance().usbReadMsg(64)
            if (changeReply == null || changeReply[0] != 0x23.toByte() || changeReply[1] != 0.toByte()) {
                if (!verifyM1Key(data.copyOfRange(0, 8))) return@withContext
                UsbHidDevice.getInstance().usbWriteMsg(changePwdCmd)
                changeReply = UsbHidDevice.getInstance().usbReadMsg(64)
                if (changeReply == null || changeReply[0] != 0x23.toByte() || changeReply[1] != 0.toByte()) {
                    notifyReadState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                    notifyReadState(StatusCode.READCARD_FAILE.code, "改密失败")
                    return@withContext
                }
            }
            notifyReadState(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
            notifyReadState(StatusCode.READCARD_SUCCESS.code, "改密成功")
        }
    }
}
