/*
 * Bills of the multi-tenant bill transfer. A bill pushed here from another tenant carries the id
 * of the bill it was made from in transbillid. The transfer is a licensed feature: without the
 * licence no bill counts as a transferred one.
 */
package kd.fi.cas.util.xnyos;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.xnyos.XnyosLicenseCheck;
import kd.fi.cas.util.EmptyUtil;

public class XnyosCommonUtil {

    private XnyosCommonUtil() {
    }

    /** 是否银企联（多租户）推送生成的单据 */
    public static boolean isXnyosTransBill(DynamicObject bill) {
        return bill != null && EmptyUtil.isNoEmpty(bill.getString("transbillid").trim())
                && !"0".equals(bill.getString("transbillid").trim()) && XnyosLicenseCheck.checkLicense();
    }
}
