/*
 * Checks how ReadCardManager turns a ReadCardType into a reader driver. init clears the SDK's held
 * context, builds a manager for one type on the test Application, and runs readCardInit. It
 * returns the manager along with every init code reported. The first test walks a table of types
 * and driver classes and checks that readCardType echoes the type. The second covers two types
 * outside the table.
 */
package com.vallerex.readcard

import app.idcard.reader.SerialReadCard
import app.idcard.reader.UsbDkCardReader
import app.idcard.reader.usb.ReaderSessionCore
import app.nfc.apdu.commands.BleCardReader
import app.nfc.passport.reader.NfcPassportManager
import app.nfc.passport.reader.OcrPassportManager
import app.readcard.sam.SamSerialReader
import app.sdk.reader.dk.passport.UsbDkPassportCardReader
import app.sdk.reader.sam.multid.SamMultidCardReader
import app.sdk.reader.sam.serial.SamSerialL550Reader
import app.sdk.reader.sam.usb.SamUsbCardReader
import app.sdk.reader.sam.usb202.Sam202UsbCardReader
import app.sdk.reader.usb.passport.UsbPassportCardReader
import card.reader.serial.SerialCardReader
import card.reader.usb.UsbApduCardReader
import card.reader.usb.UsbCardReader
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import nfc.card.reader.M1CardReader
import nfc.card.reader.NfcCardReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadCardManagerTest {
    /**
     * Expected driver class for each type. USB and USB_XZKJ both map to a class named
     * UsbCardReader, so the fully qualified name tells the two apart.
     */
    private val drivers = mapOf(
        ReadCardType.USB to UsbCardReader::class.java,
        ReadCardType.NFC to NfcCardReader::class.java,
        ReadCardType.NFC_M1 to M1CardReader::class.java,
        ReadCardType.NFC_PASSPORT to NfcPassportManager::class.java,
        ReadCardType.SAM_USB to SamUsbCardReader::class.java,
        ReadCardType.OCR_PASSPORT to OcrPassportManager::class.java,
        ReadCardType.BLE to BleCardReader::class.java,
        ReadCardType.USB_XZKJ to app.idcard.usb.UsbCardReader::class.java,
        ReadCardType.SERIALPORT to SerialCardReader::class.java,
        ReadCardType.USB_DK to UsbDkCardReader::class.java,
        ReadCardType.SERIALPORT_DK to SerialReadCard::class.java,
        ReadCardType.SERIALPORT_DK_PASSPORT to ReaderSessionCore::class.java,
        ReadCardType.SAM_SERIALPORT to SamSerialReader::class.java,
        ReadCardType.SAM_SERIALPORT_L550 to SamSerialL550Reader::class.java,
        ReadCardType.SAM_SERIALPORT_Multid to SamMultidCardReader::class.java,
        ReadCardType.SAM_202_USB to Sam202UsbCardReader::class.java,
        ReadCardType.USB_APDU to UsbApduCardReader::class.java,
        ReadCardType.USB_DK_PASSPORT to UsbDkPassportCardReader::class.java,
        ReadCardType.USB_PASSPORT to UsbPassportCardReader::class.java
    )

    /**
     * The codes list is returned without waiting, so it holds only codes reported during
     * readCardInit itself; the second test expects exactly one.
     */
    private fun init(type: ReadCardType): Pair<ReadCardOutMethod, List<Int>> {
        // Each test has a new Application, but the SDK keeps the first one it was given (one per app process).
        ReadCardManager.contextWeakReference.clear()
        // The Application is fetched fresh because each test gets its own; clearing the held
        // context first lets the SDK take this one.
        val manager = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildReadCardType(type).buildCreate()
        val codes = ArrayList<Int>()
        manager.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) { codes.add(code) }
        })
        return manager to codes
    }

    @Test
    fun initCreatesTheDriverOfEachReadCardType() {
        for ((type, driver) in drivers) {
            // Each check builds its own manager, and the type name labels any failing assertion.
            assertEquals(type.name, driver, init(type).first.getNSdk()!!.javaClass)
            assertEquals(type.name, type, init(type).first.readCardType())
        }
    }

    @Test
    fun theSerialPassportTypeGetsTheSerialDriverAndSam202SerialHasNone() {
        // SERIALPORT_PASSPORT is left out of the table because it gets the plain serial driver
        // rather than a passport one.
        assertEquals(SerialCardReader::class.java, init(ReadCardType.SERIALPORT_PASSPORT).first.getNSdk()!!.javaClass)
        val (manager, codes) = init(ReadCardType.SAM_202_SERIALPORT)
        // SAM_202_SERIALPORT builds no driver, and init reports ININ_FAILE exactly once.
        assertNull(manager.getNSdk())
        assertEquals(listOf(StatusCode.ININ_FAILE.code), codes)
    }
}
