/*
 * Lists Bluetooth devices in a RecyclerView, one row each, with the device name and text that
 * depends on bond state and includes the address. Tapping a row hands that row's BluetoothDevice
 * to the callback. setData swaps in a new list and redraws every row.
 */
package com.garranex.manis.mobile.payment.v3.adapter

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R

import java.util.ArrayList

class AdapterDialogBluetooth(
        val context: Context,
        val data: ArrayList<BluetoothDevice>,
        private val callback: (data: BluetoothDevice) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This starts as the same list object passed to the constructor. Only setData replaces it, and
     * data keeps pointing at the first list.
     */
    private var devices: ArrayList<BluetoothDevice> = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater
                .from(context)
                .inflate(
                        R.layout.v3_dialog_bluetooth_list,
                        parent,
                        false
                )

        // List here is the inner holder class below, not a Kotlin collection.
        return List(view)
    }

    override fun getItemCount(): Int = devices.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Every holder comes from onCreateViewHolder, so this cast turns it into the inner List
        // type for the field access below.
        holder as List

        val device = devices[position]

        holder.tvName.text = device.name
        // Only BOND_BONDED selects the bonded string. Both BOND_BONDING and BOND_NONE get the
        // other string, and each is formatted with the device address.
        holder.tvInformation.text = if (device.bondState == BluetoothDevice.BOND_BONDED) {
            context.getString(R.string.v3_dialog_bluetooth_list_bond_true, device.address)
        } else {
            context.getString(R.string.v3_dialog_bluetooth_list_bond_false, device.address)
        }

        // Each bind sets a new listener, so a recycled row calls back with the device of its
        // latest position.
        holder.clBluetooth.setOnClickListener {
            callback(device)
        }
    }

    inner class List(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val clBluetooth: ConstraintLayout = itemView.findViewById(R.id.clBluetooth)
        val ivBluetooth: ImageView = itemView.findViewById(R.id.ivBluetooth)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvInformation: TextView = itemView.findViewById(R.id.tvInformation)

    }

    /**
     * This replaces the whole list reference and redraws all rows, with no per-item change
     * notices.
     */
    fun setData(data: ArrayList<BluetoothDevice>) {
        this.devices = data
        notifyDataSetChanged()
    }
}
