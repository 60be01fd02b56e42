package com.vallerex.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.http.util.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.utils.LogUtils
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

/**
 * 网络心跳：每 Constant.pingNetGapTime 毫秒试连一次当前解码服务器，连不上时切换到备用服务器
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
        handler.removeCallbacks(ping)
        handler.post(ping)
        return START_STICKY
    }

    private fun checkServer() {
        val ip = SpManager.serviceIp
        val port = SpManager.servicePort
        try {
            Socket().use { it.connect(InetSocketAddress(ip, port), 3000) }
            LogUtils.i("PingService", "服务器连接正常：$ip:$port")
        } catch (e: Exception) {
            LogUtils.e("PingService", "服务器连接失败：$ip:$port，切换备用服务器")
            SocketManager.switchServer(1)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(ping)
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
