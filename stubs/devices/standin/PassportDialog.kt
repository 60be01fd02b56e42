// Stand-in server, passport part of DecodingServer: for startTalvadex it drives the chip through the reader with sendApdu
// (select the passport application, the stand-in access control with the MRZ's BAC key seed, plain reads of DG1 and
// DG11) and, when the photo is asked for, startTalvaDexImage (the session key seed and a send sequence counter; the
// reader reads DG2 under secure messaging). For startTalvadexDG the reader sends DG1, DG11 and DG2 itself. It answers
// resultOk with the passport read from the files (jmrtd), or resultFail.
package standin

import card.seid.iso.CardReader
import com.google.gson.Gson
import com.vallerex.utils.BytesUtils
import org.jmrtd.Util
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.security.SecureRandom

class PassportDialog(private val reader: BufferedReader, private val writer: BufferedWriter) {
    private fun send(json: JSONObject) {
        writer.write(json.put("code", "00").put("uid", "1").toString())
        writer.newLine()
        writer.flush()
    }

    private fun bytes(array: JSONArray?) = ByteArray(array?.length() ?: 0) { array!!.getInt(it).toByte() }

    private fun reply(): JSONObject {
        while (true) reader.readLine()!!.let { if (it.isNotBlank()) return JSONObject(it) }
    }

    /** 经读卡器发一条 APDU，返回芯片应答（含状态字） */
    private fun apdu(hex: String): ByteArray {
        send(JSONObject().put("type", "sendApdu").put("data", JSONArray(BytesUtils.hexStringToBytes(hex))))
        return bytes(reply().optJSONArray("data"))
    }

    private fun readFile(fid: String): ByteArray? {
        if (!CardReader.isSuccess(apdu("00A4020C02$fid"))) return null
        var file = ByteArray(0)
        while (true) {
            val r = apdu("00B0%04X%02X".format(file.size, 0xE0))
            if (!CardReader.isSuccess(r)) return file
            file += r.copyOf(r.size - 2)
            if (r.size - 2 < 0xE0) return file
        }
    }

    fun run(msg: JSONObject) {
        val passport = if (msg.optString("type") == "startTalvadexDG") {
            passport(bytes(msg.optJSONArray("dg1")), bytes(msg.optJSONArray("dg11")), bytes(msg.optJSONArray("dg2")))
        } else {
            val seed = Util.computeKeySeed(msg.optString("documentNumberStr"), msg.optString("dateOfBirthStr"),
                msg.optString("dateOfExpiryStr"), "SHA-1", true)
            apdu("00A4040C07A0000002471001")
            // ICAO BAC gets a challenge, sends a 40-byte encrypted and MAC'd mutual
            // authentication, and then reads under secure messaging; here the 16-byte key seed is
            // sent in plain, and DG1 and DG11 are read without secure messaging.
            if (!CardReader.isSuccess(apdu("0082000010" + BytesUtils.bytesToHexString(seed)))) null else {
                val dg1 = readFile("0101") ?: ByteArray(0)
                val dg11 = readFile("010B") ?: ByteArray(0)
                val dg2 = if (!msg.optBoolean("isPassportPhoto")) ByteArray(0) else {
                    // In ICAO BAC the send sequence counter comes from the last four bytes of both
                    // challenges; here it is a random number below 2^30.
                    send(JSONObject().put("type", "startTalvaDexImage").put("data", JSONArray(StandInPassport.sessionSeed(seed)))
                        .put("ssc", SecureRandom().nextInt(1 shl 30).toLong()))
                    bytes(reply().optJSONArray("data"))
                }
                passport(dg1, dg11, dg2)
            }
        }
        if (passport == null) send(JSONObject().put("type", "resultFail").put("msg", ""))
        else send(JSONObject().put("type", "resultOk").put("msg", Gson().toJson(passport)))
    }

    /** 由 DG1（MRZ）、DG11（全名）与 DG2（照片）得到护照信息 */
    private fun passport(dg1: ByteArray, dg11: ByteArray, dg2: ByteArray): Map<String, Any?>? {
        val mrz = try { DG1File(dg1.inputStream()).mrzInfo } catch (e: Exception) { return null }
        return mapOf("documentCode" to mrz.documentCode, "primaryIdentifier" to mrz.primaryIdentifier,
            "secondaryIdentifier" to mrz.secondaryIdentifier.trim(), "gender" to mrz.gender.toString(),
            "dateOfBirth" to mrz.dateOfBirth, "nationality" to mrz.nationality, "dateOfExpiry" to mrz.dateOfExpiry,
            "documentNumber" to mrz.documentNumber, "issuingState" to mrz.issuingState,
            "fullName" to (if (dg11.isEmpty()) null else DG11File(dg11.inputStream()).nameOfHolder),
            "faceImage" to (if (dg2.isEmpty()) null else DG2File(dg2.inputStream()).faceInfos.firstOrNull()
                ?.faceImageInfos?.firstOrNull()?.imageInputStream?.readBytes()))
    }
}
