/*
 * Every launch shares one scope on Dispatchers.Main with a SupervisorJob, so one failing job does
 * not cancel its siblings.
 */
package com.vallerex.extentions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 协程作用域：block 在主线程开始执行；onStart 在 block 之前，异常交给 onError，
 * onComplete 无论成功或异常都在最后执行
 */
class RxLifeScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null, null, null)

    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ): Job = scope.launch {
        try {
            onStart?.invoke()
            block()
        } catch (e: Throwable) {
            // Catching Throwable also takes CancellationException, so onError runs when the job is
            // cancelled while block is suspended.
            onError?.invoke(e)
        } finally {
            onComplete?.invoke()
        }
    }
}
