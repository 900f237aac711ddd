/*
 * Guards the cancel-match operation. It reads the comma-separated ids of the selected rows from
 * the option and stops the operation with an exception unless every record found is already
 * matched. Nothing is checked when the option has no selectedRowsData variable.
 */
package kd.fi.cas.validator.smartmatch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;

/**
 * 取消匹配操作校验器
 */
public class CancelMatchOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (this.getOption().containsVariable("selectedRowsData")) {
            String selectedRowsDatas = this.getOption().getVariableValue("selectedRowsData");
            String[] selectedPkDatas = selectedRowsDatas.split(",");

            // Splitting an empty string still gives one element, so the test on the raw text is
            // what catches an empty selection.
            if (CasHelper.isEmpty(selectedRowsDatas) || selectedPkDatas.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择数据行。", "CancelMatchOpValidator_01", "fi-cas-opplugin", new Object[0]));
            } else {
                // Each piece is trimmed before parsing, so "1, 2" works; a non-numeric piece
                // throws NumberFormatException.
                List<Long> selectedPkDataList = Arrays.stream(selectedPkDatas).map(s -> (Long.parseLong(s.trim()))).collect(Collectors.toList());
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_autocalresult", "matchstatus", new QFilter[]{new QFilter("id", "in", selectedPkDataList)}, null);) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        // The first record not in the matched status aborts the whole operation
                        // with an exception rather than a per-row message; ids with no record are
                        // simply not returned and pass.
                        if (!ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(row.getString("matchstatus"))) {
                            throw new KDBizException(ResManager.loadKDString("选择的记录中包含待匹配的记录，请重新选择。", "CancelMatchOpValidator_02", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }
            }

        }
    }
}
