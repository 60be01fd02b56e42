/*
 * Callbacks for a firmware upgrade, grouped by phase: checking for an update, downloading the
 * file, installing it and upgrading, each with start or progress, failure and success events.
 */
package com.vallerex.listener

import com.vallerex.bean.UpgraderBean
import java.io.File

/**
 * 固件升级回调
 */
interface UpgraderListener {
    fun onCheckStart()
    fun onCheckFailure(msg: String?)
    fun onCheckNone()
    fun onCheckSucceed(upgraderBean: UpgraderBean?)
    fun onDownloadStart()
    fun onDownloadProgress(progress: Int)
    fun onDownloadFailure(msg: String?)
    fun onDownloadSucceed(file: File?)
    fun onInstalling()
    fun onInstallSucceed()
    fun onInstallFailure(msg: String?)
    fun onUpgradeStart()
    fun onUpgradeProgress(progress: Int)
    fun onUpgradeFailure(msg: String?)
    fun onUpgradeSucceed()
}
