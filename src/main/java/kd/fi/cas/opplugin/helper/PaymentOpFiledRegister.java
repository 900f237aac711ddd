package kd.fi.cas.opplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Field keys that the payment bill (cas_paybill) operations load onto their bills.
 */
public class PaymentOpFiledRegister {

    private static final List<String> BIT_BACK = Arrays.asList("id", "billno", "billstatus", "paydate",
            "iscommitbe", "isrepulsed", "repulsedreason");

    /** Fields that the bit-back (reject) operation and its validator read and set. */
    public static List<String> getBitBack() {
        return new ArrayList<>(BIT_BACK);
    }
}
