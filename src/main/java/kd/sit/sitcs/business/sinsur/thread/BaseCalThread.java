/*
 * Computes social insurance contribution bases for a batch of insurance files and either returns
 * them to the caller or saves them back to the files. excute loads the files, locks their persons
 * unless it is in file-edit mode, and groups the files by insurance standard through
 * getStdAndFileInfo. For each group it gathers the rule's formulas, fetches and checks the data
 * they depend on, runs the formula engine and either returns the results or saves them. Every
 * per-file failure lands in errMap, which the finally block reads to update the record counts and
 * write one detail row per file before it releases the locks. The instance maps are filled by
 * excute and never cleared, so each call builds on what earlier calls left behind.
 */
package kd.sit.sitcs.business.sinsur.thread;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalParam;
import kd.sdk.sit.hcsi.service.sinsurfilebase.SinSurFileBaseHelper;
import kd.sdk.sit.sitbp.service.spi.SInsurCalItemUniCodeResolver;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.basecal.BaseCalMutexUtils;
import kd.sit.sitbp.common.cal.impl.unicode.insurance.SInsurItemUniCodeResolver;
import kd.sit.sitbp.common.enums.BaseCalTypeEnum;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Runnable wrapper whose fields hold one batch's state; every helper method reads or writes these
 * shared maps rather than passing results back.
 */
public class BaseCalThread implements Runnable {
    /**
     * The logger is obtained under BaseCalHelper's class, so entries from this thread appear under
     * that logger name.
     */
    private static final Log log = LogFactory.getLog(BaseCalHelper.class);
    private RequestContext context;
    private BaseCalParam param;
    /**
     * File id to the standard the file references at the base effective date; filled only for
     * CHANGE_BASE and left null otherwise, which insertDetails and checkFetchItem rely on to tell
     * the modes apart.
     */
    private Map<Long, Long> sinsurFileAndRefStdMap = null;
    /**
     * Standard id to the insurance type ids that standard covers at the base effective date; a
     * missing key means no valid standard version was found.
     */
    private Map<Long, Set<Long>> stdInsurTypeMap = null;
    /**
     * Standard id to the ids of the files to be computed under that standard; its entries drive
     * the outer loop in excute, one calculation pass per standard.
     */
    private Map<Long, List<Long>> stdFileMap = new HashMap<>(16);
    /**
     * File id to failure message; once a file is here it is dropped from the engine call and from
     * saving, counted as failed and written with status "0". A later put for the same file
     * replaces the earlier message.
     */
    private Map<Long, String> errMap = new HashMap<Long, String>(16);
    /**
     * Messages about dependency values that were found empty; an entry here does not fail the file
     * by itself and is only used by cal to enrich the message when the engine fails for that file.
     */
    private Map<Long, String> fetchEmptyErrMap = new HashMap<Long, String>(16);
    private List<Long> fileIds;

    public BaseCalThread(RequestContext context, BaseCalParam param, List<Long> fileIds) {
        super();
        this.context = context;
        this.param = param;
        this.fileIds = fileIds;
    }

    @Override
    public void run() {
        excute();
    }

