/*
 * A finished trade of a draft: the draft, the trade bill and when the trade finished.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.Date;

public class DraftTradeInfo {

    private Long billId;
    private Long tradeBillId;
    private Date finishDate;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getTradeBillId() {
        return tradeBillId;
    }

    public void setTradeBillId(Long tradeBillId) {
        this.tradeBillId = tradeBillId;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }
}
