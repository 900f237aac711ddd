/*
 * Stand-in for the host platform: the state of a data entity; here only whether it was read from
 * the store (or has been saved to it) rather than made new.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
