/*
 * Stand-in for the host platform: told when the outermost transaction ends, committed or rolled back.
 */
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
