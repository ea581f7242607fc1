/*
 * Formats flight booking receipts as plain text and sends them line by line to a Bluetooth
 * printer. The connection lives in the companion's shared bluetoothSerial field, which init copies
 * from ActivitiesPrinter before building an instance. If that field is null, execute only shows a
 * toast. Otherwise execute walks every booking in the result array and prints five sections for
 * each, in a fixed order: booking code, flight type, passengers, flight legs and cost. The section
 * helpers dereference bluetoothSerial with !!, so they rely on execute's null check having passed
 * first. Label/value rows go through cutTeks, which pads each label to a fixed column width.
 */
package com.garranex.manis.mobile.payment.v2.helpers

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.ActivitiesPrinter
import com.garranex.manis.mobile.payment.v1.helpers.DateDifferent

import java.text.NumberFormat
import java.util.Locale

import org.json.JSONObject

class PrintPesawat(val context: Context, private val result: JSONObject) {
    companion object {
        /**
         * Shared by all instances and replaced on every init call; it stays null when
         * ActivitiesPrinter holds no connection.
         */
        var bluetoothSerial: BluetoothSerial? = null
        fun init(context: Context, result: JSONObject): PrintPesawat {
            this.bluetoothSerial = ActivitiesPrinter.bluetoothSerial
            return PrintPesawat(context, result)
        }
    }

    /**
     * Padding of 29 spaces that cutTeks appends to a label before cutting it, so any column width
     * up to label length plus 29 works.
     */
    private val space = "                             "

    public fun execute(listener: AnyListener) {
        bluetoothSerial?.let { it ->
            val data = result.getJSONObject("result").getJSONArray("")
            // This holds the last index, so 0..length visits each booking once; an empty array
            // gives 0..-1, and nothing is printed.
            val length = data.length() - 1

            for (i in 0..length) {

                val pnr = data.getJSONObject(i)

                // print satuan
                this.bookingCode(pnr)
                this.flightInformation(pnr)
                this.passengers(pnr)
                this.flight(pnr)
                this.totalCost(pnr)
            }
        } ?: run {
            // Only reached when no printer connection was set, so nothing is written.
            Toast.makeText(context, "Belum terhubung ke printer", Toast.LENGTH_SHORT).show()
        }
    }

    private fun bookingCode(pnr: JSONObject) {
        bluetoothSerial!!.writeBytes(byteArrayOf())
        bluetoothSerial!!.write("Booking Code " + newLine())
        bluetoothSerial!!.writeBytes(byteArrayOf())
        bluetoothSerial!!.write(pnr.getString("bookingCode") + " " + newLine())
        bluetoothSerial!!.writeBytes(byteArrayOf())
        bluetoothSerial!!.write(newLine())
    }

    private fun flightInformation(pnr: JSONObject) {
        // One journey counts as direct; n journeys mean n-1 stops, so 3 journeys print "Transit
        // (2)".
        val flightType = if (pnr.getJSONArray("journeys").length() == 1) "Direct"
        else "Transit"
        val flightTransit = if (pnr.getJSONArray("journeys").length() == 1) "-"
        else (pnr.getJSONArray("journeys").length() - 1).toString()
        val passenger = pnr.getJSONArray("passengers").length().toString()
        // A width of 17 fits the longest label here, "Passengers Count" (16 chars), plus one pad
        // space.
        bluetoothSerial!!.write(
            cutTeks(
                "Flight Type",
                if (flightType == "Transit") flightType + " (${flightTransit})" else flightType,
                17
            )
        )
        bluetoothSerial!!.write(cutTeks("Passengers Count", passenger, 17))
        bluetoothSerial!!.write("-----------------" + newLine())
        bluetoothSerial!!.write(newLine())
    }

    private fun passengers(pnr: JSONObject) {
        val passengers = pnr.getJSONArray("passengers")
        val ppGuest = "----"

        // list guest
        bluetoothSerial!!.write("Passengers" + newLine())
        bluetoothSerial!!.write(ppGuest + newLine())

        // jumlah pr guest
        val lg = passengers.length() - 1
        for (i in 0..lg) {
            val guest = passengers.getJSONObject(i).getJSONObject("")
            val person =
                "${guest.getString("title")}. ${guest.getString("givenName")} ${guest.getString("")}".uppercase(Locale.getDefault())
            // A width of 4 is exactly the length of "Name", so ": " follows it with no padding.
            bluetoothSerial!!.write(cutTeks("Name", person, 4))
        }
        bluetoothSerial!!.write(ppGuest + newLine())
        bluetoothSerial!!.write(newLine())
    }

