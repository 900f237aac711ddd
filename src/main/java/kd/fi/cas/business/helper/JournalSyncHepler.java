package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasHelper;

/**
 * Where the source bills of bank journals keep their bank check flag, and how a journal takes its
 * counterparty from its source bill.
 */
public class JournalSyncHepler {

    /** Bill types with the flag on the header: bill type -> flag field. */
    private static final Map<String, String> CONFIG_MAP = new HashMap<>();
    /** Extra fields (each led by a comma) to load for the bill types of CONFIG_MAP. */
    private static final Map<String, String> FIELDS = new HashMap<>();
    /** Bill types with the flag on entry rows: bill type -> "entry.field". */
    private static final Map<String, String> ENTRY_MAP = new HashMap<>();
    /** Counterparty fields of a bill type: unit, account number, bank name. */
    private static final Map<String, String[]> OPP_FIELDS = new HashMap<>();

    static {
        CONFIG_MAP.put("cas_paybill", "bankcheckflag_tag");
        CONFIG_MAP.put("cas_agentpaybill", "bankcheckflag_tag");
        FIELDS.put("cas_paybill", ",iscommitbe,payeename,payeebanknum,payeebankname");
        FIELDS.put("cas_agentpaybill", ",iscommitbe");
        ENTRY_MAP.put("cas_recbill", "bankcheckentity.ebankcheckflag");
        OPP_FIELDS.put("cas_paybill", new String[]{"payeename", "payeebanknum", "payeebankname"});
    }

    public static Map<String, String> getConfigMap() {
        return CONFIG_MAP;
    }

    public static Map<String, String> getFields() {
        return FIELDS;
    }

    public static Map<String, String> getEntryMap() {
        return ENTRY_MAP;
    }

    /**
     * Fills the journal's empty counterparty unit, account number and bank from the source bill;
     * true when any of them was filled.
     */
    public static Boolean setOppBySourceBill(DynamicObject bill, DynamicObject journal, String entityName) {
        String[] fields = OPP_FIELDS.get(entityName);
        if (fields == null) {
            return Boolean.FALSE;
        }
        String[] journalFields = {"oppunit", "oppacctnumber", "oppbank"};
        boolean changed = false;
        for (int i = 0; i < fields.length; i++) {
            String value = bill.getString(fields[i]);
            if (CasHelper.isEmpty(journal.getString(journalFields[i])) && !CasHelper.isEmpty(value)) {
                journal.set(journalFields[i], value);
                changed = true;
            }
        }
        return changed;
    }

    /** Whether the bill was committed to the bank interface; bills without that step count as committed. */
    public static boolean isCommitbe(DynamicObject bill, String entityName) {
        if (FIELDS.getOrDefault(entityName, "").contains(",iscommitbe")) {
            return bill.getBoolean("iscommitbe");
        }
        return true;
    }
}
