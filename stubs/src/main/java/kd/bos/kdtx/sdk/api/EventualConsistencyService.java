/*
 * Stand-in for the host platform: a task service of a distributed transaction. ECGlobalSession finds
 * the subclass by the service name a task was registered with and runs execute after the local
 * transaction commits.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object option) throws Exception;
}
