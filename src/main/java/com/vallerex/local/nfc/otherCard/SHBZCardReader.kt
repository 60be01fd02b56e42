package com.vallerex.local.nfc.otherCard

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Parcelable
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.NfcManager
import com.vallerex.utils.BytesUtils

object SHBZCardReader {
    /**
     * Holds the last IsoDep seen and is overwritten on each call.
     */
    private var  isoDep : IsoDep? = null

    fun selectCard(parcelable: Parcelable, readCardListener: ReadCardListener):Boolean{
        val iso = IsoDep.get(parcelable as Tag)
        iso?.let {
            isoDep = it
            val ret = NfcManager.apduTransceive(isoDep!!, BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF"));
            // The uid comes from the tag's historical bytes, not from the SELECT response.
            val uid: String? = BytesUtils.bytesToHexString(isoDep?.historicalBytes)
            ret?.let {
                if (it.size >= 2 && it[it.size - 2] == 0x90.toByte() && it[it.size - 1] == 0x00.toByte()) {
                    if (uid.isNullOrEmpty()) {
                        readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    } else {
                        readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        readCardListener.onReadICCardSuccess(uid, StatusCode.CARD_SB.code)
                    }
                    // True for any 9000 status, even when the uid is empty and failure was
                    // reported.
                    return true
                }
            }
        }
        return false
    }
}
