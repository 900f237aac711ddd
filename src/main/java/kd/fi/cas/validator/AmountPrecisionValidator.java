/*
 * Checks that amounts fit the amount columns (DECIMAL(23,10): at most 13 integer digits): each
 * field named in the map, on the header or (with an entry key) on every row of that entry, whose
 * absolute value reaches 10^13 gives the field's message.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AmountPrecisionValidator extends AbstractValidator {

    private static final BigDecimal LIMIT = BigDecimal.TEN.pow(13);

    private final Map<String, String> checkFields;
    private final String entryKey;

    /**
     * @param checkFields field -> message when its amount is too large
     * @param entryKey    the entry whose rows hold the fields; null: the header
     */
    public AmountPrecisionValidator(Map<String, String> checkFields, String entryKey) {
        this.checkFields = checkFields == null ? Collections.emptyMap() : checkFields;
        this.entryKey = entryKey;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            List<DynamicObject> objs = entryKey == null ? Collections.singletonList(bill)
                    : bill.getDynamicObjectCollection(entryKey);
            for (Map.Entry<String, String> field : checkFields.entrySet()) {
                if (objs.stream().anyMatch(o -> o.getBigDecimal(field.getKey()).abs().compareTo(LIMIT) >= 0)) {
                    addErrorMessage(dataEntity, field.getValue());
                }
            }
        }
    }
}
