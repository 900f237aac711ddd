/*
 * Configures the exchange-bill delete operation: it loads the field keys from
 * ExchangeOpFiledRegister.getDelete() and registers ExchangeBillDeleteValidator, with no further
 * processing of its own.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.opplugin.helper.ExchangeOpFiledRegister;
import kd.fi.cas.validator.ExchangeBillDeleteValidator;

public class ExchangeBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Appends the register's keys to the keys the framework already loads.
        e.getFieldKeys().addAll(getSelector());
    }

    private List<String> getSelector() {
        return ExchangeOpFiledRegister.getDelete();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new ExchangeBillDeleteValidator());
    }
}
