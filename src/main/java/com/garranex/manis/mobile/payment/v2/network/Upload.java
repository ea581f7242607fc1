/*
 * Sends one local file as a single multipart/form-data POST on an AsyncTask worker thread and
 * hands the server's reply to an AnyListener. The constructor fixes the file and its length.
 * doInBackground writes a part header, streams the file in 1 KB chunks while publishing percentage
 * strings, then writes the closing boundary and reads the whole reply. The listener gets each
 * percentage on the UI thread through onProgressUpdate and, through onPostExecute, the joined
 * reply text or an empty string on failure, all through the same result method.
 */
package com.garranex.manis.mobile.payment.v2.network;

import android.os.AsyncTask;
import android.util.Log;

import com.garranex.manis.mobile.payment.listener.AnyListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Upload extends AsyncTask{
    private AnyListener anyListener;
    private String className;
    private File file;
    /**
     * Measured once at construction and used as the denominator of every progress percentage.
     */
    private int sizeFile;

    public Upload(String localFileName, AnyListener listener){
        // Log tag; for this class the simple name becomes "MCUpload".
        className = getClass().getSimpleName().replace("Upload", "MCUpload");

        file = new File(localFileName);
        sizeFile = (int) file.length();

        anyListener = listener;
    }

    @Override
    protected void onPreExecute() {
        Log.d(className, "onPreExecute active");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Runs on the UI thread with the string published by doInBackground.
        anyListener.result(values[0].toString());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // This setting is static, so it turns off redirect following for every HttpURLConnection
        // in the process, not just this one.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection urlConnection = null;

        String remoteFileName = file.getName();

        StringBuilder result = new StringBuilder();
        try{
            // The setting manis.upload (set by the backend stand-in) points the upload elsewhere.
            URL url = new URL(System.getProperty("manis.upload", "https://upload-host.example/androidNative/php/upload.php"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            String boundary = "simple_boundary";
            String lineEnd = "\r\n";
            String twoHyphens = "--";

            // Closing delimiter "\r\n--simple_boundary--\r\n"; its leading CRLF ends the file data
            // and the trailing hyphens end the multipart body.
            String highString = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;

            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            urlConnection.setDoOutput(true);

            long fileSize = file.length();

            // header
            StringBuilder sb = new StringBuilder();
            sb.append(twoHyphens + boundary + "\r\n");
            sb.append("Content-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + remoteFileName + "\"\r\n");
            sb.append("\r\n");

            String head = sb.toString();
            // Declared length: header text, file bytes and the closing boundary written after the file.
            urlConnection.setRequestProperty("Content-length", String.valueOf(head.length() + fileSize + highString.length()));

            urlConnection.connect();
            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.writeBytes(head);
            out.flush();

            // file
            byte[] buffer = new byte[1024];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            int bytesRead, counter = 0;
            while( (bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                out.flush();
                counter += bytesRead;
                // Integer percent of bytes sent, e.g. 512 of 2048 bytes gives "25".
                publishProgress((counter*100L)/sizeFile + "");
            }

            out.writeBytes(highString);
            out.flush();
            out.close();

            // Reading the input stream waits for the server's reply after the request body has
            // been closed.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String lineRead;
            // Lines are joined with no separator, so a reply of "ok" then "done" becomes "okdone".
            while((lineRead = reader.readLine()) != null) {
                result.append(lineRead);
            }
        }catch (Exception e){
            // A failed upload answers empty, never with part of a body.
            Log.d(className, "upload failed: " + e);
            result.setLength(0);
        }finally {
            // Runs after success and failure alike, releasing the connection in both cases.
            if(urlConnection != null) urlConnection.disconnect();
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(Object o) {
        Log.d(className, o.toString());
        super.onPostExecute(o);
        // Hands the final reply to the same listener method that received the progress strings.
        anyListener.result(o.toString());
    }
}