    /**
     * Returns null in the normal mode; in file-edit mode it returns after the first standard
     * group, with either an "errMsg" entry or the computed bases under "data" together with "bsed"
     * and "calType".
     */
    public Map<String, Object> excute() {
        // 给子线程上下文赋值
        RequestContext.copyAndSet(this.context);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Loads every file of the batch once; the groups below are filtered from this collection,
        // and insertDetails uses it to write one detail row per file.
        DynamicObjectCollection files = helper.queryOriginalCollection(
            "id,number,person.id,employee.id,welfarepayer.id,welfarepayer.placeofwelfare.id,status,personindexid",
            new QFilter("id", "in", this.fileIds).toArray());
        // Stays null in file-edit mode, and the finally block passes it to deleteCalMutexData as
        // it is.
        Collection<Long> lockPersonIndexids = null;
        // A null fileEdit flag counts as false, so the persons are locked for every run that is
        // not a file edit, and locking problems are reported through errMap.
        if(param.getFileEdit() == null || !param.getFileEdit()){
            // 锁定计算的自然人
            lockPersonIndexids = BaseCalMutexUtils.addCalMutexData(files, errMap,
                "cal", param.getRecordId());
        }
        // 获取档案参保标准
        getStdAndFileInfo();
        try {
            // Each standard group is computed on its own: an exception marks only that group's
            // files as failed, and the loop moves on to the next group.
            for (Map.Entry<Long, List<Long>> entry : stdFileMap.entrySet()) {
                Long stdId = entry.getKey();
                List<Long> fileIds = entry.getValue();
                // Narrows the loaded files to this group by id; the local fileIds list here hides
                // the field of the same name.
                DynamicObjectCollection subfiles =
                    files.stream().filter(file -> fileIds.contains(file.getLong("id")))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                try {
                    CalAllParamVO paramVO = new CalAllParamVO();
                    // The sizes are only capacity hints scaled from the number of formulas; they
                    // do not limit how many entries are stored.
                    Map<String, CalItemVO> calItemMap = Maps.newHashMapWithExpectedSize(param.getFormulaMap().size() * 8);
                    paramVO.setUniqueCodeCalItemMap(calItemMap);
                    List<FormulaVO> calFormulaList =
                        Lists.newArrayListWithExpectedSize(param.getFormulaMap().size());
                    List<FunctionVO> functionVOList = Lists
                        .newArrayListWithExpectedSize(param.getFormulaMap().size() * 4);
                    // Resolver key to the set of field codes that the selected formulas depend on,
                    // merged across all formulas so that each field is fetched once.
                    Map<String, Set<String>> dependMapCatRule = new HashMap<>(64);
                    // 获得数据源
                    DynamicObject rule = param.getRule();
                    DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                    Map<Long, DynamicObject> itemMap = new HashMap<>(entryentity.size());
                    List<BaseCalFormulaEntity> usedFormulas = new ArrayList<>(10);
                    // Fills every collection passed in with the formulas that belong to this
                    // standard, so the empty check below sees only the usable formulas.
                    delFormula(calItemMap, calFormulaList, functionVOList, dependMapCatRule, entryentity, itemMap,
                        usedFormulas, stdId);
                    // When the caller restricted the insurance types, the message names those
                    // types, joined from their database names; otherwise a generic message is
                    // thrown. Both are caught below and fail the whole group.
                    if (usedFormulas.size() == 0) {
                        List<Long> sinsurtypeIds = param.getSinsurtypeIds();
                        if(!SITListUtil.isEmpty(sinsurtypeIds)){
                            String typeNameStr = getTypeNameStrFromDb(sinsurtypeIds);
                            throw new KDBizException(ResManager.loadKDString( "在基数生效日期时点，匹配到的基数计算规则版本中未维护“{0}”的计算公式。", "BaseCalThread_7", "sit-sitcs-business", typeNameStr));
                        }
                        throw new KDBizException(
                            ResManager.loadKDString("无可计算的险种项目。", "BaseCalThread_2", "sit-sitcs-business"));
                    }
                    // 获取公式依赖的数据，并校验数据
                    List<String> paramIds = fileIds.stream().map(String::valueOf).collect(Collectors.toList());
                    // The returned map holds per-file fetch errors keyed by unique code; the
                    // fetched values themselves are stored in paramVO's parameter map.
                    Map<Long, Map<String, String>> fetchErrMap =
                        fetchDependData(subfiles, paramVO, dependMapCatRule);
                    if (BaseCalTypeEnum.ADD_OR_CHANGE_STD.getCode().equals(param.getCaltype())) {
                        // 新增或变更参保单位引用的参保标准时，需要校验档案是否维护了该参保标准
                        checkStd(subfiles, paramIds, stdId);
                    }
                    // Runs after fetchDependData because it reads both the fetched values and the
                    // fetch errors.
                    checkFetchItem(usedFormulas, paramIds, paramVO.getParamIdToParamMap(), fetchErrMap);
                    // 获得计算结果
                    Map<Long, Map<String, CalResultVO>> resultMap = new HashMap<>(subfiles.size());
                    // The engine instance is shared, so the compiled class named "cal1" is cleared
                    // in finally; otherwise it would stay alive into the next group or the next
                    // thread.
                    DefaultHRMPCalcService service = DefaultHRMPCalcService.getInstance();
                    try {
                        cal(paramVO, calFormulaList, functionVOList, paramIds, resultMap, service);
                    } catch (Exception e) {
                        log.error(e);
                        String message = ResManager.loadKDString( "计算公式引擎异常{0}", "LocalCalTaxCalTask_5", "sit-sitcs-business", e.getMessage());
                        throw new KDBizException(message);
                    } finally {
                        service.clear("cal1");
                    }
                    // File-edit mode returns after the first group. If errMap has several entries,
                    // each put replaces the last one, so only the message visited last is kept
                    // under "errMsg".
                    if (param.getFileEdit() != null && param.getFileEdit()){
                        Map<String, Object> result = new HashMap<>();
                        if(errMap.size() > 0) {
                            errMap.forEach((fileId,errMsg)->{
                                result.put("errMsg", errMsg);
                            });
                            return result;
                        }
                        // 档案监听变更基数
                        // 将基数结果返回
                        result.put("data",getBaseResultFromCalResult(subfiles, itemMap, usedFormulas, resultMap));
                        result.put("bsed",param.getBsed());
                        result.put("calType",param.getCaltype());
                        return result;
                    }
                    // Only the normal mode reaches this point; files that already have errors are
                    // skipped inside delBase.
                    delBase(subfiles, itemMap, usedFormulas, resultMap, stdId);
                } catch (Throwable e) {
                    log.error("计算报错：", e);
                    // 错误处理
                    String message = e.getMessage();
                    if (SITStringUtils.isEmpty(message)) {
                        message = e.toString();
                    }
                    for (Long fileId : fileIds) {
                        errMap.put(fileId, message);
                    }
                    if (param.getFileEdit() != null && param.getFileEdit()){
                        Map<String, Object> result = new HashMap<>();
                        errMap.forEach((fileId,errMsg)->{
                            result.put("errMsg", errMsg);
                        });
                        return result;
                    }
                } 
            }
            return null;
        }finally {
            // Uses the whole batch's fileIds field. For example, 10 files with 3 errMap entries
            // are recorded as 7 successes and 3 failures. This runs even after an early return in
            // file-edit mode.
            BaseCalHelper.updateCalRecord(param.getRecordId(), fileIds.size() - errMap.size(), errMap.size());
            // 插入计算明细
            insertDetails(files);
            // 释放掉GlobalParam
            GlobalParam.remove();
            // 删除数据库记录
            BaseCalMutexUtils.deleteCalMutexData(lockPersonIndexids);
        }
    }

