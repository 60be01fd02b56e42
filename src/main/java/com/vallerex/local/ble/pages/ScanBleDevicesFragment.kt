/*
 * Lists nearby Bluetooth LE devices whose scan record carries one of two byte patterns, and
 * connects to the device the user taps. onViewCreated sets up the list, pull-to-refresh and tap
 * handling, checks LE support and requests permissions. It then either asks the user to turn
 * Bluetooth on or starts the scan; onActivityResult and onRequestPermissionsResult start the scan
 * later, when those answers arrive. Each onLeScan hit is filtered and appended to deviceList,
 * which BleDeviceAdapter shows, and a tap hands that device to Ble2Manager. A successful
 * connection finishes the activity with an isConnect extra, and onDestroy stops scanning and sets
 * that result again.
 */
package com.vallerex.local.ble.pages

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import sdk.core.ble.ui.adapter.BleDeviceAdapter
import com.vallerex.R
import com.vallerex.bean.BleDeviceBean
import com.vallerex.enums.BleDeviceType
import com.vallerex.listener.ItemClickListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.HHTipUtils

/**
 * 扫描并接入低功耗蓝牙
 */
class ScanBleDevicesFragment : Fragment(), BluetoothAdapter.LeScanCallback {
    /**
     * Null when the system gives no BluetoothManager or adapter; every scan path then does
     * nothing.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Shared with BleDeviceAdapter, so each change here is followed by a notify call; entries are
     * kept unique by address.
     */
    private val deviceList: MutableList<BleDeviceBean> = mutableListOf()
    /**
     * Used to post UI work from the connection callback; it is set to null in onDestroy, so
     * callbacks that arrive later post nothing.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    private lateinit var adapter: BleDeviceAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh)
        recyclerView = view.findViewById(R.id.recyclerView)
        val bluetoothManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        //一开始设置LayoutManager
        recyclerView.layoutManager = LinearLayoutManager(context)
        // 获取蓝牙适配器
        bluetoothAdapter = bluetoothManager?.adapter

        swipeRefreshLayout.isRefreshing = false
        adapter = BleDeviceAdapter(deviceList)
        // 设置适配器
        recyclerView.adapter = adapter
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener {
            // 显示刷新进度条
            swipeRefreshLayout.isRefreshing = true
            // Only the shown list is cleared and the scan keeps running, so devices still
            // advertising can be added back, since duplicates are judged against the current list.
            deviceList.clear()
            adapter.notifyDataSetChanged()
            // The spinner hides after a fixed 1000 ms, not when any scan round ends.
            handler?.postDelayed({
                // 隐藏刷新进度条
                swipeRefreshLayout.isRefreshing = false
            }, 1000)
        }
        adapter.itemClickListener = object : ItemClickListener {
            override fun onClickItem(v: View?, position: Int) {
                HHTipUtils.getInstance().showProgressDialog(requireActivity(), "正在连接...", false)
                // Any existing connection is dropped before connecting to the new device.
                if (Ble2Manager.init.isConnect()) {
                    Ble2Manager.init.disconnect()
                }
                val bleDevice = deviceList[position]
                // The device type is set on Ble2Manager before connectGatt is called.
                Ble2Manager.mBleDeviceType = bleDevice.type
                val mContext = requireActivity().applicationContext
                Ble2Manager.init.connectGatt(bleDevice.device, mContext, false, false) { isSuccess, rspData ->
                    // 在这里处理连接成功后连接失败时的逻辑
                    if (!isDetached && !isRemoving && isAdded) {
                        activity?.let {
                            if (!it.isFinishing && !it.isDestroyed) {
                                // If onDestroy has already nulled the handler, no dialog change or
                                // toast happens.
                                handler?.post {
                                    HHTipUtils.getInstance().dismissProgressDialog()
                                    if (isSuccess) {
                                        HHTipUtils.getInstance().showToast(it, "连接成功")
                                        // 结果在 finish() 之前设置，才会交给调用方
                                        it.setResult(Activity.RESULT_OK, Intent().putExtra("isConnect", Ble2Manager.init.isConnect()))
                                        // Finishing destroys this fragment, and its onDestroy sets
                                        // the result once more with the connection state at that
                                        // time.
                                        activity?.finish()
                                    } else {
                                        HHTipUtils.getInstance().showToast(it, "连接失败，请重试")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The LE support check runs after the list and tap handling are set up, and returns before
        // any permission request or scan.
        val mContext = activity!!
        if (!mContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            HHTipUtils.getInstance().showToast(activity, "本机不支持低功耗蓝牙！")
            activity?.finish()
            return
        }

        //开启sdk6.0需要定位权限，需要主动申请
        requestPermissions(
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN
            ),
            100
        )

        //判断蓝牙开启状态
        if (bluetoothAdapter != null) {
            val info = bluetoothAdapter!!.isEnabled
            if (!info) {
                //跳转对话框开启蓝牙，开启蓝牙功能
                val enableBtnIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Request code 1 is matched in onActivityResult, which scans on RESULT_OK and
                // closes the activity on RESULT_CANCELED.
                startActivityForResult(enableBtnIntent, 1)
            } else {
                startScanDevice()
            }
        }
    }

    /**
     * Only request code 100 is handled; a single granted permission among those asked for is
     * enough, and Bluetooth must already be on.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A scan started before the user answered finds nothing, so it starts again after a grant.
        if (requestCode == 100 && grantResults.contains(PackageManager.PERMISSION_GRANTED) && bluetoothAdapter?.isEnabled == true) {
            startScanDevice()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                //如果蓝牙开启成功才去扫描设备
                startScanDevice()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                //如果蓝牙没有开启，提示用户权限不够
                HHTipUtils.getInstance().showToast(activity?.applicationContext, "没有蓝牙权限")
                activity?.finish()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ble_recycleview, container, false)
    }

    override fun onDestroy() {
        // This drops pending posts, including the refresh timeout and connection UI, before the
        // handler is cleared.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        // Stopping the scan ends onLeScan calls into the destroyed fragment.
        stopScanDevice()
        HHTipUtils.getInstance().dismissProgressDialog()
        //此处返回连接结果，有需求可以显示
        val intent = Intent()
        // Leaving without a new connection still reports whatever state Ble2Manager holds at this
        // point.
        intent.putExtra("isConnect", Ble2Manager.init.isConnect())
        activity?.setResult(Activity.RESULT_OK, intent)
        super.onDestroy()
    }

    /**
     * 扫描蓝牙设备，并回调
     */
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        // Repeated advertisements from the same address add no second row.
        if (!isDetached && !isRemoving && isAdded && device != null && scanRecord != null && !device.name.isNullOrEmpty() && !device.address.isNullOrEmpty() && !deviceList.any { it.address == device.address }) {
            // 扫描到至少一个蓝牙设备，返回结果并处理
            val bleDeviceBean = BleDeviceBean(device.name, device.address, rssi, BleDeviceType.DK309, device)
            // Matching on hex text can hit at any character offset, across byte boundaries: bytes
            // 0A A0 8B C0 become "0AA08BC0", which contains "AA08BC".
            val scanData = BytesUtils.bytesToHexString(scanRecord).uppercase()
            // When a record contains both patterns, this first one decides the type.
            if (scanData.contains("AA08BC")) {
                bleDeviceBean.type = BleDeviceType.CSHT_BLE_02
            } else if (scanData.contains("017F5450")) {
                bleDeviceBean.type = BleDeviceType.DK309
            } else {
                // Devices with neither pattern are never listed.
                return
            }
            deviceList.add(bleDeviceBean)
            adapter.notifyItemInserted(deviceList.size - 1)
        }
    }

    /**
     * 开启蓝牙扫描设备
     */
    @SuppressLint("MissingPermission")
    fun startScanDevice() {
        //判断蓝牙开启状态
        if (bluetoothAdapter != null) {
            val info = bluetoothAdapter!!.isEnabled
            // If Bluetooth is off, it is switched on without asking the user, and the scan starts
            // straight after.
            if (!info) {
                bluetoothAdapter!!.enable()
            }
            //开始扫描设备；未授权时扫描失败，授权后再开始
            try { bluetoothAdapter!!.startLeScan(this) } catch (e: SecurityException) { }
        }
    }

    /**
     * 停止蓝牙扫描设备
     */
    @SuppressLint("MissingPermission")
    fun stopScanDevice() {
        if (bluetoothAdapter != null) {
            // Unregisters this fragment as the callback that startScanDevice passed to
            // startLeScan.
            bluetoothAdapter!!.stopLeScan(this)
        }
    }
}
