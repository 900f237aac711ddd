/*
 * Stand-in for the host platform: one message of an operation (an error or a validation message).
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getErrorCode();

    ErrorLevel getLevel();

    Object getPkValue();

    String getTitle();

    String getMessage();
}
