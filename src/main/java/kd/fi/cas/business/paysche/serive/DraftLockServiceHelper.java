/*
 * Locks and releases amounts of drafts (bills of exchange, cdm_draftbillf7) for the business bills
 * that use them. A lock is a draft log row (cdm_draftbill_log: draftid, sourcebilltype,
 * sourcebillid, bizbillno, dealamount, billtrade, billtradestatus, operatetype, deleteflag "0" while
 * it holds) and takes its amount off the draft's availableamount; a release marks the row deleted
 * ("1") and gives the amount back; a completed trade keeps the amount taken. A request naming a
 * target bill moves the source bill's locks to the target. A lock that finds too little amount left
 * fails for its whole bill. Every change made through one helper is remembered, so that rollback
 * puts the drafts and logs back as they were.
 */
package kd.fi.cas.business.paysche.serive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.enums.LogOperateTypeEnum;

public class DraftLockServiceHelper {

    private static final Log logger = LogFactory.getLog(DraftLockServiceHelper.class);

    private static final String DRAFT = "cdm_draftbillf7";
    private static final String LOG = "cdm_draftbill_log";

    /** The drafts and logs as they were before this helper first changed them, by "entity:id". */
    private final Map<String, DynamicObject> originals = new LinkedHashMap<>();
    /** Logs this helper created. */
    private final Set<Long> createdLogIds = new LinkedHashSet<>();

