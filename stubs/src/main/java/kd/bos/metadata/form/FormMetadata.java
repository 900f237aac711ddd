/*
 * Stand-in for the host platform: the runtime metadata of a form; here only its name.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.ILocaleString;

public class FormMetadata {

    private final ILocaleString name;

    public FormMetadata(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getName() {
        return name;
    }
}
