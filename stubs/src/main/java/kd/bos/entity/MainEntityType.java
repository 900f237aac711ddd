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

    /** The route of the entity's database: its application, the part of its name before "_". */
    public String getDBRouteKey() {
        int cut = getName().indexOf('_');
        return cut < 0 ? getName() : getName().substring(0, cut);
    }

    public String getAlias() {
        return "t_" + getName();
    }

    /** The entities this one inherits from, comma-joined; the stand-in's entities inherit none. */
    public String getInheritPath() {
        return "";
    }
}
