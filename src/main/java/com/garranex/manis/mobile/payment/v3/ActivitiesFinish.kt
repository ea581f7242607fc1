/*
 * Builds a finish screen from a JSON "data" intent extra and lets the user pick a Bluetooth device
 * from the toolbar's printer menu. onCreate runs objCall, which declares, sets defaults, wires
 * actions and styles in that order, and prints and swallows any exception. Choosing a device in
 * the dialog connects through bluetoothClient and hands the socket to bluetoothService for
 * writing. Discovery results feed the same dialog, and onDestroy closes the service.
 */
package com.garranex.manis.mobile.payment.v3

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v3.bluetooth.Bluetooth
import com.garranex.manis.mobile.payment.v3.bluetooth.BluetoothClient
import com.garranex.manis.mobile.payment.v3.bluetooth.BluetoothDialog
import com.garranex.manis.mobile.payment.v3.bluetooth.BluetoothHandler
import com.garranex.manis.mobile.payment.v3.bluetooth.BluetoothService
import com.garranex.manis.mobile.payment.v3.form.Stepper

import kotlinx.android.synthetic.main.v3_activities_finish.*

import org.json.JSONException
import org.json.JSONObject

class ActivitiesFinish : ActivitiesMaster() {
    /**
     * Replacing "Activities" in "ActivitiesFinish" gives "ActFinish", which is both the log tag
     * and the key read under mParameter.
     */
    override var className: String = this::class.java.simpleName.replace("Activities", "Act")
    override var parameter: JSONObject = JSONObject()

    lateinit var bluetoothDialog: BluetoothDialog
    lateinit var bluetooth: Bluetooth
    lateinit var bluetoothClient: BluetoothClient
    lateinit var bluetoothService: BluetoothService
    /**
     * Assigned only after a device connects, so readers must check isInitialized first.
     */
    lateinit var bluetoothSocket: BluetoothSocket
    lateinit var bluetoothHandler: BluetoothHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_finish)

        // A failure at any step leaves the screen with only the steps that ran before it.
        try {
            objCall()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * objDeclaration must run first because every later step reads parameter, the colors or the
     * Bluetooth objects.
     */
    override fun objCall() {
        objDeclaration()
        objDefault()
        objAction()
        objStylish()
    }

    override fun objDeclarationInit() {
    }

    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationBluetooth()
        objDeclarationParameter()
    }

    private fun objDeclarationBluetooth() {
        bluetoothDialog = BluetoothDialog()
        bluetooth = Bluetooth(this)
        bluetoothClient = BluetoothClient()
        bluetoothService = BluetoothService(Handler())
    }

    override fun objDeclarationParameter() {
        // The extra must be a JSON string whose mParameter object has a key equal to className,
        // otherwise getJSONObject throws and onCreate catches it.
        data = JSONObject(intent.getStringExtra("data"))
        parameter = data.getJSONObject("mParameter").getJSONObject(className)
    }

    override fun objDefault() {
        objDefaultBackground()
        objDefaultStepper()
        objDefaultToolbar()
    }

    override fun objDefaultBackground() {
        background.setBackgroundColor(Color.parseColor(parameter.getJSONObject("background").getString("color")))
    }

    override fun objDefaultStepper() {
        // A "default" value becomes color[0], so "default" yields the base color while a literal
        // such as "#123456" passes through unchanged; the !! throws if color[0] is null.
        linearStepper.setBackgroundColor(Color.parseColor(
            parameter.getJSONObject("stepper").getJSONObject("color").getJSONObject("background").getString("main")
                .replace(
                    "default", color[0]!!
                )
        ))
        Stepper(
            applicationContext, linearStepper, fonts
        ).build(
            parameter.getJSONObject("stepper")
        )
    }

    override fun objDefaultToolbar() {
        JSONObject(intent.getStringExtra("data"))

        toolbar.setNavigationIcon(R.mipmap.icon_close)
        toolbar.contentInsetStartWithNavigation = 0
        toolbar.inflateMenu(R.menu.menu_v3_activities_finish)
        tvToolbarTitle.text = parameter.getJSONObject("toolbar").getString("title")

        // The extra menu is added only when "information" exists and is not JSON null.
        if (!parameter.isNull("information"))
            toolbar.inflateMenu(R.menu.menu_activities_dynamic_form)

    }

    override fun objStylish() {
        // statusBarColor can only be set from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objStylishToolbar()
    }

    override fun objStylishToolbar() {
        val colorParams = parameter.getJSONObject("toolbar").getJSONObject("color")
        toolbar.setBackgroundColor(Color.parseColor(colorParams.getString("background").replace("default", color[0]!!)))
        // Unlike the background, a "default" text color resolves to white.
        tvToolbarTitle.setTextColor(Color.parseColor(colorParams.getString("text").replace("default", "#FFFFFF")))
    }

    //Aksi Pengguna
    override fun objAction() {
        objActionToolbar()
        objActionBtnWriteText()
    }

    private fun objActionToolbar() {
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Returning true marks every menu click as handled, including ids not matched above.
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menuClose -> {
                    onBackPressed()
                }
                R.id.menuPrinter -> {
                    objActionToolbarMenuPrinter()
                }
            }
            return@setOnMenuItemClickListener true
        }
    }

    private fun objActionToolbarMenuPrinter() {
        // show the printer dialog when bluetooth is on, otherwise ask to turn it on
        if (bluetooth.isEnabled()) {
            bluetoothDialog
                .init(this,
                    hashMapOf<String, Any>(
                        "colors" to color,
                        "fonts" to fonts
                    ))
                .show {
                    // The device chosen in the dialog and the adapter go to
                    // bluetoothClient.connect; its callback stores the socket so the write button
                    // can see it, and the service must connect to that socket before the write.
                    bluetoothClient.connect(it, bluetooth.bluetoothAdapter) { socket ->
                        bluetoothSocket = socket
                        bluetoothService.connect(bluetoothSocket)
                        bluetoothService.write("Jane Sample\n")
                    }
                }

            // Discovery starts after the dialog is shown so that found devices are added to it.
            searchDevices()
        } else {
            // This only requests that Bluetooth be turned on, so the user must tap the printer
            // item again afterwards.
            bluetooth.turnOn()
        }
    }

    private fun objActionBtnWriteText() {
        btnWriteText.setOnClickListener {
            // Before a printer connection there is no socket to ask.
            Log.d(className, "bluetoothSocket ${::bluetoothSocket.isInitialized && bluetoothSocket.isConnected}")

        }
    }

    private fun searchDevices() {
        bluetooth.search { action: String, device: BluetoothDevice? ->
            if (action == BluetoothDevice.ACTION_FOUND) {
                // A found event with a null device is skipped.
                device?.let {
                    Log.d(
                        className,
                        "device found: address ${it.address}, name ${it.name}, boundState ${it.bondState}"
                    )

                    bluetoothDialog.setDevices(it)
                }
            } else {
                // Every action other than ACTION_FOUND goes to bluetoothDialog.finish.
                bluetoothDialog.finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs whether or not a socket was ever connected.
        bluetoothService.close()
    }
}
