package kd.fi.cas.validator.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

public class TransferApplyUnAuditValidatorTest {

    @Test
    public void unauditBlockedByPaymentBillOrVoid() {
        Store.clear();
        Store.load(JSON.parseObject("""
            {"cas_transferapply": [{"id": 1, "billstatus": "C"}, {"id": 2, "billstatus": "C"},
                                   {"id": 3, "billstatus": "C", "invalidflag": true}],
             "cas_paybill": [{"id": 50, "sourcebillid": 2}]}"""));
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cas_transferapply",
                new Object[]{1L, 2L, 3L}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(i -> i.getPkValue() + ":" + i.getMessage()).collect(Collectors.toList());
        assertEquals(Arrays.asList("2:此调拨申请单存在关联的付款处理单，无法进行反审核。", "3:已作废。无法进行业务操作。"), messages);
        assertEquals("A", Store.get("cas_transferapply", 1L).getString("billstatus"));
        assertEquals("C", Store.get("cas_transferapply", 2L).getString("billstatus"));
    }
}
