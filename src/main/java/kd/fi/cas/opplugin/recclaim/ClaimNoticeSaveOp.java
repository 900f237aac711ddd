/*
 * Fills in a claim notice's claim-authority rows and summary text during save, using a JSON
 * payload that sits in a shared app cache keyed by the notice's "sourceid". Inside the transaction
 * it locks each sourceid. It then expands the cached user groups, organizations, roles and
 * explicit users into "entryentity1" rows and gathers the ids of the users who may claim. The
 * names of those users are written into "claimusers". On return or rollback it releases its own
 * locks and the workbench locks that the validator recorded in the shared key sets, then drops the
 * cached payload and rule name for every sourceid it locked.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.enums.ClaimAuthorityEnum;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.ClaimNoticeSaveValidator;

/**
 * 在保存的时候插入认领用户组和用户
 */
public class ClaimNoticeSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Static, so it is shared by all instances. The key sourceid holds the JSON authority map, and
     * sourceid + "rulesname" holds the rule name read in beginOperationTransaction.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    /**
     * Sourceids this instance managed to lock. Both exit paths use them to release the locks and
     * to clear the matching cache entries.
     */
    private Set<String> successLatKeys = new HashSet<>(2);
    /**
     * Filled by ClaimNoticeSaveValidator and released here against "bei_intelpay". The rec set
     * below works the same way against "bei_intelrec".
     */
    private Set<String> workbench_pay_successLockKeys = new HashSet<>(2);
    private Set<String> workbench_rec_successLockKeys = new HashSet<>(2);
    private static final Log LOGGER = LogFactory.getLog(ClaimNoticeSaveOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator gets these exact set instances, so any workbench locks it records can be
        // released by this plugin's return and rollback handlers.
        e.addValidator(new ClaimNoticeSaveValidator(workbench_pay_successLockKeys, workbench_rec_successLockKeys));
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DataLocker dataLocker=new DataLocker();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collected into a set, so notices that share a sourceid take only one lock.
        Set<String> claimNoSet = Arrays.stream(dataEntities).map(o -> o.getString("sourceid")).collect(Collectors.toSet());
        Set<String> failedLatKeys = new HashSet<>(claimNoSet.size());
        // batchLock sorts every key into successLatKeys or failedLatKeys.
        dataLocker.batchLock(claimNoSet, successLatKeys, failedLatKeys, "cas_claimcenterbill", "ClaimNoticeSaveOp");
        for (DynamicObject dataEntity : dataEntities) {
            String sourceId = (String) dataEntity.get("sourceid");
            // One failed lock aborts the whole batch. Keys already locked stay in successLatKeys
            // for the release in onReturnOperation or rollbackOperation.
            if (failedLatKeys.contains(sourceId)) {
                String msg = String.format(ResManager.loadKDString("认领通知获取锁失败，请稍后再试。", "ClaimNoticeSaveOp_1", "fi-cas-opplugin", new Object[0]));
                throw new KDBizException(msg);
            }

            // The row type of "entryentity1" is read from metadata so that new authority rows can
            // be built against it.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName()).findProperty("entryentity1");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

            String jsonString = (String) cache.get(sourceId,String.class);
            String rulename = (String) cache.get(sourceId+"rulesname",String.class);

            // The cached rule name replaces "rulesname" only when it is non-empty; otherwise the
            // field keeps its current value.
            if(EmptyUtil.isNoEmpty(rulename)){
                dataEntity.set("rulesname",rulename);
            }

            Map<String,Object> map = SerializationUtils.fromJsonString(jsonString,Map.class);
            List<Object> userGroupids = (List<Object>)map.get("usergroupids");
            List<Object> orgids = (List<Object>)map.get("orgids");
            List<Object> roleids = (List<Object>)map.get("roleids");
            List<Object> userids = (List<Object>)map.get("userids");

            List<String> userGroupnames= (List<String>)map.get("usergroupnames");
            List<String> orgnames = (List<String>)map.get("orgnames");
            List<String> rolenames = (List<String>)map.get("rolenames");

            // Collects the ids of users who can claim. It is used only to build the "claimusers"
            // name list.
            Set<Object> allUserIds=new HashSet<Object>();

            // Every group gets a USERGROUP row, even a disabled one. Members are read only from
            // groups with enable = "1", and only enabled members are kept.
            if(!EmptyUtil.isEmpty(userGroupids)){
                for (int i = 0; i < userGroupids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USERGROUP.getValue());
                    entryObject.set("claimtypeid", userGroupids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                QFilter qf2 = new QFilter("id","in",userGroupids).and("enable","=","1");
                DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{qf2}, null);
                Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(userGroups.stream().map(o -> o.getLong("entryentity.userfield")).collect(Collectors.toList()));
                List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                allUserIds.addAll(enableUserIds);
            }


            // Orgs and roles together produce USER rows for the intersection, not org or role
            // rows. For example, role users {1,2,3} and org users {2,3,4} give rows for users 2
            // and 3.
            if(!EmptyUtil.isEmpty(orgids)&&!EmptyUtil.isEmpty(roleids)){
                // roleids 角色和orgids管理组织交集
                Set<Long> orguserids = RecClaimHelper.getOrgAndAdminOrgUsers(orgids);
                List<Long> roleuserids=new ArrayList<>();
                for (int i = 0; i < roleids.size(); i++) {
                    roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                }
                // Keeps only role holders who also belong to one of the organizations or their
                // administrative organizations.
                roleuserids = roleuserids.stream().filter(l -> orguserids.contains(l)).distinct().collect(Collectors.toCollection(ArrayList::new));
                for (int i = 0; i < roleuserids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USER.getValue());
                    entryObject.set("claimtypeid", roleuserids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                allUserIds.addAll(roleuserids);
            }else if(!EmptyUtil.isEmpty(orgids)&&EmptyUtil.isEmpty(roleids)){
                for (int i = 0; i < orgids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USERORG.getValue());
                    entryObject.set("claimtypeid", orgids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                allUserIds.addAll(RecClaimHelper.getOrgAndAdminOrgUsers(orgids));
            }else if(!EmptyUtil.isEmpty(roleids)&&EmptyUtil.isEmpty(orgids)){
                for (int i = 0; i < roleids.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.ROLER.getValue());
                    entryObject.set("claimtypeid", roleids.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                    List<Long> permUserIds= PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i)));
                    Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(permUserIds);
                    List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                    allUserIds.addAll(enableUserIds);
                }
            }

            if(!EmptyUtil.isEmpty(userids)){
                // Each id goes through toString before Long.valueOf, so any numeric or string form
                // from the JSON is accepted. Only enabled users get USER rows.
                Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(userids.stream().map(uid -> Long.valueOf(uid.toString())).collect(Collectors.toList()));
                List<Long> enableUserIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                for (int i = 0; i < enableUserIds.size(); i++) {
                    DynamicObject entryObject = new DynamicObject(dt);
                    entryObject.set("claimtype", ClaimAuthorityEnum.USER.getValue());
                    entryObject.set("claimtypeid", enableUserIds.get(i));
                    dataEntity.getDynamicObjectCollection("entryentity1").add(entryObject);
                }
                allUserIds.addAll(enableUserIds);
            }

            if(!EmptyUtil.isEmpty(userGroupnames)){
                // The display fields hold the names joined with commas. When a list is empty, the
                // field keeps its current value.
                dataEntity.set("joinclaim",String.join(",",userGroupnames));
            }

            if(!EmptyUtil.isEmpty(orgnames)){
                dataEntity.set("joinunit",String.join(",",orgnames));
            }

            if(!EmptyUtil.isEmpty(rolenames)){
                dataEntity.set("joinrule",String.join(",",rolenames));
            }

            if(!EmptyUtil.isEmpty(allUserIds)){
                // Names are deduplicated through a HashSet, so users with the same name appear
                // once and the order is not defined.
                QFilter userqf= new QFilter("id","in",allUserIds);
                DynamicObjectCollection userNames = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{userqf});
                String claimusers = String.join(",", userNames.stream().map(dy -> dy.getString("name")).collect(Collectors.toCollection(HashSet::new)));
                // 认领人员超长时截断
                dataEntity.set("claimusers", claimusers.length() > 1024 ? claimusers.substring(0, 1024) : claimusers);
            }

            // 收款业务的认领通知不需要草稿单据类型
            String businessType = dataEntity.getString("businesstype");
            // Checked against the literal "rec"; any other or null business type keeps its draft
            // bill type.
            if("rec".equals(businessType)){
                dataEntity.set("draftbilltype",(String) null);
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Releases this plugin's own locks first, then the workbench pay and rec locks the
        // validator took.
        DataLocker dataLocker=new DataLocker();
        dataLocker.batchRelease(successLatKeys, "cas_claimcenterbill", "ClaimNoticeSaveOp");
        if(EmptyUtil.isNoEmpty(workbench_pay_successLockKeys)){
            dataLocker.batchRelease(workbench_pay_successLockKeys, "bei_intelpay","batchWork_bench");
        }
        if(EmptyUtil.isNoEmpty(workbench_rec_successLockKeys)){
            dataLocker.batchRelease(workbench_rec_successLockKeys, "bei_intelrec","batchWork_bench");
        }
        super.onReturnOperation(e);
        // Cache entries are cleared only for sourceids this instance locked, and only after the
        // superclass handler runs.
        for (String successSourceId : successLatKeys) {
            cache.remove(successSourceId);
            cache.remove(successSourceId+"rulesname");
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        DataLocker dataLocker=new DataLocker();
        // Mirrors onReturnOperation but skips the superclass call.
        dataLocker.batchRelease(successLatKeys, "cas_claimcenterbill", "ClaimNoticeSaveOp");
        if(EmptyUtil.isNoEmpty(workbench_pay_successLockKeys)){
            dataLocker.batchRelease(workbench_pay_successLockKeys, "bei_intelpay","batchWork_bench");
        }
        if(EmptyUtil.isNoEmpty(workbench_rec_successLockKeys)){
            dataLocker.batchRelease(workbench_rec_successLockKeys, "bei_intelrec", "batchWork_bench");
        }
        for (String successSourceId : successLatKeys) {
            cache.remove(successSourceId);
            cache.remove(successSourceId+"rulesname");
        }
    }
}
