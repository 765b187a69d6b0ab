package com.quavidex.cchipamaota.utils;

/**
 * The answer to an asynchronous request, delivered on the main thread.
 */
public interface ReqCallBack<T> {

    void onReqSuccess(T result);

    void onReqFailed(String errorMsg);
}
