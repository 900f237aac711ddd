/*
 * Stand-in for the host platform: the last-change time stamp of a bill (modifytime).
 */
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp(String name) {
        super(name);
    }
}
