/*
 * Field lists of the payment bill that the confirm-payment steps fill in or read from the loaded
 * bills (status, dates, amounts, currency and fee options, drafts and their draft rows, sources).
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilledRegisterHelper {

    private FilledRegisterHelper() {
    }

    /** The fields the confirm-payment operation (PaymentPayOp) needs loaded with the bills. */
    public static List<String> paymentPayOnPreparePropertys() {
        return new ArrayList<>(Arrays.asList("billno", "billstatus", "org", "applyorg", "entrustorg", "currency",
                "basecurrency", "sourcebilltype", "sourcebillid", "settletype", "settletnumber", "paymentchannel",
                "payeracctbank", "payeracctcash", "paydate", "acttradedate", "bizdate", "bookdate", "cashier",
                "actpayamt", "localamt", "exchangerate", "isdiffcur", "dpamt", "dplocalamt", "dpexchangerate",
                "dppayquotation", "agreedrate", "lossamt", "fee", "feepayer", "feepay", "singlestream", "totalpayamt",
                "matchflag", "matchamountpay", "matchamountrec", "unmatchamountpay", "unmatchamountrec", "draftbill",
                "cas_draftinfo", "cas_draftinfo.draftbillinfo", "cas_draftinfo.transamount",
                "cas_draftinfo.draftbilllogid", "entry", "entry.e_actamt", "entry.e_localamt"));
    }
}
