/*
 * Runs the SDK's background services under Robolectric against real local endpoints. These are a
 * moquette MQTT broker, a StandInHttpServer for downloads and uploads, and DecodingServer
 * instances for the heartbeat. Each test initialises a reader through init. It then binds Paho's
 * MqttService for CshtMqttService or runs PingService, starting each service from the intent
 * ReadCardManager queued. Messages published as retained before a service starts are what trigger
 * upgrades and log uploads. Everything a test opens goes into closing and is shut in reverse
 * order, together with the manager and the static flags.
 */
package com.vallerex.autograde

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.http.util.LogUploader
import app.http.util.SocketManager
import com.vallerex.bean.UpgraderBean
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.service.PingService
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.LogUtils
import io.moquette.BrokerConstants
import io.moquette.broker.Server
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DartSide.Companion.waitFor
import standin.DecodingServer
import standin.StandInHidBoard
import standin.StandInHttpServer
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * This is read on each use because Robolectric gives every test its own Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val http = StandInHttpServer()
    /**
     * Entries are closed newest first, so a watcher client added after its broker disconnects
     * before the broker stops.
     */
    private val closing = ArrayList<AutoCloseable>()
    private var manager: ReadCardOutMethod? = null

    @Before
    fun newApp() {
        // These static SDK values outlive each Application; resetting them lets this test's app
        // register receivers and hand its context to the SDK anew.
        BoardCastUtils.isRegisterReceiver = false
        ReadCardManager.contextWeakReference.clear()
    }

    @After
    fun close() {
        // The read is stopped before the driver is released. The static switches below are reset
        // so no later test inherits them.
        manager?.readCardStop()
        manager?.readCardReleaseDestory()
        closing.asReversed().forEach { it.close() }
        http.close()
        Constant.isMqtt = false
        Constant.pingNetIsOpen = false
    }

    /**
     * Binding port 0 makes the OS pick a free port; the socket is closed at once and the number is
     * then given to the broker.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** 在 127.0.0.1 上起 MQTT 服务（moquette），返回端口 */
    private fun broker(port: Int = freePort()): Int {
        // Anonymous access lets the test clients connect without credentials, and with persistence
        // off the broker keeps its state only in memory.
        val server = Server()
        server.startServer(Properties().apply {
            setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1")
            setProperty(BrokerConstants.PORT_PROPERTY_NAME, port.toString())
            setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true")
            setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false")
        })
        closing.add(AutoCloseable { server.stopServer() })
        return port
    }

    /**
     * Returns the code the InitListener reported, waiting until the callback has set it in case it
     * arrives on another thread.
     */
    private fun init(type: ReadCardType): Int {
        val m = ReadCardManager.builder(app).buildAppId("app-test").buildReadCardType(type)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE).buildCreate()
        manager = m
        var code: Int? = null
        m.readCardInit(object : InitListener {
            override fun onResponse(code0: Int, msg: String) { code = code0 }
        })
        return waitFor { code }
    }

    /** 按 ReadCardManager 启动它的 intent 运行服务，如系统所做 */
    private fun <T : android.app.Service> runStartedService(service: Class<T>): T {
        // Pops started-service intents until one names the wanted class and skips any others.
        // generateSequence ends at the first null, so first throws if no matching intent was
        // queued.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == service.name }
        // Create followed by startCommand with start id 1 mirrors how the system starts a service
        // from that intent.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
    }

    /** 把 Paho 的 MqttService 交给绑定它的 MqttAndroidClient */
    private fun mqttService(port: Int) {
        // Points the SDK's MQTT settings at the local broker before any service reads them.
        Constant.isMqtt = true
        SpManager.mqttIp = "127.0.0.1"
        SpManager.mqttPort = port
        val service = Robolectric.buildService(MqttService::class.java).create().get()
        // Robolectric has no system to bind services. Registering this created service's binder
        // for the component makes any bindService to MqttService receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), service.onBind(Intent()))
    }

    /**
     * Records only the upgrade callbacks, in order. They can arrive on other threads, so every add
     * holds the lock on the list.
     */
    class Upgrades : UpgraderListener {
        val events = ArrayList<String>()
        override fun onCheckStart() {}
        override fun onCheckFailure(msg: String?) {}
        override fun onCheckNone() {}
        override fun onCheckSucceed(upgraderBean: UpgraderBean?) {}
        override fun onDownloadStart() {}
        override fun onDownloadProgress(progress: Int) {}
        override fun onDownloadFailure(msg: String?) {}
        override fun onDownloadSucceed(file: File?) {}
        override fun onInstalling() {}
        override fun onInstallSucceed() {}
        override fun onInstallFailure(msg: String?) {}
        override fun onUpgradeStart() { synchronized(events) { events.add("start") } }
        override fun onUpgradeProgress(progress: Int) { synchronized(events) { events.add("progress $progress") } }
        override fun onUpgradeFailure(msg: String?) { synchronized(events) { events.add("failure") } }
        override fun onUpgradeSucceed() { synchronized(events) { events.add("succeed") } }
    }

    /**
     * QoS 1 with the retained flag keeps the message on the broker, so a service that subscribes
     * later still receives it.
     */
    private fun publish(port: Int, topic: String, payload: String) = MqttClient("tcp://127.0.0.1:$port", "test", MemoryPersistence()).run {
        connect()
        publish(topic, MqttMessage(payload.toByteArray()).apply { qos = 1; isRetained = true })
        disconnect()
        close()
    }

    @Test
    fun anUpgradeMessageWritesTheFirmwareToTheBoard() {
        // The board is attached before init so the USB reader finds it; its written list is
        // checked at the end.
        val board = StandInHidBoard().apply { attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.USB))
        val port = broker()
        mqttService(port)
        val upgrades = Upgrades()
        manager!!.autoUpgradeListener(upgrades)
        // There are three records, so the expected progress steps are 100*1/3 = 33, 100*2/3 = 66
        // and 100.
        val firmware = listOf(":10000000AABBCCDD", ":10001000EEFF0011", ":00000001FF")
        http.files["/fw/reader.hex"] = firmware.joinToString("\n").toByteArray()
        // This is published before the service runs, so the service receives it only as a retained
        // message.
        publish(port, "csht/readcard/autograde/F4A1B2C3D4E5", """{"fileName":"reader.hex","downloadUrl":"${http.url}/fw/reader.hex"}""")
        // The watcher subscribes before the service starts, so the first heartbeat cannot be
        // missed.
        val heartbeats = heartbeats(port)
        runStartedService(CshtMqttService::class.java)
        val deviceId = SpManager.deviceId
        // A heartbeat on the device-id topic, carrying the id as its payload, shows the service
        // has connected before the upgrade is awaited.
        assertEquals("mqtt/android/sdk/heartbeat/$deviceId $deviceId", waitFor { heartbeats.poll() })
        waitFor { synchronized(upgrades.events) { upgrades.events.lastOrNull() == "succeed" }.takeIf { it } }
        assertEquals(listOf("start", "progress 33", "progress 66", "progress 100", "succeed"), upgrades.events)
        // Each written report is padded with zero bytes. Trimming them restores the hex line, so
        // every firmware record can be found among the writes.
        val lines = board.written.map { String(it).trimEnd('\u0000') }
        assertTrue(lines.containsAll(firmware))
    }

    /** 板子已初始化、MQTT 服务已就绪；返回服务的端口 */
    private fun boardAndBroker(): Int {
        StandInHidBoard().apply { attach() }
        init(ReadCardType.USB)
        return broker().also { mqttService(it) }
    }

    /**
     * Each entry is the topic, a space and the payload. The client goes into closing after the
     * broker, so it is closed first.
     */
    private fun heartbeats(port: Int) = java.util.concurrent.LinkedBlockingQueue<String>().also { heartbeats ->
        val watcher = MqttClient("tcp://127.0.0.1:$port", "watcher", MemoryPersistence()).apply {
            connect()
            subscribe("mqtt/android/sdk/heartbeat/#") { topic, message -> heartbeats.add(topic + " " + String(message.payload)) }
        }
        // The client disconnects only if it is still connected, because the reconnect test closes
        // it earlier itself.
        closing.add(AutoCloseable { if (watcher.isConnected) watcher.disconnect(); watcher.close() })
    }

    @Test
    fun theHeartbeatGoesOnAfterASecondStartAndTheServiceReconnectsAfterALostConnection() {
        val port = boardAndBroker()
        val heartbeats = heartbeats(port)
        val service = runStartedService(CshtMqttService::class.java)
        waitFor { heartbeats.poll() }
        // A second start on the same instance must not stop the heartbeat, so another heartbeat is
        // awaited after it.
        service.onStartCommand(Intent(app, CshtMqttService::class.java), 0, 2)
        waitFor { heartbeats.poll() }
        // Moving the main looper three minutes on runs the scheduled beats, and a further
        // heartbeat must still arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        waitFor { heartbeats.poll() }
        // The last two entries are the watcher and then the broker. The watcher is closed first,
        // then the broker stops, which cuts the service's connection.
        closing.removeAt(closing.size - 1).close()
        closing.removeAt(closing.size - 1).close()
        // Each try idles the looper so the service can act on the loss; the wait ends once its
        // client reports it is not connected.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); service.mqttClient?.isConnected?.not()?.takeIf { it } }
        // A new broker on the same port gives the service something to reconnect to.
        broker(port)
        // Each try moves the looper 30 seconds on so a scheduled reconnect can run, until the
        // client is connected again.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); service.mqttClient?.isConnected?.takeIf { it } }
    }

    @Test
    fun aLogUploadMessageSendsTheLogFiles() {
        val port = boardAndBroker()
        LogUploader.instance.uploadLogUrl = http.url + "/upload"
        // File logging must be on so there is a log to upload; the line written next goes into
        // that file.
        LogUtils.isLogToFile(true, app)
        LogUtils.i("ServicesTest", "要上传的一条日志")
        publish(port, "csht/device/uploadLogFile/F4A1B2C3D4E5", "upload")
        runStartedService(CshtMqttService::class.java)
        // The upload starts from main-looper work, so each try idles the looper before taking the
        // next post.
        val (path, body) = waitFor { shadowOf(Looper.getMainLooper()).idle(); http.posts.poll() }
        assertEquals("/upload", path)
        // ISO-8859-1 maps every byte to one char, so the binary zip part can be searched without
        // decoding errors.
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.contains("Content-Disposition: form-data; name=\"file\"; filename=\""))
        // A zip local file header starts with PK followed by bytes 3 and 4, which shows the logs
        // were sent zipped.
        assertTrue(text.contains("PK\u0003\u0004"))
        // snh 字段是设备号：app id、板子序列号、设备 id
        assertTrue(text.contains("Content-Disposition: form-data; name=\"snh\"\r\n\r\napp-test&F4A1B2C3D4E5&"))
    }

    @Test
    fun theHeartbeatSwitchesToTheStandbyServerAndBack() {
        val primary = DecodingServer()
        val standby = DecodingServer().also { closing.add(it) }
        // The port is kept so a server can be reopened on it once the primary is closed.
        val primaryPort = primary.port
        // The server pool is the SDK's for the whole process; earlier tests' servers stay in it
        SocketManager.ipPool.clear()
        ReadCardManager.builder(app).buildIpAndPort("127.0.0.1", primaryPort).buildStandbyIpAndPort("127.0.0.1", standby.port)
            .buildPingNetHeartbeat(true, 30000)
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.NFC))
        runStartedService(PingService::class.java)
        // With the primary gone, the heartbeat has to move to the standby, which
        // SpManager.servicePort reports.
        primary.close()
        assertEquals(standby.port, waitFor { nextBeat(); SpManager.servicePort.takeIf { it == standby.port } })
        // A new server on the old primary port; the heartbeat has to switch back to it.
        DecodingServer(primaryPort).also { closing.add(it) }
        assertEquals(primaryPort, waitFor { nextBeat(); SpManager.servicePort.takeIf { it == primaryPort } })
    }

    /** 心跳的下一拍：主线程时钟前进一个间隔；每拍都再试一次，不靠某一拍的先后 */
    private fun nextBeat() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constant.pingNetGapTime))
        // The short real sleep gives work the beat started on other threads time to progress
        // before the port is checked again.
        Thread.sleep(50)
    }

    @Test
    fun theCardFaceImagesAreDownloadedOnce() {
        LogUploader.instance.assetsUrl = http.url + "/static/"
        val names = listOf("id_back_bg.9.png", "id_bef_bg.9.png", "ga_back.png", "tw_back.png")
        // Each file is served with its own name as its content, so reading it back shows both
        // which download it was and that it landed under images.
        names.forEach { http.files["/static/$it"] = it.toByteArray() }
        LogUploader.instance.downloadImages(app)
        val dir = app.getExternalFilesDir("images")!!
        // A file is checked only once it has content, since its download may still be writing it.
        names.forEach { name -> assertEquals(name, waitFor { File(dir, name).takeIf { it.length() > 0 }?.readText() }) }
    }
}
