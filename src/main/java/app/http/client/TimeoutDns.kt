/*
 * Resolves hostnames for OkHttp on a new thread and stops waiting after the configured timeout.
 * Any failure or timeout is rethrown as UnknownHostException with the original exception as its
 * cause.
 */
package app.http.client

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import okhttp3.Dns

/**
 * 带超时时间的DNS解析器
 */
class TimeoutDns(val timeout: Long, val timeUnit: TimeUnit) : Dns {

    class HostLookupTask(private val hostname: String) : Callable<List<InetAddress>> {
        override fun call(): List<InetAddress> {
            val list = InetAddress.getAllByName(hostname);
            return list.toList();
        }
    }

    /**
     * Each lookup starts its own thread. When the wait times out, that thread is not cancelled,
     * and the caller gets the exception at once.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val future = FutureTask(HostLookupTask(hostname))
            Thread(future).start()
            return future[timeout, timeUnit]
        } catch (e: Exception) {
            val unknownHostException = UnknownHostException("Unable to resolve host $hostname")
            unknownHostException.initCause(e)
            throw unknownHostException
        }
    }
}
