/*
 * Rejects save or submit of stored bills that a distributed transaction still holds locked.
 * validate skips imports of type "new" and calls that set the isLock option to "true". It then
 * collects the primary keys of bills read from the database, asks TxCheckUtil which are locked,
 * and adds an error to each locked bill.
 */
package kd.fi.cas.validator.common;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

/**
 * <p> 保存或提交时，校验单据是否仍被分布式事务锁定
 */
public class TxLockValidator extends AbstractValidator {

    @Override
    public void validate() throws KDBizException {
        if(this.getOption().containsVariable("importtype") && "new".equals(this.getOption().getVariableValue("importtype"))){
            // 导入类型为new时不校验
            return;
        }

        // Any isLock value other than the exact string "true", including an absent option, keeps
        // the check on.
        String isLock = "false";
        if(this.getOption().containsVariable("isLock")){
            isLock = this.getOption().getVariableValue("isLock");
        }
        if("true".equals(isLock)){
            return;
        }

        String opKey = this.getOperateKey();
        // Only save and submit qualify, and only bills read from the database, so bills created in
        // this call are never checked. Ids whose string form is "0" are dropped. For any other
        // operation the list stays empty and the method returns.
        List<String> billIdList = Arrays.stream(this.dataEntities)
                .filter(d -> {
                    // 保存或者提交 判断单据是否已经持久化
                    return ("save".equals(opKey) || "submit".equals(opKey))
                            &&  d.getDataEntity().getDataEntityState().getFromDatabase();
                })
                .map(d -> String.valueOf(d.getDataEntity().getPkValue()))
                .filter(d -> !"0".equals(d)).collect(Collectors.toList());

        if(billIdList.isEmpty()){
            return;
        }

        List<String> lockIds = TxCheckUtil.getLocked(billIdList);
        if(!lockIds.isEmpty()){
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject info = dataEntity.getDataEntity();
                // Ids are compared in the same String.valueOf form used to build the request, so
                // the returned locked ids match back to their bills.
                if (!lockIds.contains(String.valueOf(info.getPkValue()))) {
                    continue;
                }
                String message = ResManager.loadKDString("还在分布式事务中，不能操作。", "TxLockValidator_0", "fi-cas-opplugin");
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}
