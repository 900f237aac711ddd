/*
 * Cancels an added fee on claim notices flagged "isaddfee". For each notice, every row not both
 * handled and confirmed has its fee folded back into its actual amount. The same is then done on
 * every claim bill whose "claimno" equals the notice's "billno". Flagged notices are reloaded in
 * full from "cas_claimcenterbill" rather than used as passed in. Each notice and its claim bills
 * are saved inside the operation's transaction.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 加费认领退单
 * 取消加费
 * 修改认领通知渠道金额
 */
public class RecClaimCancelAddFeeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Makes sure the entities passed in carry the flags and entry fields, including
        // "isaddfee", which picks the notices to reload.
        List<String> lst = args.getFieldKeys();
        lst.add("billno");
        lst.add("isaddfee");//是否已加费
        lst.add("claimstatus");//认领单状态
        lst.add("confirmuser");//处理人
        lst.add("entryentity");//认领信息
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill","entryentity"));
        lst.add("isunclaim");//是否已退单
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<Object, DynamicObject> addFeeNoticeMap = new HashMap<>(16);
        // Only flagged notices are reloaded; the others pass through unchanged.
        Set<Object> addFeePks = Arrays.stream(e.getDataEntities()).filter(info -> info.getBoolean("isaddfee")).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(addFeePks)){
            DynamicObject[] addFeeNotices = BusinessDataServiceHelper.load(addFeePks.toArray(), EntityMetadataCache.getDataEntityType("cas_claimcenterbill"));
            // If a primary key occurs twice, the later loaded object is kept.
            addFeeNoticeMap = Arrays.stream(addFeeNotices).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(),(v1,v2)->v2));
        }
        for(DynamicObject info : e.getDataEntities()){
            boolean isaddfee = info.getBoolean("isaddfee");
            if(isaddfee){
                // remove means a primary key listed twice in the batch is processed only once; the
                // second occurrence finds null and is skipped.
                info=addFeeNoticeMap.remove(info.getPkValue());
                if(info==null){
                    continue;
                }
                DynamicObjectCollection entryentity = info.getDynamicObjectCollection("entryentity");

                // Example: a row with e_actamt 100 and e_fee 5 becomes 105 and 0. Rows both
                // handled and confirmed keep their fee.
                entryentity.stream()
                        //处理、确认未完全金额
                        .filter(dy->!dy.getBoolean("e_handlestatus")||!dy.getBoolean("e_confirmed"))
                        .forEach(
                        dy->{
                            dy.set("e_actamt",dy.getBigDecimal("e_actamt").add(dy.getBigDecimal("e_fee")));
                            dy.set("e_fee", BigDecimal.ZERO);
                        }
                );

                // Notice-level info and the part-confirm flag are recomputed from the changed rows
                // before the notice is saved.
                RecClaimHelper.processClaimNoticeInfo(info);
                RecClaimHelper.processPartConfirmFlag(info, false);
                SaveServiceHelper.save(new DynamicObject[]{info});
                //更新认领单实际金额
                QFilter billnoQf = new QFilter("claimno", "=", info.getString("billno"));
                // Every row of the matching claim bills gets its fee folded back, whatever the
                // row's handle or confirm state.
                DynamicObject[] claimbills = BusinessDataServiceHelper.load("cas_claimbill", "id,entryentity,entryentity.e_actamt,entryentity.e_fee", new QFilter[]{billnoQf});
                for(DynamicObject claimbill : claimbills){
                    claimbill.getDynamicObjectCollection("entryentity").forEach(
                            dy->{
                                dy.set("e_actamt",dy.getBigDecimal("e_actamt").add(dy.getBigDecimal("e_fee")));
                                dy.set("e_fee", BigDecimal.ZERO);
                            }
                    );
                }
                SaveServiceHelper.save(claimbills);
            }
        }
    }
}
