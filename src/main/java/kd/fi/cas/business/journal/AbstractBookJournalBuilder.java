/*
 * Builds the journal entries of a payment or receipt bill for JournalServiceAdapter: a bank journal
 * (cas_bankjournal) when the bill has a bank account, else a cash journal (cas_cashjournal). A
 * receipt is a debit of the account, a payment a credit. The journal takes the bill's org,
 * currency, dates, settlement and counterparty, links back through sourcebilltype / sourcebillid,
 * and holds one row per bill row. In validation mode a bill that cannot be booked (no account or
 * amount, already booked, book date before the org's current period) raises an exception. The bill
 * kinds say which of their fields hold the account, amount, date and counterparty.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractBookJournalBuilder {

    public static final String BANK_JOURNAL = "cas_bankjournal";
    public static final String CASH_JOURNAL = "cas_cashjournal";

    private Boolean isValidata = Boolean.FALSE;
    private Map<Long, Date> arapBookDateMap = new HashMap<>();
    private OperateOption option;

    public void setIsValidata(Boolean isValidata) {
        this.isValidata = isValidata;
    }

    public Boolean getIsValidata() {
        return isValidata;
    }

    public void setArapBookDateMap(Map<Long, Date> arapBookDateMap) {
        this.arapBookDateMap = arapBookDateMap == null ? new HashMap<>() : arapBookDateMap;
    }

    public Map<Long, Date> getArapBookDateMap() {
        return arapBookDateMap;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Whether the bill brings money in (a debit of the account). */
    protected abstract boolean isReceipt();

    protected String getBankAccountKey() {
        return isReceipt() ? "accountbank" : "payeracctbank";
    }

    protected String getCashAccountKey() {
        return isReceipt() ? "accountcash" : "payeracctcash";
    }

    protected String getAmountKey() {
        return isReceipt() ? "actrecamt" : "actpayamt";
    }

    protected String getLocalAmountKey() {
        return "localamt";
    }

    protected String getDateKey() {
        return isReceipt() ? "payeedate" : "paydate";
    }

    protected String getOppUnitKey() {
        return isReceipt() ? "payername" : "payeename";
    }

    protected String getOppAcctKey() {
        return isReceipt() ? "payeracctbanknum" : "payeebanknum";
    }

    protected String getOppBankKey() {
        return isReceipt() ? "payerbankname" : "payeebankname";
    }

    /** The journal entity of the bill: bank journal with a bank account, cash journal with a cash account, else null. */
    public String getJournalEntity(DynamicObject bill) {
        if (bill.getDynamicObject(getBankAccountKey()) != null) {
            return BANK_JOURNAL;
        }
        return bill.getDynamicObject(getCashAccountKey()) != null ? CASH_JOURNAL : null;
    }

    /** The journals of the bill, not yet stored. */
    public List<DynamicObject> build(DynamicObject bill) {
        String entity = getJournalEntity(bill);
        BigDecimal amount = bill.getBigDecimal(getAmountKey());
        Date bookDate = getBookDate(bill);
        if (Boolean.TRUE.equals(isValidata)) {
            validate(bill, entity, amount, bookDate);
        }
        List<DynamicObject> journals = new ArrayList<>(1);
        if (entity == null) {
            return journals;
        }
        boolean bank = BANK_JOURNAL.equals(entity);
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(entity);
        journal.set("org", bill.getDynamicObject("org"));
        journal.set(bank ? "accountbank" : "accountcash", bill.getDynamicObject(bank ? getBankAccountKey() : getCashAccountKey()));
        journal.set("currency", bill.getDynamicObject("currency"));
        journal.set("bizdate", bill.getDate(getDateKey()) != null ? bill.getDate(getDateKey()) : bill.getDate("bizdate"));
        journal.set("bookdate", bookDate);
        journal.set("direction", isReceipt() ? "1" : "2");
        journal.set("debitamount", isReceipt() ? amount : BigDecimal.ZERO);
        journal.set("creditamount", isReceipt() ? BigDecimal.ZERO : amount);
        journal.set("localamount", bill.getBigDecimal(getLocalAmountKey()));
        journal.set("sourcebilltype", bill.getDataEntityType().getName());
        journal.set("sourcebillid", bill.getLong("id"));
        journal.set("sourcebillnumber", bill.getString("billno"));
        journal.set("settlementtype", bill.getDynamicObject("settletype"));
        journal.set("settlementnumber", bill.getString("settletnumber"));
        journal.set("oppunit", bill.getString(getOppUnitKey()));
        journal.set("oppacctnumber", bill.getString(getOppAcctKey()));
        journal.set("oppbank", bill.getString(getOppBankKey()));
        journal.set("description", bill.getString("description"));
        journal.set("ischeck", false);
        DynamicObjectCollection rows = journal.getDynamicObjectCollection("entry");
        for (DynamicObject billRow : bill.getDynamicObjectCollection("entry")) {
            DynamicObject row = rows.addNew();
            row.set("e_amount", billRow.getBigDecimal("e_actamt"));
            row.set("e_localamount", billRow.getBigDecimal("e_localamt"));
            row.set("e_fundflowitem", billRow.getDynamicObject("e_fundflowitem"));
        }
        journals.add(journal);
        return journals;
    }

    /** The journal's book date: the AR/AP book date of the bill when known, else its book date, else its business date. */
    protected Date getBookDate(DynamicObject bill) {
        Date date = arapBookDateMap.get(bill.getLong("id"));
        if (date == null) {
            date = bill.getDate("bookdate");
        }
        return date != null ? date : bill.getDate("bizdate");
    }

    protected void validate(DynamicObject bill, String entity, BigDecimal amount, Date bookDate) {
        String billNo = bill.getString("billno");
        if (entity == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：单据没有可登账的银行账户或现金账户。", "AbstractBookJournalBuilder_0", "fi-cas-business"), billNo));
        }
        if (amount == null || amount.signum() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：单据没有可登账的金额。", "AbstractBookJournalBuilder_1", "fi-cas-business"), billNo));
        }
        if (bookDate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：单据没有登账日期。", "AbstractBookJournalBuilder_2", "fi-cas-business"), billNo));
        }
        QFilter linked = new QFilter("sourcebilltype", "=", bill.getDataEntityType().getName()).and("sourcebillid", "=", bill.getLong("id"));
        if (bill.getLong("id") != 0L && (QueryServiceHelper.exists(BANK_JOURNAL, new QFilter[]{linked})
                || QueryServiceHelper.exists(CASH_JOURNAL, new QFilter[]{linked}))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：单据已登日记账。", "AbstractBookJournalBuilder_3", "fi-cas-business"), billNo));
        }
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            DynamicObject init = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,currentperiod",
                    new QFilter[]{new QFilter("org.id", "=", org.getLong("id"))});
            DynamicObject period = init == null ? null : init.getDynamicObject("currentperiod");
            if (period != null && period.getDate("begindate") != null && bookDate.before(period.getDate("begindate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s：登账日期早于组织的当前期间。", "AbstractBookJournalBuilder_4", "fi-cas-business"), billNo));
            }
        }
    }
}
