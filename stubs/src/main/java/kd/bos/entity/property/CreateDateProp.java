/*
 * Stand-in for the host platform: the creation time stamp of a bill (createtime).
 */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name) {
        super(name);
    }
}
