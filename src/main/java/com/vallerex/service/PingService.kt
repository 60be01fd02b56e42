/*
 * A started service that checks the primary decoding server on a repeating timer. The main-thread
 * handler posts ping, and ping hands the network check to a single background thread, then
 * reschedules itself after Constant.pingNetGapTime ms. Each check tells SocketManager which server
 * to use.
 */
package com.vallerex.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.http.util.SocketManager
import com.vallerex.constants.Constant
import com.vallerex.utils.LogUtils
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

/**
 * 网络心跳：每 Constant.pingNetGapTime 毫秒试连一次主解码服务器，连不上时切换到备用服务器，连上时切回
 */
class PingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val ping = object : Runnable {
        override fun run() {
            executor.execute { checkServer() }
            handler.postDelayed(this, Constant.pingNetGapTime)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Removing first keeps repeated starts from running two ping loops at once.
        handler.removeCallbacks(ping)
        handler.post(ping)
        return START_STICKY
    }

    /** 主服务器（0 号）应答时用它，不应答时换到备用服务器（1 号） */
    private fun checkServer() {
        // Among type-0 entries, the one with the highest priority is checked; if there are none,
        // nothing is switched.
        val primary = SocketManager.ipPool.filter { it.type == 0 }.maxByOrNull { it.priority } ?: return
        try {
            // Tries to connect with a 3-second timeout. Success passes 0 to switchServer, and any
            // exception passes 1.
            Socket().use { it.connect(InetSocketAddress(primary.ip, primary.port), 3000) }
            LogUtils.i("PingService", "服务器连接正常：${primary.ip}:${primary.port}")
            SocketManager.switchServer(0)
        } catch (e: Exception) {
            LogUtils.e("PingService", "服务器连接失败：${primary.ip}:${primary.port}，切换备用服务器")
            SocketManager.switchServer(1)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(ping)
        // Interrupts a running check and drops any queued ones.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
