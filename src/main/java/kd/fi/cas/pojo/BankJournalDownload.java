/*
 * Request of a bank journal download: the orgs, bank accounts and date range to download.
 */
package kd.fi.cas.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A mutable request that holds the org ids, bank account ids and date range of a bank journal
 * download. Each setter returns the same object, so calls chain, as in new
 * BankJournalDownload().setOrgIds(orgs).setBeginDate(from). The lists start empty and both dates
 * start null.
 */
public class BankJournalDownload {

    private List<Long> orgIds = new ArrayList<>();

    private List<Long> acctIds = new ArrayList<>();

    private Date beginDate;

    private Date endDate;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * The given list is stored as it is, not copied, and a null list is kept as null. Later
     * changes to that list by the caller therefore change this request.
     */
    public BankJournalDownload setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public List<Long> getAcctIds() {
        return acctIds;
    }

    public BankJournalDownload setAcctIds(List<Long> acctIds) {
        this.acctIds = acctIds;
        return this;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public BankJournalDownload setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BankJournalDownload setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }
}
