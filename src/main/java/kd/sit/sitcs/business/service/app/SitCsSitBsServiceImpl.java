/*
 * The calculation service's base-data service, registered as sitCsSitBsService. It loads the
 * enabled accumulators the context's formulas reference, places each in its current cycle for the
 * tax period, then adds their member items to the formulas' dependencies (a referenced accumulator
 * that is missing or disabled fails the request there, unless none of the referenced ones is
 * loaded: then nothing is added and the request goes on).
 */
package kd.sit.sitcs.business.service.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.itc.business.tax.acc.AccMemberInfo;
import kd.sdk.sit.itc.business.tax.acc.AccumulatorInfo;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.accumulator.AccCycleDateHelper;
import kd.sit.sitcs.business.formula.TaxCalFormulaServiceHelper;

public class SitCsSitBsServiceImpl implements SitBsService {

    @Override
    public String name() {
        return "sitCsSitBsService";
    }

    @Override
    public void queryAccumulators(TaxCalContext taxCalContext) {
        Set<Long> accIds = new HashSet<>(8);
        for (TaxCalFormulaEntity formula : taxCalContext.formulaEntityMap().values()) {
            Map<String, Set<String>> dependentMap = formula.getDependentMap();
            if (dependentMap != null && dependentMap.get("AC") != null) {
                dependentMap.get("AC").forEach(id -> accIds.add(Long.parseLong(id)));
            }
        }
        if (accIds.isEmpty()) {
            return;
        }
        DynamicObject[] rows = new HRBaseServiceHelper("sitbs_accumulator").query(
                "id,number,name,periodtype,startmonth,startday,startdate,bsedstrategy,entryentity.uniquecode",
                new QFilter[]{new QFilter("id", "in", accIds), new QFilter("enable", "=", "1")});
        DateRange period = taxCalContext.getTaxPeriod();
        for (DynamicObject row : rows) {
            AccumulatorInfo info = new AccumulatorInfo();
            info.setId(row.getLong("id"));
            info.setName(row.getString("name"));
            info.setPeriodType(row.getString("periodtype"));
            info.setStartMonth(row.getString("startmonth"));
            info.setStartDay(row.getInt("startday"));
            info.setStartDate(row.getDate("startdate"));
            info.setBsedStrategy(row.getString("bsedstrategy"));
            List<AccMemberInfo> members = new ArrayList<>(4);
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                AccMemberInfo member = new AccMemberInfo();
                member.setUniqueCode(entry.getString("uniquecode"));
                members.add(member);
            }
            info.setMemberEntityList(members);
            if (period != null) {
                AccCycleDateHelper.setCycleDate(info, AccCycleDateHelper.getBsedStrategyDate(
                        info.getBsedStrategy(), period.getFrom(), period.getTo()));
            }
            taxCalContext.getAccInfoMap().put(info.getId(), info);
        }
        TaxCalFormulaServiceHelper.addAccMemberItemToFormula(taxCalContext);
    }
}
