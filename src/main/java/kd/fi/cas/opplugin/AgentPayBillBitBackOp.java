/*
 * Rejects agent pay bills. Inside the transaction, each bill is set to audited and marked as
 * rejected, with the reason taken from the operation options. Its bank serial number, check flag
 * and batch sequence are cleared. If an entry-id list is passed and it leaves some entries out,
 * the bill stays paid, and its pay time, unmatched amount and match flag are recomputed. The bills
 * are saved, along with any entrust-push source bills holding the new status. After the
 * transaction, a bitback_notice operation runs on every bill.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.agent.AgentPayBillBitBackValidator;

/**
 * 
 * 驳回操作
 * 
 */
public class AgentPayBillBitBackOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(AgentPayBillBitBackOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("iscommitbe");
		fieldKeys.add("commitbetime");//提交银行时间
		fieldKeys.add("isrepulsed");//批量驳回/驳回状态
		fieldKeys.add("cashier"); // 出纳
		fieldKeys.add("settletnumber"); //网银交易流水号
		fieldKeys.add("bankcheckflag");//第三方银行状态
		fieldKeys.add("batchseqid");//批次内序号
		fieldKeys.add("bankagentpaystatus");//代付状态
		fieldKeys.add("entry");//分录
		fieldKeys.add("e_issuccess");//分录是否成功
		fieldKeys.add("entrymatchflag");
		fieldKeys.add("actcount");//实际笔数
		fieldKeys.add("importpayeetype");
		fieldKeys.add("e_paytime");//实际交易时时间
		fieldKeys.add("entry.e_paytime");//实际交易时时间
		fieldKeys.add("paytime");//支付时间
		fieldKeys.add("acttradedate");//实际交易时时间

		// The entry fields read and written below, such as paystatus, e_encryptamount and
		// entrymatchamount, are not named one by one in this list.
		fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill","entry"));

		fieldKeys.add("isrepulsed");//是否驳回
		fieldKeys.add("repulsedreason");// 驳回原因

		fieldKeys.add("creator");//创建人
		fieldKeys.add("applyorg");//申请组织
		fieldKeys.add("sourcebilltype");//源单类型
		fieldKeys.add("sourcebillnumber");//源单编号
		fieldKeys.add("unmatchamount");//未匹配金额
		fieldKeys.add("billno");//单据编号
		fieldKeys.add("matchflag");//匹配标识
		fieldKeys.add("ismatchbyhead");//按单头匹配
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The parent's onAddValidators is not called, so this is the only validator this plugin
		// adds.
		e.getValidators().add(new AgentPayBillBitBackValidator());
	}

	/**
	 * 批量驳回处理逻辑
	 * 
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Long> bitbackEntryIds = null;
		// bitbackentryids is an optional JSON array of entry ids: "[101,102]" parses to [101L,
		// 102L]. When the option is absent, the list stays null and no entry-level handling runs.
		if (getOption().containsVariable("bitbackentryids")) {
			String bitbackEntryIdStr = getOption().getVariableValue("bitbackentryids");
			bitbackEntryIds = JSON.parseArray(bitbackEntryIdStr, Long.class);
		}
		String isbitback = getOption().getVariableValue("isbitback");
		String bitbackopinion = getOption().getVariableValue("bitbackopinion");
		List<DynamicObject> sourceBills = new ArrayList<>(dataEntities.length);
		for (DynamicObject agentPayBill : dataEntities) {
			String bankAgentStatus = (String) agentPayBill.get("bankagentpaystatus");

			//单据状态设置为已审核
			agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
			agentPayBill.set("isrepulsed", isbitback);
			agentPayBill.set("repulsedreason", bitbackopinion);
			// A bill with an actcount of zero is always reset to not submitted. Otherwise only a
			// TF or OF status resets it, and any other status keeps iscommitbe as it was. An empty
			// status on that path also keeps it.
			if (agentPayBill.getInt("actcount")==0) {
				agentPayBill.set("iscommitbe", false);
			}
			else if(BeBillStatusEnum.TF.getValue().equals(bankAgentStatus) || BeBillStatusEnum.OF.getValue().equals(bankAgentStatus)){
				// 提交银行字段重置
				agentPayBill.set("iscommitbe", false);
			}
			//是否已驳回标识
			agentPayBill.set("isrepulsed",true);
			agentPayBill.set("settletnumber",null);
			agentPayBill.set("bankcheckflag",null);
			agentPayBill.set("batchseqid",null);

			// 代付状态为PS时，驳回不清除代付状态
			if(!"PS".equals(bankAgentStatus)) {
				// The cashier is cleared together with the status, so a PS bill keeps both.
				agentPayBill.set("bankagentpaystatus",null);
				agentPayBill.set("cashier",null);
			}
			// 如果选了行，按驳回的分录设置单据及分录状态
			DynamicObjectCollection agentPayEntrys = agentPayBill.getDynamicObjectCollection("entry");
			if (null != bitbackEntryIds) {
				// Collects the ids of all entries on the bill. If any id is missing from the
				// requested list, the rejection is partial; if all are present, the whole bill is
				// rejected.
				List<Long> agentPayEntryIds = agentPayEntrys.stream()
						.map(a -> a.getLong("id"))
						.collect(Collectors.toList());
				if (!bitbackEntryIds.containsAll(agentPayEntryIds)) {
					// 含有未驳回的记录，单据状态改为已支付
					agentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
					agentPayBill.set("iscommitbe", true);
					// 设置实际交易时间、支付时间
					if (agentPayEntrys.size() > 0) {
						// The latest non-empty e_paytime across all entries, rejected ones
						// included, becomes both acttradedate and paytime. For example, entries
						// paid at 10:00 and 11:00 give 11:00, and no dates at all give null.
						Date date = agentPayEntrys.stream().map(o -> o.getDate("e_paytime"))
								.filter(o -> CasHelper.isNotEmpty(o))
								.reduce((a, b) -> (a.compareTo(b) > 0) ? a : b)
								.orElseGet(() -> null);
						agentPayBill.set("acttradedate", date);
						agentPayBill.set("paytime", date);
						// This is a running head amount, lowered by the decoded amount of each
						// rejected entry.
						BigDecimal headUnmatchedAmount = agentPayBill.getBigDecimal("unmatchamount");
						for (DynamicObject agentPayEntry : agentPayEntrys) {
							// 处理驳回的分录
							if (containsLongList(bitbackEntryIds, agentPayEntry.getLong("id"))) {
								agentPayEntry.set("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue());
								agentPayEntry.set("entrymatchamount", BigDecimal.ZERO);
								agentPayEntry.set("entryunmatchamount", BigDecimal.ZERO);
								// 单据未匹配金额减去驳回分录的金额
								String encryptAmtStr = agentPayEntry.getString("e_encryptamount");
								BigDecimal encryptAmt = AgentPayBillHelper.decodeAmount(encryptAmtStr);
								// The entry amount is subtracted only when the head amount's
								// magnitude covers it. For example, a head of 500 and an entry of
								// 200 leave 300, while a head of 100 and an entry of 200 leave 100
								// unchanged.
								if (headUnmatchedAmount.abs().compareTo(encryptAmt.abs()) >= 0) {
									headUnmatchedAmount = headUnmatchedAmount.subtract(encryptAmt);
								}
								// 驳回分录支付状态为空时设置为TF
								String entryPayStatus = agentPayEntry.getString("paystatus");
								if(EmptyUtil.isEmpty(entryPayStatus)) {
									agentPayEntry.set("paystatus", BeBillStatusEnum.TF.getValue());
								}
							}
						}
						// 计算单头匹配标识
						agentPayBill.set("unmatchamount", headUnmatchedAmount);
						// Only a partly matched bill whose unmatched amount ends at exactly zero
						// is promoted to fully matched. Any other flag is left as it is.
						if (headUnmatchedAmount.compareTo(BigDecimal.ZERO) == 0
								&& AutoMatchFlagEnum.SOME.getValue().equals(agentPayBill.getString("matchflag"))) {
							agentPayBill.set("matchflag", AutoMatchFlagEnum.ALL.getValue());
						}
					}
				}
				else {
					// When the whole bill is rejected, every entry's pay status goes back to OP.
					agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
					for (DynamicObject agentPayEntry : agentPayEntrys) {
						agentPayEntry.set("paystatus", BeBillStatusEnum.OP.getValue());
					}
				}
				// This runs in both the partial and the full branch, marking each rejected entry
				// as unsuccessful.
				for (DynamicObject agentPayEntry : agentPayEntrys) {
					if (containsLongList(bitbackEntryIds, agentPayEntry.getLong("id"))) {
						agentPayEntry.set("e_issuccess",false);
					}
				}
			}
			// 委托付款源单状态更新
			DynamicObject sourceBill = updateEntrustSourceBill(agentPayBill);
			if (sourceBill != null) {
				sourceBills.add(sourceBill);
			}
		}
		// The bills are saved first, then any source bills are updated.
		SaveServiceHelper.save(dataEntities);
		if (!sourceBills.isEmpty()) {
			SaveServiceHelper.update(sourceBills.toArray(new DynamicObject[0]));
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		List<Long> billIds = Arrays.stream(bills)
				.map(b -> b.getLong("id"))
				.collect(Collectors.toList());
		// The notice runs on every bill of the batch with a fresh option, so the rejection
		// variables are not passed to it.
		OperateServiceHelper.execOperate("bitback_notice", "cas_agentpaybill", billIds.toArray(), OperateOption.create());
	}

	/**
	 * 委托付款推送的单据同步更新源单的单据状态
	 */
	private DynamicObject updateEntrustSourceBill(DynamicObject agentPayBill) {
		// Only entrust-pushed bills that have a source bill number are followed. The source is
		// looked up in cas_agentpaybill by billno, loading only id and billstatus, and null is
		// returned if it is not found.
		if (AgentPayBillHelper.isEntrustPush(agentPayBill)) {
			String sourceBillNo = agentPayBill.getString("sourcebillnumber");
			if (StringUtils.isNotEmpty(sourceBillNo)) {
				QFilter qFilter = new QFilter("billno", "=", sourceBillNo);
				DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", "id,billstatus", qFilter.toArray());
				if (sourceAgentBill != null) {
					sourceAgentBill.set("billstatus", agentPayBill.get("billstatus"));
					return sourceAgentBill;
				}
			}
		}
		return null;
	}

	/**
	 * A linear search that compares by value through compareTo; a null list counts as containing
	 * nothing.
	 */
	private boolean containsLongList(List<Long> bitbackEntryIds,long id){
		if (null == bitbackEntryIds) {
			return false;
		}
		for (Long object : bitbackEntryIds) {
			if (object.compareTo(id) == 0) {
				return true;
			}
		}
		return false;
	}
}
