/*
 * Stand-in for the host platform: the platform's runtime exception, with an error code whose
 * message gets the arguments formatted in.
 */
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), "", args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), "", args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
