/*
 * Read-only passport result except duration and headBitmap, which can be set after creation.
 */
package com.vallerex.bean

import android.graphics.Bitmap

/** 护照信息（MRZ 与芯片数据） */
data class TalvaDexData(
    val documentCode: String? = null,
    val primaryIdentifier: String? = "",
    val secondaryIdentifier: String? = "",
    val gender: String? = "",
    val dateOfBirth: String? = "",
    val nationality: String? = "",
    val dateOfExpiry: String? = "",
    val documentNumber: String? = "",
    val issuingState: String? = null,
    val chipAuthentication: Boolean = false,
    val activeAuthentication: Boolean = false,
    var duration: Long = 0,
    val personalNumber: String? = null,
    val optionalData: String? = null,
    val fullName: String? = null,
    val placeOfBirth: String? = null,
    val address: String? = null,
    val faceImage: ByteArray? = null,
    val signatureImage: ByteArray? = null
) {
    /**
     * Marks the backing field transient, so Java serialization and Gson skip it; as a body
     * property it is also outside equals and copy.
     */
    @Transient
    var headBitmap: Bitmap? = null
}
