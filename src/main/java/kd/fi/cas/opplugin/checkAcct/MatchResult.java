/*
 * Outcome of building one automatic check result: either the new, unsaved cas_checkedresult record
 * or the message telling why the pair was rejected.
 */
package kd.fi.cas.opplugin.checkAcct;

import kd.bos.dataentity.entity.DynamicObject;

public class MatchResult {

    private String errorMessage;

    private DynamicObject checkRes;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public DynamicObject getCheckRes() {
        return checkRes;
    }

    public void setCheckRes(DynamicObject checkRes) {
        this.checkRes = checkRes;
    }
}
