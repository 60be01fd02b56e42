// Stand-in device: Robolectric shadow for android.nfc.tech.IsoDep (named in robolectric.properties). The real
// constructor keeps the tag's historical bytes; each exchange goes to the StandInIsoDepCard presented under the uid.
package standin

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

@Implements(IsoDep::class)
class ShadowIsoDepCard : ShadowBasicTagTechnology() {
    @RealObject
    lateinit var realIsoDep: IsoDep

    /**
     * Unlike Android's IsoDep, it skips the connect() check and answers from the
     * StandInIsoDepCard, not from a tag over the radio.
     */
    @Implementation
    fun transceive(data: ByteArray): ByteArray = StandInIsoDepCard.transceive(realIsoDep.tag, data)
}
