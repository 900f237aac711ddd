/*
 * Stand-in for the host platform: the type of a bill or base-data entity; its alias is the table
 * name the stand-in gives it.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return "t_" + getName();
    }
}
