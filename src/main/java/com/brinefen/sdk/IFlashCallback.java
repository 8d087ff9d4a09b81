package com.brinefen.sdk;

/**
 * Result of an SDK call that ends in one answer: a message on success, an error code on failure.
 */
public interface IFlashCallback {
    void onSuccess(String msg);

    void onFailed(int errorCode);
}
