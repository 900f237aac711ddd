/*
 * Stand-in for the host platform: id generation for services, from the store's one counter.
 */
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }
}
