/*
 * Runs "register" on bank work calendars 2 and 3 and expects the validator to refuse both and
 * report three rules. Calendar 2 has the same bank category 5 and country 86 as enabled calendar
 * 1, and the two meet on 2024-06-30. Calendar 3 starts 2023-12-01, before its work plan's
 * 2024-01-01 start. Calendar 3's bill check row also names a bank field "nosuch" that cannot be
 * read from the checked bill.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class BankWorkCalRegisterValidatorTest extends JobTestSupport {

    @Test
    public void checksPlanDatesOverlapsAndConfiguredBillFields() {
        loadStore("""
            {"cas_bank_work_calendar": [
              {"id": 1, "name": "Cal-1", "number": "C1", "bankcg": {"id": 5}, "country": {"id": 86}, "enable": "1",
               "startdate": "2024-01-01", "enddate": "2024-06-30"},
              {"id": 2, "name": "Cal-2", "number": "C2", "bankcg": {"id": 5, "name": "ICBC"}, "country": {"id": 86, "name": "China"},
               "enable": "1", "startdate": "2024-06-30", "enddate": "2024-12-31",
               "workplan": {"id": 9, "startdate": "2024-01-01", "enddate": "2024-12-31"}},
              {"id": 3, "name": "Cal-3", "number": "C3", "bankcg": {"id": 6}, "country": {"id": 86}, "enable": "1",
               "startdate": "2023-12-01", "enddate": "2024-03-31",
               "workplan": {"id": 9, "startdate": "2024-01-01", "enddate": "2024-12-31"},
               "billvalientry": [{"bve_mainentity": {"id": 1, "number": "cas_bwcbill"},
                 "bve_cttypefieldkey": "crosstrantype", "bve_cttypefieldname": "CT",
                 "bve_datefieldkey": "bizdate", "bve_datefieldname": "DATE",
                 "bve_bankfieldkey": "nosuch", "bve_bankfieldname": "BANK"}]}]}""");
        // the checked bill's fields, as its metadata holds them
        DynamicObject checked = Store.newObject("cas_bwcbill");
        // Only the CT and date fields are given values, so BANK is the one configured field that
        // yields the third message.
        checked.set("crosstrantype", Store.newObject("bei_crosstrantype"));
        checked.set("bizdate", new Date());
        // Calendar 1 is not in the run but is still found as the overlapping calendar, by the name
        // used in the first message.
        OperationResult result = run("register", "cas_bank_work_calendar", null, 2L, 3L);
        assertEquals(Arrays.asList("已存在当前选择的ICBC的China的银行工作日历：Cal-1，请重新选择。",
                "银行工作日历的适用日期超过已选择的工作日计划的有效期，请重新选择。",
                "银行工作日历（规则编号：C3）中cas_bwcbill单据校验方案中配置的BANK取不到对应值，请检查配置选项并重新配置。"),
                messages(result));
        // Neither pk passes, even though calendar 2 and calendar 3 each break different rules.
        assertEquals(0, result.getSuccessPkIds().size());
    }
}
