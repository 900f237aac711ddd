/*
 * Stand-in for the host platform: a text field property; its length limit is the platform's default
 * for a text field, 255.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name) {
        super(name);
    }

    public int getMaxLenth() {
        return 255;
    }
}
