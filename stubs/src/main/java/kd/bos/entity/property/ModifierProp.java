/*
 * Stand-in for the host platform: the user who last changed a bill, a reference to a user.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ModifierProp extends BasedataProp {

    public ModifierProp(String name, DynamicObjectType userType) {
        super(name, userType);
    }
}
