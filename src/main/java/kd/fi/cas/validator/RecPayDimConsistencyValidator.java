/*
 * Rejects receipt or payment bills whose detail rows carry dimensions that differ from the core
 * bill. All bills go to RecPayDimHelper.validateDimensionConsistency in one batch. Each returned
 * error is then matched back to its bill by id and turned into a localized message naming the row,
 * the payment or receipt kind and the mismatched fields.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.RecPayDimHelper;
import kd.fi.cas.common.pojo.dim.DimValidateError;

public class RecPayDimConsistencyValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        DynamicObject[] bills = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);

        List<DimValidateError> errors = RecPayDimHelper.validateDimensionConsistency(bills);
        if (errors.isEmpty()) {
            return;
        }

        // The kind word comes from the first bill alone, so every message in the batch uses that
        // bill's type.
        boolean isPay = "cas_paybill".equals(bills[0].getDataEntityType().getName());
        String dimTypeName = isPay
                ? ResManager.loadKDString("付款", "SmartMatchSaveValidator_5", "fi-cas-opplugin")
                : ResManager.loadKDString("收款", "SmartMatchSaveValidator_4", "fi-cas-opplugin");
        String msgTemplate = ResManager.loadKDString("明细第%1$d行的%2$s维度\"%3$s\"与核心单据不一致，提交失败。",
                "CAS-W-012730", "fi-cas-opplugin");

        // When two entities share an id, the first one is kept and receives all errors for that
        // id.
        Map<Long, ExtendedDataEntity> billMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(
                        d -> d.getDataEntity().getLong("id"),
                        d -> d,
                        (first, second) -> first
                ));

        // Errors whose bill id is not among the entities being validated are dropped.
        errors.stream()
                .filter(e -> billMap.containsKey(e.getBillId()))
                .forEach(e -> {
                    // Mismatched field names are joined with a full-width comma. For example, row
                    // 3 with fields A and B gives "明细第3行的收款维度"A，B"…" for a receipt bill.
                    String msg = String.format(msgTemplate, e.getRowIndex(), dimTypeName, String.join("，", e.getMismatchedFields()));
                    this.addErrorMessage(billMap.get(e.getBillId()), msg);
                });
    }
}
