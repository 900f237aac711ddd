/*
 * Stand-in for the host platform: pushes bills (see kd.bos.service.botp.convert.ConvertEngine) and,
 * for pushAndSave, runs the save operation on the target bills made.
 */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        return new ConvertEngine().push(args);
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (result.isSuccess() && !result.targets().isEmpty()) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(),
                    result.targets().toArray(new DynamicObject[0]), OperateOption.create());
            if (!saved.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(saved.getMessage() + " " + saved.getAllErrorOrValidateInfo());
            }
        }
        return result;
    }
}
