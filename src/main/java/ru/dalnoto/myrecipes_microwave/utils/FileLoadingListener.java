/*
 * Callbacks that FileLoadingTask invokes as a download begins, advances, ends, succeeds, fails or
 * is cancelled.
 */
package ru.dalnoto.myrecipes_microwave.utils;

public interface FileLoadingListener {
    public void onBegin();
    public void onProgress(int progress, int max, int speed);
    public void onEnd();
    public void onSuccess();
    public void onFailure(Throwable throwable, int respCode);
    public void onCancelled();
}
