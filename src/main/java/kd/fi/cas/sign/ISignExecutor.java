/*
 * A signing step run on bills after an operation (e.g. the source bills of confirmed change bills
 * signed again): prepareSignData picks the bill ids to sign, doSignOperation signs them,
 * doSignOperateSuccess / doSignOperateFailed finish the step, getErrorMessage tells what was
 * refused.
 */
package kd.fi.cas.sign;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface ISignExecutor {

    /** The ids of the bills to sign; empty when nothing is to be signed. */
    List<Object> prepareSignData();

    OperationResult doSignOperation(List<Object> billIds, OperateOption option);

    void doSignOperateSuccess(List<Object> successPkIds);

    void doSignOperateFailed(Exception e);

    /** The messages of the bills refused, or null when there are none. */
    String getErrorMessage();
}