    /**
     * Selects which of the rule's entries apply to this standard and loads their formulas,
     * functions, dependencies and result items into the engine inputs. A missing formula version
     * throws and fails the whole group.
     */
    private void delFormula(Map<String, CalItemVO> calItemMap, List<FormulaVO> calFormulaList,
        List<FunctionVO> functionVOList, Map<String, Set<String>> dependMapCatRule,
        DynamicObjectCollection entryentity, Map<Long, DynamicObject> itemMap,
        List<BaseCalFormulaEntity> usedFormulas, Long stdId) {
        for (DynamicObject entry : entryentity) {
            Long formulaId = entry.getLong("calformula.id");
            BaseCalFormulaEntity formula = param.getFormulaMap().get(formulaId);
            if (formula == null) {
                throw new KDBizException("not find formula version!");
            }
            Long sinsurtTypeId = formula.getSinsurtTypeId();
            List<Long> sinsurtypeIds = param.getSinsurtypeIds();
            // When the caller gave no type list, every type passes this filter; only the
            // standard's type set below then limits the selection.
            if(!SITListUtil.isEmpty(sinsurtypeIds) && !sinsurtypeIds.contains(sinsurtTypeId)){
                continue;
            }
            // 如果档案参保标准没维护当前险种，则跳过当前险种计算
            Set<Long> stdSinsurtypeIds = stdInsurTypeMap.get(stdId);
            if (stdSinsurtypeIds != null && stdSinsurtypeIds.contains(sinsurtTypeId)) {
                usedFormulas.add(formula);
                // 将公式及函数放入线程参数
                calFormulaList.add(formula.getCalFormula());
                // 记录险种项目
                Long itemId = formula.getResultItemId();
                // Keyed by the formula's result item id; getBaseResultFromCalResult and the pack
                // methods later read insurancetypeattr.id from the stored item.
                itemMap.put(itemId, entry.getDynamicObject("insuritem"));
                // 自定义函数
                functionVOList.addAll(formula.getFunctionVOList());
                // 将计算公式的依赖取数项放入线程参数
                Map<String, Set<String>> dependentMap = formula.getDependentMap();
                if (!CollectionUtils.isEmpty(dependentMap)) {
                    // 若取数规则不为空,则将取数规则依赖项放入线程参数
                    dependentMap.forEach((k, v) -> {
                        if (!CollectionUtils.isEmpty(v)) {
                            Set<String> itemKeys = dependMapCatRule.computeIfAbsent(k, kt -> new HashSet<>(16));
                            itemKeys.addAll(v);
                        }
                    });
                }
                // 将计算公式依赖的其他列表计算公式放入线程参数
                calItemMap.putAll(formula.getUniqueCodeCalItemMap());
            }
        }
    }

    /**
     * 获得基数计算算结果
     * @param files
     * @param itemMap
     * @param usedFormulas
     * @param resultMap
     * @return
     */
    private Map<Long, Map<Long, BigDecimal>> getBaseResultFromCalResult(DynamicObjectCollection files,
                                                                        Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas, Map<Long, Map<String, CalResultVO>> resultMap){

        // Builds a map from welfare type id to (insurance type attribute id to computed base).
        // Files that have no result in resultMap are skipped.
        Map<Long, Map<Long, BigDecimal>> baseMap = new HashMap<>(16);
        for (DynamicObject file : files) {
            Map<String, CalResultVO> resultVO = resultMap.get(file.getLong("id"));
            if (resultVO == null) {
                continue;
            }
            // The map keys do not include the file, so every file writes over the same entries;
            // with a single file the map holds exactly that file's bases.
            for (BaseCalFormulaEntity formula : usedFormulas) {
                long itemId = formula.getResultItemId();
                DynamicObject item = itemMap.get(itemId);
                long welfareTypeId = formula.getSinsurtTypeId();
                SInsurItemUniCodeResolver resolver = new SInsurItemUniCodeResolver();
                // Engine results are keyed by the unique code that SInsurItemUniCodeResolver
                // builds from the item id, so the same resolver must be used to read them back.
                CalResultVO calResultVO = resultVO.get(resolver.uniCode(String.valueOf(itemId)));
                BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
                long attrId = item.getLong("insurancetypeattr.id");
                Map<Long, BigDecimal> attrValueMap =
                        baseMap.computeIfAbsent(welfareTypeId, o1 -> new HashMap<>(16));
                attrValueMap.put(attrId, calResultValue);
            }

        }

        return baseMap;

    }

