/*
 * Stand-in for the host platform: the outcome of a push: success or the message, the reports of
 * the source bills that failed, and the target bills it made (in memory, with their ids).
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** Stand-in internal: the target bills as made. */
    public List<DynamicObject> targets() {
        return targets;
    }

    public Set<Object> getTargetBillIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject target : targets) {
            ids.add(target.getPkValue());
        }
        return ids;
    }

    /** The target bills, with their referenced data filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, DynamicObjectType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
