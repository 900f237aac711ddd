/*
 * Re-posts accounting vouchers for receipt change bills by reversing the voucher built from each
 * bill's source bill and then generating a new one from that source bill. The validator resolves
 * each source bill's id and its newest unreversed voucher. It passes both lookups as JSON strings
 * in the operation option variables to beforeExecuteOperationTransaction. That method reverses the
 * voucher, links the reversal to the source bill's tracking record and regenerates the voucher,
 * all in its own transaction. afterExecuteOperationTransaction then flags each bill with
 * ischgvoucher, which the validator checks so a bill cannot be processed twice.
 */
package kd.fi.cas.opplugin.recchg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class RecBillChangeVoucherOp extends AbstractOperationServicePlugIn {
    /**
     * Option variable key under which the validator stores the map from source bill type plus bill
     * number to the voucher id to reverse.
     */
    public static final String PARA_VOUCHERSMAP = "vouchersMap";
    /**
     * Option variable key under which the validator stores the map from source bill type plus bill
     * number to the source bill id.
     */
    public static final String PARA_SRCBILLMAP = "srcBillMap";
    private final Log logger = LogFactory.getLog(RecBillChangeVoucherOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillnumber");
        fieldKeys.add("ischgvoucher");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Unwraps the extended entities once so the bills can be grouped by source bill
                // type and queried one type at a time.
                List<DynamicObject> operateData = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                Map<Object, Long> vouchersMap = new HashMap<>(operateData.size());
                Map<String, List<DynamicObject>> srcTypeMap = operateData.stream().collect(Collectors.groupingBy(v->v.getString("sourcebilltype")));
                Map<String, Object> srcBillMap = new HashMap<>();

                // Runs one id lookup per source bill type, because the bill type is the entity
                // queried and numbers are only unique within it.
                for (Map.Entry<String, List<DynamicObject>> entrySet : srcTypeMap.entrySet()) {
                    String srcBillType = entrySet.getKey();
                    List<DynamicObject> recBills = entrySet.getValue();
                    if (CollectionUtils.isEmpty(recBills)) {
                        continue;
                    }
                    List<String> srcNumbers = recBills.stream().map(v -> v.getString("sourcebillnumber")).collect(Collectors.toList());
                    try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillType,
                            "id,billno", new QFilter[] {new QFilter("billno", "in", srcNumbers)}, null)) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            // The key joins type and number with no separator, e.g. type
                            // "cas_recbill" and number "SK001" give "cas_recbillSK001". The
                            // transaction step rebuilds keys the same way.
                            srcBillMap.put(srcBillType + row.getString("billno"), row.getLong("id"));
                        }
                    }
                }
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject recBill = dataEntity.getDataEntity();
                    String billType = recBill.getString("sourcebilltype");
                    String srcNumber = recBill.getString("sourcebillnumber");
                    boolean isChgvoucher = recBill.getBoolean("ischgvoucher");
                    // Rejects bills already flagged by afterExecuteOperationTransaction, so a
                    // second run cannot reverse the replacement voucher.
                    if (isChgvoucher) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("凭证已变更，请勿重复执行。", "RecBillChangeVoucherOp_0", "fi-cas-opplugin",
                                new Object[0]));
                        continue;
                    }

                    Object srcBilId = srcBillMap.get(billType + srcNumber);
                    // Asks the voucher tracking utility for every voucher built from this one
                    // source bill id under its bill type.
                    Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(srcBilId),
                            billType);
                    if (CollectionUtils.isEmpty(vouchers)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("原收款单没有生成凭证，无需变更凭证。", "RecBillChangeVoucherOp_1", "fi-cas-opplugin", new Object[0]));
                        continue;
                    }
                    Long voucherId = null;
                    // Keeps only vouchers that are neither reversal vouchers nor already reversed,
                    // ordered newest first.
                    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "gl_voucher", "id", new QFilter[]{new QFilter("id", "in", vouchers), new QFilter(
                                    "isreverse", "=", "0"), new QFilter("hasreverse", "=", "0")
                    },"createtime desc")) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            // Only the first row is kept, so with vouchers created at times 10:00
                            // and 11:00 the 11:00 one is chosen.
                            if (EmptyUtil.isEmpty(voucherId)) {
                                voucherId = row.getLong("id");
                            }
                        }
                    }
                    // No row means every voucher built from the source bill has already been
                    // reversed, so there is nothing to reverse.
                    if (EmptyUtil.isEmpty(voucherId)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前校验到变更前收款单凭证已经被冲销，无需再次冲销，如需继续生成凭证，请通过收款单生成凭证功能实现。", "RecBillChangeVoucherOp_3", "fi-cas-opplugin", new Object[0]));
                        continue;
                    }
                    // Keyed by source bill type plus bill number, matching the lookup in
                    // beforeExecuteOperationTransaction.
                    vouchersMap.put(billType + srcNumber, voucherId);
                }
                // Bills that failed a check are absent from this map. Both maps are written even
                // when empty, because the transaction step parses them unconditionally.
                getOption().setVariableValue(PARA_VOUCHERSMAP, JSON.toJSONString(vouchersMap));
                getOption().setVariableValue(PARA_SRCBILLMAP, JSON.toJSONString(srcBillMap));
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<Object, Long> vouchersMap = JSON.parseObject((getOption().getVariables().get(PARA_VOUCHERSMAP)), new TypeReference<Map<Object, Long>>(){});
        Map<String, Object> srcBillMap = JSON.parseObject((getOption().getVariables().get(PARA_SRCBILLMAP)), new TypeReference<Map<String, Object>>(){});
        // Runs in a new transaction, so the reversals and new vouchers commit or roll back
        // together, separately from the outer operation.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (DynamicObject recBill : dataEntities) {
                    String srcBillNumber = recBill.getString("sourcebillnumber");
                    String srcBillType = recBill.getString("sourcebilltype");
                    Object srcBillId = srcBillMap.get(srcBillType + srcBillNumber);
                    Long voucherId = vouchersMap.get(srcBillType + srcBillNumber);
                    OperateOption operate = OperateOption.create();
                    // handtype is set to false on the reversal call, telling the voucher reversal
                    // operation this is not a manual reversal.
                    operate.setVariableValue("handtype", Boolean.FALSE.toString());
                    OperateServiceHelper.execOperate("voucheragainst", "gl_voucher",
                            new Object[] {voucherId}, operate);
                    // 冲销返回成功需要判定冲销凭证
                    DynamicObject[] againstVoucher = BusinessDataServiceHelper.load("gl_voucher",
                            "id,org,period,booktype", new QFilter[]{
                                    new QFilter("isreverse", "=", "1"),
                                    new QFilter("sourcebill", "=", voucherId)
                            }, "createtime desc");
                    if (null == againstVoucher || againstVoucher.length == 0) {
                        throw new KDBizException(ResManager.loadKDString("变更凭证失败。未生成红冲凭证。", "RecBillChangeVoucherOp_2", "fi-cas-opplugin",
                                new Object[0]));
                    }
                    // 关联冲销凭证到当前收款单
                    saveDapTracker(againstVoucher[0], voucherId);
                    // 生成变更后的凭证
                    OperateOption option = OperateOption.create();
                    // 多源生单不进行模板唯一性校验
                    option.setVariableValue("ignoretemplateunique", "true");
                    // 多源生单标记
                    option.setVariableValue("multidap", "true");
                        // Regeneration must come after the reversal. The multi-source flags let a
                        // second voucher be built for a source bill that already has one from the
                        // same template.
                        OperateServiceHelper.execOperate("generatevoucher", srcBillType,
                                new Object[] {srcBillId}, option);
                }
            } catch (Exception ex) {
                // Any failure on any bill rolls back the whole batch, including reversals already
                // done for earlier bills, and is rethrown with only the message text.
                tx.markRollback();
                logger.error(String.format("change voucher fail, errorInfo[%s]", ex));
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Reloads only the flag field for the operated bills and saves it outside the voucher
        // transaction.
        List<Object> pkList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        DynamicObject[] recChanges = BusinessDataServiceHelper.load("cas_recchgbill",
                "ischgvoucher",
                new QFilter[] {
                new QFilter("id", "in", pkList)
                });
        Arrays.stream(recChanges).forEach(v->v.set("ischgvoucher", true));
        SaveServiceHelper.save(recChanges);
    }
    /**
     * Creates a tracker record for the reversal voucher. It copies the bill type, source bill id
     * and template from the original voucher's tracker, and takes org, book type and period from
     * the reversal voucher itself.
     */
    private void saveDapTracker(DynamicObject againstVoucher, Long voucherId) {
        DynamicObject againstDaptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        DynamicObject daptracker = BusinessDataServiceHelper.load("ai_daptracker",
                "billtype,vchtemplateid,sourcebillid",
                new QFilter[] {
                        new QFilter("voucherid", "=", voucherId)
                })[0];
        againstDaptracker.set("billtype", daptracker.getDynamicObject("billtype").getPkValue());
        againstDaptracker.set("sourcebillid", daptracker.getLong("sourcebillid"));
        againstDaptracker.set("createdate", DateUtils.getCurrentDate());
        againstDaptracker.set("voucherid", againstVoucher.getPkValue());
        againstDaptracker.set("vchtemplateid", daptracker.getLong("vchtemplateid"));
        againstDaptracker.set("org", againstVoucher.getDynamicObject("org").getPkValue());
        againstDaptracker.set("booktype", againstVoucher.getDynamicObject("booktype").getPkValue());
        againstDaptracker.set("period", againstVoucher.getDynamicObject("period").getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { againstDaptracker });
    }
}
