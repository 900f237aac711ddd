/*
 * Checks each rule before save in two stages. First it loads the other enabled rules of the same
 * biztype and reports an overlap: a rule listing orgs clashes with any other rule that lists one
 * of the same orgs, while a rule with no orgs clashes with any other rule that also has none. Then
 * it walks the entryentity rows, rejecting conflicting counterparty functions in the filter text,
 * a fixed payer or receiver combined with such a function, a missing notification scheme for the
 * recv, ticket and pay handling schemes, and missing type fields. Every problem is recorded as an
 * error-level message rather than thrown.
 */
package kd.fi.cas.validator.recpayrule;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * <pre>
 *     生单/通知规则保存校验器
 * </pre>
 *
 */
public class RecPayRuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 循环每个样本
        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject recPayRule = dataEntity.getDataEntity();
            String biztype = recPayRule.getString("biztype");
            DynamicObjectCollection orgEntrys = recPayRule.getDynamicObjectCollection("org_entry");
            // Rows whose u_org is empty are skipped, so a rule whose rows all lack an org ends
            // with an empty set and is treated below as a rule with no orgs.
            HashSet<DynamicObject> orgSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntrys) {
                if (orgEntry.getDynamicObject("u_org") != null) {
                    orgSet.add(orgEntry.getDynamicObject("u_org"));
                }
            }

            //查询单据类型相同,状态为可用的数据
            QFilter biztypeQf = new QFilter("biztype", "=", biztype);
            // Only enabled rules of the same biztype are compared, so disabled rules and rules of
            // another business type never conflict with this one.
            biztypeQf.and(new QFilter("enable", "=", "1"));
            //过滤当前单据
            QFilter idQf = new QFilter("id", "!=", recPayRule.getPkValue());
            // The id filter leaves out the rule being saved, so editing a rule does not match its
            // own stored copy; only id, number and the org rows are loaded, which is all the
            // overlap check reads.
            DynamicObject[] recpayrules = BusinessDataServiceHelper.load("cas_recpayrule", "id,number,org_entry,org_entry.u_org", new QFilter[]{idQf, biztypeQf});

            // isExist and orgExits carry the result of whichever branch runs to the message step;
            // orgExits is only ever set in the branch where this rule has orgs.
            Boolean isExist = false;
            DynamicObject orgExits = null;
            // Maps an org primary key to the numbers of the other rules that list that org; it is
            // filled only when this rule has orgs.
            HashMap<Object, Set<String>> orgToBillNo = new HashMap<>();


            // With orgs, every org pk used by any other loaded rule is gathered into one set; org
            // rows with an empty u_org are ignored there too.
            if (orgSet.size() > 0) {
                //其他可用规则已使用的组织
                Set<Object> orgCollect = Arrays.stream(recpayrules).map(rec -> rec.getDynamicObjectCollection("org_entry"))
                        .flatMap(Collection::stream).filter(o1 -> o1.getDynamicObject("u_org") != null)
                        .map(o1 -> o1.getDynamicObject("u_org").getPkValue()).collect(Collectors.toSet());

                // For example, other rules R1 with orgs A and B and R2 with org A give A mapped to
                // R1 and R2, and B mapped to R1.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject u_org = dynamicObject.getDynamicObject("u_org");
                        if (u_org != null) {
                            // Get-or-create followed by put, so the first rule seen for an org
                            // creates its set and later rules add to it.
                            Set<String> setBillNo = orgToBillNo.get(u_org.getPkValue());
                            if(setBillNo == null){
                                setBillNo = new HashSet<>();
                            }
                            setBillNo.add(recpayrule.getString("number"));
                            orgToBillNo.put(u_org.getPkValue(), setBillNo);
                        }
                    }
                }

                // Stops at the first overlapping org, so only one org is reported even when
                // several overlap; HashSet iteration order decides which one that is.
                for (DynamicObject org : orgSet) {
                    if (orgCollect.contains(org.getPkValue())) {
                        isExist = true;
                        orgExits = org;
                        break;
                    }
                }
            } else {
                // Without orgs this rule applies to all orgs, and it clashes only with another
                // enabled rule whose org_entry has no rows at all; rules listing any org do not
                // clash with it here.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if(dynamicObjectCollection.size() == 0){
                        isExist = true;
                        break;
                    }
                }
            }
            // The label depends on whether biztype is rec or recticket; every other biztype gets
            // the second label.
            if (isExist) {
                String bizTypeStr = "";
                if (biztype.equals("rec") || biztype.equals("recticket")) {
                    bizTypeStr = ResManager.loadKDString("收款", "RecPayRuleEnableValidator_2",
                            "fi-cas-opplugin");
                } else {
                    bizTypeStr = ResManager.loadKDString("付款", "RecPayRuleEnableValidator_3", "fi-cas-opplugin");
                }
                // A non-null orgExits means the overlap came from the org branch; otherwise the
                // conflict is between two rules that apply to all orgs, and the second message is
                // used.
                if(orgSet.size() > 0 && orgExits!= null){
                    // Never null here, because orgExits' key came from orgCollect, which is built
                    // from the same rows that fill orgToBillNo.
                    Set<String> billnos = orgToBillNo.get(orgExits.getPkValue());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String billno : billnos) {
                        stringBuilder.append(billno).append(',');
                    }

                    // Drops the trailing comma; the set is non-empty, so the string has at least
                    // one character to cut. For example, R1 and R2 give "R1,R2," and then "R1,R2".
                    String substring = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);


                    addMessage(dataEntity,
                            String.format(
                            ResManager
                                    .loadKDString(
                                            "组织“%1$s”在业务类型为“%2$s”已经存在“可用”状态的“生单/通知规则”（单据编号“%3$s”），请检查。",
                                            "RecPayRuleSaveValidator_0", "fi-cas-opplugin"),
                            orgExits.getString("name"), bizTypeStr,substring), ErrorLevel.Error);
                }else {
                    addMessage(dataEntity,
                            String.format(
                                    ResManager
                                            .loadKDString(
                                                    "在业务类型为”%s“时已经存在“适用全组织”的收付入账规则，请检查。",
                                                    "RecPayRuleSaveValidator_1", "fi-cas-opplugin"),
                                    bizTypeStr), ErrorLevel.Error);
                }
            }

            // Even with an org conflict already recorded, an empty row list adds its own error and
            // skips all row checks for this rule.
            DynamicObjectCollection entryentity = recPayRule.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.size() == 0) {
                addMessage(dataEntity, ResManager.loadKDString("请输入入账规则。", "RecPayRuleSaveValidator_70", "fi-cas-opplugin"),
                        ErrorLevel.Error);
                continue;
            }
            // Messages use i + 1, so the first row (index 0) is reported as row 1.
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entry = entryentity.get(i);
                // The filter tag is searched as plain text for function names, so any occurrence
                // of a name counts as using that function.
                String filterStr = entry.getString("e_datafilter_TAG");
                String handlescheme = entry.getString("e_handlescheme");
                // CasHelper.isNotEmpty and the empty-string test both guard the text searches; a
                // row without a filter goes straight to the notification and type checks.
                if (CasHelper.isNotEmpty(filterStr) && !"".equals(filterStr)) {
                    boolean isCustomer = filterStr.contains("IsCustomer");
                    boolean isSupplier = filterStr.contains("IsSupplier");
                    boolean isInnerSC = filterStr.contains("IsInnerSC");
                    // Only the first conflicting pair is reported, in this order: customer with
                    // supplier, customer with IsInnerSC, supplier with IsInnerSC. A filter using
                    // all three names gets only the first message.
                    if (isCustomer && isSupplier) {
                        addMessage(dataEntity,
                                String.format(
                                        ResManager
                                                .loadKDString(
                                                        "入账规则第%s行：适用条件同时使用了“交易对方是否客户”和“交易对方是否供应商”两个函数，存在冲突，请根据实际情况选择其中一个函数。",
                                                        "RecPayRuleSaveValidator_2", "fi-cas-opplugin"),
                                        (i + 1)), ErrorLevel.Error);
                        // Each continue skips the rest of this row, including the notification and
                        // type checks, so a row shows at most one of these filter messages.
                        continue;
                    } else if (isCustomer && isInnerSC) {
                        addMessage(dataEntity,
                                String.format(
                                        ResManager
                                                .loadKDString(
                                                        "入账规则第%s行：适用条件同时使用了“交易对方是否客户”,“是否内部客商”多个函数，存在冲突。请根据实际情况，使用其中一个函数。",
                                                        "RecPayRuleSaveValidator_3", "fi-cas-opplugin"),
                                        (i + 1)),
                                ErrorLevel.Error);
                        continue;
                    } else if (isSupplier && isInnerSC) {
                        addMessage(dataEntity,
                                String.format(
                                        ResManager
                                                .loadKDString(
                                                        "入账规则第%s行：适用条件同时使用了“交易对方是否供应商”和“是否内部客商”两个函数，存在冲突，请根据实际情况，选择其中一个函数。",
                                                        "RecPayRuleSaveValidator_4", "fi-cas-opplugin"),
                                        (i + 1)), ErrorLevel.Error);
                        continue;
                    } else {
                        // The payer check applies only to rec and the receiver check only to pay;
                        // recticket rows skip both.
                        if ("rec".equals(biztype)) {
                            String payer = entry.getString("e_payer");
                            // A payer fixed on the row together with a customer or supplier
                            // function is a conflict; with both functions the row already stopped
                            // above, so only one of these can match.
                            if (EmptyUtil.isNoEmpty(payer) && isCustomer) {
                                addMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "入账规则第%s行：适用条件使用了“交易对方是否客户”函数，又同时指定“付款人”，存在冲突。请根据实际情况，使用函数获取付款人，或指定具体的付款人。",
                                                "RecPayRuleSaveValidator_5", "fi-cas-opplugin"), (i + 1)),
                                        ErrorLevel.Error);
                                continue;
                            } else if (EmptyUtil.isNoEmpty(payer) && isSupplier) {
                                addMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "入账规则第%s行：适用条件使用了“交易对方是否供应商”函数，又同时指定“付款人”，存在冲突。请根据实际情况，使用函数获取付款人，或指定具体的付款人。",
                                                "RecPayRuleSaveValidator_6", "fi-cas-opplugin"), (i + 1)),
                                        ErrorLevel.Error);
                                continue;
                            }
                        } else if ("pay".equals(biztype)) {
                            // Mirrors the payer check using the receiver field for the pay
                            // business type.
                            String recer = entry.getString("e_recer");
                            if (EmptyUtil.isNoEmpty(recer) && isCustomer) {
                                addMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "入账规则第%s行：适用条件使用了“交易对方是否客户”函数，又同时指定“收款人”，存在冲突。请根据实际情况，使用函数获取收款人，或指定具体的收款人。",
                                                "CAS-E-631032", "fi-cas-opplugin"), (i + 1)),
                                        ErrorLevel.Error);
                                continue;
                            } else if (EmptyUtil.isNoEmpty(recer) && isSupplier) {
                                addMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "入账规则第%s行：适用条件使用了“交易对方是否供应商”函数，又同时指定“收款人”，存在冲突。请根据实际情况，使用函数获取收款人，或指定具体的收款人。",
                                                "CAS-E-625666", "fi-cas-opplugin"), (i + 1)),
                                        ErrorLevel.Error);
                                continue;
                            }
                        }
                    }
                }

                // 2.当处理方案为收款认领、付款认领时。通知方案不能为空
                if (CasHelper.isNotEmpty(handlescheme) && ("rec".equals(biztype) || "recticket".equals(biztype)
                        || "pay".equals(biztype))
                        && (handlescheme.equals("recv") || handlescheme.equals("ticket") || handlescheme.equals("pay"))) {
                    // Reached only when biztype is rec, recticket or pay and handlescheme is recv,
                    // ticket or pay; an empty scheme value or an empty scheme tag both fail, and
                    // the row then continues to the type checks.
                    String savenotifiTag = entry.getString("e_savenotifi_TAG");
                    String savenotifi = entry.getString("e_notifische");
                    if (CasHelper.isEmpty(savenotifi) || CasHelper.isEmpty(savenotifiTag)) {
                        addMessage(dataEntity,
                                String.format(ResManager.loadKDString("入账规则第%s行，当处理方案为收款认领、付款认领时，通知方案不能为空，请检查。",
                                        "RecPayRuleSaveValidator_7", "fi-cas-opplugin"), (i + 1)),
                                ErrorLevel.Error);
                    }
                }
                // 3.未处理上/下游单据时，收付款类型及对方类型不能为空
                if ("rec".equals(biztype) || "recticket".equals(biztype)) {
                    // For rec and recticket, the type fields are required only when handlescheme
                    // is rule and handlebill is neither upbill nor downbill.
                    String handleBill = entry.getString("e_handlebill");
                    String e_receivingtypestr = entry.getString("e_receivingtypestr");
                    String e_payertypestr = entry.getString("e_payertypestr");

                    boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);

                    // Either empty field fails, so one message covers the case where both are
                    // missing.
                    if ("rule".equals(handlescheme) && (!flag)
                            && (CasHelper.isEmpty(e_receivingtypestr) || CasHelper.isEmpty(e_payertypestr))) {
                        addMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("入账规则第%s行，收款类型或者付款人类型为空，请检查。", "RecPayRuleSaveValidator_8",
                                                "fi-cas-opplugin"),
                                        (i + 1)),
                                ErrorLevel.Error);
                    }
                }

                // For pay, the type check covers every handlescheme other than pay, including an
                // empty one, which is wider than the rec condition that needs exactly rule.
                if ("pay".equals(biztype)) {
                    String handleBill = entry.getString("e_handlebill");
                    String e_paymenttypestr = entry.getString("e_paymenttypestr");
                    String e_payeetypestr = entry.getString("e_payeetypestr");
                    boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);
                    // For example, a row with handlescheme rule, handlebill upbill and empty type
                    // fields passes, because any upstream or downstream bill handling exempts the
                    // row.
                    if (!"pay".equals(handlescheme) && (!flag)
                            && (CasHelper.isEmpty(e_paymenttypestr) || CasHelper.isEmpty(e_payeetypestr))) {
                        addMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("入账规则第%s行，付款类型或者收款人类型为空，请检查。", "RecPayRuleSaveValidator_9",
                                                "fi-cas-opplugin"),
                                        (i + 1)),
                                ErrorLevel.Error);
                    }
                }
            }

        }
    }
}
