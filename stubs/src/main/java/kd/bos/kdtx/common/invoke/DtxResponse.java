/*
 * Stand-in for the host platform: what a distributed-transaction task answers.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
