/*
 * Base of the bill operation plug-ins that run through an operation service (IOpService) that the
 * subclass names in registerService. The service's fields are loaded with the bills; the service
 * is prepared with the bills and the operation's option variables and checks each bill through
 * CommonOpValidator; inside the transaction it is prepared again and does its work on the bills.
 */
package kd.fi.cas.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.validator.CommonOpValidator;

public abstract class CommonOpServicePlugIn extends AbstractOperationServicePlugIn {

    private IOpService opService;

    protected final ParamMap param = new ParamMap();

    /** The operation service of this operation. */
    protected abstract IOpService registerService();

    protected IOpService getOpService() {
        if (opService == null) {
            opService = registerService();
        }
        return opService;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(getOpService().getSelector());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        param.getParams().putAll(getOption().getVariables());
        getOpService().prepare(e.getDataEntities(), param);
        e.getValidators().add(new CommonOpValidator(getOpService()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        getOpService().prepare(e.getDataEntities(), param);
        getOpService().process(e.getDataEntities());
    }
}
