/*
 * Saves receipt bills of entity cas_recbill. It first registers validators, handing them the
 * shared iService and the errorInfo list. Inside the transaction it runs iService.process on each
 * bill, handles organisation divide options and fills rule and payer data for new bills made from
 * bei_intelrec. It then queues flow detail writes in an async global session, writes back
 * claim-center details and transfers dimension values. Source bills are written back when the
 * transaction ends; after it, the code recomputes matching amounts, runs the deferred organisation
 * divide, signs electronic receipt tickets and returns the collected validator errors, with the
 * option variables ruleWay and recOpFlagStr carrying decisions between phases.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.business.helper.RecPayDimHelper;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CommonOpValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.ReceivingBillSaveValidator;
import kd.fi.cas.validator.common.AccountUseOrgValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;
import kd.fi.cas.validator.rec.RecExcessValidator;
import kd.fi.cas.validator.rec.ReceivingAccountCashValidator;
import kd.fi.cas.validator.receivingbill.RecAutoRenoteValidator;
import kd.fi.cas.validator.receivingbill.ReceivingIntelRecValidator;
import kd.fi.cas.validator.receivingbill.ReceivingTypeValidator;

/**
 * @desc 收款单保存操作插件
 */
public class ReceivingBillSaveOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ReceivingBillSaveOp.class);

    /**
     * One save service instance serves both phases: CommonOpValidator uses it during validation,
     * and beginOperationTransaction prepares and processes bills with it again.
     */
    private IOpService iService = RecBillFactory.getSaveService();
    /**
     * Filled from operation options only in beginOperationTransaction, so the prepare call made
     * while adding validators sees it without those keys.
     */
    private ParamMap param = new ParamMap();

    /**
     * Shared with ReceivingTypeValidator, which can add entries; onReturnOperation copies every
     * entry into the operation result.
     */
    private List<OperateErrorInfo> errorInfo = new ArrayList<>(5);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SealedOrgValidator());
        ReceivingBillSaveValidator validator = new ReceivingBillSaveValidator();
        // iService is prepared with the bills before CommonOpValidator is registered, because that
        // validator works through the same service.
        iService.prepare(e.getDataEntities(), param);
        e.getValidators().add(new CommonOpValidator(iService, "cas_recbill", ResManager.loadKDString("收款单保存", "ReceivingBillSaveOp_0", "fi-cas-opplugin", new Object[0])));
        validator.setEntityKey("cas_recbill");
        e.addValidator(validator);
        e.addValidator(new BillNoSaveValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        // Receives the errorInfo list so the errors it records still reach the result in
        // onReturnOperation.
        e.getValidators().add(new ReceivingTypeValidator(errorInfo));
        e.getValidators().add(new ReceivingIntelRecValidator());
        //事务锁定校验
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new ReceivingAccountCashValidator());
        e.addValidator(new RecAutoRenoteValidator());
        // Write-back check in its validate mode; the real write-back happens in
        // endOperationTransaction with SAVE.
        e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.SAVEVALIDATE));
        e.addValidator(new RecExcessValidator());
        e.addValidator(new AccountUseOrgValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every key added here is loaded with the bills; the entry and core-bill fields listed are
        // read later by helpers, so removing one can leave it unloaded when those run.
        List<String> list = e.getFieldKeys();
        list.addAll(EntityPropertyHelper.getPropertys("cas_recbill"));
        list.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        list.add("transbillid");
        list.add("bookdate");
        list.add("entry.e_corebilltype");
        list.add("entry.e_corebillid");
        list.add("entry.e_corebillentryid");
        list.add("entry.recdimension");
        list.add("entry.wbs");
        list.add("entry.project");
        list.add("entry.e_material");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        //需关联员工还款单的收款单，关联源单行以便联查
        List<DynamicObject> needLinkErRecBills = RecBillHepler.getRecBillsNeedLinkErSource(infos);
        for (DynamicObject recbill : needLinkErRecBills) {
            // Links each such bill to rows of repaymententry on er_repaymentbill so the receipt
            // can be traced to its source.
            CasBotpHelper.linkSourceRow(recbill, "er_repaymentbill", "repaymententry");
        }

        // Runs after source linking, over all bills, not only the linked ones.
        BookDateHelper.resetBookDate(infos);
    }

    /**
     * Acts only for the three bank or intelligent-receipt source types and only when the rule
     * result carries no e_payer; then the payer type from the rule drives the match check. If
     * e_payertype is absent, String.valueOf turns null into the text "null", which is what gets
     * passed.
     */
    private void setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill, DynamicObject entry, String sourceBillType) {

        String payertype = String.valueOf(returnRec.get("e_payertype"));
        Object e_payer = returnRec.get("e_payer");
        //来源为智能收款或银行流水且规则未给出付款方时，按付款方类型校验并回填匹配信息
        if (("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelrec".equals(sourceBillType)) && EmptyUtil.isEmpty(e_payer)) {
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec", false, null);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // recInfo and detailIds gather data across all bills of the batch and drive one detail
        // write after the loop.
        HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(8);
        List<String> detailIds = new ArrayList<>(8);
        Map<String, String> ruleNameMap = new HashMap<>(5);
        if (getOption().containsVariable("ruleNameMap")) {
            // The option holds JSON mapping a source bill id to a rule name; it is looked up per
            // bill below.
            ruleNameMap = (Map<String, String>) SerializationUtils.fromJsonString(getOption().getVariableValue("ruleNameMap"), Map.class);
        }
        if (getOption().containsVariable("returnDataByOpHand")) {
            String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHand");
            this.param.put("returnDataByOpHand", returnDataByOpHand);
        }
        if (getOption().containsVariable("returnDataByOpHandMerge")) {
            String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHandMerge");
            this.param.put("returnDataByOpHandMerge", returnDataByOpHand);
        }
        if (getOption().containsVariable("thisRecOptype")) {
            // Only the key's presence is passed on; the actual operation type is read from the
            // option inside the loop.
            this.param.put("thisRecOptype", "thisRecOptype");
        }
        for (DynamicObject info : e.getDataEntities()) {

            // Prepared again each pass so process sees the param entries copied from the options
            // above.
            iService.prepare(e.getDataEntities(), param);
            iService.process(info);
            boolean isSupContract = info.getBoolean("issupplecontract");
            boolean isorgsdivide = info.getBoolean("isorgsdivide");
            String thisRecOptype = getOption().getVariables().get("thisRecOptype");
            if ((isSupContract || isorgsdivide) && EmptyUtil.isNotEmpty(thisRecOptype) && ("suppleContract".equals(thisRecOptype) || "cancelContract".equals(thisRecOptype))
                    || "orgsDivideOp".equals(thisRecOptype) || "cancelOrgsDivide".equals(thisRecOptype)) {
                String selectEntryIdStr = getOption().getVariables().get("beforeOpselectEntryId");
                Map<String, Object> paramMap = new HashMap<>(3);
                paramMap.put("dobj", info);
                paramMap.put("selectEntryIdStr", selectEntryIdStr);
                paramMap.put("opType", thisRecOptype);
            }
            // An organisation divide only raises recOpFlagStr here, so the divide itself runs in
            // afterExecuteOperationTransaction after the bill is saved; a cancel runs at once on
            // the single selected entry.
            if (isorgsdivide && EmptyUtil.isNotEmpty(thisRecOptype)) {
                String selectEntryIdStr = getOption().getVariables().get("beforeOpselectEntryId");
                // 执行【组织分摊】
                if ("orgsDivideOp".equals(thisRecOptype)) {
                    getOption().setVariableValue("recOpFlagStr", thisRecOptype);
                }
                // 执行【取消组织分摊】
                if ("cancelOrgsDivide".equals(thisRecOptype) && EmptyUtil.isNotEmpty(selectEntryIdStr)) {
                    List<Long> selectEntryList = new ArrayList<>();
                    // The selected entry id must be numeric text; Long.valueOf throws
                    // NumberFormatException otherwise.
                    selectEntryList.add(Long.valueOf(selectEntryIdStr));
                    RecBillSupDivideHelper.recBillSaveOpDoCancelDivideOp(info, selectEntryList);
                }
            }
            //组装智能收款单生成的收款单的业务属性
            String sourceBillType = info.getString("sourcebilltype");

            // Rule and payer filling applies only to bills created in this operation from an
            // intelligent receipt, never to edits of saved bills.
            boolean isFromDb = info.getDataEntityState().getFromDatabase();
            if (!isFromDb && "bei_intelrec".equals(sourceBillType)) {
                String ruleName = null;
                String ruleWay = null;
                // Way precedence: manual handling wins over manual merge, which wins over rule;
                // for example, with both returnDataByOpHand and ruleNameMap present, ruleWay is
                // HAND and no rule name is taken.
                if (getOption().containsVariable("returnDataByOpHand")) {
                    //手工处理
                    ruleWay = ReceredWayEnum.HAND.getValue();
                } else if (getOption().containsVariable("returnDataByOpHandMerge")) {
                    ruleWay = ReceredWayEnum.HANDMERGE.getValue();
                } else {
                    //规则
                    ruleWay = ReceredWayEnum.RULE.getValue();
                    if (getOption().containsVariable("ruleNameMap")) {
                        String sourcebillid = info.getString("sourcebillid");
                        // Yields null when the map has no entry for this bill's source id.
                        ruleName = ruleNameMap.get(sourcebillid);
                    } else {
                        DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
                        //按匹配规则获取收款信息
                        Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "rec");
                        if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {
                            //按规则回填收款单信息
                            setRecValueByRule(returnPay, info, payEntry, "bei_intelrec");
                            ruleName = (String)returnPay.get("e_rulesname");
                        }
                    }
                }
                // detailIds is reassigned from the helper's return value, while recInfo, passed
                // in, is what later gates the batch detail write.
                detailIds = ReceredWayHelper.writeInfoBeiRecInfoBei(ruleWay, ruleName, info, recInfo, detailIds, operateOption.getVariableValue("opnumber", ""), "rec");
                String payertype = info.getString("payertype");
                Long payer = info.getLong("payer");
                // payertype is used as the entity name for the lookup; OTHER-type payers or an
                // empty payer keep the existing payer name.
                if (!AsstActTypeEnum.OTHER.getValue().equals(payertype) && EmptyUtil.isNoEmpty(payer)) {
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingleFromCache(payer, payertype, "id,name");
                    if (e_payerObj != null) {
                        info.set("payername", e_payerObj.getString("name"));
                    }
                }
                // One option variable serves the whole batch, so the last such bill sets the way
                // read by same-name transfer handling after the save.
                operateOption.setVariableValue("ruleWay", ruleWay);
            }
            PayAndRecFillTypeHelper.fillReceBillEntryType(info);
            if (!isFromDb && "bei_intelrec".equals(sourceBillType)) {
                String bizType = info.getString("biztype");
                //如果没有录入 根据 收款类型设置业务属性
                if (StringUtils.isEmpty(bizType) || RecTypeEnum.SalesRec.getValue().equals(bizType)) {
                    DynamicObject receivingType = info.getDynamicObject("receivingtype");
                    if (!CasHelper.isEmpty(receivingType) && !receivingType.getBoolean("ispartreceivable")) {
                        info.set("biztype", RecTypeEnum.OtherRec.getValue());
                    } else {
                        info.set("biztype", RecTypeEnum.SalesRec.getValue());
                    }
                }
            }
        }
        //根据账户回填付款方银行
        RecFillPropHelper.fillPayerBankByAcct(e.getDataEntities());
        //回填付款方银行信息
        RecFillPropHelper.fillPayerBankData(e.getDataEntities());

        //流转明细批量写入
        if (recInfo != null && recInfo.size() > 0) {
            // A local WriteDetailParam, separate from the field param used by the save service.
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            // Registers RecPayWriteDetailService in an async global session on the cas route, with
            // the gathered detail ids as business info, so the detail write is not done inline
            // here.
            ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"), true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessInfo(detailIds);
            ECGlobalSession.register("fi", "cas", "RecPayWriteDetailService", param, null, "");

            //收款日志
            CasFlowConfirmLogHelper.saveEnterLog(recInfo);
        }

        //认领单新生成的收款单回写交易明细
        List<DynamicObject> claimList = Arrays.stream(e.getDataEntities()).filter(dynamicObject ->
                !dynamicObject.getDataEntityState().getFromDatabase()
                        && "cas_claimcenterbill".equals(dynamicObject.getString("sourcebilltype"))
        ).collect(Collectors.toList());
        // Only new bills from the claim center trigger the transaction detail write-back.
        if (claimList != null && claimList.size() > 0) {
            RecClaimBillHelper.writeBackTransDetail(claimList.toArray(new DynamicObject[claimList.size()]), true);
        }
        // Runs for all claim-center bills, including ones already saved, unlike the write-back
        // above.
        transferRecPayDimension(e.getDataEntities());
    }

    /**
     * 转存维度值
     */
    private void transferRecPayDimension(DynamicObject[] dataEntities) {
        // Any failure is logged and swallowed, so a dimension transfer error never aborts the
        // save.
        try {
            List<DynamicObject> claimBills = Arrays.stream(dataEntities)
                    .filter(bill -> "cas_claimcenterbill".equals(bill.getString("sourcebilltype")))
                    .collect(Collectors.toList());
            if (claimBills.isEmpty()) {
                return;
            }
            RecPayDimHelper.transferDimensionValues(claimBills.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            logger.error("收款处理单维度值回填异常", ex);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //批量回写来源单据
        List<DynamicObject> writeBackBills = Arrays.stream(e.getDataEntities()).filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(writeBackBills)) {
            WriteBackServiceImpl.getInstance().batchWrite(writeBackBills, WriteBackOperateEnum.SAVE, RecBillSaveOrSubmitWriteBackConsumer.class);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //来源为银行流水或智能收款的收款单，处理同名转账并更新匹配结果
        List<DynamicObject> recBills4Update = new ArrayList(e.getDataEntities().length);
        for (DynamicObject recbill : e.getDataEntities()) {
            String sourceBillType = recbill.getString("sourcebilltype");
            try {
                if ("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelrec".equals(sourceBillType)) {
                    // ruleWay exists only when beginOperationTransaction handled a new
                    // intelligent-receipt bill, so other bills skip same-name transfer handling.
                    if (recbill.getBoolean("relateotherflow") && getOption().containsVariable("ruleWay")) {
                        //根据规则处理同名转账
                        DealCasSameTransAndRuleNameHelper.dealSameNameTrans(recbill, getOption().getVariableValue("ruleWay"));
                    }
                    //更新匹配结果
                    Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, recbill.getBigDecimal("matchamountrec"), recbill.getBigDecimal("unmatchamountrec"), recbill.getBoolean("relateotherflow"), recbill.getBigDecimal("matchamountpay"), recbill.getBigDecimal("unmatchamountpay"));
                    AutoMatchHelper.initMatchAmount(recbill, tMatchResult, "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg");

                    recBills4Update.add(recbill);
                }

            } catch (Exception e2) {
                logger.error("业务单据保存时处理同名转账业务报错", e2);
            }
        }
        if (!EmptyUtil.isEmpty(recBills4Update)) {
            // A second save, made after the main operation, stores the recomputed matching fields.
            SaveServiceHelper.save(recBills4Update.toArray(new DynamicObject[0]));
        }
        String recOpFlagStr = getOption().getVariables().get("recOpFlagStr");
        // Set only by an organisation divide in beginOperationTransaction; the divide runs for
        // each bill flagged isorgsdivide.
        if (!EmptyUtil.isEmpty(recOpFlagStr) && "orgsDivideOp".equals(recOpFlagStr)) {
            for (DynamicObject recbill : e.getDataEntities()) {
                boolean isorgsdivide = recbill.getBoolean("isorgsdivide");
                if (isorgsdivide) {
                    try {
                        RecBillSupDivideHelper.recBillSaveOrgsDivideOp(recbill);
                    } catch (Exception e1) {
                        logger.error("业务单据保存时组织清分操作操作报错", e1);
                        // Unlike same-name handling, a divide failure is rethrown as a business
                        // exception and stops the operation.
                        throw new KDBizException(e1.getMessage());
                    }
                }
            }
        }
        // Runs last, after the divide and matching saves.
        writeBackEleRecTicket(e.getDataEntities());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Errors recorded by ReceivingTypeValidator during validation are appended to the result
        // here.
        for (OperateErrorInfo operateErrorInfo : errorInfo) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * 回写电子票据签收信息
     *
     * @param recBills
     */
    private void writeBackEleRecTicket(DynamicObject[] recBills) {
        // A claim-center bill's sourcebillid is used as the id of a cas_claimannounce record in
        // the query below.
        List<Long> fromClaimCenterBillIds = Arrays.stream(recBills)
                .filter((o1) -> "cas_claimcenterbill".equals(o1.getString("sourcebilltype"))).map((o1) -> o1.getLong("sourcebillid")).collect(Collectors.toList());
        try {
            if (fromClaimCenterBillIds.size() > 0) {
                Map<Long, String> eleRecTicketMap = new HashMap<>(fromClaimCenterBillIds.size());
                // Only announcements whose datasource is elerecticket are kept, mapping their
                // sourceid to their description, with null descriptions stored as an empty string.
                DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_claimannounce",
                        "id,datasource,sourceid,description",
                        new QFilter[]{new QFilter("id", "in", fromClaimCenterBillIds)}, null);
                try {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        if ("elerecticket".equals(row.getString("datasource"))) {
                            // sourceid must be numeric text; Long.parseLong throws otherwise, and
                            // the outer catch logs and rethrows.
                            eleRecTicketMap.put(Long.parseLong(row.getString("sourceid")),
                                    (row.getString("description")) == null ? "" : row.getString("description"));
                        }
                    }
                } finally {
                    // The data set is closed even when reading a row fails.
                    if (ds != null) {
                        ds.close();
                    }
                }
                if (!eleRecTicketMap.isEmpty()) {
                    // The map keys are ids of cdm_electronic_sign_deal records, each loaded and
                    // marked as signed by the current user.
                    DynamicObject[] eleRecTicketBills = BusinessDataServiceHelper.load(eleRecTicketMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                    if (eleRecTicketBills.length > 0) {
                        for (DynamicObject eleRecTicketBill : eleRecTicketBills) {
                            eleRecTicketBill.set("signopinion", "sign");//签收状态统一为已签收
                            // The remark copies the announcement description for the same id, for
                            // example an empty string when it had none.
                            eleRecTicketBill.set("remark", eleRecTicketMap.get(eleRecTicketBill.getLong("id")));
                            eleRecTicketBill.set("username", RequestContext.get().getUserName());
                        }

                        //在独立事务中保存
                        try(TXHandle tx = TX.requiresNew()){
                            SaveServiceHelper.save(eleRecTicketBills);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and then rethrown, so a ticket signing failure still fails the
            // operation.
            logger.error(e);
            throw e;
        }
    }

}