    /**
     * 从数据库获取险种并拼接name
     *
     * @param sinsurtypeIds
     * @return
     */
    private String getTypeNameStrFromDb(List<Long> sinsurtypeIds) {
        HRBaseServiceHelper sinsurtypeHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        DynamicObjectCollection types = sinsurtypeHelper.queryOriginalCollection("id,name",new QFilter("id","in",sinsurtypeIds).toArray());
        // Names are joined with "、" in query order; for example, two types give "A、B". The result
        // is only used in the error message.
        return types.stream().map(o -> o.getString("name")).collect(Collectors.joining("、"));
    }

    /**
     * 新增或变更参保单位引用的参保标准时，需要校验档案是否维护了该参保标准
     * @param files
     * @param paramIds
     * @param stdId
     */
    private void checkStd(DynamicObjectCollection files, List<String> paramIds, Long stdId) {
        // 查询出参保单位
        List<Long> welfarepayerIds =
            files.stream().map(o1 -> o1.getLong("welfarepayer.id")).collect(Collectors.toList());
        // Welfare payer id to the set of standard ids linked to it at the base effective date.
        Map<Long, Set<Long>> companyStds = getCompanyStds(welfarepayerIds);
        // Loaded only so its name can go into the error message.
        DynamicObject sinsurStd = HRBaseServiceHelper.create("sitbs_sinsurstd").queryOne("name", stdId);
        for (DynamicObject file : files) {
            long welfarepayerId = file.getLong("welfarepayer.id");
            Set<Long> stds = companyStds.get(welfarepayerId);
            // A file passes only when its payer is linked to this group's standard; payers with no
            // link at all fail as well.
            if (stds != null && stds.contains(stdId)) {
                continue;
            }
            errMap.put(file.getLong("id"), ResManager.loadKDString( "在基数生效日期时点，该档案所在的参保单位未关联此参保标准“{0}”", "BaseCalThread_5", "sit-sitcs-business", sinsurStd.getString("name")));
        }
        // Removes the failed files from the engine's parameter list, so they are neither computed
        // nor saved.
        paramIds.removeIf(paramId -> errMap.containsKey(Long.valueOf(paramId)));
    }

    /**
     * 计算
     * @param paramVO
     * @param calFormulaList
     * @param functionVOList
     * @param paramIds
     * @param resultMap
     * @param service
     * @throws Exception
     */
    private void cal(CalAllParamVO paramVO, List<FormulaVO> calFormulaList, List<FunctionVO> functionVOList,
        List<String> paramIds, Map<Long, Map<String, CalResultVO>> resultMap,
        DefaultHRMPCalcService service) throws Exception {
        // 调用计算
        FormulaParse formulaClassImpl = service.createClassImpl("cal1", calFormulaList, functionVOList);
        // Runs the engine for paramIds only, so files removed by the checks are missing from the
        // result.
        Map<String, CalResultDetailVO> result = service.calc(formulaClassImpl, null, paramVO, paramIds);
        for (String paramId : paramIds) {
            Long fileId = Long.valueOf(paramId);
            CalResultDetailVO resultDetail = result.get(paramId);
            CalRecordVO calRecord = resultDetail.getCalRecord();
            // A successful file keeps its summed results keyed by unique code. A failed file gets
            // an error message that also carries its fetchEmptyErrMap note when there is one.
            if (calRecord.isSuccess()) {
                // 解析计算结果
                Map<String, CalResultVO> sumResultMap = resultDetail.getSumResultMap();
                resultMap.put(fileId, sumResultMap);
            } else {
                String errMsg = fetchEmptyErrMap.get(fileId);
                log.error("BaseCalThread.cal: ", calRecord.getException());
                if (HRStringUtils.isNotEmpty(errMsg)) {
                    errMsg = ResManager.loadKDString("计算公式：“{0}”，计算失败，{1}，请联系管理员。", "BaseCalThread_6",
                        "sit-sitcs-business", calRecord.getErrorMsg(), errMsg);
                } else {
                    errMsg = ResManager.loadKDString("计算公式：“{0}”，计算失败，请联系管理员。", "BaseCalThread_9",
                        "sit-sitcs-business", calRecord.getErrorMsg());
                }
                // Trimmed to the first 255 characters; insertDetails cuts it again, to 120.
                if (errMsg != null && errMsg.length() > 255) {
                    errMsg = errMsg.substring(0, 255);
                }
                errMap.put(fileId, errMsg);
            }
        }
    }

