/*
 * Tests SocketManager against a loopback server socket. Setup points the SDK at that socket's
 * port, connects with a listener that records events in order, and accepts the server side as
 * peer. Each test makes the peer misbehave and checks the recorded events.
 */
package app.http.util

import com.vallerex.listener.SocketDataListener
import com.vallerex.readcard.ReadCardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** The decoding server's TCP connection when the server sends nothing usable or resets it */
@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    /**
     * Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val events = ArrayList<String>()
    private lateinit var peer: Socket

    @Before
    fun connect() {
        ReadCardManager.contextWeakReference.clear()
        ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildIpAndPort("127.0.0.1", server.localPort)
        SocketManager.connect2(object : SocketDataListener {
            override fun onSocketOK() { events.add("ok") }
            override fun onSocketError(type: Int) { events.add("error") }
            override fun onSocketReadError() { events.add("read error") }
            override fun onSocketWriteError() { events.add("write error") }
        })
        peer = server.accept()
    }

    @After
    fun close() {
        SocketManager.close()
        peer.close()
        server.close()
    }

    @Test
    fun anEmptyReplyIsAReadErrorWithNoResult() {
        peer.getOutputStream().write("\n".toByteArray())
        assertNull(SocketManager.readReply())
        assertEquals(listOf("ok", "read error"), events)
    }

    @Test
    fun aMessageToAResetConnectionIsAWriteError() {
        // A linger of 0 makes close send a reset instead of a normal shutdown.
        peer.setSoLinger(true, 0)
        peer.close()
        // Gives the reset time to reach the client before the write.
        Thread.sleep(200)
        SocketManager.sendMessage("{}")
        assertEquals(listOf("ok", "write error"), events)
    }
}
