/*
 * Turns a stored tax-calculation formula record into the value objects the formula engine runs:
 * calculation items keyed by unique code, the expression, the referenced functions and the data
 * grades. assembleCalFormulaVO drives this. It parses the record's comma-separated dependency
 * fields into a type-to-codes map on the TaxCalFormulaEntity and hands each type to its node
 * builder. It then adds the result item, with a rounding mode taken from queryItemInfo's map, and
 * loads functions and data-grade versions for the task period. addAccMemberItemToFormula works
 * over the same dependency maps, widening them with accumulator member items.
 */
package kd.sit.sitcs.business.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.itc.business.tax.acc.AccMemberInfo;
import kd.sdk.sit.itc.business.tax.acc.AccumulatorInfo;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxCalFormulaServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxCalFormulaServiceHelper.class);

    /**
     * assembleCalFormulaVO
     *
     * @param formulaDynamicObj    taxCalFormula元数据
     * @param taxCalFormulaEntity  计算服务的实体模型taxCalFormulaEntity
     * @param taxCalContext        taxCalContext
     * @param taxTaskPeriod        taxTaskPeriod
     */
    public static void assembleCalFormulaVO(DynamicObject formulaDynamicObj, TaxCalFormulaEntity taxCalFormulaEntity,
                                            TaxCalContext taxCalContext, DateRange taxTaskPeriod) {
        // Without a rounding map, the result item always uses HALF_UP.
        assembleCalFormulaVO(formulaDynamicObj, taxCalFormulaEntity, taxCalContext, taxTaskPeriod, null);
    }

    /**
     * assembleCalFormulaVO
     *
     * @param formulaDynamicObj    taxCalFormula元数据
     * @param taxCalFormulaEntity  计算服务的实体模型taxCalFormulaEntity
     * @param taxCalContext        taxCalContext
     * @param taxTaskPeriod        taxTaskPeriod
     * @param taxItemIdAndDataRoundIdMap    taxItemIdAndDataRoundIdMap
     */
    public static void assembleCalFormulaVO(DynamicObject formulaDynamicObj, TaxCalFormulaEntity taxCalFormulaEntity,
                                            TaxCalContext taxCalContext, DateRange taxTaskPeriod, Map<Long,Long> taxItemIdAndDataRoundIdMap) {
        // 公式依赖的各种类型数据id缓存
        Map<String, Set<String>> dependMap = taxCalFormulaEntity.computeDependentMapIfAbsent(8);
        // 填充结果项和依赖的计算项、计算项函数、计算项取值维度
        addDependencyItem(dependMap, formulaDynamicObj, "dependentcalitem",
                "dependentcalitemforfunc", "resultitemuniquecode",
                "dependentcalitemfordg");
        Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>();
        taxCalFormulaEntity.setUniqueCodeCalItemMap(uniqueCodeCalItemMap);
        // 根据依赖的各种类型数据id封装VO
        for (Map.Entry<String, Set<String>> entry : dependMap.entrySet()) {
            // Dependency types without a builder are skipped silently, so their codes never become
            // CalItemVOs.
            BaseFormulaNodeItemBuilder itemBuilder = BaseFormulaNodeItemBuilder.getInstance(entry.getKey());
            if (itemBuilder != null) {
                itemBuilder.genCalItemVO(formulaDynamicObj, entry.getValue(), uniqueCodeCalItemMap, taxCalContext);
            }
        }
        // 填充公式的生成的结果项
        long itemId = formulaDynamicObj.getLong("resultitem.id");
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        // The rounding map is keyed by result item id. A missing entry or a data round id of 0
        // keeps HALF_UP. Otherwise the enum name for that id must match a RoundingMode constant,
        // or valueOf throws IllegalArgumentException.
        if (!CollectionUtils.isEmpty(taxItemIdAndDataRoundIdMap)) {
            Long dataRoundId = taxItemIdAndDataRoundIdMap.get(itemId);
            if (!(dataRoundId == null || dataRoundId == 0L)) {
                roundingMode = RoundingMode.valueOf(DataRoundEnum.roundById(dataRoundId));
            }
        }
        CalItemVO resultItem = new CalItemVO();
        resultItem.setName(getItemName(taxCalContext, itemId));
        resultItem.setUniqueCode(formulaDynamicObj.getString("resultitemuniquecode"));
        resultItem.setRoundingMode(roundingMode);
        int dataLength = formulaDynamicObj.getInt("resultitemdatalength");
        // A stored data length of 0 counts as unset and becomes 24; the scale is used as stored,
        // including 0.
        resultItem.setDataLength(dataLength == 0 ? 24 : dataLength);
        resultItem.setDataType(DataTypeEnum.getDataType(formulaDynamicObj.getString("resultitemdatatype")));
        resultItem.setScale(formulaDynamicObj.getInt("resultitemscale"));
        // The result item goes in after all builders have run, so any builder entry under the same
        // unique code is replaced.
        uniqueCodeCalItemMap.put(formulaDynamicObj.getString("resultitemuniquecode"), resultItem);
        // 填充公式计算表达式、结果项、云函数id列表、取值维度
        String executeExp = formulaDynamicObj.getString("executeexp");
        taxCalFormulaEntity.setExecuteExp(executeExp);
        // With an empty expression no FormulaVO is set, but the empty expression is still stored
        // on the entity.
        if (HRStringUtils.isNotEmpty(executeExp)){
            String formulaName = formulaDynamicObj.getString("name");
            FormulaVO formulaVO = new FormulaVO();
            formulaVO.setName(formulaName);
            formulaVO.setExecuteCode(executeExp);
            taxCalFormulaEntity.setCalFormula(formulaVO);
        }
        String dependentFunc = formulaDynamicObj.getString("dependentfunc");
        List<FunctionVO> functionVOList = new ArrayList<>(10);
        // The list is filled in place and stays empty when no function is referenced.
        getFunctionVos(dependentFunc, functionVOList);
        taxCalFormulaEntity.setFunctionVOList(functionVOList);
        String dependentDg = formulaDynamicObj.getString("dependentdatagrade");
        LOGGER.info("formulaDynamicObj id is {}, name is {} starting getDataGradeVos", formulaDynamicObj.getLong("id"), formulaDynamicObj.getString("name"));
        // Whenever data grades are referenced, getDataGradeVos reads the task period's bounds, so
        // the period must not be null in that case.
        Map<String,DataGradeVO> dataGradeVOMap = getDataGradeVos(dependentDg, taxTaskPeriod);
        LOGGER.info("formulaDynamicObj id is {}, name is {} finishing getDataGradeVos", formulaDynamicObj.getLong("id"), formulaDynamicObj.getString("name"));
        taxCalFormulaEntity.setDataGradeVOMap(dataGradeVOMap);
    }

    /**
     * 填充formulaDynamicObj中某几个属性下依赖的数据id
     *
     * @param dependMap           依赖数据Map
     * @param formulaDynamicObj   taxcalFormula元数据信息
     * @param propNames           formulaDynamicObj的属性名s
     */
    private static void addDependencyItem(Map<String, Set<String>> dependMap, DynamicObject formulaDynamicObj,
                                          String... propNames) {
        // Each property holds comma-separated unique codes. TaxCalItemUniCodeResolver splits each
        // code into a type key and a code, and the codes are grouped in a set per type. Example:
        // if two properties list the same code, one entry is added under that type.
        for (String propName : propNames) {
            String dependencyValue = formulaDynamicObj.getString(propName);
            // Empty properties are skipped instead of adding an empty set.
            if (StringUtils.isEmpty(dependencyValue)) {
                continue;
            }
            String[] calItemList = HRStringUtils.split(dependencyValue, ",");
            for (String uniCode : calItemList) {
                Pair<String, String> bizCode = TaxCalItemUniCodeResolver.bizCode(uniCode);
                Set<String> codeSet = dependMap.computeIfAbsent(bizCode.getKey(), key -> new HashSet<>(16));
                codeSet.add(bizCode.getValue());
            }
        }
    }

    /**
     * 获取计算项名称
     *
     * @param taxCalContext  taxCalContext
     * @param id         计算项id
     * @return           计算项名称
     */
    private static String getItemName(TaxCalContext taxCalContext, Long id) {
        // A null map or an unknown id gives an empty name instead of failing; otherwise the locale
        // value of the item's multilingual name is used.
        Map<Long, TaxItemEntity> map = taxCalContext.getItemEntityMap();
        if (map != null) {
            TaxItemEntity item = map.get(id);
            if (item != null) {
                return LocaleString.fromMap(item.getName()).getLocaleValue();
            }
        }
        return "";
    }

    /**
     * getFunctionVos
     *
     * @param dependentFunc
     * @param functionVOList
     */
    private static void getFunctionVos(String dependentFunc, List<FunctionVO> functionVOList) {
        // The set drops duplicate ids in the list, and no query runs when nothing is referenced.
        Set<String> functionUniqueCodes = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(dependentFunc)) {
            functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
        }
        if (!CollectionUtils.isEmpty(functionUniqueCodes)) {
            HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_function");
            // Function ids arrive as text and are converted to Long for the id filter. Each
            // hrcs_function row returned becomes one FunctionVO.
            QFilter uniqueCodeFilter = new QFilter("id", "in",
                    functionUniqueCodes.stream().map(e -> BaseDataConverter.convert(e, Long.class)).toArray(Long[]::new));
            DynamicObject[] funcArray = funcHelper.query("id,name,funcexp,importentry.importcode",
                    new QFilter[]{uniqueCodeFilter});
            for (DynamicObject func : funcArray) {
                functionVOList.add(FunctionVO.getFunctionVO(func));
            }
        }
    }

    /**
     * getDataGradeVos
     *
     * @param depDataGrade        公式依赖的取值维度depDataGrades
     * @param taxTaskPeriod       任务的计算周期
     * @return
     */
    private static Map<String,DataGradeVO> getDataGradeVos(String depDataGrade, DateRange taxTaskPeriod) {
        LOGGER.info("TaxCalFormulaServiceHelper.getDataGradeVos depDataGrades {}", depDataGrade);
        // Returns an empty map when no data grade is referenced; otherwise the map is keyed by
        // each kept version's unique code.
        Map<String,DataGradeVO> dataGradeVOs = new HashMap<>(16);
        Set<String> dataGradeBoIds = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(depDataGrade)) {
            dataGradeBoIds.addAll(Arrays.asList(depDataGrade.split(",")));
        }
        if (!CollectionUtils.isEmpty(dataGradeBoIds)) {
            HRBaseServiceHelper dgHelper = new HRBaseServiceHelper("sitbs_datagrade");
            List<Long> boIdList = dataGradeBoIds.stream().map(e -> BaseDataConverter.convert(e, Long.class)).collect(Collectors.toList());
            LOGGER.info("taxTaskPeriod startDate is {},endDate is {}", taxTaskPeriod.getFrom(), taxTaskPeriod.getTo());
            // A listed id may name either a boid or a row id, and both match. The other conditions
            // keep only rows whose iscurrentversion equals the NO code, with status C and
            // datastatus 0, 1 or 2. The row's bsed-to-bsled range must also overlap the task
            // period: bsed before its end and bsled after its start.
            QFilter filter = new QFilter("boid", "in", boIdList);
            filter.or("id", "in", boIdList);
            QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode());
            QFilter bsedFilter = new QFilter("bsed", "<", taxTaskPeriod.getTo());
            QFilter bsledFilter = new QFilter("bsled", ">", taxTaskPeriod.getFrom());
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"2","1","0"});
            List<QFilter> qFilters = Lists.newArrayList(filter,hisVersionFilter,bsedFilter,bsledFilter,statusFilter,dataStatusFilter);
            DynamicObject[] dgData = dgHelper.query("id,boid,hisversion,number,name,description,datagradeparam,uniquecode",
                qFilters.toArray(new QFilter[0]), "bsed desc");
            // Rows arrive sorted by bsed descending, and putIfAbsent keeps the first row per boid.
            // Example: if one boid has versions with bsed in months 1 and 3 of the period, the
            // month 3 version is read first and is the only one kept.
            Map<Long, DynamicObject> firstObjs = Maps.newHashMapWithExpectedSize(dgData.length);
            Arrays.stream(dgData).forEach(dy -> firstObjs.putIfAbsent(dy.getLong("boid"), dy));
            LOGGER.info("getDataGradeVos is {}", firstObjs.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()).toString());
            for (Map.Entry<Long, DynamicObject> entry : firstObjs.entrySet()) {
                DataGradeVO dataGradeVO = DataGradeVO.getDataGradeVO(entry.getValue());
                LOGGER.info("getDataGradeVo ConditionHeadList {},ConditionList {},DataGradeResultMap {}", dataGradeVO.getConditionHeadList(), dataGradeVO.getConditionList(), dataGradeVO.getDataGradeResultMap());
                LOGGER.info("getDataGradeVo ResultHeadMap {},ResultList {}", dataGradeVO.getResultHeadMap(), dataGradeVO.getResultList());
                // If two kept versions share a unique code, the one later in HashMap iteration
                // order replaces the other.
                dataGradeVOs.put(dataGradeVO.getUniqueCode(),dataGradeVO);
            }
        }

        return dataGradeVOs;
    }

    /**
     * 将累计器字段加入公式中依赖的计算项，以供计算引擎进行校验
     *
     * @param taxCalContext
     */
    public static void addAccMemberItemToFormula(TaxCalContext taxCalContext) {
        Map<Long, TaxCalFormulaEntity> formulaEntityMap = taxCalContext.formulaEntityMap();
        // 如果未引用累计器，不用继续
        Map<Long, AccumulatorInfo> accEntityMap = taxCalContext.getAccInfoMap();
        // Also stops when the context holds no formulas.
        if (CollectionUtils.isEmpty(formulaEntityMap) || CollectionUtils.isEmpty(accEntityMap)) {
            return;
        }
        for (Map.Entry<Long, TaxCalFormulaEntity> formulaEntityEntry : formulaEntityMap.entrySet()) {
            TaxCalFormulaEntity formulaEntity = formulaEntityEntry.getValue();
            Map<String, Set<String>> dependentMap = formulaEntity.getDependentMap();
            // 公式未引用累计器，跳过
            Set<String> accSet = dependentMap.get("AC");
            if (CollectionUtils.isEmpty(accSet)) {
                continue;
            }
            for (String accId : accSet) {
                // Accumulator ids are stored as text; Long.parseLong throws NumberFormatException
                // on a non-numeric id.
                AccumulatorInfo accumulatorInfo = accEntityMap.get(Long.parseLong(accId));
                if (accumulatorInfo == null) {
                    // A referenced accumulator that is missing from the context fails the request,
                    // with its id in the message. The return happens at once, so the formulas
                    // after this one are not processed either.
                    taxCalContext.requestFail(ResManager.loadKDString("ID为{0}的累计器已删除或已禁用,无法继续计算。", "TaxCalFormulaServiceHelper_100", "sit-sitcs-business", accId));
                    return;
                }
                List<AccMemberInfo> memberEntityList = accumulatorInfo.getMemberEntityList();
                if (CollectionUtils.isEmpty(memberEntityList)) {
                    continue;
                }
                for (AccMemberInfo accMemberInfo : memberEntityList) {
                    Pair<String, String> pair = TaxCalItemUniCodeResolver.bizCode(accMemberInfo.getUniqueCode());
                    // Member codes are resolved as in addDependencyItem and merged into the
                    // formula's existing per-type sets; a new set is sized to the member count.
                    Set<String> codeSet = dependentMap.computeIfAbsent(pair.getKey(), k -> new HashSet<>(memberEntityList.size()));
                    codeSet.add(pair.getValue());
                }
            }
        }
    }

    /**
     * queryItemInfo
     *
     * @param taxItemIds 计算项id集合
     * @return   计算项id和计算项的数据进位方式id的映射
     */
    public static Map<Long,Long> queryItemInfo(Set<Long> taxItemIds) {
        // Empty input and an empty query result both return an empty map, which
        // assembleCalFormulaVO treats as using HALF_UP.
        if (CollectionUtils.isEmpty(taxItemIds)) {
            LOGGER.info("TaxCalFormulaServiceHelper queryItemInfo taxItemIds == null");
            return Maps.newHashMapWithExpectedSize(0);
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitem");
        DynamicObject[] taxItemDyns = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id","in",taxItemIds)});
        if (taxItemDyns == null || taxItemDyns.length==0){
            LOGGER.info("TaxCalFormulaServiceHelper queryItemInfo taxItemDyns == null");
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long,Long> taxItemIdAndDataRoundIdMap = Maps.newHashMapWithExpectedSize(taxItemDyns.length);
        // Each tax item id maps to its dataround id; assembleCalFormulaVO looks this up by result
        // item id.
        Arrays.stream(taxItemDyns).forEach(obj -> taxItemIdAndDataRoundIdMap.put(obj.getLong("id"),obj.getLong("dataround.id")));
        LOGGER.info("TaxCalFormulaServiceHelper queryItemInfo taxItemIdAndDataRoundIdMap{}.",taxItemIdAndDataRoundIdMap);
        return taxItemIdAndDataRoundIdMap;
    }

}
