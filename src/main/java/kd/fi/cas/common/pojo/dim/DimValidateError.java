/*
 * A mismatch between a receipt/payment bill row and its core bill: the bill, the row (1-based) and
 * the dimension fields that differ.
 */
package kd.fi.cas.common.pojo.dim;

import java.util.List;

public class DimValidateError {

    private Long billId;
    private int rowIndex;
    private List<String> mismatchedFields;

    public DimValidateError(Long billId, int rowIndex, List<String> mismatchedFields) {
        this.billId = billId;
        this.rowIndex = rowIndex;
        this.mismatchedFields = mismatchedFields;
    }

    public Long getBillId() {
        return billId;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public List<String> getMismatchedFields() {
        return mismatchedFields;
    }
}
