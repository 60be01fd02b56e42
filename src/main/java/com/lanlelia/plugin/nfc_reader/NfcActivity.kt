/*
 * Runs a screen that holds Android NFC foreground dispatch while it is visible and passes each
 * discovered tag to the shared NfcUtils reader. initNfc, called from onCreate, builds the pending
 * intent, intent filters and tech list. onStart fetches the adapter, and onResume and onPause
 * switch dispatch on and off with those values. Each scanned tag returns to this same instance
 * through onNewIntent. Closing the screen, by the button or by NfcUtils after a successful read,
 * stops the reader in onDestroy.
 */
package com.lanlelia.plugin.nfc_reader

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.Build
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class NfcActivity : AppCompatActivity() {
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFilter: Array<IntentFilter>
    private lateinit var techList: Array<Array<String>>
    private lateinit var nfcAdapter: NfcAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc)
        findViewById<Button>(R.id.button)?.setOnClickListener {
            finish()
        }
        initNfc()
    }

    fun initNfc() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (S) and later require an explicit mutability flag, and the intent must be
            // mutable so the system can add the tag extras to it; SINGLE_TOP makes a scan reach
            // onNewIntent of this instance instead of starting a new copy.
            pendingIntent = PendingIntent.getActivity(
                this, 0, Intent(this, javaClass).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                ), PendingIntent.FLAG_MUTABLE
            )
        } else {
            pendingIntent = PendingIntent.getActivity(
                this, 0, Intent(this, javaClass).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                ), 0
            )
        }

        val ndef =
            IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        val tech = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)

        try {
            ndef.addDataType("*/*")
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            e.printStackTrace()
        }

        intentFilter = arrayOf(ndef, tech)
        // Each inner array is one alternative, and a tag matches when it supports every tech in
        // one of them, so a tag with NfcA alone, NfcB alone or IsoDep alone is enough.
        techList = arrayOf(
            arrayOf(
                NfcA::class.java.name
            ), arrayOf(
                NfcB::class.java.name
            ), arrayOf(
                IsoDep::class.java.name
            )
        )
    }

    override fun onStart() {
        super.onStart()
        // The adapter is fetched here so it is assigned before onResume uses it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    }

    override fun onResume() {
        super.onResume()
        // Dispatch must be enabled only while the activity is resumed, and it stays paired with
        // the disable call in onPause.
        nfcAdapter.enableForegroundDispatch(
            this, pendingIntent,
            intentFilter, techList
        )
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Passing this activity lets NfcUtils finish it once an ID card has been read.
            NfcUtils.instance.readCardStart(this,intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs after a successful read too, because NfcUtils finishes this activity once it
        // has sent the card data.
        NfcUtils.instance.readCardStop()
    }
}
