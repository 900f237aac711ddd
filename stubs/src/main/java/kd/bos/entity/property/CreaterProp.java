/*
 * Stand-in for the host platform: the creator (user) of a bill, a reference to a user.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CreaterProp extends BasedataProp {

    public CreaterProp(String name, DynamicObjectType userType) {
        super(name, userType);
    }
}