    /**
     * Fetches the data that the selected formulas depend on for this group's files at the base
     * effective date. It returns the per-file fetch errors, keyed by unique code.
     */
    private Map<Long, Map<String, String>> fetchDependData(DynamicObjectCollection files, CalAllParamVO paramVO,
        Map<String, Set<String>> dependMapCatRule) {
        // 获取数据项。
        Map<Long, Map<String, String>> fetchErrMap = new HashMap<>(files.size());
        Map<String, Map<String, Object>> paramIdToParamMap =
            Maps.newHashMapWithExpectedSize(fileIds.size());
        // The map is attached to paramVO before the resolvers fill it, so the engine reads the
        // same instance that the resolvers write into.
        paramVO.setParamIdToParamMap(paramIdToParamMap);
        dependMapCatRule.forEach((key, value) -> {
            // One resolver per dependency key; each resolver fetches only the field codes gathered
            // for that key and writes values into paramIdToParamMap and problems into fetchErrMap.
            SInsurCalItemUniCodeResolver resolverBy = SInsurCalItemUniCodeResolver.getResolverBy(key);
            resolverBy.fecthData(paramIdToParamMap, fetchErrMap, files, value, param.getBsed());
        });
        return fetchErrMap;
    }

    /**
     * Builds the standard-to-files groups and the type set for each standard, in one of two modes
     * chosen by the calculation type.
     */
    private void getStdAndFileInfo() {
        // For CHANGE_BASE, each file uses the standard it already references at the base effective
        // date, so one batch can split into several groups.
        if (BaseCalTypeEnum.CHANGE_BASE.getCode().equals(param.getCaltype())) {
            // 变更基数
            sinsurFileAndRefStdMap = BaseCalHelper.getSinsurFileAndRefStd(fileIds, param.getBsed());
            stdInsurTypeMap =
                BaseCalHelper.getInsuranceStandardInsuranceType(sinsurFileAndRefStdMap.values(), param.getBsed());
            for (Long fileId : fileIds) {
                Long stdId = sinsurFileAndRefStdMap.get(fileId);
                // A file with no referenced standard is failed here and placed in no group, but it
                // still gets a detail row from insertDetails.
                if (stdId == null) {
                    errMap.put(fileId, ResManager.loadKDString( "档案暂无基数设置，无法变更基数。", "BaseCalThread_0", "sit-sitcs-business"));
                    continue;
                }
                List<Long> stdfileIds = stdFileMap.computeIfAbsent(stdId, o1 -> new ArrayList<>(10));
                stdfileIds.add(fileId);
            }
        } else {
            // 非变更基数
            stdInsurTypeMap =
                BaseCalHelper.getInsuranceStandardInsuranceType(Collections.singletonList(param.getSinsurstdId()), param.getBsed());
            stdFileMap.put(param.getSinsurstdId(), fileIds);
        }
    }

