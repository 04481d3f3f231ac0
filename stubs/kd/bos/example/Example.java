// Stand-in for the host platform: loads a seed into the store, runs one job as the host would and prints the result.
package kd.bos.example;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.ItcTaxCalAppServiceImpl;
import kd.sit.itc.business.ItcTaxReportAppServiceImpl;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.service.app.SitCsSitBsServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Store;
import kd.bos.entity.EntityType;
import kd.bos.entity.cache.AppCache;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalParam;
import kd.sdk.sit.itc.business.tax.acc.AccumulatorInfo;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.accumulator.AccCycleDateHelper;
import kd.sit.sitcs.business.formula.TaxCalFormulaServiceHelper;
import kd.sit.sitcs.business.mq.BatchSocialCalDataSaveConsumer;
import kd.sit.sitcs.business.sinsur.cal.CalMultiThreadService;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.business.sinsur.dcl.service.DclService;
import kd.sit.sitcs.business.sinsur.thread.BaseCalThread;

/**
 * Clears the store, seeds it and the cache regions from a JSON seed, and sets the current user; it
 * then runs the named job and returns its result with the rows written to the store. Each job
 * builds its inputs from the seed's args: accumulators and dates through Jackson, social batches
 * as base64 payloads put in the app cache, and tax runs through a context loaded from stored rows.
 * Tax stages run in the listed order on one shared context and unit map, so a stage that drops
 * failed units narrows every later stage. An unknown job or tax stage throws
 * IllegalArgumentException.
 */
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
        cache.forEach((region, entries) -> entries.forEach((k, v) -> AppCache.get(region).put(k, Store.seedValue(v))));
        Map<String, Object> args = (Map<String, Object>) seed.getOrDefault("args", Map.of());
        RequestContext.get().setCurrUserId(((Number) args.getOrDefault("userId", 0)).longValue());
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
            case "social-cal": {
                // JOB social-cal: each batch of args cached as the task dispatcher caches it, with the payers' pre-calculation configs under its task id, then calculated
                ObjectMapper mapper = new ObjectMapper().setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
                String recordId = (String) args.get("recordId");
                ArrayList<PreCalCfgDTO> preCalCfgs = mapper.convertValue(args.get("configs"), new TypeReference<ArrayList<PreCalCfgDTO>>() { });
                List<String> batchIds = new ArrayList<>();
                for (Map<String, Object> batchArgs : (List<Map<String, Object>>) args.get("batches")) {
                    CalTaskBatchDTO batch = mapper.convertValue(batchArgs.get("batch"), CalTaskBatchDTO.class);
                    String batchId = (String) batchArgs.get("batchId");
                    AppCache.get(recordId).put(String.valueOf(batch.getSocialTaskId()), SerializationUtils.serializeToBase64(preCalCfgs));
                    AppCache.get(recordId).put(batchId, SerializationUtils.serializeToBase64(batch));
                    new CalMultiThreadService(recordId, batchId).cal();
                    batchIds.add(batchId);
                }
                result = batchIds;
                break;
            }
            case "social-save": {
                // JOB social-save: the batch of args cached under its key in the record's region as the calculation leaves it,
                // then the save message delivered to the consumer under the user of args
                String recordId = (String) args.get("recordId");
                ArrayList<SocialDetailDTO> details = new ObjectMapper().convertValue(args.get("details"), new TypeReference<ArrayList<SocialDetailDTO>>() { });
                AppCache.get(recordId).put((String) args.get("cacheSaveKey"), SerializationUtils.serializeToBase64(details));
                Map<String, Object> msg = new HashMap<>(args);
                msg.remove("details");
                BatchSocialCalDataSaveConsumer.consume(msg);
                result = AppCache.get(recordId).get("CalTaskProgress_" + recordId, CalTaskProgressInfoDTO.class);
                break;
            }
            case "base-cal": {
                // JOB base-cal: one batch of files computed on a pool thread by the stored rule and the formulas of args;
                // a file edit returns the bases instead of saving them
                BaseCalParam param = new BaseCalParam();
                param.setRecordId(args.get("recordId") == null ? null : ((Number) args.get("recordId")).longValue());
                param.setSinsurstdId(((Number) args.get("sinsurstdId")).longValue());
                param.setCaltype((String) args.get("caltype"));
                param.setBsed(DynamicObject.toDate(args.get("bsed")));
                param.setFileEdit((Boolean) args.get("fileEdit"));
                param.setRule(new HRBaseServiceHelper("sitbs_basecalrule").loadSingle(args.get("ruleId")));
                param.setSinsurtypeIds((List<Long>) Store.seedValue(args.get("sinsurtypeIds")));
                Map<Long, BaseCalFormulaEntity> formulaMap = new HashMap<>();
                ((List<Map<String, Object>>) args.get("formulas")).forEach(f -> formulaMap.put(((Number) f.get("id")).longValue(), baseCalFormula(f)));
                param.setFormulaMap(formulaMap);
                List<Long> fileIds = new ArrayList<>();
                ((List<Number>) args.get("fileIds")).forEach(id -> fileIds.add(id.longValue()));
                BaseCalThread thread = new BaseCalThread(RequestContext.get(), param, fileIds);
                ExecutorService pool = Executors.newSingleThreadExecutor();
                try {
                    result = Boolean.TRUE.equals(param.getFileEdit()) ? pool.submit(thread::excute).get() : pool.submit(thread).get();
                } finally {
                    pool.shutdown();
                }
                break;
            }
            case "dcl":
                // JOB dcl: one batch of a declaration record's files
                result = dclBatch(args);
                break;
            case "tax": {
                // JOB tax: the loading app registers the itc services; the host builds the run from args and runs its stages in order
                BizServiceFactory.register(new ItcTaxCalAppServiceImpl());
                BizServiceFactory.register(new ItcTaxReportAppServiceImpl());
                BizServiceFactory.register(new SitCsSitBsServiceImpl());
                TaxCalContext ctx = taxContext(args);
                Long taskId = ((Number) args.get("taskId")).longValue();
                Map<String, TaxCalUnit> team = new LinkedHashMap<>();
                ctx.dataKeyOfTaskMap().getOrDefault(taskId, List.of()).forEach(key -> team.put(key, ctx.bizDataOf(key)));
                Map<String, Object> out = new LinkedHashMap<>();
                for (String stage : (List<String>) args.get("stages")) {
                    out.put(stage, taxStage(stage, TaxCalAppService.lookUpTaxCalAppService("itc"), ctx, ctx.getTaskById(taskId), team, args));
                }
                out.put("units", new ArrayList<>(team.keySet()));
                Map<String, String> failures = new LinkedHashMap<>();
                ctx.computeBizMsgIfAbsent(0).forEach((key, msg) -> failures.put(key, msg.toString()));
                out.put("failures", failures);
                out.put("success", ctx.isSuccess());
                out.put("message", ctx.getMessage());
                result = out;
                break;
            }
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", result);
        out.put("rows", Store.writtenRows());
        return out;
    }

    // JOB dcl: one batch of a declaration record's files, run by the host as a declaration type that builds a record
    // for every file of the batch, with a type entry per insured welfare type; returns the run's cached progress
    @SuppressWarnings("unchecked")
    public static CalTaskProgressInfoDTO dclBatch(Map<String, Object> args) {
        Map<String, Object> record = new HashMap<>((Map<String, Object>) args.get("record"));
        record.replaceAll((k, v) -> k.endsWith("Date") ? DynamicObject.toDate(v) : v);
        DclRecordCalDTO dclRecord = new ObjectMapper().convertValue(record, DclRecordCalDTO.class);
        List<Long> fileBoIds = new ArrayList<>();
        ((List<Number>) args.get("fileBoIds")).forEach(id -> fileBoIds.add(id.longValue()));
        Table<Long, Long, Long> itemTable = HashBasedTable.create();
        ((List<List<Number>>) args.get("itemTable")).forEach(c -> itemTable.put(c.get(0).longValue(), c.get(1).longValue(), c.get(2).longValue()));
        String cacheKey = (String) args.get("cacheKey");
        String typeProp = (String) args.get("dclTypeProp");
        new DclService(cacheKey, (String) args.get("batchId"), dclRecord, fileBoIds, itemTable) {
            @Override
            public void filterFileBoIds() {
                modifyFileBoIds.addAll(this.fileBoIds);
            }

            @Override
            protected void genTypeEntryColl(EntityType type, Long fileId, DynamicObjectCollection entries) {
                initTypeEntry(type, entries, new TreeSet<>(currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileId, Map.of()).keySet()), typeProp);
            }
        }.execute();
        return AppCache.get(cacheKey).get("DclRecordProgress_" + cacheKey, CalTaskProgressInfoDTO.class);
    }

    // JOB acc / formula: accumulators (with members) given in args, dates as yyyy-MM-dd
    private static List<AccumulatorInfo> accumulators(Map<String, Object> args) {
        return new ObjectMapper().setDateFormat(new SimpleDateFormat("yyyy-MM-dd")).convertValue(
                args.getOrDefault("accumulators", List.of()),
                new TypeReference<List<AccumulatorInfo>>() { });
    }

    // JOB base-cal: a base formula of args; the unique codes its execute code reads are its dependencies, and every
    // code it names is an item of scale 2
    private static BaseCalFormulaEntity baseCalFormula(Map<String, Object> args) {
        FormulaVO formula = new FormulaVO();
        formula.setName((String) args.get("name"));
        formula.setExecuteCode((String) args.get("executeCode"));
        BaseCalFormulaEntity entity = new BaseCalFormulaEntity();
        entity.setCalFormula(formula);
        entity.setSinsurtTypeId(((Number) args.get("sinsurtTypeId")).longValue());
        entity.setResultItemId(((Number) args.get("resultItemId")).longValue());
        entity.setFunctionVOList(new ArrayList<>());
        entity.setDependentMap(new HashMap<>());
        entity.setUniqueCodeCalItemMap(new HashMap<>());
        Matcher code = Pattern.compile("\\b([A-Z]+)_(\\w+)").matcher(formula.getExecuteCode());
        while (code.find()) {
            CalItemVO item = new CalItemVO();
            item.setUniqueCode(code.group());
            item.setScale(2);
            item.setRoundingMode(RoundingMode.HALF_UP);
            entity.getUniqueCodeCalItemMap().put(code.group(), item);
            if (!code.group().equals("II_" + entity.getResultItemId())) {
                entity.getDependentMap().computeIfAbsent(code.group(1), k -> new HashSet<>()).add(code.group(2));
            }
        }
        return entity;
    }

    // JOB tax: the run as the calculation host builds it (task row bound, each unit with its period basic and tax data)
    @SuppressWarnings("unchecked")
    private static TaxCalContext taxContext(Map<String, Object> args) {
        TaxCalContext ctx = new TaxCalContext("itc");
        Map<String, Object> period = (Map<String, Object>) args.get("period");
        ctx.setTaxPeriod(new DateRange(DynamicObject.toDate(period.get("from")), DynamicObject.toDate(period.get("to"))));
        ctx.setOperateKey((String) args.get("operateKey"));
        ctx.setCancelOp(Boolean.TRUE.equals(args.get("cancelOp")));
        ctx.setSkipCalSeqValidate(Boolean.TRUE.equals(args.get("skipCalSeqValidate")));
        ctx.setFailFast(Boolean.TRUE.equals(args.get("failFast")));
        ctx.setValidate(Boolean.TRUE.equals(args.get("validate")));
        ctx.setSrcType(args.get("srcType"));
        ctx.setPayDate(DynamicObject.toDate(args.get("payDate")));
        ctx.setCountry((Long) Store.seedValue(args.get("country")));
        ctx.setRawTaskId((Long) Store.seedValue(args.get("rawTaskId")));
        ctx.setExtraParams((Map<String, Object>) args.get("extraParams"));
        Long taskId = ((Number) args.get("taskId")).longValue();
        DynamicObject taskRow = Store.find("itc_taxtask", taskId);
        if (taskRow != null) {
            TaxTaskEntity task = new TaxTaskEntity();
            task.taxTask(taskRow);
            ctx.addTask(task);
            ctx.getItemEntityMap().putAll(task.getTaxItemMap());
        }
        ((Map<String, List<Object>>) args.getOrDefault("formulas", Map.of())).forEach((id, accIds) -> {
            TaxCalFormulaEntity formula = new TaxCalFormulaEntity();
            formula.computeDependentMapIfAbsent(2).put("AC", accIds.stream().map(String::valueOf).collect(Collectors.toSet()));
            ctx.formulaEntityMap().put(Long.valueOf(id), formula);
        });
        for (Map<String, Object> spec : (List<Map<String, Object>>) args.get("units")) {
            TaxCalUnit unit = new TaxCalUnit((String) spec.get("key"), ((Number) spec.get("file")).longValue(),
                    ((Number) spec.get("unit")).longValue(), ((Number) spec.get("org")).longValue());
            DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("id", new QFilter[]{
                    new QFilter("taxfile.boid", "=", unit.getTaxFileId()), new QFilter("yearmonth", "=", ctx.yearMonth())});
            if (basics.length > 0) {
                unit.setTaxDataBasic(basics[0]);
                for (DynamicObject row : new HRBaseServiceHelper("itc_taxdata").query("id", new QFilter[]{
                        new QFilter("taxdatabasic.id", "=", basics[0].getLong("id")), new QFilter("status", "!=", "E")})) {
                    unit.getTaxData().addCategoryData(row);
                }
            }
            ((Map<String, List<Object>>) args.getOrDefault("prepareData", Map.of())).getOrDefault(unit.getSrcDataKey(), List.of())
                    .forEach(id -> unit.addPrepareData(Store.find("itc_taxrawdata", id)));
            ctx.addCalUnit(taskId, unit);
        }
        return ctx;
    }

    // JOB tax: one stage called as the host calls it; the value shown is what the stage returns or leaves on the run
    @SuppressWarnings("unchecked")
    private static Object taxStage(String stage, TaxCalAppService service, TaxCalContext ctx, TaxTaskEntity task,
            Map<String, TaxCalUnit> team, Map<String, Object> args) {
        List<String> keys = (List<String>) args.get("srcDataKeys");
        switch (stage) {
            case "validateSrcDataForCal": {
                boolean ok = service.validateSrcDataForCal(ctx, ((Number) args.get("taskId")).longValue(), false, false,
                        ctx.failFast(), keys);
                team.keySet().removeIf(ctx::isBizFail);
                return ok;
            }
            case "confirmFileVersion": {
                service.confirmFileVersion(ctx, task, team);
                Map<String, Object> basics = new LinkedHashMap<>();
                team.forEach((key, unit) -> basics.put(key, unit.getTaxData().getBasicData().getLong("id") + "/"
                        + unit.getTaxData().getBasicData().getString("status")));
                return basics;
            }
            case "validateFileInfo":
                service.validateFileInfo(ctx, task, team);
                return new ArrayList<>(team.keySet());
            case "validateDataInfo":
                service.validateDataInfo(ctx, task, team);
                return new ArrayList<>(team.keySet());
            case "queryRawDataBasicBySrcDataKey":
                return service.queryRawDataBasicBySrcDataKey(ctx, keys).stream().map(row -> row.getString("rawdatakey"))
                        .collect(Collectors.toList());
            case "queryRawDataBasicSetByOperateKey":
                return rawKeys(service.queryRawDataBasicSetByOperateKey("id,rawdatakey", ctx.getTaxPeriod().getFrom(),
                        ctx.getOperateKey()));
            case "queryRawDataBasicSetBySrcDataKey":
                return rawKeys(service.queryRawDataBasicSetBySrcDataKey("id,rawdatakey", ctx.getTaxPeriod().getFrom(), keys));
            case "markSrcDataToDel":
                service.markSrcDataToDel(ctx, task.getId());
                return null;
            case "updateReportTerminate":
                return service.updateReportTerminate(ctx.getOperateKey()) && ctx.isTerminated();
            case "updateReportSrcReceiveComplete":
                service.updateReportSrcReceiveComplete(ctx.getOperateKey());
                return null;
            case "updateTaskRefNum":
                service.updateTaskRefNum(ctx);
                return null;
            case "recoveryFromCache": {
                AppCache.get("sitcs").put("ctx", SerializationUtils.serializeToBase64(ctx));
                TaxCalContext restored = SerializationUtils.deSerializeFromBase64(AppCache.get("sitcs").get("ctx", String.class));
                service.recoveryFromCache(restored);
                TaxTaskEntity again = restored.getTaskById(task.getId());
                return again.taxTask().getString("number") + ":" + again.getTaxItemMap().entrySet().stream()
                        .allMatch(e -> e.getValue() == restored.getItemEntityMap().get(e.getKey()));
            }
            case "assembleCalFormula":
                service.assembleCalFormula(ctx);
                return ctx.formulaEntityMap().values().stream().map(TaxCalFormulaEntity::getDependentMap)
                        .collect(Collectors.toList());
            default:
                return taxCalStage(stage, service, ctx, task, team, args);
        }
    }

    // JOB tax: the raw-data keys of a data set
    private static List<String> rawKeys(DataSet dataSet) {
        List<String> keys = new ArrayList<>();
        dataSet.forEach(row -> keys.add((String) row.get("rawdatakey")));
        return keys;
    }

    // JOB tax (calculation half): "loadRawData" is the host's own step (the push of args, the run's currencies, rates,
    // referral record and termination request, the live raw data of each unit's file); the others call one stage
    @SuppressWarnings("unchecked")
    private static Object taxCalStage(String stage, TaxCalAppService service, TaxCalContext ctx, TaxTaskEntity task,
            Map<String, TaxCalUnit> team, Map<String, Object> args) {
        switch (stage) {
            case "loadRawData": {
                ctx.setCurrency(((Number) args.getOrDefault("currency", 1)).longValue());
                ctx.setRawCurrency(((Number) args.getOrDefault("rawCurrency", 1)).longValue());
                ctx.setNeedRateExchange(!ctx.getCurrency().getId().equals(ctx.getRawCurrency().getId()));
                ((Map<String, List<Object>>) args.getOrDefault("rates", Map.of())).forEach((cur, rate) -> task
                        .getExchangeRateInfoMap().put(Long.valueOf(cur), new ExchangeRateInfo(new BigDecimal(
                                String.valueOf(rate.get(0))), (Boolean) rate.get(1))));
                ctx.setFixParam("referOpId", args.get("referOpId"));
                ctx.setTerminated(Boolean.TRUE.equals(args.get("terminated")));
                Map<String, List<Map<String, Object>>> pushes = (Map<String, List<Map<String, Object>>>) args
                        .getOrDefault("pushes", Map.of());
                Map<String, Map<String, Object>> extras = (Map<String, Map<String, Object>>) args
                        .getOrDefault("extras", Map.of());
                Map<String, Object> loaded = new LinkedHashMap<>();
                team.forEach((key, unit) -> {
                    if (pushes.containsKey(key)) {
                        List<Map<String, Object>> items = new ArrayList<>();
                        pushes.get(key).forEach(p -> items.add(new HashMap<>(Map.of(
                                "taxCategoryId", ((Number) p.get("cat")).longValue(),
                                "taxItemId", ((Number) p.get("item")).longValue(),
                                "itemValue", String.valueOf(p.get("value")), "dataDirect", p.get("direct")))));
                        Map<String, Object> srcData = new HashMap<>(Map.of("items", items));
                        if (extras.containsKey(key)) {
                            srcData.put("#extra#", new HashMap<>(extras.get(key)));
                        }
                        unit.setSrcData(srcData);
                    }
                    List<Long> basicIds = new ArrayList<>();
                    for (DynamicObject basic : new HRBaseServiceHelper("itc_taxrawdatabasic").query("id", new QFilter[]{
                            new QFilter("taxfile.boid", "=", unit.getTaxFileId()),
                            new QFilter("yearmonth", "=", task.yearMonth()), new QFilter("status", "!=", "E")})) {
                        unit.addTaxRawDataBasic(basic);
                        basicIds.add(basic.getLong("id"));
                    }
                    for (DynamicObject raw : new HRBaseServiceHelper("itc_taxrawdata").query("id", new QFilter[]{
                            new QFilter("taxdatabasic.id", "in", basicIds), new QFilter("status", "!=", "E")})) {
                        unit.addTaxRawData(raw);
                    }
                    loaded.put(key, new ArrayList<>(unit.getTaxRawDataMap().keySet()));
                });
                return loaded;
            }
            case "mergeParamToRawData":
                service.mergeParamToRawData(ctx, task, team);
                return taxRows(team, true);
            case "mergeParamToRawDataOfTask":
                service.mergeParamToRawData(ctx, task.getId());
                return taxRows(team, true);
            case "mergeRawDataToTaxData":
                service.mergeRawDataToTaxData(ctx, task, team);
                return taxRows(team, false);
            case "mergeResultToTaxData":
                ((Map<String, Map<String, Map<String, Object>>>) args.get("results")).forEach((key, cats) ->
                        cats.forEach((cat, values) -> {
                            Map<String, CalResultVO> sums = new LinkedHashMap<>();
                            values.forEach((code, value) -> {
                                sums.put(code, new CalResultVO());
                                sums.get(code).setCalResultValue(value instanceof Number ? new BigDecimal(String.valueOf(value)) : value);
                            });
                            service.mergeResultToTaxData(ctx, sums, team.get(key).getTaxData(), Long.valueOf(cat));
                        }));
                return taxRows(team, false);
            case "mergeResultToAcc": {
                // per unit: [category, accumulator id, existing result id or 0, total, current]; each run adds a detail
                Map<String, Object> accs = new LinkedHashMap<>();
                ((Map<String, List<List<Number>>>) args.get("acc")).forEach((key, rows) -> {
                    TaxCalUnit unit = team.get(key);
                    Map<Long, Map<String, AddSumVO>> sums = new HashMap<>();
                    Map<String, DynamicObject> results = new HashMap<>();
                    Map<String, DynamicObject> details = new HashMap<>();
                    for (List<Number> row : rows) {
                        String code = "AC_" + row.get(1);
                        AddSumVO sum = new AddSumVO(new BigDecimal(String.valueOf(row.get(3))),
                                new BigDecimal(String.valueOf(row.get(4))));
                        sums.computeIfAbsent(row.get(0).longValue(), k -> new HashMap<>()).put(code, sum);
                        DynamicObject result = new HRBaseServiceHelper("itc_accresult").loadSingle(row.get(2));
                        if (result == null) {
                            result = new HRBaseServiceHelper("itc_accresult").generateEmptyDynamicObject();
                            result.set("accumulator", row.get(1));
                            result.set("taxfile", unit.getTaxData().getBasicProp("taxfile"));
                        }
                        results.put(code, result);
                        details.put(code, new HRBaseServiceHelper("itc_accdetail").generateEmptyDynamicObject());
                    }
                    sums.values().forEach(catSums -> service.mergeResultToAcc(catSums, results, details));
                    results.forEach((code, result) -> accs.put(key + "/" + code,
                            result.get("resultvalue") + "/" + details.get(code).get("currentvalue")));
                    unit.setExtraParam("AC", sums);
                    unit.setExtraParam("AC_RESULT", results);
                    unit.setExtraParam("AC_DETAIL", details);
                });
                return accs;
            }
            case "splitTaxDataToSrc": {
                BatchResult<TaxCalUnit> batch = new BatchResult<>(team.values().stream()
                        .filter(unit -> !ctx.isBizFail(unit.getSrcDataKey())).collect(Collectors.toList()));
                service.splitTaxDataToSrc(ctx, task, batch);
                batch.getFailResultOriginal().forEach(fail -> ctx.doBizFailByDataKey(fail.getData().getSrcDataKey(),
                        CalFailTypeEnum.CAL_FORMULA_FAIL, fail.getMessage()));
                return taxRows(team, true);
            }
            case "initOpRecord": {
                service.initOpRecord(ctx, task, team);
                Map<String, Object> stamps = new LinkedHashMap<>();
                team.forEach((key, unit) -> stamps.put(key, unit.getTaxData().getBasicProp("calstatus") + "/"
                        + unit.getTaxData().getBasicProp("caltimes") + "/" + (unit.getTaxData().getBasicProp("caldate") != null)));
                return stamps;
            }
            case "saveTaxCalData":
                try {
                    service.saveTaxCalData(ctx, task, team);
                    return "saved";
                } catch (KDBizException e) {
                    return e.getMessage();
                }
            default:
                throw new IllegalArgumentException("unknown tax stage " + stage);
        }
    }

    // JOB tax: per unit, the category rows of its raw data (per push) or of its tax data, as "category/status" -> item -> value
    private static Map<String, Object> taxRows(Map<String, TaxCalUnit> team, boolean raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        team.forEach((key, unit) -> {
            List<TaxDataWrapper> wrappers = raw ? new ArrayList<>(unit.getTaxRawDataMap().values())
                    : unit.getTaxData() == null ? List.of() : List.of(unit.getTaxData());
            for (TaxDataWrapper wrapper : wrappers) {
                Map<String, Object> cats = new LinkedHashMap<>();
                wrapper.getCategoryData().forEach((cat, row) -> {
                    Map<Long, Object> items = new LinkedHashMap<>();
                    row.getDynamicObjectCollection("entryentity").forEach(item -> items.put(item.getLong("taxitem"),
                            item.get("calvalue")));
                    cats.put(cat + "/" + row.getString("status") + "/" + row.getLong(raw ? "taxdata" : "id"), items);
                });
                out.put(raw ? key + "/" + wrapper.getBasicProp("rawdatakey") + "/" + wrapper.getBasicProp("status") : key, cats);
            }
        });
        return out;
    }
}
