/*
 * Provides one shared zero-argument callback whose invoke does nothing.
 */
package app.http.util

/**
 * 空操作回调
 */

object NoOpAction : () -> Unit{
    override fun invoke() {

    }
}