    /**
     * 锁定或释放票据金额
     *
     * @return one result per request, for the bill holding the locks afterwards
     */
    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfos) {
        List<LockResult> results = new ArrayList<>();
        if (lockInfos == null) {
            return results;
        }
        for (DraftLockInfo info : lockInfos) {
            results.add(handle(info));
        }
        return results;
    }

    /** 转移票据锁：moves the locks of each request's source bill to its target bill. */
    public List<LockResult> changeDraftLock(List<DraftLockInfo> lockInfos) {
        return releaseOrLockDraft(lockInfos);
    }

    /** Releases every lock the bills hold. */
    public void releaseDrafts(DynamicObject[] bills) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            for (DynamicObject log : activeLogs(bill.getDataEntityType().getName(), bill.getLong("id"), null)) {
                release(log);
            }
        }
    }

    /** Puts back the drafts and logs changed through this helper. */
    public void rollback() {
        try {
            if (!createdLogIds.isEmpty()) {
                DeleteServiceHelper.delete(LOG, new QFilter[]{new QFilter("id", "in", new ArrayList<>(createdLogIds))});
            }
            for (DynamicObject original : originals.values()) {
                if (original != null) {
                    SaveServiceHelper.save(new DynamicObject[]{original});
                }
            }
        } catch (Exception e) {
            logger.error("DraftLockServiceHelper rollback error", e);
        } finally {
            createdLogIds.clear();
            originals.clear();
        }
    }

    private LockResult handle(DraftLockInfo info) {
        String holderType = info.getSourceBillType();
        Long holderId = info.getSourceBillId();
        boolean move = info.getTargetBillId() != null && info.getTargetBillId() != 0L;
        LockResult result = new LockResult();
        result.setSourceBillId(move ? info.getTargetBillId() : info.getSourceBillId());
        result.setSuccess(true);
        if (move) {
            for (DynamicObject log : activeLogs(holderType, holderId, null)) {
                remember(LOG, log);
                log.set("sourcebilltype", info.getTargetBillType());
                log.set("sourcebillid", info.getTargetBillId());
                SaveServiceHelper.save(new DynamicObject[]{log});
            }
            holderType = info.getTargetBillType();
            holderId = info.getTargetBillId();
        }
        for (Long draftId : info.getReleaseBillIdList()) {
            for (DynamicObject log : activeLogs(holderType, holderId, draftId)) {
                release(log);
            }
        }
        // A lock needing more than a draft has left fails the whole request before anything is taken.
        for (DraftAmountLockSubInfo sub : info.getLockSubInfoList()) {
            if (isLock(info, sub) && sub.getBillId() != null) {
                DynamicObject draft = BusinessDataServiceHelper.loadSingle(sub.getBillId(), DRAFT);
                BigDecimal held = activeLogs(holderType, holderId, sub.getBillId()).stream()
                        .map(log -> log.getBigDecimal("dealamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (draft == null || nvl(sub.getDealAmount()).subtract(held).compareTo(draft.getBigDecimal("availableamount")) > 0) {
                    result.setSuccess(false);
                    return result;
                }
            }
        }
        for (DraftAmountLockSubInfo sub : info.getLockSubInfoList()) {
            if (sub.getBillId() == null) {
                continue;
            }
            String operate = sub.getOperateType() != null ? sub.getOperateType() : info.getOperateType();
            List<DynamicObject> logs = logsOf(sub, holderType, holderId);
            if (LogOperateTypeEnum.DELETE.getValue().equals(operate)) {
                logs.forEach(this::release);
                continue;
            }
            DynamicObject log = logs.isEmpty() ? null : logs.get(0);
            BigDecimal amount = nvl(sub.getDealAmount());
            BigDecimal old = log == null ? BigDecimal.ZERO : log.getBigDecimal("dealamount");
            DynamicObject draft = BusinessDataServiceHelper.loadSingle(sub.getBillId(), DRAFT);
            if (draft != null && amount.compareTo(old) != 0) {
                remember(DRAFT, draft);
                draft.set("availableamount", draft.getBigDecimal("availableamount").subtract(amount.subtract(old)));
                SaveServiceHelper.save(new DynamicObject[]{draft});
            }
            boolean created = log == null;
            if (created) {
                log = BusinessDataServiceHelper.newDynamicObject(LOG);
                log.set("draftid", sub.getBillId());
                log.set("sourcebilltype", holderType);
                log.set("sourcebillid", holderId);
                log.set("bizbillno", info.getBizBillNo());
                log.set("deleteflag", "0");
            } else {
                remember(LOG, log);
            }
            log.set("dealamount", amount);
            log.set("billtrade", sub.getBillTrade() != null ? sub.getBillTrade() : info.getBillTrade());
            log.set("billtradestatus", sub.getBillTradeStatus() != null ? sub.getBillTradeStatus() : info.getBillTradeStatus());
            log.set("operatetype", operate);
            SaveServiceHelper.save(new DynamicObject[]{log});
            if (created) {
                createdLogIds.add(log.getLong("id"));
            }
            result.getBillIdLogIdMap().put(sub.getBillId(), log.getLong("id"));
        }
        return result;
    }

    private boolean isLock(DraftLockInfo info, DraftAmountLockSubInfo sub) {
        String operate = sub.getOperateType() != null ? sub.getOperateType() : info.getOperateType();
        return !LogOperateTypeEnum.DELETE.getValue().equals(operate) && !LogOperateTypeEnum.COMPLETE.getValue().equals(operate);
    }

    /** The holding log rows of a request's draft: its own log when given and still holding, else the bill's. */
    private List<DynamicObject> logsOf(DraftAmountLockSubInfo sub, String holderType, Long holderId) {
        if (sub.getBillLogId() != null && sub.getBillLogId() != 0L) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(sub.getBillLogId(), LOG);
            if (log != null && "0".equals(log.getString("deleteflag"))) {
                List<DynamicObject> logs = new ArrayList<>(1);
                logs.add(log);
                return logs;
            }
        }
        return activeLogs(holderType, holderId, sub.getBillId());
    }

    private List<DynamicObject> activeLogs(String holderType, Long holderId, Long draftId) {
        List<DynamicObject> logs = new ArrayList<>();
        if (holderId == null) {
            return logs;
        }
        QFilter filter = new QFilter("sourcebillid", "=", holderId).and("deleteflag", "=", "0");
        if (holderType != null) {
            filter.and("sourcebilltype", "=", holderType);
        }
        if (draftId != null) {
            filter.and("draftid", "=", draftId);
        }
        for (DynamicObject log : BusinessDataServiceHelper.load(LOG, "id,draftid,sourcebilltype,sourcebillid,bizbillno,dealamount,billtrade,billtradestatus,operatetype,deleteflag", new QFilter[]{filter})) {
            logs.add(log);
        }
        return logs;
    }

    private void release(DynamicObject log) {
        remember(LOG, log);
        log.set("deleteflag", "1");
        SaveServiceHelper.save(new DynamicObject[]{log});
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(log.getLong("draftid"), DRAFT);
        if (draft != null) {
            remember(DRAFT, draft);
            draft.set("availableamount", draft.getBigDecimal("availableamount").add(log.getBigDecimal("dealamount")));
            SaveServiceHelper.save(new DynamicObject[]{draft});
        }
    }

    private void remember(String entity, DynamicObject obj) {
        String key = entity + ":" + obj.getLong("id");
        if (!originals.containsKey(key) && !createdLogIds.contains(obj.getLong("id"))) {
            originals.put(key, BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity));
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
