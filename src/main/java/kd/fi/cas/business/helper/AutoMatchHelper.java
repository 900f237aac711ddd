/*
 * Match amounts of payment and receipt bills against transaction details. getMatchAmount adds a
 * newly matched amount to a bill's matched amount, takes it off the unmatched amount and derives
 * the match flag; initMatchAmount writes that result onto the bill under the caller's field names.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.enums.AutoMatchFlagEnum;

public class AutoMatchHelper {

    public static final String MATCH_AMOUNT = "matchamount";
    public static final String UNMATCH_AMOUNT = "unmatchamount";
    public static final String MATCH_FLAG = "matchflag";
    public static final String MATCH_FLAG_MSG = "matchflagmsg";

    private AutoMatchHelper() {
    }

    /**
     * 计算匹配金额及匹配标识
     *
     * @param addAmt          amount matched now
     * @param matchAmt        amount matched so far on this side
     * @param unmatchAmt      amount still unmatched on this side
     * @param relateOtherFlow whether the bill also has to be matched on the other side
     * @param otherMatchAmt   amount matched so far on the other side
     * @param otherUnmatchAmt amount still unmatched on the other side
     * @return matched and unmatched amounts, and the flag with its message; the flag is null when
     * nothing is matched on either side, so the bill keeps its own (none or no-need) flag
     */
    public static Map<String, Object> getMatchAmount(BigDecimal addAmt, BigDecimal matchAmt, BigDecimal unmatchAmt,
            boolean relateOtherFlow, BigDecimal otherMatchAmt, BigDecimal otherUnmatchAmt) {
        BigDecimal add = nvl(addAmt);
        BigDecimal match = nvl(matchAmt).add(add);
        BigDecimal unmatch = nvl(unmatchAmt).subtract(add);
        Map<String, Object> result = new HashMap<>(4);
        result.put(MATCH_AMOUNT, match);
        result.put(UNMATCH_AMOUNT, unmatch);
        String flag = null;
        String msg = "";
        boolean otherDone = !relateOtherFlow || nvl(otherUnmatchAmt).signum() <= 0;
        if (unmatch.signum() < 0) {
            flag = AutoMatchFlagEnum.ERROR.getValue();
            msg = String.format(ResManager.loadKDString("已匹配金额%s超过单据金额。", "AutoMatchHelper_0", "fi-cas-business"), match.toPlainString());
        } else if (match.signum() > 0 || (relateOtherFlow && nvl(otherMatchAmt).signum() > 0)) {
            flag = unmatch.signum() == 0 && otherDone ? AutoMatchFlagEnum.ALL.getValue() : AutoMatchFlagEnum.SOME.getValue();
        }
        result.put(MATCH_FLAG, flag);
        result.put(MATCH_FLAG_MSG, msg);
        return result;
    }

    /**
     * 回写匹配金额、未匹配金额、匹配标识到单据
     */
    public static void initMatchAmount(DynamicObject bill, Map<String, Object> matchResult, String matchAmtKey,
            String unmatchAmtKey, String flagKey, String flagMsgKey) {
        if (bill == null || matchResult == null) {
            return;
        }
        bill.set(matchAmtKey, matchResult.get(MATCH_AMOUNT));
        bill.set(unmatchAmtKey, matchResult.get(UNMATCH_AMOUNT));
        Object flag = matchResult.get(MATCH_FLAG);
        if (flag != null) {
            bill.set(flagKey, flag);
        }
        bill.set(flagMsgKey, matchResult.get(MATCH_FLAG_MSG));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
