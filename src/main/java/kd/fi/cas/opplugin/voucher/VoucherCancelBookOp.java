/*
 * Cancels the booking of vouchers behind voucher-book records that have the type "CANCELBOOK". The
 * validator first rejects any voucher that still has a "BOOK" record in cas_voucherbook. It then
 * runs VoucherBookService.validate in "delete" mode on the rest and keeps their ids in
 * cancelBookVoucherIds for the transaction phase. At transaction start the ids are locked, deleted
 * through the service for the locked ones, and unlocked in finally. The lock uses the same names
 * as booking, so booking and cancelling the same voucher exclude each other.
 */
package kd.fi.cas.opplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.helper.MutexServiceHelper;

public class VoucherCancelBookOp extends AbstractOperationServicePlugIn {
    protected VoucherBookService voucherBookService = new VoucherBookService();

    /**
     * 待取消登账的凭证id
     */
    protected Set<Long> cancelBookVoucherIds = new HashSet<>(16);

    /**
     * 预加载来源凭证id及业务类型字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("businesstype");
    }

    /**
     * 凭证账单取消登账校验
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Collects the voucher ids of every selected row, whatever its type, for one
                // batched lookup instead of a query per row.
                Set<Long> voucherIds = Arrays.stream(dataEntities)
                        .map(entity -> entity.getDataEntity().getLong("sourcebillid"))
                        .collect(Collectors.toSet());
                // Finds booking records in cas_voucherbook that point at the same vouchers. Only
                // sourcebillid is used afterwards.
                DynamicObjectCollection bookRecordIds = QueryServiceHelper.query("cas_voucherbook", "id,sourcebillid",
                        new QFilter[] {new QFilter("sourcebillid", "in", voucherIds),
                                        new QFilter("businesstype", "=", "BOOK")});
                Set<Long> existsBookIdSet = bookRecordIds.stream().map(vb -> vb.getLong("sourcebillid")).collect(Collectors.toSet());
                List<ExtendedDataEntity> cancelBookDataEntities = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntite : dataEntities) {
                    DynamicObject data = dataEntite.getDataEntity();
                    String businessType = data.getString("businesstype");
                    long voucherId = data.getLong("sourcebillid");
                    if ("CANCELBOOK".equals(businessType)) {
                        // A voucher that still has a BOOK record is reported and left out. For
                        // example, if voucher 7 has both a CANCELBOOK row and a BOOK record,
                        // cancelling it is refused.
                        if(existsBookIdSet.contains(voucherId)) {
                            addErrorMessage(dataEntite, ResManager.loadKDString("该凭证存在登账异常的数据。", "VoucherCancelBookOp_0", "fi-cas-opplugin"));
                        } else {
                            cancelBookDataEntities.add(dataEntite);
                        }
                    } else {
                        // Rows of any other business type get an error and never reach the service
                        // check.
                        addErrorMessage(dataEntite, ResManager.loadKDString("请选择业务类型为“取消登账”的数据。", "VoucherCancelBookOp_2", "fi-cas-opplugin"));
                    }
                }
                if (!cancelBookDataEntities.isEmpty()) {
                    Map<Long, ExtendedDataEntity> idEntityMap = cancelBookDataEntities.stream()
                            .collect(Collectors.toMap(entity -> entity.getDataEntity().getLong("sourcebillid"), Function.identity()));
                    // This key set is what beginOperationTransaction reads. Vouchers that the
                    // service check below reports on are removed from it.
                    cancelBookVoucherIds = idEntityMap.keySet();
                    Map<Long, String> errorMap = voucherBookService.validate(cancelBookVoucherIds.toArray(new Long[0]), "delete", "");
                    // Errors come back keyed by voucher id and are attached to the matching
                    // record.
                    errorMap.forEach((key, value) -> addErrorMessage(idEntityMap.get(key), value));
                    cancelBookVoucherIds.removeAll(errorMap.keySet());
                }
            }
        });
    }

    /**
     * 事务开始时调用的方法
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Empty when validation accepted no row, so no lock is requested.
        if (cancelBookVoucherIds.isEmpty()) {
            return;
        }
        List<String> lockIds = cancelBookVoucherIds.stream().map(Object::toString).collect(Collectors.toList());
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(lockIds,
                "gl_voucher", "VoucherBookECConsumer");
        List<String> requestIds = new ArrayList<>();
        try {
            requestIds = lockResultMap.entrySet().stream().filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            Long[] sucVoucherIds = requestIds.stream().map(Long::parseLong).toArray(Long[]::new);
            // Throws only when every lock was refused; otherwise the refused vouchers are skipped
            // without a message.
            if (sucVoucherIds.length == 0) {
                throw new KDBizException(ResManager.loadKDString("凭证取消登账申请互斥锁失败。", "VoucherCancelBookOp_1", "fi-cas-opplugin"));
            }
            voucherBookService.setConsistency(true);
            try {
                // Any exception from delete is rethrown wrapped in a RuntimeException, so it
                // propagates out of this hook while finally still releases the granted locks.
                voucherBookService.delete(sucVoucherIds);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } finally {
            MutexServiceHelper.batchRelease(requestIds, "gl_voucher", "VoucherBookECConsumer");
        }
    }

}
