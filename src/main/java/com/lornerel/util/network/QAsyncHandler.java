/*
 * Callback pair for an async request: completion with status and data, or a throwable.
 */
package com.lornerel.util.network;

public interface QAsyncHandler
{
     void onCompleted(int httpStatus, String data, Object obj);

     void onThrowable(Throwable e, Object obj);
}
