/*
 * Books the vouchers behind voucher-book records. onPreparePropertys loads the source voucher id
 * and the business type. The validator then keeps only rows whose type is "BOOK" and runs
 * VoucherBookService.validate in "book" mode. It stores their voucher ids in bookVoucherIds, the
 * state shared with beginOperationTransaction, so validation must run first. At transaction start
 * each id is locked under "gl_voucher"/"VoucherBookECConsumer", only the locked ids are booked,
 * and the locks are released in finally.
 */
package kd.fi.cas.opplugin.voucher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.helper.MutexServiceHelper;

public class VoucherBookOp extends AbstractOperationServicePlugIn {
    protected VoucherBookService voucherBookService = new VoucherBookService();

    /**
     * 待登账的凭证id
     */
    protected Set<Long> bookVoucherIds = new HashSet<>(16);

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
     * 凭证账单登账校验
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<ExtendedDataEntity> bookDataEntities = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntite : dataEntities) {
                    DynamicObject data = dataEntite.getDataEntity();
                    String businessType = data.getString("businesstype");
                    if ("BOOK".equals(businessType)) {
                        bookDataEntities.add(dataEntite);
                    } else {
                        addErrorMessage(dataEntite, ResManager.loadKDString("请选择登账业务类型的数据。", "VoucherBookOp_1", "fi-cas-opplugin"));
                    }
                }
                if (!bookDataEntities.isEmpty()) {
                    // Collectors.toMap throws IllegalStateException if two selected BOOK rows
                    // share one sourcebillid, so duplicate vouchers stop validation.
                    Map<Long, ExtendedDataEntity> idEntityMap = bookDataEntities.stream()
                            .collect(Collectors.toMap(entity -> entity.getDataEntity().getLong("sourcebillid"), Function.identity()));
                    // Holds the ids of every BOOK-typed row; any that the service then rejects
                    // below are removed afterwards.
                    bookVoucherIds = idEntityMap.keySet();
                    Map<Long, String> errorMap = voucherBookService.validate(bookVoucherIds.toArray(new Long[0]), "book", "");
                    // The service reports errors keyed by voucher id, and the map turns each one
                    // back into its record so the message lands on the right row.
                    errorMap.forEach((key, value) -> addErrorMessage(idEntityMap.get(key), value));
                    bookVoucherIds.removeAll(errorMap.keySet());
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
        // The set is empty when no row passed the type check, so nothing is locked or booked.
        if (bookVoucherIds.isEmpty()) {
            return;
        }
        List<String> lockIds = bookVoucherIds.stream().map(Object::toString).collect(Collectors.toList());
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequestWithLostTime(lockIds,
                "gl_voucher", "VoucherBookECConsumer");
        // Starts empty so that finally releases nothing if collecting the granted ids throws.
        List<String> requestIds = new ArrayList<>();
        try {
            requestIds = lockResultMap.entrySet().stream().filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            Long[] sucVoucherIds = requestIds.stream().map(Long::parseLong).toArray(Long[]::new);
            // Fails only when no lock was granted; with ids {1,2,3} and only 2 refused, vouchers 1
            // and 3 are booked and 2 is skipped without error.
            if (sucVoucherIds.length == 0) {
                throw new KDBizException(ResManager.loadKDString("凭证登账申请互斥锁失败。", "VoucherBookOp_0", "fi-cas-opplugin"));
            }
            voucherBookService.setConsistency(true);
            voucherBookService.book(sucVoucherIds);
        } finally {
            // Releases only the ids whose lock was actually granted.
            MutexServiceHelper.batchRelease(requestIds, "gl_voucher", "VoucherBookECConsumer");
        }
    }
}
