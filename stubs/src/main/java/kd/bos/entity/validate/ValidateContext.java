/*
 * Stand-in for the host platform: what a validator runs in, the entity and operation.
 */
package kd.bos.entity.validate;

public class ValidateContext {

    private final String entityNumber;
    private final String operateKey;

    public ValidateContext(String entityNumber, String operateKey) {
        this.entityNumber = entityNumber;
        this.operateKey = operateKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
