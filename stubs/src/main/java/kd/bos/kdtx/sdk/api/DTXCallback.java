/*
 * Stand-in for the host platform: called when a distributed transaction has ended and its tasks ran.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResult;

public interface DTXCallback {

    void callback(DtxResult result);
}
