/*
 * Stand-in for the host platform: performs an operation on bills as the host would, and records the
 * operations performed inside it (nested()), which the runner prints. New bills and
 * entry rows get their ids first, before any check. The classes
 * registered for "<entity>.<operation>" in operations.properties (read from the classpath) are the
 * operation's plug-ins and validators. Steps: onPreparePropertys, onAddValidators; every validator
 * (the host's own bill check, registered ones, then those the plug-ins add) runs on all bills; bills with Error/FatalError
 * messages are dropped; beforeExecuteOperationTransaction; one transaction with
 * beginOperationTransaction, the built-in action and endOperationTransaction;
 * afterExecuteOperationTransaction; rollbackOperation if the transaction failed (the store is then
 * put back); onReturnOperation last. Built-in actions: save stores the bills (with the option
 * bos_save_appendentryrows "true", a stored bill's entry rows are kept before the rows given); submit, audit,
 * unsubmit, unaudit set billstatus to B, C, A, A (before beginOperationTransaction, so a plug-in
 * may set another) and store them; delete (and deletenotvalidate, the
 * delete without checks) removes them; cancelmatch on
 * bei_intelpay is the bank interface's (BeiCancelMatchService); generatevoucher (hotbillgeneratevoucher)
 * and voucheragainst on gl_voucher are the ledger's (GlVoucherService); a push operation that the
 * stand-in's metadata.json names ("pushes": "entity.operation" -> target entity) pushes the bills
 * through the enabled conversion rule and saves the targets with the operation's options; any other key only runs the plug-ins. An exception from a plug-in or validator ends the run as a failed result
 * carrying its message. With the option onlyvalidate "true" the operation stops after its checks.
 * Registered import plug-ins (IImportPlugin) make the operation a data
 * import of the given bills instead (see importData).
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    private static final String REGISTRY = "operations.properties";
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A");
    private static final List<String> NESTED = new ArrayList<>();
    private static int depth;

    /** The bills are DynamicObjects, or pks of stored bills (those not found are skipped). */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] bills, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<DynamicObject> given = new ArrayList<>();
        for (Object bill : bills) {
            DynamicObject obj = bill instanceof DynamicObject ? (DynamicObject) bill : Store.get(entity, bill);
            if (obj != null) {
                Store.assignIds(obj);
                given.add(obj);
            }
        }
        synchronized (NESTED) {
            if (depth == 0) {
                NESTED.clear();
            } else {
                NESTED.add(entity + " " + operationKey + " " + given.stream().map(DynamicObject::getPkValue).toList() + " " + opt.getVariables());
            }
            depth++;
        }
        try {
            return perform(operationKey, entity, given, opt);
        } finally {
            synchronized (NESTED) {
                depth--;
            }
        }
    }

    /** Stand-in internal: the operations that the last outermost one performed inside it ("entity operation [pks] {options}"). */
    public static List<String> nested() {
        synchronized (NESTED) {
            return new ArrayList<>(NESTED);
        }
    }

    private static OperationResult perform(String operationKey, String entity, List<DynamicObject> given, OperateOption opt) {
        OperationResult result = new OperationResult();
        MainEntityType type = Store.type(entity);
        DynamicObject[] all = given.toArray(new DynamicObject[0]);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        validators.add(prepare(new BillExistValidator(), entity, operationKey, opt));
        List<IImportPlugin> importPlugIns = new ArrayList<>();
        try {
            for (String className : registered(entity, operationKey)) {
                Object instance = instantiate(Class.forName(className), result);
                if (instance instanceof AbstractValidator) {
                    validators.add(prepare((AbstractValidator) instance, entity, operationKey, opt));
                } else if (instance instanceof IImportPlugin) {
                    importPlugIns.add((IImportPlugin) instance);
                } else {
                    AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
                    plugIn.setContext(type, opt, result);
                    plugIns.add(plugIn);
                }
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugIns.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators, all);
            plugIns.forEach(p -> p.onAddValidators(addValidators));
        } catch (Exception | LinkageError ex) {
            fail(result, ex);
            return finish(plugIns, result);
        }
        if (!importPlugIns.isEmpty()) {
            return importData(importPlugIns, entity, all, opt, result);
        }
        DynamicObject[] data;
        try {
            List<ExtendedDataEntity> valid = validate(operationKey, entity, all, validators, opt, result);
            if (Boolean.parseBoolean(opt.getVariableValue("onlyvalidate", "false"))) {
                // the option onlyvalidate runs the checks only
                return finish(plugIns, result);
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
            if (!valid.isEmpty()) {
                plugIns.forEach(p -> p.beforeExecuteOperationTransaction(before));
            }
            data = before.getDataEntities();
        } catch (RuntimeException ex) {
            fail(result, ex);
            return finish(plugIns, result);
        }
        if (data.length == 0) {
            return finish(plugIns, result);
        }
        boolean failed = false;
        TXHandle tx = TX.requiresNew("operation " + entity + "." + operationKey);
        try {
            if (STATUS.containsKey(operationKey)) {
                // the operation's status comes first, so that a plug-in may still set another
                for (DynamicObject bill : data) {
                    bill.set("billstatus", STATUS.get(operationKey));
                }
            }
            plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data)));
            builtIn(operationKey, entity, data, opt, result);
            plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data)));
        } catch (RuntimeException ex) {
            tx.markRollback();
            failed = true;
            fail(result, ex);
        } finally {
            tx.close();
        }
        try {
            if (failed) {
                plugIns.forEach(p -> p.rollbackOperation(new RollbackOperationArgs(operationKey, data)));
            } else {
                if (!result.isSuccessPkIdsSet()) {
                    result.getSuccessPkIds().addAll(Arrays.stream(data).map(DynamicObject::getPkValue).toList());
                }
                plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data)));
            }
        } catch (RuntimeException ex) {
            fail(result, ex);
        }
        return finish(plugIns, result);
    }

    /**
     * A registered class made with its no-argument constructor; a class without one is made with
     * its first constructor whose parameters can each be made that way (the host injects them). A
     * class that takes a list of messages is given one whose messages go to the operation's result.
     */
    private static Object instantiate(Class<?> type, OperationResult result) throws ReflectiveOperationException {
        for (java.lang.reflect.Constructor<?> ctor : type.getConstructors()) {
            if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0] == List.class) {
                return ctor.newInstance(new ArrayList<OperateErrorInfo>() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public boolean add(OperateErrorInfo info) {
                        result.addErrorInfo(info);
                        return super.add(info);
                    }
                });
            }
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException ex) {
            for (java.lang.reflect.Constructor<?> ctor : type.getConstructors()) {
                Object[] args = new Object[ctor.getParameterCount()];
                try {
                    for (int i = 0; i < args.length; i++) {
                        args[i] = ctor.getParameterTypes()[i].getDeclaredConstructor().newInstance();
                    }
                } catch (NoSuchMethodException skip) {
                    continue;
                }
                return ctor.newInstance(args);
            }
            throw ex;
        }
    }

    /**
     * A data import: each bill is a row (its properties as JSON maps) offered to every import
     * plug-in with the option's variables as import options ("importtype": "new" adds; otherwise a
     * row overrides the stored object of the same number). Each row no plug-in drops is stored, and
     * then its pk alone goes to afterImportData, as the host hands on each imported row; every import
     * log message is an error message of the result.
     */
    private static OperationResult importData(List<IImportPlugin> plugIns, String entity, DynamicObject[] rows,
            OperateOption opt, OperationResult result) {
        List<ImportLog> logs = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        Map<String, Object> options = new java.util.HashMap<>(opt.getVariables());
        try {
            for (DynamicObject row : rows) {
                JSONObject data = (JSONObject) Store.toJson(row);
                boolean keep = true;
                for (IImportPlugin plugIn : plugIns) {
                    keep = keep && plugIn.beforeImportData(data, options, logs);
                }
                if (keep) {
                    DynamicObject obj = Store.fromJson(Store.type(entity), data);
                    List<DynamicObject> same = "new".equals(options.get("importtype")) ? List.of()
                            : Store.find(entity, new kd.bos.orm.query.QFilter("number", "=", data.get("number")));
                    obj.set("id", same.isEmpty() ? 0L : same.get(0).getPkValue());
                    Store.save(obj);
                    pks.add(obj.getPkValue());
                    List<Object> rowPk = List.of(obj.getPkValue());
                    plugIns.forEach(p -> p.afterImportData(rowPk, logs));
                }
            }
        } catch (RuntimeException ex) {
            fail(result, ex);
            return result;
        }
        result.getSuccessPkIds().addAll(pks);
        for (ImportLog log : logs) {
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
            info.setMessage(log.getMessage());
            result.addErrorInfo(info);
            result.setSuccess(false);
        }
        return result;
    }

    /** Runs every validator on every bill; gives the bills without blocking messages. */
    private static List<ExtendedDataEntity> validate(String operationKey, String entity, DynamicObject[] all,
            List<AbstractValidator> validators, OperateOption option, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[all.length];
        for (int i = 0; i < all.length; i++) {
            extended[i] = new ExtendedDataEntity(all[i], i);
        }
        Set<Integer> blocked = new HashSet<>();
        for (AbstractValidator validator : validators) {
            prepare(validator, entity, operationKey, option).setDataEntities(extended);
            validator.initializeConfiguration();
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            if (!validateResult.getAllErrorInfo().isEmpty() || !validateResult.isSuccess()) {
                result.getValidateResult().addValidateError(validator.getClass().getName(), validateResult);
                validateResult.getAllErrorInfo().forEach(result::addValidateInfo);
            }
            if (!validateResult.isSuccess()) {
                result.setSuccess(false);
            }
            validator.getFalseDataEntities().forEach(ext -> blocked.add(ext.getDataEntityIndex()));
        }
        if (!blocked.isEmpty()) {
            result.setSuccess(false);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity ext : extended) {
            if (!blocked.contains(ext.getDataEntityIndex())) {
                valid.add(ext);
            }
        }
        return valid;
    }

    /** Gives a validator its entity (unless a plug-in set one), operation and options. */
    private static AbstractValidator prepare(AbstractValidator validator, String entity, String operationKey,
            OperateOption option) {
        if (validator.getEntityKey() == null) {
            validator.setEntityKey(entity);
        }
        if (validator.getOperationName() == null) {
            validator.setOperationName(operationKey);
        }
        validator.setOperateKey(operationKey);
        validator.setOption(option);
        return validator;
    }

    private static void builtIn(String operationKey, String entity, DynamicObject[] data, OperateOption option, OperationResult result) {
        String pushTarget = Store.pushTarget(entity, operationKey);
        if ("save".equals(operationKey)) {
            if ("true".equals(option.getVariableValue("bos_save_appendentryrows", "false"))) {
                appendToStored(entity, data);
            }
            Store.save(data);
        } else if (STATUS.containsKey(operationKey)) {
            Store.save(data);
        } else if ("bei_intelpay".equals(entity) && "cancelmatch".equals(operationKey)) {
            kd.bos.stub.service.BeiCancelMatchService.cancelMatch(data);
        } else if ("gl_voucher".equals(entity) && "voucheragainst".equals(operationKey)) {
            kd.bos.stub.service.GlVoucherService.against(data);
        } else if ("generatevoucher".equals(operationKey) || "hotbillgeneratevoucher".equals(operationKey)) {
            kd.bos.stub.service.GlVoucherService.generate(entity, data);
        } else if (pushTarget != null) {
            push(entity, pushTarget, data, option, result);
        } else if ("delete".equals(operationKey) || "deletenotvalidate".equals(operationKey)) {
            for (DynamicObject bill : data) {
                Store.delete(entity, bill.getPkValue());
            }
        }
    }

    /**
     * A push operation: its bills pushed through the enabled conversion rule, the targets saved with
     * the caller's options. A push that converts nothing fails with its message alone, no bill
     * pushed; a target that the save refuses fails the operation with the save's first message.
     */
    private static void push(String entity, String target, DynamicObject[] data, OperateOption option, OperationResult result) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(target);
        args.setSelectedRows(Arrays.stream(data).map(bill -> new ListSelectedRow(bill.getPkValue())).collect(Collectors.toList()));
        ConvertOperationResult pushed = new ConvertEngine().push(args, data);
        if (!pushed.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(pushed.getMessage());
            result.setSuccessPkIds(new ArrayList<>());
            return;
        }
        OperationResult saved = executeOperate("save", target, pushed.targets().toArray(), option);
        if (!saved.isSuccess()) {
            throw new KDBizException(saved.getAllErrorOrValidateInfo().isEmpty() ? saved.getMessage()
                    : saved.getAllErrorOrValidateInfo().get(0).getMessage());
        }
    }

    /** A save that appends entry rows: each stored bill's rows go before the rows given. */
    private static void appendToStored(String entity, DynamicObject[] data) {
        for (DynamicObject bill : data) {
            DynamicObject stored = Store.get(entity, bill.getPkValue());
            if (stored == null) {
                continue;
            }
            stored.values().forEach((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(name);
                    List<Object> given = rows.stream().map(row -> Store.key(row.getPkValue())).toList();
                    List<DynamicObject> kept = ((DynamicObjectCollection) value).stream()
                            .filter(row -> !given.contains(Store.key(row.getPkValue()))).toList();
                    rows.addAll(0, kept);
                }
            });
        }
    }

    /**
     * The host's own check that comes first among an operation's validators (plug-ins may read it
     * as the operation's first validator): outside save, a bill read from the store must still be
     * there (not deleted meanwhile).
     */
    private static final class BillExistValidator extends AbstractValidator {
        @Override
        public void validate() {
            if ("save".equals(getOperateKey())) {
                return;
            }
            for (ExtendedDataEntity ext : dataEntities) {
                Object pk = ext.getDataEntity().getPkValue();
                if (ext.getDataEntity().getDataEntityState().getFromDatabase() && Store.get(getEntityKey(), pk) == null) {
                    addErrorMessage(ext, "The data " + pk + " does not exist or has been deleted.");
                }
            }
        }
    }

    private static void fail(OperationResult result, Throwable ex) {
        Throwable cause = ex;
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        result.setSuccess(false);
        result.setMessage(message);
        if (!result.isSuccessPkIdsSet()) {
            result.getSuccessPkIds().clear();
        }
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
        info.setMessage(message);
        result.addErrorInfo(info);
    }

    private static OperationResult finish(List<AbstractOperationServicePlugIn> plugIns, OperationResult result) {
        try {
            plugIns.forEach(p -> p.onReturnOperation(new ReturnOperationArgs(result)));
        } catch (RuntimeException ex) {
            fail(result, ex);
        }
        return result;
    }

    /** The class names registered for entity.operation, in order. */
    public static List<String> registered(String entity, String operationKey) throws IOException {
        Properties registry = new Properties();
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream(REGISTRY)) {
            if (in != null) {
                registry.load(in);
            }
        }
        List<String> names = new ArrayList<>();
        for (String name : registry.getProperty(entity + "." + operationKey, "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
