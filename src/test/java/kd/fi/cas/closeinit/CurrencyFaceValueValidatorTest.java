/*
 * Tests the save and delete validators of currency face-value templates, using three templates and
 * one cash verification. Templates 2 and 3 share currency 8, and currency 7 is used by
 * verification 50. Save refuses a template whose currency another template holds. Delete keeps a
 * template whose currency a verification references and deletes the other pks in the same run.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class CurrencyFaceValueValidatorTest extends JobTestSupport {

    @Before
    public void setUp() {
        // Before each test, three templates are loaded: 1 with currency 7, and 2 and 3 both with
        // currency 8. Verification 50 uses currency 7.
        loadStore("""
            {"cas_currencyfacevalue": [{"id": 1, "number": "T1", "currency": {"id": 7}},
                                       {"id": 2, "number": "T2", "currency": {"id": 8}},
                                       {"id": 3, "number": "T3", "currency": {"id": 8}}],
             "cas_cash_verification": [{"id": 50, "currency": {"id": 7}}]}""");
    }

    @Test
    public void saveRejectsACurrencyUsedByAnotherTemplate() {
        // Template 1 saves. Template 2 is refused because template 3 also uses currency 8.
        OperationResult result = run("save", "cas_currencyfacevalue", null, 1L, 2L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("币种已存在。"), messages(result));
    }

    @Test
    public void deleteKeepsTemplatesWhoseCurrencyIsCounted() {
        // One refusal makes isSuccess false even though template 2 is still deleted.
        OperationResult result = run("delete", "cas_currencyfacevalue", null, 1L, 2L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("币种模板已被引用，无法删除。"), messages(result));
        assertNotNull(Store.get("cas_currencyfacevalue", 1L));
        assertNull(Store.get("cas_currencyfacevalue", 2L));
    }
}
