/*
 * Agent payment bills (cas_agentpaybill). Encrypted bills (isencryption) keep each entry amount as
 * the Base64 form of its plain text in e_encryptamount (local amount in e_encryptlocalamt). A bill
 * delegates its payment when its delegating org (delegorg) is another org; a bill is an entrust
 * push when it was pushed from another agent payment bill (source bill type cas_agentpaybill, or
 * "repay", the type the entrust checks map to that agent pay bill).
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BeBillStatusEnum;

public class AgentPayBillHelper {

    public static final String ENTITY = "cas_agentpaybill";

    /** The amount held in an encrypted amount text; blank gives 0. */
    public static BigDecimal decodeAmount(String encrypted) {
        if (encrypted == null || encrypted.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        String text = encrypted.trim();
        try {
            return new BigDecimal(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8).trim());
        } catch (IllegalArgumentException notEncrypted) {
            return new BigDecimal(text);
        }
    }

    /** The encrypted amount text of an amount (Base64 of its plain text); null gives 0. */
    public static String encodeAmount(BigDecimal amount) {
        String plain = (amount == null ? BigDecimal.ZERO : amount).toPlainString();
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** For an encrypted bill, fills each entry's empty plain amounts from its encrypted ones. */
    public static void decodeAmount(DynamicObject bill) {
        if (bill == null || !bill.getBoolean("isencryption")) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            if (entry.getBigDecimal("e_amount").signum() == 0 && !entry.getString("e_encryptamount").trim().isEmpty()) {
                entry.set("e_amount", decodeAmount(entry.getString("e_encryptamount")));
            }
            if (entry.getBigDecimal("e_localamt").signum() == 0 && !entry.getString("e_encryptlocalamt").trim().isEmpty()) {
                entry.set("e_localamt", decodeAmount(entry.getString("e_encryptlocalamt")));
            }
        }
    }

    public static boolean isDelegAgent(DynamicObject bill) {
        DynamicObject delegOrg = bill.getDynamicObject("delegorg");
        return delegOrg != null && DynamicObjectHelper.getPk(bill, "delegorg").longValue() != DynamicObjectHelper.getPk(bill, "org");
    }

    public static boolean isEntrustPush(DynamicObject bill) {
        String sourceBillType = bill.getString("sourcebilltype");
        return ENTITY.equals(sourceBillType) || "repay".equals(sourceBillType);
    }

    /** Gives every entry without a bank payment status the given one. */
    public static void fillEntryPayStatus(DynamicObject[] bills, BeBillStatusEnum status) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (entry.getString("paystatus").trim().isEmpty()) {
                    entry.set("paystatus", status.getValue());
                }
            }
        }
    }

    /**
     * Fills the empty payee bank details of each entry (bank number, country, province, city)
     * from the payee bank (bd_bebank) it names in payeebank.
     */
    public static void fillPayeeBankData(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                DynamicObject bank = entry.getDynamicObject("payeebank");
                if (bank == null) {
                    continue;
                }
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), "bd_bebank");
                DynamicObject beBank = stored == null ? bank : stored;
                DynamicObjectHelper.setValueIfAbsent(entry, "payeebanknumber", beBank.get("union_number"));
                DynamicObjectHelper.setValueIfAbsent(entry, "recprovince", beBank.get("provincetxt"));
                DynamicObjectHelper.setValueIfAbsent(entry, "reccity", beBank.get("citytxt"));
                DynamicObjectHelper.setValueIfAbsent(entry, "reccountry", beBank.get("country"));
            }
        }
    }
}
