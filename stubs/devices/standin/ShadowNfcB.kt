// Stand-in device: Robolectric shadow for android.nfc.tech.NfcB (named in robolectric.properties). Each
// exchange goes to the StandInIdCard presented under the tag's uid; a removed card loses the tag.
package standin

import android.nfc.tech.NfcB
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

@Implements(NfcB::class)
class ShadowNfcB : ShadowBasicTagTechnology() {
    @RealObject
    lateinit var realNfcB: NfcB

    /**
     * Unlike Android's NfcB, it skips the connect() check and answers from the StandInIdCard, not
     * from a tag over the radio.
     */
    @Implementation
    fun transceive(data: ByteArray): ByteArray = StandInIdCard.transceive(realNfcB.tag, data)
}
