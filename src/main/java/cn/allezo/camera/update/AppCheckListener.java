/*
 * Receives the result of an update check: parsed build details, or a failure with no cause.
 */
package cn.allezo.camera.update;

public interface AppCheckListener {
    void onSuccess(AppBean appBean);
    void onFailed();
}
