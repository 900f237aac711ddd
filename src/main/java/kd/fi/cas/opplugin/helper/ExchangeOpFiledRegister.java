package kd.fi.cas.opplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Field keys that the exchange bill (cas_exchangebill) operations load onto their bills.
 */
public class ExchangeOpFiledRegister {

    private static final List<String> DELETE = Arrays.asList("id", "billno", "billstatus", "org",
            "sourcebilltype", "sourcebillid");

    private static final List<String> SUBMIT = Arrays.asList("id", "billno", "billstatus", "org",
            "bizdate", "bookdate", "sourcebilltype", "sourcebillid", "buyingcurrency", "sellingcurrency",
            "buyingaccount", "sellingaccount", "buyingamount", "sellingamount", "buyinglocalamount",
            "sellinglocalamount", "exchangegainorloss", "commission", "commissionlocalamount",
            "paycommissionaccount", "currency");

    /** Fields that the delete operation and its validator read. */
    public static List<String> getDelete() {
        return new ArrayList<>(DELETE);
    }

    /** Fields that the submit operation and its validators read. */
    public static List<String> getSubmit() {
        return new ArrayList<>(SUBMIT);
    }
}
