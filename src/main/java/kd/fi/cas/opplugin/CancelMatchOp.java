/*
 * Cancels matching for the selected bills. It finds the bei_transdetail_cas transaction details
 * linked to them whose receive/pay way is a matching way, then runs bei_intelpay's cancelmatch
 * operation on those details. TxLockValidator and CancelMatchValidator run before the transaction.
 * Any message already on the result is merged with the sub-operation's message, and any non-blank
 * combined message marks this operation as failed.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.CancelMatchValidator;
import kd.fi.cas.validator.common.TxLockValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 取消匹配操作
 *
 */
public class CancelMatchOp extends AbstractOperationServicePlugIn {
    
    /**
     * Only details with one of these receredway values are sent to cancelmatch; details received
     * any other way are left untouched.
     */
    private static final List<String> MATCH_RECEIVED_WAY_LIST = Arrays.asList(ReceredWayEnum.AUTOMATCH.getValue(), ReceredWayEnum.HANDMATCH.getValue(),
            ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.REVERSEMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue(), ReceredWayEnum.BEIPAY.getValue());
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("matchflag");
        fieldKeys.add("sourcebilltype");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TxLockValidator());
        e.addValidator(new CancelMatchValidator());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> idList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("recedbillentry.e_recedbillid", "in", idList);
        // The type filter uses the first bill's entity name, so all bills in the batch are matched
        // against that one type.
        QFilter qFilter2 = new QFilter("recedbillentry.e_recedbilltype", "=", dataEntities[0].getDataEntityType().getName());
        // A set, so a detail linked to several of the selected bills is cancelled only once.
        Set<Long> transDetailIds = new HashSet<>(idList.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("cancelMatchOp", "bei_transdetail_cas", "id,receredway", new QFilter[]{qFilter1, qFilter2}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // 只有通过匹配方式收付的交易明细才需要取消匹配
                if (MATCH_RECEIVED_WAY_LIST.contains(row.getString("receredway"))) {
                    transDetailIds.add(row.getLong("id"));
                }
            }
        }
        StringBuilder message = new StringBuilder();
        // Keeps any earlier message so the sub-operation's message is appended to it rather than
        // replacing it.
        if (StringUtils.isNotBlank(operationResult.getMessage())) {
            message.append(operationResult.getMessage()).append("\r\n");
        }
        // When no matched details were found, the sub-operation is skipped entirely.
        if (transDetailIds.size() != 0) {
            OperationResult result = OperateServiceHelper.executeOperate("cancelmatch", "bei_intelpay",
                    transDetailIds.toArray(), OperateOption.create());
            
            if (!result.isSuccess()) {
                // Copies the sub-operation's errors into this result so they are shown to the
                // user.
                operationResult.getAllErrorOrValidateInfo().addAll(result.getAllErrorOrValidateInfo());
                operationResult.setShowMessage(true);

                if (StringUtils.isNotBlank(result.getMessage())) {
                    message.append(result.getMessage()).append("\r\n");
                }
            }
        }
        if (StringUtils.isNotBlank(message) ) {
            operationResult.setSuccess(false);
            // Every appended piece ends with CRLF, so the last two characters are cut off:
            // "A\r\nB\r\n" becomes "A\r\nB".
            operationResult.setMessage(message.substring(0, message.length() - 2));
        }
    }
}
