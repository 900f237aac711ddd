/*
 * Stand-in for the host platform: transactions on the in-memory store. Handles nest; each takes a
 * snapshot of the store when it opens, and a handle closed after markRollback() puts the store back
 * to that snapshot (for the outermost handle: as it was when the transaction began), so a rolled
 * back requiresNew handle undoes only its own work. Commit listeners and after-commit tasks run when
 * the outermost handle ends; a listener hears "rolled back" if its own handle or an enclosing one
 * rolled back. Participants (e.g. the stand-in database) are told of every handle's begin and end.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.stub.Store;

public final class TX {

    /** Stand-in internal: something that keeps its own data in step with the store's transactions. */
    public interface Participant {
        /** Called when a handle opens; the state returned is given back to end. */
        Object begin();

        void end(Object state, boolean rollback);
    }

    private static final List<Participant> PARTICIPANTS =
            new CopyOnWriteArrayList<>(List.of(kd.bos.stub.Database.PARTICIPANT));
    private static final List<TXHandle> OPEN = new ArrayList<>();
    /** Listeners of the running transaction, each with the handle it was added in. */
    private static final List<Object[]> LISTENERS = new ArrayList<>();

    private TX() {
    }

    public static void addParticipant(Participant participant) {
        PARTICIPANTS.add(participant);
    }

    public static TXHandle requiresNew() {
        return requiresNew("");
    }

    public static synchronized TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(name, Store.snapshot());
        for (Participant participant : PARTICIPANTS) {
            handle.participantStates.add(participant.begin());
        }
        OPEN.add(handle);
        return handle;
    }

    public static synchronized boolean inTX() {
        return !OPEN.isEmpty();
    }

    /** Runs the listener when the outermost handle ends, or at once (committed) outside a transaction. */
    public static void addCommitListener(CommitListener listener) {
        synchronized (TX.class) {
            if (!OPEN.isEmpty()) {
                LISTENERS.add(new Object[]{listener, OPEN.get(OPEN.size() - 1)});
                return;
            }
        }
        listener.onEnded(false);
    }

    /** Stand-in internal: runs the task after the outermost commit, or at once outside a transaction. */
    public static void runAfterCommit(Runnable task) {
        addCommitListener(rollbacked -> {
            if (!rollbacked) {
                task.run();
            }
        });
    }

    static void end(TXHandle handle) {
        List<Object[]> listeners;
        boolean outerRollback;
        synchronized (TX.class) {
            int index = OPEN.indexOf(handle);
            // handles opened inside this one and left open end with it
            for (int i = OPEN.size() - 1; i > index; i--) {
                OPEN.get(i).close();
            }
            if (handle.rollback) {
                Store.restore(handle.snapshot);
            }
            for (int i = PARTICIPANTS.size() - 1; i >= 0; i--) {
                if (i < handle.participantStates.size()) {
                    PARTICIPANTS.get(i).end(handle.participantStates.get(i), handle.rollback);
                }
            }
            OPEN.remove(handle);
            for (Object[] entry : LISTENERS) {
                if (entry[1] == handle && handle.rollback) {
                    entry[1] = Boolean.TRUE;
                }
            }
            if (!OPEN.isEmpty()) {
                return;
            }
            listeners = new ArrayList<>(LISTENERS);
            LISTENERS.clear();
            outerRollback = handle.rollback;
        }
        for (Object[] entry : listeners) {
            ((CommitListener) entry[0]).onEnded(outerRollback || entry[1] == Boolean.TRUE);
        }
    }
}
