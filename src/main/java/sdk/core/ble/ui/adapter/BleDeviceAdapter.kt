/*
 * RecyclerView adapter over the given list of BLE devices. Each row shows a name and an address,
 * and a click passes the row view and its position to itemClickListener.
 */
package sdk.core.ble.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallerex.R
import com.vallerex.bean.BleDeviceBean
import com.vallerex.listener.ItemClickListener

/**
 * 蓝牙设备列表：每行显示名称与地址，点击回调 itemClickListener
 */
class BleDeviceAdapter(private val list: MutableList<BleDeviceBean>) : RecyclerView.Adapter<BleDeviceAdapter.Holder>() {
    var itemClickListener: ItemClickListener? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.ble_name)
        val address: TextView = view.findViewById(R.id.ble_address)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.ble_device_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list[position]
        holder.name.text = bean.name
        holder.address.text = bean.address
        // The position and the listener are both read at click time, so the position reflects
        // where the row is then, and the listener may be set after binding.
        holder.itemView.setOnClickListener { itemClickListener?.onClickItem(it, holder.adapterPosition) }
    }

    /**
     * Counts the list the adapter was given, so changes to that list show up here.
     */
    override fun getItemCount() = list.size
}
