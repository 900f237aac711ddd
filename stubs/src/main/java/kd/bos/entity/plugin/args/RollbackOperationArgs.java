/*
 * Stand-in for the host platform: the event of an operation whose transaction failed, with the
 * bills it held.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntitys;

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntitys) {
        this.operationKey = operationKey;
        this.dataEntitys = dataEntitys;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
