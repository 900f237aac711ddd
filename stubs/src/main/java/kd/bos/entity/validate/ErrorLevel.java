/*
 * Stand-in for the host platform: the level of a validation or operation message. Error and
 * FatalError keep a bill out of the operation; Info and Warning are only reported.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError;

    /** Stand-in internal: whether a message of this level stops the bill. */
    public boolean blocks() {
        return this == Error || this == FatalError;
    }
}
