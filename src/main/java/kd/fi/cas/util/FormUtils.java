/*
 * Helpers on the data of a bill as a form holds it.
 */
package kd.fi.cas.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public final class FormUtils {

    private FormUtils() {
    }

    /** Removes the rows of the entry whose given fields are all empty (EmptyUtil: a zero amount is empty). */
    public static void deleteEmptyRows(DynamicObject bill, String entryName, String[] fields) {
        bill.getDynamicObjectCollection(entryName)
                .removeIf(row -> Arrays.stream(fields).allMatch(field -> EmptyUtil.isEmpty(row.get(field))));
    }
}
