/*
 * Deprecated operation plugin that adds no behaviour of its own.
 */
package kd.fi.cas.opplugin.repairdata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

@Deprecated
public class RepairBotpRelationOp extends AbstractOperationServicePlugIn {

}
