/*
 * Parameter of the distributed tasks on purchase payment requests: the ids of the payment bills.
 */
package kd.fi.cas.opplugin;

import java.io.Serializable;
import java.util.List;

public class PaymentPayParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> ids;

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
    }
}
