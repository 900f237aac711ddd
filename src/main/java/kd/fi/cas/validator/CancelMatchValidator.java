/*
 * Checks before cancelling the match of pay or receipt bills that each bill is matched (match
 * flag fully or partly matched); a bill not matched, or needing no match, has nothing to cancel.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.AutoMatchFlagEnum;

public class CancelMatchValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String matchFlag = dataEntity.getDataEntity().getString("matchflag");
            if (!AutoMatchFlagEnum.ALL.getValue().equals(matchFlag) && !AutoMatchFlagEnum.SOME.getValue().equals(matchFlag)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据未匹配，无需取消匹配。",
                        "CancelMatchValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
