/*
 * Fills in bank reconciliation flags on cas_bankjournal records whose source is a voucher and that
 * are not yet marked as sync-checked. For each selected journal, it uses ai_daptracker to find the
 * source bills behind the voucher. It reads their reconciliation flag from one of two places,
 * chosen by JournalSyncHepler: a header field named in its config map, or entry rows named in its
 * entry map. A journal that gained a flag, counterparty data or a sync-checked mark is queued and
 * saved in batches inside the operation transaction.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.JournalSyncHepler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 方案没有自动生成状态，自动生成不存在的对账状态
 */
public class InitSyncCheckFlagOp extends AbstractOperationServicePlugIn {

    /**
     * Value written to synccheck once a journal counts as reconciled; journals already holding it
     * are skipped by the condition below.
     */
    private static final String SYNCCHECKED = "1";
    //1表示已勾兑

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Changed journals are buffered here and written in groups, rather than with one save per
        // journal.
        List<DynamicObject> journallist = new ArrayList<>(1000);
        // Each selected entity is reloaded from cas_bankjournal by its primary key, with only the
        // fields this method reads or writes.
        for (DynamicObject data : dataEntities) {
            //4代表凭证，拿到凭证的凭证ID
            DynamicObject journal = BusinessDataServiceHelper.loadSingle(data.getPkValue(), "cas_bankjournal",
                    "source,sourcebillid,sourcebilltype,bankcheckflag,bankcheckflag_tag,batchNo,oppunit,oppacctnumber,oppbank,synccheck");

            String source = journal.getString("source");
            String billId = journal.getString("sourcebillid");
            String sourcebilltype = journal.getString("sourcebilltype");
            // Synonym and cash pay bill types are mapped to cas_paybill; after that the type is
            // only tested for emptiness.
            if ("cas_paybill_synonym".equals(sourcebilltype) || "cas_paybill_cash".equals(sourcebilltype)){
                sourcebilltype = "cas_paybill";
            }

            //来源为凭证且未勾兑时处理
            if ("4".equals(source) && !CasHelper.isEmpty(billId) && !StringUtils.equals(journal.getString("synccheck"), SYNCCHECKED)
                && !CasHelper.isEmpty(sourcebilltype) && CasHelper.isEmpty(journal.getString("bankcheckflag_tag"))) {

                //查询凭证对应的来源单据
                QFilter filter = new QFilter("voucherid", "=", Long.parseLong(billId));
                // Reached only for journals whose source is "4", that have a source bill id and
                // type, no synccheck mark and an empty bankcheckflag_tag. The voucher filter
                // parses sourcebillid as a long, so a non-numeric id throws before this query.
                DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[]{filter});

                // A voucher can trace back to several source bills; each tracker row is examined
                // on its own and can mark the journal for saving.
                for (DynamicObject vouchersDap : vouchersDaps) {
                    String sourcebill = vouchersDap.getString("sourcebillid");
                    String entitryName = vouchersDap.getString("billtype");
                    Boolean isAdd = Boolean.FALSE;
                    if (!CasHelper.isEmpty(sourcebill) && !CasHelper.isEmpty(entitryName)) {
                        // Bill types in the config map carry the flag on the header; the map's
                        // value for the bill type names the field that holds it.
                        if (JournalSyncHepler.getConfigMap().containsKey(entitryName)) {
                            //不同单据需加载的字段不同
                            DynamicObject bill = BusinessDataServiceHelper.loadSingle(sourcebill, entitryName, "id,bankcheckflag_tag"+ JournalSyncHepler.getFields().get(entitryName));
                            if (bill != null) {
                                //勾兑标识赋值
                                String bankCheckFlag = bill.getString(JournalSyncHepler.getConfigMap().get(entitryName));
                                // The result of setOppBySourceBill can mark the journal for saving
                                // on its own, even when the bill has no flag.
                                Boolean flag = JournalSyncHepler.setOppBySourceBill(bill,journal,entitryName);
                                // A batch number is generated only once and is kept on later
                                // passes.
                                if (CasHelper.isEmpty(journal.getString("batchNo"))) {
                                    journal.set("batchNo", DBServiceHelper.genStringId());
                                }
                                if (!CasHelper.isEmpty(bankCheckFlag)) {
                                    // bankcheckflag receives the value returned by
                                    // CasHelper.subFlag, while bankcheckflag_tag keeps the full
                                    // flag text.
                                    journal.set("bankcheckflag", CasHelper.subFlag(bankCheckFlag));
                                    journal.set("bankcheckflag_tag", bankCheckFlag);
                                    journal.set("synccheck", SYNCCHECKED);
                                    isAdd = Boolean.TRUE;
                                }

                                if (flag ){
                                    isAdd = Boolean.TRUE;
                                }

                                //单据未提交银企时，勾兑状态设置为已勾兑
                                if (!JournalSyncHepler.isCommitbe(bill,entitryName)){
                                    journal.set("synccheck",SYNCCHECKED);
                                    isAdd = Boolean.TRUE;
                                }
                            }
                        } else if (JournalSyncHepler.getEntryMap().containsKey(entitryName)) {
                            String value = JournalSyncHepler.getEntryMap().get(entitryName);
                            String entry = value.substring(0, value.indexOf('.'));
                            String column = value.substring(value.indexOf('.')+1);
                            DynamicObject bill = BusinessDataServiceHelper.loadSingle(sourcebill, entitryName);
                            if (bill != null) {
                                // The set drops duplicate column values; the joined text follows
                                // the set's iteration order, not row order.
                                Set<String> sets = new HashSet<>();
                                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entry);
                                if (entry != null && entrys.size() > 0) {
                                    for (DynamicObject en : entrys) {
                                        sets.add(en.getString(column));
                                    }
                                }
                                // When no row yields a value, this branch leaves the journal
                                // unchanged.
                                if (sets.size() > 0) {
                                    journal.set("bankcheckflag", CasHelper.subFlag(String.join(",",new ArrayList<>(sets))));
                                    journal.set("bankcheckflag_tag", String.join(",",new ArrayList<String>(sets)));
                                    if (EmptyUtil.isEmpty(journal.getString("batchNo"))) {
                                        journal.set("batchNo", DBServiceHelper.genStringId());
                                    }
                                    journal.set("synccheck", SYNCCHECKED);
                                    isAdd = Boolean.TRUE;
                                }
                            }
                        }
                    }

                    // isAdd starts false for every tracker row, so the journal is queued whenever
                    // any single row changed it.
                    if (isAdd && !journallist.contains(journal)) {
                        journallist.add(journal);
                    }
                }
            }

            // The buffer is flushed and reused once it holds 1000 entries.
            if (journallist.size() == 1000) {
                SaveServiceHelper.save(journallist.toArray(new DynamicObject[journallist.size()]));
                journallist.clear();
            }
        }

        // Journals left below the batch size are saved after the loop.
        if (journallist.size() > 0) {
            SaveServiceHelper.save(journallist.toArray(new DynamicObject[journallist.size()]));
        }


    }
}
