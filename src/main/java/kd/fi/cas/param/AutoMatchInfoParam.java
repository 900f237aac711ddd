/*
 * One pair handed to the automatic match service: the bank flow (source) and the bill it is matched
 * with (target), the currency, the amount, the flow's bank check flag and date, the id of the match
 * request and its direction ("pay" or "rec").
 */
package kd.fi.cas.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class AutoMatchInfoParam implements Serializable {

    /**
     * A fixed serialVersionUID lets a serialized instance be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Entity name of the source, which the class comment calls the bank flow.
     */
    private String sourceEntity;
    private String sourceBillNo;
    /**
     * Primary key of the source record.
     */
    private Long sourceBillId;
    /**
     * Entity name of the target bill the source is matched with.
     */
    private String targetEntity;
    private String targetBillNo;
    private Long targetBillId;
    /**
     * Row id within the target bill, kept apart from the bill id in targetBillId.
     */
    private Long targetEntryId;
    private Long currencyId;
    private String ruleName;
    /**
     * Amount of this pair, paired with the currencyId above.
     */
    private BigDecimal matchAmount;
    /**
     * The source's bank check flag, kept as text.
     */
    private String bankCheckFlag;
    private Date bizDate;
    /**
     * Id of the match request this pair belongs to. It is shared by every pair built for the same
     * request.
     */
    private String matchId;
    /**
     * Direction of the match, "pay" or "rec".
     */
    private String direction;

    /**
     * Every value is set only here, and there are no setters, so the fields never change after
     * construction. No argument is checked, so nulls are kept as given.
     */
    public AutoMatchInfoParam(String sourceEntity, String sourceBillNo, Long sourceBillId, String targetEntity,
            String targetBillNo, Long targetBillId, Long targetEntryId, Long currencyId, String ruleName,
            BigDecimal matchAmount, String bankCheckFlag, Date bizDate, String matchId, String direction) {
        this.sourceEntity = sourceEntity;
        this.sourceBillNo = sourceBillNo;
        this.sourceBillId = sourceBillId;
        this.targetEntity = targetEntity;
        this.targetBillNo = targetBillNo;
        this.targetBillId = targetBillId;
        this.targetEntryId = targetEntryId;
        this.currencyId = currencyId;
        this.ruleName = ruleName;
        this.matchAmount = matchAmount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
        this.matchId = matchId;
        this.direction = direction;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getTargetBillNo() {
        return targetBillNo;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public Long getTargetEntryId() {
        return targetEntryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public BigDecimal getMatchAmount() {
        return matchAmount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getDirection() {
        // The direction comes back exactly as it was passed in. A value other than "pay" or "rec"
        // is not rejected here.
        return direction;
    }
}
