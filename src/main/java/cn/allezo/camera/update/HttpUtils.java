/*
 * Shares one lazily created OkHttpClient between a file download and an app-version check against
 * the Pgyer API. Both methods enqueue the request and return the Call at once, so a caller can
 * cancel it. Listener callbacks run on OkHttp's worker threads, not the UI thread. download
 * streams the body to disk and reports progress. checkAppUpdate parses the JSON reply into an
 * AppBean.
 */
package cn.allezo.camera.update;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    static OkHttpClient okHttpClient;

    /**
     * Every public method calls this first, so the client exists before newCall is used.
     */
    private static void init() {

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

    }


    public static Call download(String url, final String filePath, final DownloadListener listener) {

        init();

        Request request = new Request.Builder().
                url(url).
                build();

        Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] buf = new byte[2048];
                int len = 0;
                File file = new File(filePath);
                // Missing parent directories are created before the output file is opened.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    long total;
                    long sum = 0;
                    inputStream = response.body().byteStream();
                    // 服务器回复错误（例如404）时不把错误页存成文件
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length, so total in onProgress
                    // can be -1.
                    total = response.body().contentLength();
                    outputStream = new FileOutputStream(file);
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                        sum += len;
                        // Progress is reported once per read of at most 2048 bytes. A 5000-byte
                        // body gives sums such as 2048, 4096 and 5000.
                        listener.onProgress(sum, total);
                    }
                    outputStream.flush();
                    listener.onSuccess(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailed();
                } finally {

                    // Both streams are closed whether the copy succeeded or not. The output stream
                    // is still null if failure came before it opened.
                    FileUtil.close(inputStream);
                    FileUtil.close(outputStream);

                }
            }
        });

        return call;
    }

    /**
     *蒲公英检查应用版本
     */

    public static Call checkAppUpdate(String appKey, final AppCheckListener listener) {

        init();

        // The check is a form POST carrying the API key and the app key.
        FormBody requestBody = new FormBody.Builder().
                add("_api_key", "YOUR_PGYER_API_KEY").
                add("appKey", appKey).
                build();

        final Request request = new Request.Builder().
                url("https://www.pgyer.com/apiv2/app/check").
                post(requestBody).
                build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null)
                    listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked here. A non-JSON error body fails in the parser
                // below and is reported through onFailed.
                String text = response.body().string();
                Log.d("Check", "check app :" + text);
                if (request != null) {

                    try {
                        JSONObject outerLayer = new JSONObject(text);
                        // "data" is read as text and parsed again, which works because getString
                        // on a nested object returns its JSON text.
                        String data = outerLayer.getString("data");
                        JSONObject innerLayer = new JSONObject(data);
                        if (listener != null) {
                            // A missing key, or a buildVersionNo that is not a number, throws
                            // JSONException and leads to onFailed.
                            listener.onSuccess(new AppBean(innerLayer.getString("downloadURL"), innerLayer.getString("buildUpdateDescription"), innerLayer.getString("buildVersion"), innerLayer.getInt("buildVersionNo")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null)
                            listener.onFailed();
                    }


                }
            }
        });
        return call;
    }

}
