/*
 * Stand-in for the host platform: the base of every data entity; it only gives the primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