    private fun flight(pnr: JSONObject) {
        val result = this.result.getJSONObject("result")
        val airports = result.getJSONObject("airports")
        val journeys = pnr.getJSONArray("journeys")

        // ambil ARN dan BNS
        val arn = journeys.getJSONObject(0)
        // The first and last legs give the overall route: legs A->B and B->C print "Flight A ->
        // C"; with one leg, both point to the same journey.
        var bns = journeys.getJSONObject(journeys.length() - 1)

        // rute dari ARN ke BNS
        val originDestination =
            arn.getJSONObject("origin").getString("code") + " -> " + bns.getJSONObject("destination")
                .getString("code")

        // print
        bluetoothSerial!!.write("Flight $originDestination" + newLine())
        // No newline is written here; the newline written before the first leg ends this line.
        bluetoothSerial!!.write("------------")

        val lf = journeys.length() - 1
        for (i in 0..lf) {
            val journey = journeys.getJSONObject(i)

            val destination =
                journey.getJSONObject("origin").getString("code") + " -> " + journey.getJSONObject("destination")
                    .getString("code")
            val flightCode =
                journey.getJSONObject("flightDesignator").getString("carrierCode") + "(" + journey.getJSONObject(
                    "flightDesignator"
                ).getString("flightNumber") + ")"
            val departure = journey.getString("departureDateTime").replace("", " ")
            val arrival = journey.getString("arrivalDateTime").replace("", " ")

            // Every leg after the first gets a layover line between the previous leg's arrival and
            // this leg's departure, at the previous leg's destination airport.
            if (i != 0) {

                // get arrival datetime
                val arrDateTime = journeys.getJSONObject(i - 1)
                val arrivalDateTimes = arrDateTime.getString("arrivalDateTime").replace("", " ")
                val departureDateTime = journey.getString("departureDateTime").replace("", " ")

                // hitung transit
                val transitStatus =
                    "Transit for " + DateDifferent.main(*arrayOf(arrivalDateTimes, departureDateTime)) + " "
                val airportTransit = arrDateTime.getJSONObject("destination").getString("code")
                // The city is looked up in result.airports by airport code; getJSONObject throws
                // JSONException when that code is absent.
                val airportCity =
                    (airports.getJSONObject(arrDateTime.getJSONObject("destination").getString("code"))
                        .getString("cityName"))
                // Translates the "menit" unit in the duration text from DateDifferent into
                // "minutes".
                val transit =
                    "${transitStatus}".replace("", "hours").replace("menit", "minutes") + "$airportTransit ($airportCity) " + newLine()

                // print transit
                bluetoothSerial!!.write(newLine())
                bluetoothSerial!!.write(transit)
                bluetoothSerial!!.write(newLine())
            } else {
                bluetoothSerial!!.write(newLine())
            }

            // print
            bluetoothSerial!!.write(cutTeks("Destination", destination, 12))
            bluetoothSerial!!.write(cutTeks("Flight Code", flightCode, 12))
            bluetoothSerial!!.write(cutTeks("Departure", departure, 12))
            bluetoothSerial!!.write(cutTeks("Arrival", arrival, 12))
        }
        bluetoothSerial!!.write("------------" + newLine())
        bluetoothSerial!!.write(newLine())
    }

    private fun totalCost(pnr: JSONObject) {
        val formatter = NumberFormat.getNumberInstance()
        val gTotal = pnr.getJSONObject("bookingSummary").getInt("totalCost")

        // The admin fee comes from the top-level result rather than the booking, so the same fee
        // is added to every booking's total; e.g. cost 1500000 plus admin 5000 prints 1505000,
        // grouped by the default locale.
        val admin = result.getInt("admin")
        var total = gTotal + admin

        val price = formatter.format(gTotal)

        bluetoothSerial!!.write(cutTeks("Cost", price, 12))
        bluetoothSerial!!.write(cutTeks("Admin", formatter.format(admin), 12))
        bluetoothSerial!!.write(cutTeks("Total Cost", formatter.format(total), 12))


        // Three blank lines separate receipts only when more than one booking is printed.
        if (this.result.getJSONObject("result").getJSONArray("").length() > 1) {
            bluetoothSerial!!.write(newLine())
            bluetoothSerial!!.write(newLine())
            bluetoothSerial!!.write(newLine())
        }
    }

    /**
     * Pads the label with spaces, cuts it to iat chars and adds ": value\n"; e.g. ("Cost",
     * "12,000", 12) gives "Cost        : 12,000\n". Longer labels are truncated, and an iat above
     * label length plus 29 throws StringIndexOutOfBoundsException.
     */
    private fun cutTeks(text: String, teks: String, iat: Int): String {
        return StringBuilder().also {
            it.append("$text${space}".substring(0, iat))
            it.append(": ")
            it.append(teks)
            it.append("\n")
        }.toString()
    }

    private fun newLine(): String {
        return "\n"
    }

    class debug {
        fun write(msg: String) {
            Log.d("Print", msg)
        }
    }
}
