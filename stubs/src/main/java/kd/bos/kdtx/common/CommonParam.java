/*
 * Stand-in for the host platform: the parameter of a distributed-transaction task, a map of values.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
