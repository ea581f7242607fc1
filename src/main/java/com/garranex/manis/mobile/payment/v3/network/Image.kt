/*
 * Downloads an image from a URL, keeps a copy on external storage and hands the decoded bitmap to
 * an ImageView, a listener or both. load stores the context, URL and options in shared companion
 * fields, and Download copies the context and options when it is constructed in into, so load must
 * come first and the last load before into decides what is fetched. Download runs on the thread
 * pool and reuses a stored file of the same name if there is one. Otherwise it downloads to a .tmp
 * file and renames it. It then decodes the file, either at full size for banners or downsampled to
 * the width and height in the options. The bitmap reaches into's wrapper listener on the main
 * thread, and that wrapper routes it to the view and the caller's listener.
 */
package com.garranex.manis.mobile.payment.v3.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.ImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v3.helpers.OutputStreamWriter
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import org.json.JSONObject

class Image {
    companion object {
        private lateinit var context: Context
        private lateinit var url: String
        private lateinit var options: JSONObject
        private lateinit var className: String

        /**
         * Returns the companion so calls chain as Image.load(...).into(...); the values live in
         * static fields shared by every caller.
         */
        fun load(ctx: Context, src: String, opts: JSONObject): Companion {
            context = ctx
            url = src
            options = opts
            className = this::class.java.simpleName
            return this
        }

        /**
         * The wrapper sets the view's bitmap when a view is given, then calls the listener with
         * the bitmap when one is given; an empty result leaves the view unchanged and calls the
         * listener with no arguments.
         */
        fun into(view: ImageView?, listener: AnyListener?) {
            Download(object : AnyListener {
                override fun result(vararg any: Any?) {
                    try {
                        if (any.isNotEmpty()) {
                            // A first argument that is not a Bitmap lands in the
                            // ClassCastException handler and is only logged.
                            val bitmap = any[0] as Bitmap
                            if (view != null && listener != null) {
                                view!!.setImageBitmap(bitmap)
                                listener!!.result(bitmap)
                            } else if (view != null && listener == null) {
                                view!!.setImageBitmap(bitmap)
                            } else {
                                listener?.result(bitmap)
                            }
                        } else {
                            listener?.result()
                        }
                    } catch (e: ClassCastException){
                        Log.d(className, "ClassCastException")
                        Log.d(className, e.message)
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, getPathForSaveImage())
        }

        private fun getPathForSaveImage(): String {
            // On API 29 and above it uses the app-specific external files directory, and on older
            // versions the root of shared external storage.
            return if (Build.VERSION.SDK_INT >= 29){
                context!!.getExternalFilesDir("").toString()
            } else {
                Environment.getExternalStorageDirectory().toString()
            }
        }
    }

    class Download(private val listener: AnyListener) : AsyncTask<String?, String?, Bitmap?>() {
        private val className = this::class.java.simpleName
        /**
         * Context and options are read from the companion at construction time, so a later load
         * does not change a task that has already been created.
         */
        private val ctx: Context = context
        private val opts: JSONObject = options

        override fun doInBackground(vararg params: String?): Bitmap? {
            var bitmap: Bitmap? = null
            // Takes the last path segment up to its first dot, for example "/img/logo.v2.png"
            // gives "logo", and the file is stored under that name with no extension.
            val filename = params[0]!!.split("/")[(params[0]!!.split("/").size) - 1].split(".")[0]
            // Stored files go under <root>/<app_name string resource>, and mkdirs creates any
            // missing parents.
            val folder = File(params[1]!! + "/" + ctx.getString(R.string.app_name))
            if (!folder.exists()) {
                if (folder.mkdirs()) {
                    Log.d(className, "$folder created")
                }
            }
            try {
                // The lookup goes only by the derived name, so any URL whose last segment gives
                // the same name reuses the same stored file.
                if (isImageExists(folder, filename)) {
                    bitmap = getBitmap(folder, filename)
                } else {
                    val url = URL(params[0])
                    val connection = url.openConnection()
                    connection.connect()
                    val inputStream: InputStream = BufferedInputStream(url.openStream())
                    // Writing to .tmp first and renaming afterwards means isImageExists never
                    // finds a partly written file under the final name.
                    val outputStream = FileOutputStream("$folder/$filename.tmp")
                    OutputStreamWriter.write(ByteArray(1024), inputStream, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    inputStream.close()
                    File("$folder/$filename.tmp").renameTo(File("$folder/$filename"))
                    bitmap = getBitmap(folder, filename)
                }
            } catch (e: Exception) {
                Log.d(className, "Error " + e.message)
            }
            return bitmap
        }

        /**
         * Runs on the main thread; a null result calls the listener with no arguments, which into
         * treats as an empty result.
         */
        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            if (result == null)
                listener.result()
            else
                listener.result(result)
        }

        private fun isImageExists(directory: File, fileName: String): Boolean {
            return File("$directory/$fileName").exists()
        }

        private fun getBitmap(directory: File, fileName: String): Bitmap? {
            val file = File("$directory/$fileName")
            var bitmap: Bitmap? = null
            // When isBanner is true the file is decoded at full size; otherwise "width" and
            // "height" must be present, because getInt throws if they are missing.
            if (!opts.isNull("isBanner") && opts.getBoolean("isBanner")) {
                getBitmapBanner(file.toString()) {
                    bitmap = it
                }
            } else
                bitmap = decodeSampledBitmapFromResource(file.toString(), opts.getInt("width"), opts.getInt("height"))
            return bitmap
        }

        /**
         * The callback is invoked synchronously, so getBitmap's local is already set when it
         * returns.
         */
        private fun getBitmapBanner(file: String, callback: (bmp: Bitmap?) -> Unit) {
            val options = BitmapFactory.Options()
            options.inScaled = true
            callback.invoke(BitmapFactory.decodeFile(file, options))
        }

        private fun decodeSampledBitmapFromResource(file: String, reqWidth: Int, reqHeight: Int): Bitmap? {
            val options: BitmapFactory.Options = BitmapFactory.Options()
            // The first pass fills only outWidth and outHeight, without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file, options)
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            options.inJustDecodeBounds = false
            return BitmapFactory.decodeFile(file, options)
        }

        /**
         * Picks the largest power of two that keeps both decoded sides at least the requested
         * size. For example, a 2000x1000 image requested at 500x250 has halves 1000 and 500;
         * sample goes 1→2→4 and stops at 4 because 500/4 < 250, giving a 500x250 decode.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var sample = 1
            if (height > reqHeight || width > reqWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2
                while ((halfHeight / sample) >= reqHeight && (halfWidth / sample) >= reqWidth) {
                    sample *= 2
                }
            }
            return sample
        }
    }

}
