/*
 * Service values of agent pay bills (cas_agentpaybill). The selector names the fields a bill must
 * have filled when it is submitted: header fields, and entry fields by their plain names (the
 * payee name and local amount of each row). Callers get a new list each time, so they may drop
 * the fields that don't apply to a bill (e.g. the cash account of a bill paid from a bank
 * account) and load the rest with the bills.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgentPayServiceHelper {

    private AgentPayServiceHelper() {
    }

    public static List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("org", "currency", "paymenttype", "bizdate", "payeracctbank", "accountcash",
                "payeename", "e_localamt"));
    }
}
