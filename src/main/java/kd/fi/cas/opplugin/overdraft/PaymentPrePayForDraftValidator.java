/*
 * Checks, on confirming payment, the drafts chosen for the payment (option variable draftids, a
 * JSON list of draft ids): each must be a known draft (cdm_payandrecdraft_f7), and its currency
 * must be the currency of the payment bill it is put on.
 */
package kd.fi.cas.opplugin.overdraft;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 确认付款选票校验
 */
public class PaymentPrePayForDraftValidator extends AbstractValidator {

    @Override
    public void validate() {
        // An absent or empty draftids variable means no drafts were chosen, so no bill is checked.
        String draftIdsJson = getOption().getVariableValue("draftids", "");
        if (EmptyUtil.isEmpty(draftIdsJson)) {
            return;
        }
        // Parses the variable as a JSON list of draft ids.
        List<Long> draftIds = JSON.parseArray(draftIdsJson, Long.class);
        // Loads every chosen draft in one query and indexes it by id. The merge function keeps the
        // first entry if an id comes back twice, so toMap never throws on a repeated key.
        Map<Long, DynamicObject> drafts = Arrays.stream(BusinessDataServiceHelper.load("cdm_payandrecdraft_f7",
                "id,draftbillno,currency", new QFilter[]{new QFilter("id", "in", draftIds)}))
                .collect(Collectors.toMap(d -> d.getLong("id"), Function.identity(), (a, b) -> a));
        // Each chosen draft is checked against each bill in the operation. With 2 bills and 3
        // drafts, that makes 6 checks, and a missing draft is reported once for every bill.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (Long draftId : draftIds) {
                DynamicObject draft = drafts.get(draftId);
                if (draft == null) {
                    // A draft that did not load is reported by its id, since there is no draft
                    // bill number to show.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据%s不存在。",
                            "PaymentPrePayForDraftValidator_0", "fi-cas-opplugin"), draftId));
                } else if (!DynamicObjectHelper.getPk(draft, "currency").equals(DynamicObjectHelper.getPk(bill, "currency"))) {
                    // Reached when the primary key of the draft's currency differs from the
                    // bill's. The message names the bill number and the draft bill number.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：票据%2$s的币别与单据币别不一致。",
                            "PaymentPrePayForDraftValidator_1", "fi-cas-opplugin"), bill.getString("billno"), draft.getString("draftbillno")));
                }
            }
        }
    }
}
