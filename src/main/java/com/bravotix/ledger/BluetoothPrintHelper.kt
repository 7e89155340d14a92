/*
 * Sends text to a bonded Bluetooth device over RFCOMM. printPayout checks, in order, the
 * BLUETOOTH_CONNECT permission on API level S and later, a Bluetooth adapter, and at least one
 * bonded device. At the first check that fails it shows a toast and returns on the calling thread.
 * The connect and write then run on a background thread, and a success or failure toast is posted
 * back to the main thread.
 */
package com.bravotix.ledger

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.Executors

/** Prints text on the paired Bluetooth printer (the first bonded device, serial-port profile). */
object BluetoothPrintHelper {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    fun printPayout(context: Context, text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Bluetooth ခွင့်ပြုချက် မရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            Toast.makeText(context, "Bluetooth မရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }
        val printer = adapter.bondedDevices?.firstOrNull()
        if (printer == null) {
            Toast.makeText(context, "ချိတ်ဆက်ထားသော Printer မရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }
        val handler = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val message = try {
                // use closes the socket even when connect or write throws; any exception picks the
                // failure message.
                printer.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                    socket.connect()
                    socket.outputStream.write(text.toByteArray(Charsets.UTF_8))
                    socket.outputStream.flush()
                }
                "ပရင့်ထုတ်ပြီးပါပြီ"
            } catch (e: Exception) {
                "ပရင့်ထုတ်၍ မရပါ"
            }
            handler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
        executor.shutdown()
    }
}
