/*
 * Payment-information change bills (cas_paychgbill): the header and every row of "entrys" carry
 * the value to change to beside the original value, as pairs "after<field>"/"<field>" (e.g.
 * afterpaychannel/paychannel, aftersettletype/settletype) and changerecacctbank/recacctbank for
 * the receiving account number.
 */
package kd.fi.cas.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.cas.util.EmptyUtil;

public class PayInfoChgHelper {

    private PayInfoChgHelper() {
    }

    /** Whether the bill changes anything: some change value is filled and differs from its original. */
    public static boolean payInfoChanged(DynamicObject chgBill) {
        if (changed(chgBill)) {
            return true;
        }
        for (DynamicObject row : chgBill.getDynamicObjectCollection("entrys")) {
            if (changed(row)) {
                return true;
            }
        }
        return false;
    }

    private static boolean changed(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            String original = name.startsWith("after") ? name.substring(5)
                    : "changerecacctbank".equals(name) ? "recacctbank" : null;
            Object value = original == null ? null : obj.get(name);
            if (EmptyUtil.isNoEmpty(value) && !Objects.equals(key(value), key(obj.get(original)))) {
                return true;
            }
        }
        return false;
    }

    /** A reference compares by its id, a text without surrounding blanks. */
    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof String ? ((String) value).trim() : value;
    }
}
