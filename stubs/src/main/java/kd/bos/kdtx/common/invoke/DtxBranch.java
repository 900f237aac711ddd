/*
 * Stand-in for the host platform: one task of a distributed transaction after it ran: the service
 * it named (resource), its answer and whether it succeeded.
 */
package kd.bos.kdtx.common.invoke;

public class DtxBranch {

    private final String resource;
    private final DtxResponse dtxResponse;
    private final boolean success;

    public DtxBranch(String resource, DtxResponse dtxResponse, boolean success) {
        this.resource = resource;
        this.dtxResponse = dtxResponse;
        this.success = success;
    }

    public String getResource() {
        return resource;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }

    public boolean isSuccess() {
        return success;
    }
}
