/*
 * Checks on the fields of a payment-type bill (header fields, and fields of its "entry" rows).
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.helper.AgentPayBillHelper;

public final class CheckUtils {

    private static final String ENTRY = "entry";

    private CheckUtils() {
    }

    /** The bank account number without any white space (also full-width spaces); null stays null. */
    public static String bankNumberCheck(String bankNumber) {
        return bankNumber == null ? null : bankNumber.replaceAll("[\\s\\u3000]+", "");
    }

    /**
     * Checks that the header amount equals the total of the entry rows' amount and reports a
     * difference itself, throwing with a message that tells both; returns null when they agree. A
     * row amount held as text (an encrypted amount) counts decoded.
     */
    public static String checkAmtEqualEAmt(DynamicObject bill, String amountField, String entryAmountField) {
        BigDecimal amount = bill.getBigDecimal(amountField);
        BigDecimal total = bill.getDynamicObjectCollection(ENTRY).stream()
                .map(row -> row.get(entryAmountField) instanceof String ? AgentPayBillHelper.decodeAmount(row.getString(entryAmountField))
                        : row.getBigDecimal(entryAmountField)).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (amount.compareTo(total) == 0) {
            return null;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("金额%1$s（%2$s）与分录%3$s的合计（%4$s）不一致。",
                "CheckUtils_0", "fi-cas-common"), amountField, amount.toPlainString(), entryAmountField, total.toPlainString()));
    }

    /**
     * Marks fields of the bill's form as required (or not). An operation has no form whose fields
     * could be marked, so nothing is kept here: the fields an operation requires are checked with
     * checkEmpty.
     */
    public static void setPropMustInput(DynamicObject bill, boolean mustInput, String... fields) {
        // no form in an operation: nothing to mark
    }

    /**
     * An empty text when none of the fields is empty, otherwise one message naming every empty
     * one. A field that the bill's entry rows hold (and the header doesn't) is checked on each row.
     */
    public static String checkEmpty(DynamicObject bill, List<String> fields) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        List<String> empty = new ArrayList<>();
        for (String field : fields) {
            boolean inEntry = !bill.containsProperty(field) && rows.stream().anyMatch(row -> row.containsProperty(field));
            if (!inEntry) {
                if (EmptyUtil.isEmpty(bill.get(field))) {
                    empty.add(field);
                }
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                if (EmptyUtil.isEmpty(rows.get(i).get(field))) {
                    empty.add(String.format(ResManager.loadKDString("%1$s（第%2$s行）", "CheckUtils_1", "fi-cas-common"), field, i + 1));
                }
            }
        }
        if (empty.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("以下字段不能为空：%s。", "CheckUtils_2", "fi-cas-common"),
                String.join(", ", empty));
    }
}
