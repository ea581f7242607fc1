/*
 * Runs a background thread over a connected Bluetooth socket and passes its traffic to the given
 * Handler as messages. connect wraps the socket in a ConnectedThread and starts it. That thread
 * blocks on reads and posts each chunk as a BT_MESSAGE_READ message until a read throws. write
 * encodes a string and sends it through the same thread object's output stream. It posts
 * BT_MESSAGE_WRITE on success or a BT_MESSAGE_TOAST bundle on failure. close closes the socket,
 * which ends the read loop.
 */
package com.garranex.manis.mobile.payment.v3.bluetooth

import android.bluetooth.BluetoothSocket
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import com.garranex.manis.mobile.payment.v2.helpers.Constants

class BluetoothService(val handler: Handler)
{
    private var className: String = javaClass.simpleName.replace("Activities", "Act")
    /**
     * Null until connect runs, so write and close do nothing before then; each connect replaces it
     * with a new thread.
     */
    private var connectedThread: ConnectedThread? = null

    @RequiresApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    inner class ConnectedThread(private val bluetoothSocket: BluetoothSocket): Thread()
    {
        /**
         * Both streams are taken once from the socket when the thread object is built, before
         * start is called.
         */
        private val inputStream: InputStream = bluetoothSocket.inputStream
        private val outputStream: OutputStream = bluetoothSocket.outputStream
        /**
         * This single buffer is reused on every read, so each read is copied before it is passed
         * to the handler.
         */
        private val buffer: ByteArray = ByteArray(1024)

        override fun run()
        {
            var numbOfBytes: Int = 0

            // The only exit is the break on IOException, which happens when the stream disconnects
            // or cancel closes the socket.
            while (true)
            {
                try
                {
                    numbOfBytes = inputStream.read(buffer)
                }
                catch (exception: IOException)
                {
                    Log.d(className, "Input stream was disconnected", exception)
                    break
                }

                // Message what 0 carries the byte count in arg1 and a copy of the buffer as obj, so
                // receivers must only read the first arg1 bytes.
                handler.obtainMessage(Constants.BT_MESSAGE_READ, numbOfBytes, -1, buffer.copyOf()).sendToTarget()
            }
        }

        /**
         * Runs on whichever thread calls it, not inside run, so it shares only the output stream
         * with the read loop.
         */
        fun write(bytes: ByteArray)
        {
            try
            {
                outputStream.write(bytes)
            }
            catch (exception: IOException)
            {
                Log.e(className, "Error occurred when sending data", exception)

                // On failure the handler gets BT_MESSAGE_TOAST with the text under the key
                // "toast", and the return skips the success message below.
                val writeErrorMsg = handler.obtainMessage(Constants.BT_MESSAGE_TOAST)
                val bundle = Bundle()
                bundle.putString("toast", "Couldn't send data to the other device")
                writeErrorMsg.data = bundle
                handler.sendMessage(writeErrorMsg)

                return
            }

            handler.obtainMessage(Constants.BT_MESSAGE_WRITE, -1, -1, buffer).sendToTarget()
        }

        fun cancel()
        {
            try
            {
                Log.d(className, "cancel")
                bluetoothSocket.close()
            }
            catch (exception: IOException)
            {
                Log.e(className, "Could not close the connect socket", exception)
            }
        }
    }

    fun connect(bluetoothSocket: BluetoothSocket)
    {
        connectedThread = ConnectedThread(bluetoothSocket)
        connectedThread?.start()
    }

    fun write(text: String)
    {
        // toByteArray uses UTF-8, so "abc" sends 3 bytes while each non-ASCII character sends 2 to
        // 4.
        connectedThread?.write(text.toByteArray())
    }

    fun close()
    {
        // Closing the socket makes the blocked read in run throw, which ends that thread's loop.
        connectedThread?.cancel()
    }
}
