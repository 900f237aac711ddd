/*
 * Deprecated operation plugin for deleting receiving types; its only hook defers to the base class
 * and adds no validators.
 */
package kd.fi.cas.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 删除收款类型
 */
@Deprecated
public class ReceivingBillTypeDeleteOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
         super.onAddValidators(e);
    }

}
