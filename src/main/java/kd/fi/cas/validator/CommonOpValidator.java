/*
 * Runs a per-bill check from an IOpService after an optional lock check. For each entity it first
 * rejects a locked bill. The lock result comes from a caller-supplied map of pk to lock result
 * when one is set, or else, when bizLock is on, from a query of the data lock table. It then
 * delegates to iservice.validate. Any KDBizException or KDException becomes an error on that
 * entity and marks the whole result failed, and the remaining bills are still checked.
 */
package kd.fi.cas.validator;

import java.sql.ResultSet;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.consts.DBRouteConst;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CommonOpValidator extends AbstractValidator {
    protected IOpService iservice;
    protected String entityKey;
    protected String operationName;
    /**
     * Maps a bill pk to whether its lock was obtained. When set, it takes precedence over bizLock.
     */
    protected Map<String, Boolean> requestMap;
    protected boolean bizLock;


    public CommonOpValidator() {

    }


    public CommonOpValidator(IOpService iservice) {
        this.iservice = iservice;
    }

    @SdkDeprecated
    public CommonOpValidator(IOpService iservice, String entityKey, String operationName) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
    }

    @Deprecated
    public CommonOpValidator(IOpService iservice, String entityKey, String operationName, Map<String, Boolean> requestMap) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
        this.requestMap = requestMap;
    }

    /**
     * @param bizLock 为true时校验单据是否已被其他操作锁定
     */
    public CommonOpValidator(IOpService iservice, String entityKey, String operationName, boolean bizLock) {
        this.iservice = iservice;
        this.entityKey = entityKey;
        this.operationName = operationName;
        this.bizLock = bizLock;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Hands the stored operation name to the base validator. The name is null when one of the
        // first two constructors was used.
        setOperationName(operationName);
    }


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            try {
                // This string is both the key into requestMap and the object id in the lock query.
                String pk = info.getPkValue().toString();
                // When a request map is present, the bizLock query is never run.
                if (requestMap != null) {
                    // A false value means the lock was not obtained, so the bill is rejected.
                    boolean isLocked = requestMap.get(pk);
                    if (!isLocked) {
                        throw new KDBizException(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));
                    }
                } else if (bizLock && hasLock(pk)) {
                    throw new KDBizException(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin", new Object[0]));
                }

                // This is reached only after the lock checks pass.
                iservice.validate(info);
            } catch (KDBizException e) {
                // Both exception types are handled the same way, so a failing bill does not stop
                // the loop.
                exceptionProcess(dataEntity, e, ErrorLevel.Error);
            } catch (KDException e) {
                exceptionProcess(dataEntity, e, ErrorLevel.Error);
            }
        }
    }

    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
        // A single failing bill marks the whole validation result as unsuccessful.
        getValidateResult().setSuccess(false);
    }

    private boolean hasLock(String pk) {
        // The query checks whether a lock row exists for this entity, the current operation key
        // and the pk. The operation key comes from getOperateKey, not from the operationName
        // field.
        String querySQL = "select FID from T_BD_DataLock where FEntityKey = ? and FOperationKey = ? and FObjectID = ? ";
        SqlParameter[] params = new SqlParameter[]{
                new SqlParameter(":FEntityKey", 12, entityKey),
                new SqlParameter(":FOperationKey", 12, getOperateKey()),
                new SqlParameter(":FObjectID", 12, pk)
        };
        boolean result = DB.query(DBRouteConst.cas, querySQL, params, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                boolean found =false;
                // Any matching row counts as a lock.
                if (rs.next()) {
                    found = true;
                }
                return found;
            }
        });
        return result;
    }

}
