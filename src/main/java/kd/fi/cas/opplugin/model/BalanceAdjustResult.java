/*
 * Holds the outcome of a balance adjustment step: either a list of DynamicObject records to save
 * together with a set of ids to delete, or an exception text in place of both.
 */
package kd.fi.cas.opplugin.model;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额调节表数据实体类，用于存储符合条件的余额调节表集合
 */
public class BalanceAdjustResult {

    /**
     * Records to be saved; stays null when the object is built from the exception text or the
     * empty constructor.
     */
    private List<DynamicObject> saveBalanceAdjusts;

    /**
     * Ids of balance records to be deleted.
     */
    private Set<Long> needDelBalanceIds;

    /**
     * Failure text; it is set only by the one-argument constructor or the setter.
     */
    private String exception;

    public BalanceAdjustResult() {

    }

    public BalanceAdjustResult(String exception) {
        this.exception = exception;
    }

    public BalanceAdjustResult(List<DynamicObject> saveBalanceAdjusts, Set<Long> needDelBalanceIds) {
        this.saveBalanceAdjusts = saveBalanceAdjusts;
        this.needDelBalanceIds = needDelBalanceIds;
    }

    public List<DynamicObject> getSaveBalanceAdjusts() {
        return saveBalanceAdjusts;
    }

    public void setSaveBalanceAdjusts(List<DynamicObject> saveBalanceAdjusts) {
        this.saveBalanceAdjusts = saveBalanceAdjusts;
    }

    public Set<Long> getNeedDelBalanceIds() {
        return needDelBalanceIds;
    }

    public void setNeedDelBalanceIds(Set<Long> needDelBalanceIds) {
        this.needDelBalanceIds = needDelBalanceIds;
    }

    public String getException() { return exception; }

    public void setException(String exception) { this.exception = exception; }

}
