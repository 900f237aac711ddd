/*
 * Where the amount and the currency of a source bill are read, for the check that target bills
 * don't exceed their source bills.
 */
package kd.fi.cas.info;

public class ExcessValidInfo {

    private String sourceAmtKey;
    private String sourceCurrencyKey;

    public ExcessValidInfo(String sourceAmtKey, String sourceCurrencyKey) {
        this.sourceAmtKey = sourceAmtKey;
        this.sourceCurrencyKey = sourceCurrencyKey;
    }

    public String getSourceAmtKey() {
        return sourceAmtKey;
    }

    public String getSourceCurrencyKey() {
        return sourceCurrencyKey;
    }
}
