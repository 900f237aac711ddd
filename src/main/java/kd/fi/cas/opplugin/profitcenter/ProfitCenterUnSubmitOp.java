/*
 * Clears profit center values on cash bills when the unsubmit operation runs. A static table maps
 * each bill entity name to field paths. Each path is either an entry collection and field
 * ("entry.e_profitcenter") or a header field ("profitcenter"). The same lookup decides which
 * fields are loaded and which are set to null. The changed bills are then saved within the
 * transaction.
 */
package kd.fi.cas.opplugin.profitcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;

public class ProfitCenterUnSubmitOp extends AbstractOperationServicePlugIn{

    /**
     * Filled once in the static block and only read afterwards. The keys are entity names, and the
     * values are paths with at most one dot.
     */
    private static final Map<String, List<String>> profitCenterFieldMap = new HashMap<>();

    static {
        profitCenterFieldMap.put("cas_paybill", Arrays.asList("entry.e_profitcenter", "entry.e_cprofitcenter"));
        profitCenterFieldMap.put("cas_recbill", Arrays.asList("entry.e_profitcenter", "entry.e_cprofitcenter"));
        profitCenterFieldMap.put("cas_recbill_change", Arrays.asList("entry.e_profitcenter", "entry.e_cprofitcenter"));
        profitCenterFieldMap.put("cas_claimbill", Arrays.asList("entryentity.e_profitcenter", "entryentity.e_cprofitcenter", "payentity.e_payprofitcenter", "payentity.e_paycprofitcenter"));
        profitCenterFieldMap.put("cas_payapplybill", Arrays.asList("cas_payinfo.entry_profitcenter", "cas_payinfo.entry_cprofitcenter"));
        profitCenterFieldMap.put("cas_agentpaybill", Arrays.asList("profitcenter", "entry.e_cprofitcenter"));
        profitCenterFieldMap.put("cas_exchangebill", Collections.singletonList("profitcenter"));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loading the same paths that are cleared later lets the nulled values be present on the
        // entities that are saved.
        List<String> profitCenterFields = getProfitCenterFields();
        e.getFieldKeys().addAll(profitCenterFields);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<String> profitCenterFields = getProfitCenterFields();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            for (String profitCenterField : profitCenterFields) {
                // "entry.e_cprofitcenter" splits into ["entry","e_cprofitcenter"], so that field
                // is nulled on every row of the entry collection. A path with more than one dot
                // matches neither branch and is skipped.
                String[] sourceKeyArray = StringUtils.split(profitCenterField, ".");
                if (sourceKeyArray.length == 2) {
                    DynamicObjectCollection entityEntity = dataEntity.getDynamicObjectCollection(sourceKeyArray[0]);
                    for (DynamicObject entry : entityEntity) {
                        entry.set(sourceKeyArray[1], null);
                    }
                } else if (sourceKeyArray.length == 1) {
                    // A single-part path such as "profitcenter" on cas_exchangebill clears the
                    // header field.
                    dataEntity.set(sourceKeyArray[0], null);
                }
            }
        }
        // Saves every bill in the batch, including bills whose entity had no mapped fields and so
        // had nothing cleared.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Resolves the field list for the current billEntityType. An exact name match wins. Otherwise
     * the first mapped name found among the entity's parent entity names is used, and if none is
     * found the list is empty.
     */
    private List<String> getProfitCenterFields() {
        List<String> profitCenterFields = profitCenterFieldMap.get(billEntityType.getName());
        if (profitCenterFields == null) {
            Set<String> parentEntityNames = CasHelper.getParentEntityNames(billEntityType);
            // The keys are scanned in HashMap iteration order. If several mapped names are
            // parents, which one is picked follows that order.
            Optional<String> parentEntityOp = profitCenterFieldMap.keySet().stream().filter(parentEntityNames::contains).findFirst();
            if (parentEntityOp.isPresent()) {
                profitCenterFields = profitCenterFieldMap.get(parentEntityOp.get());
            } else {
                // An empty list means no fields are added in onPreparePropertys and no values are
                // cleared in the transaction.
                profitCenterFields = new ArrayList<>(0);
            }
        }
        return profitCenterFields;
    }
}
