/*
 * Callback a list adapter calls with the clicked row view and its position.
 */
package com.vallerex.listener

import android.view.View

/**
 * 列表项点击回调
 */
interface ItemClickListener {
    fun onClickItem(v: View?, position: Int)
}
