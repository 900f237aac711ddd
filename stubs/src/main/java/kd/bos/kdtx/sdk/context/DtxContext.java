/*
 * Stand-in for the host platform: the distributed transaction (session) now open, if any.
 */
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public final class DtxContext {

    private static ECSession current;

    private DtxContext() {
    }

    /** The open session, or null when none was begun or the last one has ended. */
    public static synchronized ECSession getDtxSession() {
        return current == null || current.isEnded() ? null : current;
    }

    /** Stand-in internal: makes the session the open one. */
    public static synchronized void setDtxSession(ECSession session) {
        current = session;
    }
}
