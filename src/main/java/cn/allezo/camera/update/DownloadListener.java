/*
 * Receives download events: byte progress, the saved file's path, or failure.
 */
package cn.allezo.camera.update;

public interface DownloadListener {
    void onFailed();

    void onSuccess(String filePath);

    void onProgress(long progress, long total);
}
