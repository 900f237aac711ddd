/*
 * Stand-in for the host platform: the outcome of an operation.
 */
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public interface IOperationResult {

    boolean isSuccess();

    String getMessage();

    List<Object> getSuccessPkIds();

    List<IOperateInfo> getAllErrorOrValidateInfo();
}