    /**
     * Builds the save requests for every file that has not failed and sends each kind of request
     * to its service in a single batch call. Failures the services report are added to errMap.
     */
    private void delBase(DynamicObjectCollection files, Map<Long, DynamicObject> itemMap,
        List<BaseCalFormulaEntity> usedFormulas, Map<Long, Map<String, CalResultVO>> resultMap, Long stdId) {
        // 推送档案
        List<Map<String, Object>> newBaseStdParams = new ArrayList<>(files.size());
        List<Map<String, Object>> changeBaseStdParams = new ArrayList<>(files.size());
        List<Map<String, Object>> changeBaseParams = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            Long fileId = file.getLong("id");
            if (errMap.containsKey(fileId)) {
                continue;
            }
            Map<String, CalResultVO> itemValueMap = resultMap.get(fileId);
            SInsurItemUniCodeResolver resolver = new SInsurItemUniCodeResolver();
            // CHANGE_BASE requests carry bases per insurance type only; the other modes send the
            // file's standard together with bases for all of its types.
            if (!BaseCalTypeEnum.CHANGE_BASE.getCode().equals(param.getCaltype())) {
                packBaseStdParams(itemMap, usedFormulas, newBaseStdParams, changeBaseStdParams, file, stdId,
                        itemValueMap, resolver);
            }else {
                packChangeBaseParams(itemMap, usedFormulas, changeBaseParams, file, stdId,
                        itemValueMap, resolver);
            }
        }
        SinSurFileBaseHelper basehelper = new SinSurFileBaseHelper();
        // 调用保存接口
        if (newBaseStdParams.size() > 0) {
            Map<String, Object> baseResultMap = basehelper.saveSinSurFileStdAndBases(newBaseStdParams);
            dealResult(baseResultMap, errMap);
        }
        if (changeBaseStdParams.size() > 0) {
            Map<String, Object> baseResultMap = basehelper.hisChangeSinSurFileStdAndBases(changeBaseStdParams);
            dealResult(baseResultMap, errMap);
        }
        if (changeBaseParams.size() > 0) {
            Map<String, Object> baseResultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("sit",
                    "hcsi", "ISinsurFileService", "hisChangeSinSurFileBases", new Object[] {changeBaseParams});
            dealChangeBaseResult(baseResultMap, errMap);
        }
    }

    /**
     * Builds one request per file, with uniqueCode set to the file id so that dealResult can parse
     * it back into a Long.
     */
    private void packBaseStdParams(Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas,
        List<Map<String, Object>> newBaseStdParams, List<Map<String, Object>> changeBaseStdParams,
        DynamicObject file, Long sinstdId, Map<String, CalResultVO> itemValueMap,
        SInsurItemUniCodeResolver resolver) {
        Set<Long> insurTypes = stdInsurTypeMap.get(sinstdId);
        long fileId = file.getLong("id");
        // A null type set means no valid standard version was found; the file fails and gets no
        // request.
        if (insurTypes == null) {
            errMap.put(fileId, ResManager.loadKDString( "未匹配到有效的参保标准版本。", "BaseCalThread_3", "sit-sitcs-business"));
            return;
        }
        // 封装开放api参数
        Map<String, Object> baseParams = new HashMap<>(16);
        baseParams.put("uniqueCode", String.valueOf(fileId));
        // 封装档案参保标准基数
        Map<String, Object> sinSurFileStd = new HashMap<>(16);
        sinSurFileStd.put("sinSurFileId", fileId);
        sinSurFileStd.put("bsed", param.getBsed());
        sinSurFileStd.put("sinSurStdId", sinstdId);
        baseParams.put("sinSurFileStd", sinSurFileStd);
        // 封装险种-基数信息
        List<Map<String, Object>> baseList = new ArrayList<>(10);
        baseParams.put("sinSurFileBases", baseList);
        // 因为档案表格结算出来的结果只有部分险种，这里初始化所有险种-基数信息
        Map<Long, Map<String, Object>> sinsurTypeMap = new HashMap<>(16);
        for (Long insurType : insurTypes) {
            Map<String, Object> base = new HashMap<>(16);
            base.put("welfareTypeId", insurType);
            base.put("bsed", param.getBsed());
            // 默认该险种不计算
            base.put("insured", false);
            // 保险明细字段
            List<Map<String, Object>> insuranceItemList = new ArrayList<>(10);
            Map<String, Object> personItem = new HashMap<>(16);
            personItem.put("insurancePropId", 1010L);
            personItem.put("insurancePropValue", null);
            Map<String, Object> companyItem = new HashMap<>(16);
            companyItem.put("insurancePropId", 1020L);
            companyItem.put("insurancePropValue", null);
            insuranceItemList.add(personItem);
            insuranceItemList.add(companyItem);
            base.put("insuranceItem", insuranceItemList);
            sinsurTypeMap.put(insurType, base);
            baseList.add(base);
        }
        // Each formula marks its type as insured and puts the result into the item whose property
        // id equals the item's attribute id. For example, attribute 1020 with result 5000 fills
        // the second item, while the first item stays null.
        for (BaseCalFormulaEntity formula : usedFormulas) {
            long itemId = formula.getResultItemId();
            DynamicObject item = itemMap.get(itemId);
            long welfareTypeId = formula.getSinsurtTypeId();
            CalResultVO calResultVO = itemValueMap.get(resolver.uniCode(String.valueOf(itemId)));
            BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
            Map<String, Object> base = sinsurTypeMap.get(welfareTypeId);
            // 理论上不可能为空,只是做兼容
            if (base != null) {
                List<Map<String, Object>> insuranceItemList = (List<Map<String, Object>>) base.get("insuranceItem");
                if (insuranceItemList != null) {
                    base.put("insured", true);
                    long attrId = item.getLong("insurancetypeattr.id");
                    for (Map<String, Object> insuranceItem : insuranceItemList) {
                        Long insurancePropId = (Long)insuranceItem.get("insurancePropId");
                        // The Long property id is unboxed, so the comparison is between values,
                        // not references.
                        if(attrId == insurancePropId){
                            insuranceItem.put("insurancePropValue", calResultValue);
                        }
                    }
                }
            }
        }
        // Files with status "C" are sent to the history change service and all others to the
        // new-save service.
        if ("C".equals(file.getString("status"))) {
            changeBaseStdParams.add(baseParams);
        } else {
            newBaseStdParams.add(baseParams);
        }
    }

    /**
     * Builds one request per file and insurance type, with uniqueCode set to "fileId#typeId"; for
     * example, file 1001 with type 7 gives "1001#7", which dealChangeBaseResult splits back into
     * 1001.
     */
    private void packChangeBaseParams(Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas,
        List<Map<String, Object>> changeBaseParams, DynamicObject file, Long sinstdId, Map<String, CalResultVO> itemValueMap,
        SInsurItemUniCodeResolver resolver) {
        Map<Long, Map<String, Object>> sinsurTypeMap = new HashMap<>(16);
        Set<Long> insurTypes = stdInsurTypeMap.get(sinstdId);
        long fileId = file.getLong("id");
        if (insurTypes == null) {
            errMap.put(fileId, ResManager.loadKDString( "未匹配到有效的参保标准版本。", "BaseCalThread_3", "sit-sitcs-business"));
            return;
        }
        // Only formulas whose type belongs to the standard add anything; baseParams built for a
        // skipped type is never added.
        for (BaseCalFormulaEntity formula : usedFormulas) {
            Map<String, Object> baseParams = new HashMap<>(16);
            long itemId = formula.getResultItemId();
            Long welfareTypeId = formula.getSinsurtTypeId();
            baseParams.put("uniqueCode", fileId + "#" + welfareTypeId);
            // 封装险种-基数信息
            // 如果档案参保标准没维护当前险种，则跳过当前险种计算
            if(!insurTypes.contains(welfareTypeId)) {
                continue;
            }
            DynamicObject item = itemMap.get(itemId);
            CalResultVO calResultVO = itemValueMap.get(resolver.uniCode(String.valueOf(itemId)));
            BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
            Map<String, Object> base = sinsurTypeMap.get(welfareTypeId);
            List<Map<String, Object>> insuranceItemList = new ArrayList<>(10);
            // The first formula of a type creates the base and adds the request; later formulas of
            // the same type only append their items to that base's list.
            if(base != null){
                insuranceItemList = (List<Map<String, Object>>)base.get("insuranceItem");
            }else {
                base = new HashMap<>(16);
                base.put("sinSurFileId", fileId);
                base.put("welfareTypeId", welfareTypeId);
                base.put("bsed", param.getBsed());
                base.put("insured", true);
                base.put("insuranceItem", insuranceItemList);
                sinsurTypeMap.put(welfareTypeId, base);
                baseParams.put("sinSurFileBase", base);
                changeBaseParams.add(baseParams);
            }
            // 封装保险明细字段
            Map<String, Object> insuranceItem = new HashMap<>(16);
            insuranceItem.put("insurancePropId", item.getLong("insurancetypeattr.id"));
            insuranceItem.put("insurancePropValue", calResultValue);
            insuranceItemList.add(insuranceItem);
        }
    }

    /**
     * Writes one detail row for every file of the batch, including files that never reached a
     * group, with calstatus "1" when the file has no error and "0" when it does.
     */
    private void insertDetails(DynamicObjectCollection files) {
        DynamicObjectType detailType = EntityMetadataCache.getDataEntityType("hcsi_basecaldetail");
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_basecaldetail");
        List<DynamicObject> details = new ArrayList<>(files.size());
        // Read from the context that excute copied onto this thread, so it links the rows to the
        // current request.
        String traceId = RequestContext.get().getTraceId();
        for (DynamicObject file : files) {
            DynamicObject detail = (DynamicObject)detailType.createInstance();
            long fileId = file.getLong("id");
            detail.set("sinsurfile", fileId);
            String errMsg = errMap.get(fileId);
            detail.set("calstatus", "1");
            if (errMsg != null) {
                // Messages are cut to 120 characters before storing.
                if (errMsg.length() > 120) {
                    errMsg = errMsg.substring(0, 120);
                }
                detail.set("calstatus", "0");
                detail.set("errmsg", errMsg);
            }
            detail.set("person", file.getLong("person.id"));
            detail.set("sinsurfile", fileId);
            detail.set("errmsg", errMsg);
            detail.set("sinsurstd", param.getSinsurstdId());
            detail.set("record", param.getRecordId());
            detail.set("traceid", traceId);
            // In CHANGE_BASE mode, the per-file referenced standard replaces the parameter
            // standard; a file with no reference is stored with null.
            if (sinsurFileAndRefStdMap != null) {
                detail.set("sinsurstd", sinsurFileAndRefStdMap.get(fileId));
            }
            details.add(detail);
        }
        detailHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * Checks, for each remaining file, that every value its formulas depend on was fetched.
     * Resolver errors fail the file, while empty values are only noted in fetchEmptyErrMap for cal
     * to use.
     */
    private void checkFetchItem(List<BaseCalFormulaEntity> usedFormulas, List<String> paramIds,
        Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap) {
        // 校验取数。
        paramLoop: for (String paramId : paramIds) {
            Long fileId = Long.valueOf(paramId);
            Map<String, String> unicodeErrMap = fetchErrMap.get(fileId);
            Map<String, Object> dependValueMap = paramIdToParamMap.get(paramId);
            Long stdId = param.getSinsurstdId();
            // In CHANGE_BASE mode the file's own standard is used. A file without one is failed
            // but still goes through the type-set check below.
            if(BaseCalTypeEnum.CHANGE_BASE.getCode().equals(param.getCaltype())){
                stdId = sinsurFileAndRefStdMap.get(fileId);
                if(stdId == null){
                    errMap.put(fileId, ResManager.loadKDString( "档案在基数生效时间未关联参保标准，无法调整基数。", "BaseCalThread_8", "sit-sitcs-business"));
                }
            }
            // Files whose standard has no type set are not checked here.
            if(stdInsurTypeMap.get(stdId) == null){
                continue;
            }
            for (BaseCalFormulaEntity usedFormula : usedFormulas) {
                Map<String, Set<String>> dependentMap = usedFormula.getDependentMap();
                if (CollectionUtils.isEmpty(dependentMap)) {
                    continue;
                }
                for (Map.Entry<String, Set<String>> entry : dependentMap.entrySet()) {
                    String k = entry.getKey();
                    // 若匹配到依赖项为本项,则跳过.
                    if("II".equals(k)) {
                        continue;
                    }
                    Set<String> v = entry.getValue();
                    // The resolver turns each field code into the unique code used as the key in
                    // both the fetched values and the fetch errors.
                    SInsurCalItemUniCodeResolver resolverBy = SInsurCalItemUniCodeResolver.getResolverBy(k);
                    if (!CollectionUtils.isEmpty(v)) {
                        for (String field : v) {
                            String uniCode = resolverBy.uniCode(field);
                            if (unicodeErrMap != null) {
                                String errMsg = unicodeErrMap.get(uniCode);
                                // A fetch error fails the file, and checking of that file stops
                                // there.
                                if (errMsg != null) {
                                    // 设置校验错误消息
                                    errMap.put(fileId, errMsg);
                                    continue paramLoop;
                                }
                            }
                            // A present, non-null value passes; a missing one records a note and
                            // stops checking that file, so each file gets at most one note.
                            if (dependValueMap != null && dependValueMap.get(uniCode) != null) {
                                continue;
                            }
                            // Dependencies under "FI" get the fetch-failure wording; all other
                            // keys get the value-not-found wording. Neither wording fails the
                            // file.
                            if ("FI".equals(k)) {
                                fetchEmptyErrMap.put(fileId,
                                    ResManager.loadKDString("计算时，基数取值项目“{0}”取数失败", "BaseCalThread_4",
                                        "sit-sitcs-business", resolverBy.getUnicodeName(uniCode)));
                                continue paramLoop;
                            }
                            fetchEmptyErrMap.put(fileId, ResManager.loadKDString( "计算时，引用的“{0}”未找到值", "BaseCalThread_1", "sit-sitcs-business", resolverBy.getUnicodeName(uniCode)));
                            continue paramLoop;
                        }
                    }
                }
            }
        }
        // Removes every failed file from the engine's parameter list, including those failed
        // earlier by checkStd or getStdAndFileInfo.
        paramIds.removeIf(paramId -> errMap.containsKey(Long.valueOf(paramId)));
    }

    /**
     * Handles a save response: a status of 500 throws its message, and otherwise every entry in
     * "data" fails the file whose id is its uniqueCode.
     */
    private void dealResult(Map<String, Object> failResult, Map<Long, String> errMap) {
        if (500 == (int)failResult.get("status")) {
            String message = BaseDataConverter.convert(failResult.get("message"), String.class);
            throw new KDBizException(message);
        }
        List<Map<Object, Object>> failResults =
            (List<Map<Object, Object>>)BaseDataConverter.convert(failResult.get("data"), List.class);
        for (Map<Object, Object> result : failResults) {
            String uniqueCode = BaseDataConverter.convert(result.get("uniqueCode"), String.class);
            String message = BaseDataConverter.convert(result.get("message"), String.class);
            errMap.put(Long.valueOf(uniqueCode), message);
        }
    }

    /**
     * 变更基数处理返回结果
     * @param failResult
     * @param errMap
     */
    private void dealChangeBaseResult(Map<String, Object> failResult, Map<Long, String> errMap) {
        // Same handling as dealResult, except that the file id is the part of uniqueCode before
        // '#'.
        if (500 == (int)failResult.get("status")) {
            String message = BaseDataConverter.convert(failResult.get("message"), String.class);
            throw new KDBizException(message);
        }
        List<Map<Object, Object>> failResults =
                (List<Map<Object, Object>>)BaseDataConverter.convert(failResult.get("data"), List.class);
        for (Map<Object, Object> result : failResults) {
            String uniqueCode = BaseDataConverter.convert(result.get("uniqueCode"), String.class);
            String message = BaseDataConverter.convert(result.get("message"), String.class);
            // 将uniqueCode分割获取到fileid
            errMap.put(Long.valueOf(uniqueCode.split("#")[0]), message);
        }
    }

    /**
     * Loads, for each welfare payer, the standards its link records list at the base effective
     * date, using those records' version, enable and status filters.
     */
    private Map<Long, Set<Long>> getCompanyStds(List<Long> welfarepayerIds) {
        // 查询参保单位关联的参保标准
        HRBaseServiceHelper companyStdRefHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter filter = new QFilter("welfarepayer", "in", welfarepayerIds);
        // A link is valid when the base effective date lies between its bsed and bsled, both ends
        // included.
        filter.and("bsed", "<=", param.getBsed());
        filter.and("bsled", ">=", param.getBsed());
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("datastatus", "in", Arrays.asList("1", "2", "0"));
        DynamicObject[] refs = companyStdRefHelper.query("welfarepayer.id,mulsinsurstd", filter.toArray());
        Map<Long, Set<Long>> refMap = new HashMap<>(16);
        if (refs == null) {
            return refMap;
        }
        for (DynamicObject ref : refs) {
            DynamicObjectCollection mulStdDys = ref.getDynamicObjectCollection("mulsinsurstd");
            long welfarepayerId = ref.getLong("welfarepayer.id");
            // When one payer has several matching records, the record processed last replaces the
            // earlier ones.
            refMap.put(welfarepayerId,
                mulStdDys.stream().map(o1 -> o1.getLong("fbasedataid.id")).collect(Collectors.toSet()));
        }
        return refMap;
    }
}
