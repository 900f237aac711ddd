/*
 * Parameter of the distributed write-back task of received receipt bills: the bill ids and the
 * operation ("rec").
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

public class RecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> ids;
    private String operate;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
