// Stand-in for the host platform: loads a seed into the store, runs one job as the host would and prints the result.
package kd.bos.example;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.cache.AppCache;
import kd.sdk.sit.itc.business.tax.acc.AccumulatorInfo;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.accumulator.AccCycleDateHelper;
import kd.sit.sitcs.business.formula.TaxCalFormulaServiceHelper;

public class Example {

    public static void main(String[] args) throws Exception {
        Map<String, Object> seed = new ObjectMapper().readValue(new File(args[1]), Map.class);
        System.out.println(Store.toJson(run(args[0], seed)));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> run(String job, Map<String, Object> seed) throws Exception {
        Store.clear();
        Store.load((Map<String, Object>) seed.getOrDefault("store", Map.of()));
        Map<String, Map<String, Object>> cache = (Map<String, Map<String, Object>>) seed.getOrDefault("cache", Map.of());
        cache.forEach((region, entries) -> entries.forEach((k, v) -> AppCache.get(region).put(k, v)));
        Map<String, Object> args = (Map<String, Object>) seed.getOrDefault("args", Map.of());
        Object result;
        switch (job) {
            case "acc": {
                // JOB acc: each accumulator of args placed in its cycle around the task's start/end dates
                List<AccumulatorInfo> accs = accumulators(args);
                for (AccumulatorInfo acc : accs) {
                    AccCycleDateHelper.setCycleDate(acc,
                            AccCycleDateHelper.getBsedStrategyDate(acc.getBsedStrategy(),
                                    DynamicObject.toDate(args.get("startDate")),
                                    DynamicObject.toDate(args.get("endDate"))));
                }
                result = accs;
                break;
            }
            case "formula": {
                // JOB formula: the stored formulas assembled for the period, then widened by the accumulators of args
                TaxCalContext ctx = new TaxCalContext("itc");
                Store.rows("sitbs_taxitem").forEach(row -> ctx.getItemEntityMap().put(row.getLong("id"),
                        new TaxItemEntity(row)));
                accumulators(args).forEach(acc -> ctx.getAccInfoMap().put(acc.getId(), acc));
                Map<String, Object> period = (Map<String, Object>) args.get("period");
                DateRange range = new DateRange(
                        DynamicObject.toDate(period.get("from")),
                        DynamicObject.toDate(period.get("to")));
                List<DynamicObject> formulas = Store.rows("sitbs_taxcalformula");
                Map<Long, Long> rounds = TaxCalFormulaServiceHelper.queryItemInfo(
                        formulas.stream().map(row -> row.getLong("resultitem.id")).collect(Collectors.toSet()));
                for (DynamicObject row : formulas) {
                    TaxCalFormulaEntity entity = new TaxCalFormulaEntity();
                    TaxCalFormulaServiceHelper.assembleCalFormulaVO(row, entity, ctx, range, rounds);
                    ctx.formulaEntityMap().put(row.getLong("id"), entity);
                }
                TaxCalFormulaServiceHelper.addAccMemberItemToFormula(ctx);
                Map<String, Object> assembled = new LinkedHashMap<>();
                assembled.put("success", ctx.isSuccess());
                assembled.put("message", ctx.getMessage());
                assembled.put("formulas", ctx.formulaEntityMap());
                result = assembled;
                break;
            }
            // JOB social-cal
            // JOB social-save
            // JOB base-cal
            // JOB dcl
            // JOB tax
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", result);
        out.put("rows", Store.writtenRows());
        return out;
    }

    // JOB acc / formula: accumulators (with members) given in args, dates as yyyy-MM-dd
    private static List<AccumulatorInfo> accumulators(Map<String, Object> args) {
        return new ObjectMapper().setDateFormat(new SimpleDateFormat("yyyy-MM-dd")).convertValue(
                args.getOrDefault("accumulators", List.of()),
                new TypeReference<List<AccumulatorInfo>>() { });
    }
}
