/*
 * Stand-in for the host platform: how a distributed transaction ended: committed when the local
 * transaction it belongs to committed.
 */
package kd.bos.kdtx.common.invoke;

public class DtxGlobalResult {

    private final boolean committed;

    public DtxGlobalResult(boolean committed) {
        this.committed = committed;
    }

    public boolean isCommitted() {
        return committed;
    }
}
