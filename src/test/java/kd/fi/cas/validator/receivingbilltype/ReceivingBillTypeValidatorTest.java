/*
 * Checks save validation of receiving bill types. A type that a receipt bill references can't be
 * renamed, but a new type saved in the same run still goes through. An unreferenced type may be
 * renamed, yet an override import that changes a preset type's number is refused.
 */
package kd.fi.cas.validator.receivingbilltype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class ReceivingBillTypeValidatorTest extends JobTestSupport {

    @Before
    public void setUp() {
        // Type 101 is referenced by receipt bill 201. Type 102 is referenced by nothing and is
        // marked predata.
        loadStore("""
            {"cas_receivingbilltype": [
               {"id": 101, "number": "RT-01", "name": {"zh_CN": "销售收款"}, "ispartreceivable": true, "biztype": "sale"},
               {"id": 102, "number": "RT-09", "name": {"zh_CN": "备用"}, "biztype": "other", "predata": true}],
             "cas_recbill": [{"id": 201, "receivingtype": {"id": 101}}]}""");
    }

    /**
     * Reads the stored type and changes only its name, so its number and other fields stay as
     * loaded.
     */
    private static DynamicObject renamed(long id) {
        DynamicObject type = Store.get("cas_receivingbilltype", id);
        type.set("name", new OrmLocaleValue("新名称"));
        return type;
    }

    @Test
    public void savingRenamedReferencedTypeFailsWhileNewTypeSaves() {
        DynamicObject fresh = Store.newObject("cas_receivingbilltype");
        fresh.set("number", "RT-02");
        fresh.set("name", new OrmLocaleValue("其他收款"));
        // Both objects are saved in one run: type 101 gives the only error, which says the type is
        // referenced, and the new type's key is the first success id.
        OperationResult result = run("save", "cas_receivingbilltype", null, renamed(101), fresh);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(101L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().startsWith("收款类型已被引用"));
        assertEquals(result.getSuccessPkIds().get(0), fresh.getPkValue());
        // The stored name of type 101 is still the old one, so the refused save wrote nothing for
        // it.
        assertEquals("销售收款", Store.get("cas_receivingbilltype", 101L).getString("name"));
    }

    @Test
    public void unreferencedTypeMayChangeUnlessImportedPresetData() {
        // A plain save may rename type 102 because nothing references it.
        assertTrue(run("save", "cas_receivingbilltype", null, renamed(102)).isSuccess());
        DynamicObject changed = renamed(102);
        changed.set("number", "RT-10");
        // The same type, now with number RT-10 and saved with importtype set to override, is
        // refused because it is preset data.
        OperationResult result = run("save", "cas_receivingbilltype", option("importtype", "override"), changed);
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().startsWith("预设数据为是"));
    }
}
