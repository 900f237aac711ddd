/*
 * Releases in one batch the mutex keys that an earlier step stored as a JSON string array in the
 * operation variable lockSourceSuccessKeys, under cas_recbill and chgSaveOrSubmit, then removes
 * the variable so a repeat call does nothing.
 */
package kd.fi.cas.opplugin.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.fi.cas.helper.MutexServiceHelper;

public class RecBillChgHelper {

    /**
     * 判断lockSourceSuccessKeys变量是否存在，存在则批量解锁并移除该变量
     *
     * @param option 操作参数
     */
    public static void unLockSaveOrSubmit(OperateOption option) {
        if (option.containsVariable("lockSourceSuccessKeys")) {
            String dataJson = option.getVariableValue("lockSourceSuccessKeys");
            List<String> lockKeys = JSONObject.parseArray(dataJson, String.class);
            MutexServiceHelper.batchRelease(lockKeys, "cas_recbill", "chgSaveOrSubmit");
            option.removeVariable("lockSourceSuccessKeys");
        }
    }
}
