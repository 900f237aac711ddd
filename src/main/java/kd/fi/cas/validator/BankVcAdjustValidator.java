/*
 * Checks whether a bank balance adjustment table may be generated for each selected account, org
 * and currency up to an end date taken from the operation options. A closed account with no close
 * date gives a warning when one record is selected and a blocking error otherwise. A close date
 * before the org's current term start, taken from the orgBeginDate JSON option, blocks generation.
 * Existing balance-adjustment bills are looked up next. An overlapping unaudited bill triggers an
 * overwrite warning, while same-day bills in status B or C are collected into the bStatus and
 * cStatus options for later steps to read.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 	银行账户余额调节表生成校验器
 *
 */
public class BankVcAdjustValidator extends AbstractValidator {

	@Override
	public void validate() {
		   // Without an endDate option nothing is checked and no output variables are written.
		   String endDateStr = getOption().getVariableValue("endDate",null);
		   if(!StringUtils.isEmpty(endDateStr)){
			   Date endDate = DateUtils.stringToDate(endDateStr,"yyyy-MM-dd HH:mm:ss");
			   StringBuilder bStatus = new StringBuilder();
			   StringBuilder cStatus = new StringBuilder();
			   StringBuilder nopermObj = new StringBuilder();
			   String orgBeginDateStr = getOption().getVariableValue("orgBeginDate","{}");
			   // Maps org id, as a string, to the current term's begin time in milliseconds, which
			   // is compared directly with the close date's getTime.
			   Map<String,Long> orgBeginDate =JSON.parseObject(orgBeginDateStr, Map.class);
			   // Holds records that already got a blocking close-date error, so they never also
			   // get the overwrite warning.
			   Set<Long> notShowCoverConfirmMsgIdSet = new HashSet<>(16);
			   for (ExtendedDataEntity dataEntity : dataEntities) {
				   DynamicObject bankVc = dataEntity.getDataEntity();
				   DynamicObject acctBank = bankVc.getDynamicObject("accountbank");
				   String acctStatus = acctBank.getString("acctstatus");
				   if(BankAcctStatusEnum.CLOSED.getValue().equals(acctStatus)){
					   Date closeDate = acctBank.getDate("closedate");
					   Long currTermBeginDate = orgBeginDate.get(String.valueOf(bankVc.getDynamicObject("org").getLong("id")));
					   //只有一条时才给提示，否则阻断
					   if(null == closeDate) {
						   // A lone record may be confirmed and continued, but in a batch the
						   // missing close date blocks the record.
						   if(dataEntities.length == 1) {
							   addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s（%2$s）：该账户已销户但是销户日期为空，请问是否继续生成余额调节表？", "BankVcAdjustValidator_3", "fi-cas-opplugin",new Object[0]),acctBank.getString("number"),bankVc.getDynamicObject("currency").getString("name")));
						   }else {
							   notShowCoverConfirmMsgIdSet .add((Long)bankVc.getPkValue());
							   addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s（%2$s）：该账户已销户且销户日期为空，请补充销户日期。", "BankVcAdjustValidator_6", "fi-cas-opplugin",new Object[0]),acctBank.getString("number"),bankVc.getDynamicObject("currency").getString("name")));
						   }
					   } else {
						   // Without the org's term start the close date cannot be compared, so
						   // the record is blocked and the remaining checks are skipped.
						   if(currTermBeginDate == null) {
							   String message = String.format(ResManager.loadKDString("请先维护组织“%1$s”的当前期间，否则无法生成余额调节表。", "BankVcAdjustValidator_5", "fi-cas-opplugin",new Object[0]), bankVc.getDynamicObject("org").getString("name"));
							   addMessage(dataEntity, message);
							   continue; 
						   }
						   // For example, a close date in an earlier month than the current term's
						   // start blocks the record. A close date on or after that start passes.
						   if(closeDate.getTime() < currTermBeginDate) {
							   String message = String.format(ResManager.loadKDString("%1$s（%2$s）：该账户已销户，不可生成销户日期所在期间之后的余额调节表。", "BankVcAdjustValidator_4", "fi-cas-opplugin",new Object[0]), acctBank.getString("number"),bankVc.getDynamicObject("currency").getString("name"));
							   addMessage(dataEntity, message);
							   continue; 
						   }
					   }
				   }
				   // This permission check runs even when a close-date error was already added for
				   // the record.
				   if(!AccountBankHelper.isAuthorityAccount(bankVc.getDynamicObject("accountbank"), bankVc.getDynamicObject("org"))) {
		                // 组织不是该账户的管理权组织
		                String message = String.format(ResManager.loadKDString("组织“%1$s”不是账户“%2$s”的管理权组织，不允许生成账户余额调节表。", "BankVcAdjustValidator_1", "fi-cas-opplugin",new Object[0]), bankVc.getDynamicObject("org").getString("name"),bankVc.getDynamicObject("accountbank").getString("bankaccountnumber"));
		                addMessage(dataEntity, message);
		            }
				   // Returns null after an initialization error, a yyyy-MM-dd date, a one-letter
				   // bill status, or "" when nothing matched.
				   String balBillStatus = getBalanceBillStatus(dataEntity,bankVc,endDate);
				//返回日期时提示会覆盖，返回单据状态时记录下来
				   if(null != balBillStatus) {
					   // Length tells the cases apart: a date such as 2-digit-month text is longer
					   // than one character, while B or C is a single letter.
					   if(balBillStatus.length() > 1 && !notShowCoverConfirmMsgIdSet .contains((Long)bankVc.getPkValue())) {//不为单字母直接提示
						   addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s(%2$s)：本次操作会覆盖%3$s生成的余额调节表，是否继续？", "BankVcAdjustValidator_0", "fi-cas-opplugin",new Object[0]), bankVc.getDynamicObject("accountbank").getString("number"),bankVc.getDynamicObject("currency").getString("name"),balBillStatus));
					   }else {
						   // Each id is followed by a comma, so two records give values such as
						   // "101,102,". An empty result matches neither letter and is dropped.
						   if("B".equals(balBillStatus)) {
							   bStatus.append(bankVc.getString("id")).append(',');
						   }
						   if("C".equals(balBillStatus)) {
							   cStatus.append(bankVc.getString("id")).append(',');
						   }
					   }
				   }
			   }
			   // Written after the loop so later steps receive the ids collected across all
			   // records, or an empty string when none matched.
			   getOption().setVariableValue("bStatus", bStatus.toString());
			   getOption().setVariableValue("cStatus", cStatus.toString());
			   getOption().setVariableValue("nopermObj", nopermObj.toString());
		   }
	}
    @SuppressWarnings("resource")
	public String getBalanceBillStatus(ExtendedDataEntity dataEntity,DynamicObject bankVc,Date endDate) {
    	DynamicObject org = bankVc.getDynamicObject("org");
        // Reads the org's cashier initialization record, which gives the finished flag and the
        // start period.
        DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
        boolean isFinished = initObj.getBoolean("isfinishinit");
        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        // An unfinished org with no start period has no lower date bound, so the record is flagged
        // and null tells the caller to skip the overwrite check.
        if (!isFinished && (null == startperiod || EmptyUtil.isEmpty(startperiod))) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”未进行出纳初始化。", "BankVcAdjustValidator_2", "fi-cas-opplugin",new Object[0]), bankVc.getDynamicObject("org").getString("name")));
            return null;
        }
        // 截止日期不超过当前日期
		if(endDate.after(DateUtils.getCurrentDate())) {
			// Clamping the end date to today also changes the same-day comparison below to today.
			endDate = DateUtils.getCurrentDate();
		}
	    // Limits the query to this account, org and currency, with business dates from the start
	    // period's begin date through the end date.
	    QFilter filter = getBaseQfilter(bankVc).and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"), true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
        // No sort order is given, so rows are examined in the order the query returns them.
        DataSet ds=QueryServiceHelper.queryDataSet(getClass().getName(), "cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter}, null);
        Row row;
        try {
            while( ds.hasNext()) {
                row = ds.next();
                // The first row met in status A returns its date, which the caller shows in the
                // overwrite warning. Otherwise a row dated on the end date returns its own status.
                if("A".equals(row.getString("billstatus"))) {
                	return DateUtils.formatString(row.getDate("bizdate"), "yyyy-MM-dd");
                }else if(DateUtils.isSameDay(row.getDate("bizdate"), endDate)){
                	return row.getString("billstatus");
                }
            }
        } finally {
            // The data set is closed on every path, including the early returns inside the loop.
            if (ds != null) {
                ds.close();
            }
        }
        // An empty string means no conflicting bill was found, and the caller records nothing for
        // it.
        return "";
    }
    /**
     * Builds the filter shared by the existing-bill query: same bank account id, org primary key
     * and currency id as the record being checked.
     */
    private QFilter getBaseQfilter(DynamicObject bankVc) {
    	DynamicObject org = bankVc.getDynamicObject("org");
    	DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
    	DynamicObject currency = bankVc.getDynamicObject("currency");
		// 银行账号
		QFilter filter = new QFilter("bankaccount", "=",
				accountBank.getLong("id"));
		// 组织
		filter = filter.and("org", "=", org.getPkValue()).and("currency", "=", currency.getLong("id"));
		return filter;
	}
}
