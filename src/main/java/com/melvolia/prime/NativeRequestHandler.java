/*
 * Uploads one body, either a string or a file's contents, to a URL with a given HTTP method in an
 * AsyncTask, and logs whether the push succeeded. The caller first calls setParamsString or
 * setParamsFile, which fill the headers, URL, method and body source, and then calls execute.
 * doInBackground reads those fields, sends the body and records response text in _responseMessage,
 * and onPostExecute logs the outcome and that text. The varargs passed to execute are ignored.
 */
package com.melvolia.prime;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Scanner;

class NativeRequestHandler extends AsyncTask<String, Void, Boolean> {
    private final static String TAG = "NativeRequestHandler";

    private String _fullUrl;
    /**
     * Cleared on each setParameters call, so headers from an earlier setup are not kept.
     */
    private HashMap<String, String> _headers = new HashMap<>();
    private String _httpMethod;
    private String _dataToPush;
    private String _fileToRead;

    /**
     * Written by doInBackground and read by onPostExecute after it returns.
     */
    private String _responseMessage;

    public NativeRequestHandler() {
    }

    /**
     * The authorization header is stored but left out of the debug log.
     */
    private void setParameters(String fullUrl, String s3Bucket, String key, String dateFormatted, String authorizationHeader, String httpMethod) {
        Log.d(TAG,
                String.format("MakeRequest - calling setParameters with params -> fullUrl: %s, s3Bucket: %s, key: %s, dateFormatted: %s",
                        fullUrl, s3Bucket, key, dateFormatted));

        _headers.clear();
        _headers.put("Host", String.format("%s.s3.amazonaws.com", s3Bucket));
        _headers.put("Date", dateFormatted);
        _headers.put("Content-Type", "application/octet-stream");
        _headers.put("Authorization", authorizationHeader);
        this._fullUrl = fullUrl;
        this._httpMethod = httpMethod;
    }

    public void setParamsString(String fullUrl, String s3Bucket, String key, String dateFormatted, String authorizationHeader, String dataToPush, String httpMethod) {
        setParameters(fullUrl, s3Bucket, key, dateFormatted, authorizationHeader, httpMethod);
        _dataToPush = dataToPush;
        // Emptying the other body source makes getDataBytesStream pick the string; setParamsFile
        // does the reverse.
        this._fileToRead = "";
    }

    public void setParamsFile(String fullUrl, String s3Bucket, String key, String dateFormatted, String authorizationHeader, String fileToRead, String httpMethod) {
        setParameters(fullUrl, s3Bucket, key, dateFormatted, authorizationHeader, httpMethod);
        this._fileToRead = fileToRead;
        this._dataToPush = "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        _responseMessage = "";
        boolean result = true;

        URLConnection urlConnection = null;
        try {
            Log.d(TAG, "MakeRequest - constructing url");
            urlConnection = new URL(_fullUrl).openConnection();

            Log.d(TAG, "MakeRequest - setting input output");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            byte[] dataBytes = getDataBytesStream();

            // Method and headers are applied only to HTTP connections. The cast used for the
            // response message below expects one, so any other kind throws ClassCastException and
            // the task returns false.
            if (urlConnection instanceof HttpURLConnection) {
                Log.d(TAG, "MakeRequest - calling setRequestMethod");
                ((HttpURLConnection) urlConnection).setRequestMethod(_httpMethod);

                for (String key : _headers.keySet()) {
                    urlConnection.setRequestProperty(key, _headers.get(key));
                }

                Log.d(TAG, "MakeRequest - about to connect");
                urlConnection.connect();
            }

            // A null body from getDataBytesStream makes write throw NullPointerException, which
            // the catch below turns into false.
            BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(dataBytes);
            out.close();

            _responseMessage = String.format("Response Message: : %s", ((HttpURLConnection) urlConnection).getResponseMessage());
        } catch (Exception e) {
            e.printStackTrace();
            // No connection, or no body sent: nothing was pushed.
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
            return false;
        }

        InputStream in;
        try {
            // Codes 200 to 202 count as success; any other code appends the error body and returns
            // false.
            int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();

            // Success push
            if (responseCode >= 200 && responseCode <= 202) {
                // Read through the response body, printing each byte
                in = ((HttpURLConnection) urlConnection).getInputStream();
                int token = 0;
                // Stops at end of stream (-1) or at a zero byte.
                while ((token = in.read()) > 0) {
                    System.out.println(token);
                }
            } else {
                // The error body is appended after the reason phrase already stored, so the log
                // shows both.
                _responseMessage += String.format(", Error Stream: %s", convertStreamToString(((HttpURLConnection) urlConnection).getErrorStream()));
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            ((HttpURLConnection) urlConnection).disconnect();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread once doInBackground has returned.
        if (result) {
            Log.d(TAG, String.format("MakeRequest, push succeeded to url: %s", _fullUrl));
        } else {
            Log.e(TAG, "MakeRequest, push failed");
        }

        if (_responseMessage.length() > 0) {
            Log.d(TAG, _responseMessage);
        }
    }

    private static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Returns the string encoded with the platform default charset when _dataToPush is non-empty,
     * otherwise the file's bytes, otherwise null. The file array is sized from file.length() and
     * filled by a single read call. A failed open or read logs the error and returns null.
     */
    private byte[] getDataBytesStream() {
        if (!_dataToPush.isEmpty()) {
            return _dataToPush.getBytes();
        }

        if (!_fileToRead.isEmpty()) {
            File file = new File(_fileToRead);
            FileInputStream fin = null;
            try {
                byte fileContent[] = new byte[(int) file.length()];

                fin = new FileInputStream(file);
                fin.read(fileContent);
                Log.d(TAG, "NativeRequestHandler - getDataBytesStream, loaded file async from: " + _fileToRead);
                return fileContent;
            } catch (IOException e) {
                Log.e(TAG, "NativeRequestHandler - IOException: " + e.getMessage());
            } finally {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                } catch (IOException ioe) {
                    Log.e(TAG, "NativeRequestHandler - IOException: " + ioe.getMessage());
                }
            }
            return null;
        }

        Log.e(TAG, "NativeRequestHandler - both _dataToPush and _fileToRead are empty");
        return null;
    }
}
