/*
 * Runs a bill operation through the host's OperationServiceHelper. executeOperate and
 * execOperateWithoutThrow hand back the result for the caller to read; execOperate throws a
 * KDBizException carrying the decoded messages when the operation fails. decodeErrorMsg joins the
 * result's message and every error or validation message, each once, one per line.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, bills, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, pks, option);
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        return executeOperate(operationKey, entity, bills, option);
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entity, pks, option);
    }

    /**
     * Runs the operation like executeOperate, then passes the result through throwIfFailed, so a
     * failed result becomes an exception instead of a return value.
     */
    public static OperationResult execOperate(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        return throwIfFailed(executeOperate(operationKey, entity, bills, option));
    }

    public static OperationResult execOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return throwIfFailed(executeOperate(operationKey, entity, pks, option));
    }

    /**
     * A null result is returned unchanged without throwing; only a result whose isSuccess is false
     * is turned into a KDBizException, with the text that decodeErrorMsg builds.
     */
    private static OperationResult throwIfFailed(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    public static String decodeErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        // The LinkedHashSet keeps messages in first-seen order and drops repeats: a summary "Save
        // failed" followed by error infos "Save failed" and "No org" gives "Save failed\r\nNo
        // org".
        Set<String> messages = new LinkedHashSet<>();
        // Messages are trimmed before they are added, so "No org " and "No org" count as the same
        // message; null or blank messages are skipped.
        if (result.getMessage() != null && !result.getMessage().trim().isEmpty()) {
            messages.add(result.getMessage().trim());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !info.getMessage().trim().isEmpty()) {
                messages.add(info.getMessage().trim());
            }
        }
        // When the result holds no usable message, the joined text is "", so a thrown exception
        // then carries an empty message.
        return String.join("\r\n", messages);
    }
}
