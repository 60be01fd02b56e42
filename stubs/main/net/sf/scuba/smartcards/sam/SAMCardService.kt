// Stand-in for the SAM card service of the vendor's scuba build (not served; Maven Central's scuba has
// none): a scuba CardService whose APDUs go through the given transport, e.g. the SAM module over USB.
package net.sf.scuba.smartcards.sam

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

class SAMCardService(private val transport: (ByteArray) -> ByteArray?) : CardService() {
    private var opened = false

    override fun open() {
        opened = true
    }

    override fun isOpen(): Boolean = opened

    override fun transmit(command: CommandAPDU): ResponseAPDU =
        ResponseAPDU(transport(command.bytes) ?: throw CardServiceException("no response from the SAM module"))

    override fun getATR(): ByteArray = ByteArray(0)

    override fun close() {
        opened = false
    }

    override fun isConnectionLost(e: Exception): Boolean = false
}
