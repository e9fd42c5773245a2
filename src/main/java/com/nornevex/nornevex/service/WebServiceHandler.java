/*
 * Sends form or multipart POST requests through one shared OkHttp client and passes each response
 * body, as a string, to a single listener. post and postMultiPartWithStatus only build their body
 * and hand it to call. call can show a blocking progress dialog and then enqueues the request. Its
 * callbacks run on OkHttp's thread: a failure is only logged and closes the dialog, while any
 * received response, whatever its HTTP code, is read to text, closes the dialog and reaches the
 * listener. The static helpers build request bodies from parallel key and value arrays.
 */
package com.nornevex.nornevex.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts to the lab's web service off the UI thread and hands the response body to the listener on
 * OkHttp's thread. With showProgress a progress dialog stays up until the call ends.
 */
public class WebServiceHandler {

    /** The app's one HTTP client; Utils downloads the label files with it too. */
    public static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    /**
     * Bound to the main looper so closeProgress can reach the dialog from OkHttp's callback
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only when a response arrives, so a listener set after post but before the answer still
     * receives it.
     */
    private WebServiceListener serviceListener;
    private ProgressDialog progressDialog;

    public WebServiceHandler(Context context) {
        this.context = context;
    }

    public void setServiceListener(WebServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public void post(String url, FormBody.Builder builder, boolean showProgress) {
        call(url, builder.build(), showProgress);
    }

    public void postMultiPartWithStatus(String url, MultipartBody.Builder builder, boolean showProgress) {
        call(url, builder.build(), showProgress);
    }

    private void call(String url, RequestBody body, boolean showProgress) {
        if (showProgress) {
            // The last argument false makes the dialog not cancelable, so the user waits until
            // closeProgress dismisses it; being a dialog, it has to be shown from the UI thread.
            progressDialog = ProgressDialog.show(context, null, "Please Wait...", true, false);
        }
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures reach no listener; they are logged under the request URL and end the
                // dialog.
                Log.e("WebServiceHandler", url, e);
                closeProgress();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the dialog is dismissed, so the dialog stays up while
                // the body downloads.
                String text = response.body().string();
                closeProgress();
                if (serviceListener != null) {
                    serviceListener.onResponse(text);
                }
            }
        });
    }

    private void closeProgress() {
        // Posted rather than run directly because both callbacks arrive off the UI thread; the
        // isShowing check makes a call with no dialog, or a repeated dismissal, do nothing.
        mainHandler.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Keys and values pair up by index.
     */
    public static FormBody.Builder createBuilder(String[] keys, String[] values) {
        FormBody.Builder builder = new FormBody.Builder();
        // Loops over keys, so values must be at least as long: keys {a, b} with values {1, 2} give
        // a=1&b=2, and a shorter values array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i++) {
            builder.add(keys[i], values[i]);
        }
        return builder;
    }

    public static MultipartBody.Builder createMultiPartBuilder(String[] keys, String[] values) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < keys.length; i++) {
            builder.addFormDataPart(keys[i], values[i]);
        }
        return builder;
    }

    /**
     * Returns the file's name and its MIME type, application/octet-stream when the name tells none.
     */
    public static String[] getFileNameAndType(String path) {
        String name = new File(path).getName();
        String type = URLConnection.guessContentTypeFromName(name);
        // A path such as /x/scan.jpg yields {scan.jpg, image/jpeg}; a name with no known extension
        // falls back to the octet-stream type.
        return new String[]{name, type != null ? type : "application/octet-stream"};
    }
}
