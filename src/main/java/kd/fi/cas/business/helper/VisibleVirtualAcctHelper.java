/*
 * Virtual banks and accounts that users may pick: a virtual bank is a financial institution
 * (bd_finorginfo) flagged isvirtual and visible; a virtual account is a bank account whose bank
 * is such a bank.
 */
package kd.fi.cas.business.helper;

import kd.bos.orm.query.QFilter;

public class VisibleVirtualAcctHelper {

    private VisibleVirtualAcctHelper() {
    }

    /** 可视化虚拟银行 (bd_finorginfo) */
    public static QFilter virtualBankQf() {
        return new QFilter("isvirtual", "=", true).and("isvisible", "=", true);
    }

    /** 可视化虚拟账户 (bd_accountbanks) */
    public static QFilter virtualAcctQf() {
        return new QFilter("bank.isvirtual", "=", true).and("bank.isvisible", "=", true);
    }
}
