/*
 * Parameter of the distributed task that writes recognition details back to bank flows: for each
 * bank flow id, the values to write.
 */
package kd.fi.cas.business.writeback.task;

import java.io.Serializable;
import java.util.HashMap;

public class WriteDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<Long, HashMap<String, Object>> recInfo;

    public HashMap<Long, HashMap<String, Object>> getRecInfo() {
        return recInfo;
    }

    public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
        this.recInfo = recInfo;
    }
}
