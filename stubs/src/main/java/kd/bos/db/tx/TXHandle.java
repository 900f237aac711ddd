/*
 * Stand-in for the host platform: one open transaction handle (see TX). close() ends it: committed,
 * or, after markRollback(), the store (and each TX participant) put back as it was when the handle
 * opened.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {

    private final String name;
    final Map<String, Map<Object, DynamicObject>> snapshot;
    final List<Object> participantStates = new ArrayList<>();
    boolean rollback;
    boolean closed;

    TXHandle(String name, Map<String, Map<Object, DynamicObject>> snapshot) {
        this.name = name;
        this.snapshot = snapshot;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(this);
        }
    }
}
