/*
 * Computes social-insurance detail results for one batch of insured files and hands them off for
 * saving. prepareData loads the per-welfare-payer pre-calculation configs from the record's app
 * cache and reads each file's insurance base rows into shared maps: insurance types per file, base
 * values per insurance item, and the matched standard. dealData runs every configured item of each
 * type through a rule or fetch strategy and collects the results or a failure on the file's
 * detail. filterOverlapFile then, under a distributed lock per period and welfare payer, fails
 * files whose types were already calculated or locked, and records new lock rows. returnData (or
 * exceptionResultDeal after an error) caches the detail list and publishes a save message, so
 * prepareData must run before dealData, and dealData before returnData.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sit.sitbp.business.insurance.helper.InsuranceItemHelper;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitcs.business.mq.BatchSocialCalDataSavePublisher;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.business.sinsur.cal.strategy.BaseCalStrategy;
import kd.sit.sitcs.business.sinsur.cal.strategy.CalStrategyContext;
import kd.sit.sitcs.business.sinsur.cal.strategy.FetchCalStrategy;
import kd.sit.sitcs.business.sinsur.cal.strategy.RuleCalStrategy;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 社保档案计算service
 */
public class SocialCalculateService extends BaseCalService {
    private static final Log log = LogFactory.getLog(SocialCalculateService.class);
    /**
     * Formatted with the period id and the welfare payer id in filterOverlapFile, so batches of
     * the same period and payer run their overlap check and lock-row insert one at a time.
     */
    private static final String LOCK_KEY = "calperson_lock_{0}_{1}";
    /**
     * Same map instance as the result package's calc map, bound in prepareData, so removals made
     * through the result package show up here.
     */
    private Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap;
    // 档案ID、社保基数中有的需要计算的险种ID
    private Map<Long, Set<Long>> insuredFileAndInsurTypeInBaseMap;
    // 档案ID、保险项目ID、社保基数值
    private Map<Long, Map<Long, String>> insuredFileInsuranceItemValueMap;
    /**
     * Bound in prepareData to the result package's fail list itself, so every detail added here,
     * successful or failed, goes into that list, and returnData sends the whole list.
     */
    private List<SocialDetailDTO> socialDetailList;
    // 档案ID，标准ID
    private Map<Long, Long> fileAndStdIdMatchTaskMap;
    // 福利发放主体ID，配置
    private Map<Long, PreCalCfgDTO> preCalCfgMap;
    /**
     * Count of all files in the data package, including those that had already failed, passed in
     * the save message.
     */
    private int batchNum;
    /**
     * Only its id is read, as the period in the lock key and in the calperson and lock-record
     * filters.
     */
    private DynamicObject insuredPeriodDy;
    /**
     * Outer key is the file version id (looked up with getSinsurfilevId in dealData); the inner
     * map is passed to every strategy as the standard's item definitions.
     */
    private Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap;


    // 使用规则计算的数据来源
    private static final Set<String> DATA_SOURCE_CAL_SET = new HashSet<>(3);


    /**
     * A null item map is replaced with an empty one, so the lookup in dealData returns null rather
     * than throwing on the map.
     */
    SocialCalculateService(DataPackage dataPackage,
                           ResultPackage resultPackage,
                           Set<Long> welfareTypeIdSet,
                           DynamicObject insuredPeriodDy,
                           Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap)
    {
        super(dataPackage, resultPackage, welfareTypeIdSet);
        // Adding on every construction changes nothing after the first, since the set ignores
        // duplicates.
        DATA_SOURCE_CAL_SET.add("C");
        DATA_SOURCE_CAL_SET.add("R");
        insuredFileAndInsurTypeInBaseMap = new HashMap<>(16);
        insuredFileInsuranceItemValueMap = new HashMap<>(16);
        this.insuredPeriodDy = insuredPeriodDy;
        this.sinsurFileAndInsuranceItemMap = sinsurFileAndInsuranceItemMap;
        if (this.sinsurFileAndInsuranceItemMap == null) {
            // 如果为null，定为mapsize=0
            this.sinsurFileAndInsuranceItemMap = new HashMap<>(0);
        }
    }

    @Override
    public void prepareData() {
        DataPackage dataPackage = getDataPackage();
        // With no app cache for the record, prepareData returns without binding the config map,
        // calc map or detail list.
        IAppCache appCache = AppCache.get(dataPackage.getRecordId());
        if (appCache == null) {
            return;
        }
        // The configs are stored Base64-serialized under the task id as a string key.
        Collection<PreCalCfgDTO> preCalCfgs = SerializationUtils.deSerializeFromBase64(
                appCache.get(String.valueOf(dataPackage.getTaskId()), String.class));
        // Collectors.toMap throws IllegalStateException if two configs share a welfare payer id.
        preCalCfgMap = preCalCfgs.stream().collect(
                Collectors.toMap(PreCalCfgDTO::getWelfarePayerId, preCalCfgDTO -> preCalCfgDTO));
        Map<Long, CalSocialDetailDTO> insuredFileIdVersionMap = dataPackage.getInsuredFileIdVersionMap();
        ResultPackage resultPackage = getResultPackage();
        insuredFileSocialDetailCalMap = resultPackage.getInsuredFileSocialDetailCalMap();
        socialDetailList = resultPackage.getSocialDetailFailList();
        this.batchNum = insuredFileIdVersionMap.size();
        // Files that already failed are removed from the id set below, so their bases are never
        // queried and they never reach dealData.
        List<Long> failFileIdList = resultPackage.getSocialDetailFailList().stream()
                .map(SocialDetailDTO::getSinsurfileId).collect(Collectors.toList());
        // 存放不同档案的标准ID（一次性多个任务的时候，一次社保基数查询有非一个任务的标准）
        fileAndStdIdMatchTaskMap = new HashMap<>(batchNum);
        Set<Long> fileIdSet = new HashSet<>(insuredFileIdVersionMap.size());
        fileIdSet.addAll(insuredFileIdVersionMap.keySet());
        fileIdSet.removeAll(failFileIdList);
        // When every file has already failed, the maps stay empty and dealData has nothing to
        // iterate.
        if (CollectionUtils.isEmpty(fileIdSet)) {
            return;
        }
        // 按福利发放主体的档案ID来分组
        Map<Long, Set<Long>> welfarePayerToFileMap = new HashMap<>(insuredFileIdVersionMap.size());
        // Files are grouped by payer because each payer's config restricts the base query to that
        // config's standard ids.
        for (Long fileId : fileIdSet) {
            CalSocialDetailDTO calSocialDetailDTO = insuredFileIdVersionMap.get(fileId);
            Long welfarePayerId = calSocialDetailDTO.getWelfarePayerId();
            Set<Long> sinSurFileIds = welfarePayerToFileMap.computeIfAbsent(welfarePayerId, key -> new HashSet<>(16));
            sinSurFileIds.add(fileId);
        }
        for (Map.Entry<Long, Set<Long>> entry : welfarePayerToFileMap.entrySet()) {
            Long welfarePayerId = entry.getKey();
            // Called once per payer; each call adds into the shared maps and never clears them.
            getInsuredFileInsuredBaseNeedInsured(entry
                    .getValue(), dataPackage.getPeriodEndDate(), preCalCfgMap.get(welfarePayerId));
        }
    }

    @Override
    public void dealData() {
        log.info("SocialCalculateService.dealData start");
        // 保存成功的档案险种信息
        Map<Long, Set<Long>> fileToInsurTypeIdSetMap = new HashMap<>(insuredFileAndInsurTypeInBaseMap.size());
        // 档案的恢复值
        Map<Long, Map<Long, BigDecimal>> recoverValueMap = getRecoverValueMap();
        DataPackage dataPackage = getDataPackage();
        Map<Long, CalSocialDetailDTO> insuredFileIdVersionMap = dataPackage.getInsuredFileIdVersionMap();
        // 获取保险项目信息
        Map<Long, InsuredStandard> insuranceItemInfo = InsuranceItemHelper.getInsuranceItemInfo(Optional.empty());
        // Only files that had at least one base row are visited; files failed in prepareData were
        // removed before this point.
        for (Map.Entry<Long, Set<Long>> entry : insuredFileAndInsurTypeInBaseMap.entrySet()) {
            Long insuredFileId = entry.getKey();
            // The standard id recorded from this file's last base row; it selects the standard
            // inside the payer's config.
            Long insurStandardBoid = fileAndStdIdMatchTaskMap.get(insuredFileId);
            PreCalCfgDTO preCalCfgDTO = preCalCfgMap.get(
                    insuredFileIdVersionMap.get(insuredFileId).getWelfarePayerId());
            Map<Long, InsuredStandardDTO> insuredStandardMap = preCalCfgDTO.getInsuredStandardMap();
            Map<Long, InsuredParamConfigDTO> insuredParamConfigMap = preCalCfgDTO.getInsuredParamConfigMap();
            InsuredStandardDTO insuredStandard = insuredStandardMap.get(insurStandardBoid);
            // 上层对不了就不用管了
            if (insuredStandard == null) {
                continue;
            }
            Map<Long, InsuredStandardTableDTO> insuredStandardTableMap = insuredStandard.getInsuredStandardTableMap();
            Set<Long> insurTypeIdSetInBase = entry.getValue();
            SocialDetailDTO detailDTO = insuredFileSocialDetailCalMap.get(insuredFileId);
            // A file no longer in the calc map has no detail to fill, so it is skipped.
            if (detailDTO == null) {
                continue;
            }
            // 获取标准在定义中的保险项目信息
            Map<Long, StdInsuranceItemDTO> insuranceItemDTOInStd = sinsurFileAndInsuranceItemMap
                    .get(detailDTO.getSinsurfilevId());
            List<SocialDetailResultDTO> resultList = new ArrayList<>(10);
            boolean hasEffectiveItem = false;
            Set<Long> effectiveInsurTypeIdSet = new HashSet<>(insurTypeIdSetInBase.size());
            // The loop breaks on the first failing type and clears resultList, so a file ends with
            // results for all of its types or for none.
            for (Long insurTypeId : insurTypeIdSetInBase) {
                // The lookup does not depend on the type; it is null only when no base entry
                // collection was read for the file. If every pass hits this case, hasEffectiveItem
                // stays false and the file fails below.
                Map<Long, String> insuranceItemValueMap = insuredFileInsuranceItemValueMap.get(insuredFileId);
                if (insuranceItemValueMap == null) {
                    continue;
                }
                hasEffectiveItem = true;
                InsuredStandardTableDTO insuredStandardTable = insuredStandardTableMap.get(insurTypeId);
                InsuredParamConfigDTO insuredParamConfig = insuredParamConfigMap.get(insurTypeId);
                // A type with no config, or with a config that has no result entries, fails the
                // whole file with CONFIG_NOT_ENABLE and the type's name.
                if (insuredParamConfig == null || CollectionUtils.isEmpty(
                        insuredParamConfig.getParamConfigResultMap())) {
                    CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.CONFIG_NOT_ENABLE,
                            insuredStandardTable.getInsuredTypeName());
                    resultList.clear();
                    break;
                }
                LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap = insuredParamConfig.getParamConfigResultMap();
                // 标准保存该福利项的保险项目信息
                Set<Long> insuredItemIdSet = insuredStandardTable.getInsuredItemIdSet();
                boolean matchFail = false;
                // This validation pass finishes before any computing. Only entries that use a
                // round type or have data source "T" are checked, and the first such item id
                // missing from the standard's item set fails the file with
                // STANDARD_NOT_MATCH_CONFIG.
                for (Map.Entry<Long, InsuredParamConfigResultDTO> paramConfigResultEntry : paramConfigResultMap
                        .entrySet()) {
                    InsuredParamConfigResultDTO insuredParamConfigResultDTO = paramConfigResultEntry.getValue();
                    if (insuredParamConfigResultDTO == null) {
                        continue;
                    }
                    // 只有配置的不恢复和手动的校验
                    if (!insuredParamConfigResultDTO.isUseRoundType() && !"T".equals(insuredParamConfigResultDTO
                            .getDataSource())) {
                        continue;
                    }
                    // 如果配置的参与计算 不恢复 多了标准中没有的部分就要报错
                    if (!insuredItemIdSet.contains(paramConfigResultEntry.getKey())) {
                        CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.STANDARD_NOT_MATCH_CONFIG,
                                insuredStandard.getName(), insuredParamConfig.getName());
                        resultList.clear();
                        matchFail = true;
                        break;
                    }
                }
                // Ends the outer type loop as well, since the file has already been marked failed.
                if (matchFail) {
                    break;
                }
                // One context per type gathers the item results of all config entries, which are
                // applied in the LinkedHashMap's insertion order.
                CalStrategyContext context = new CalStrategyContext(insurTypeId,
                        insuredParamConfig.getCurrencyId(), detailDTO);
                boolean isSuccessCal = true;
                for (Map.Entry<Long, InsuredParamConfigResultDTO> entryConfig : paramConfigResultMap.entrySet()) {
                    InsuredParamConfigResultDTO configResult = entryConfig.getValue();
                    // 数据来源
                    String dataSrc = configResult.getDataSource();
                    // For example, an entry with data source "C" gets a RuleCalStrategy over this
                    // file's recover values (an empty map when it has none), while any source
                    // outside the set reads the file's base values through FetchCalStrategy.
                    BaseCalStrategy calStrategy = DATA_SOURCE_CAL_SET.contains(dataSrc) ?
                            // 规则计算的数据来源使用恢复值
                            new RuleCalStrategy(recoverValueMap.getOrDefault(insuredFileId, new HashMap<>(0)),
                                    dataSrc) :
                            new FetchCalStrategy(insuranceItemValueMap, dataSrc);
                    // 设置保险项目信息
                    calStrategy.setInsuranceItemInfo(insuranceItemInfo);
                    // 设置保险标准定义数据到策略中
                    calStrategy.setInsuranceItemDTOInStd(insuranceItemDTOInStd);
                    // operate returns false when the entry cannot be computed; that ends this
                    // type.
                    isSuccessCal = context.operate(calStrategy, configResult);
                    if (!isSuccessCal) {
                        // 存在一项计算失败，也就全部失败了
                        break;
                    }
                }
                // Only a type whose entries all succeeded adds its results and is counted as
                // effective.
                if (isSuccessCal) {
                    resultList.addAll(context.getItemIdResultList());
                    effectiveInsurTypeIdSet.add(insurTypeId);
                } else {
                    resultList.clear();
                    break;
                }
            }
            // Stored even when empty or when results were cleared. filterOverlapFile only looks at
            // details with a non-empty result list, so those entries are never used.
            fileToInsurTypeIdSetMap.put(detailDTO.getSinsurfileId(), effectiveInsurTypeIdSet);
            // Covers a file whose base rows gave no usable type or no item values.
            if (!hasEffectiveItem) {
                CalHelper.setCalFail(detailDTO,
                        SocialCalErrorEnum.WELFARE_TYPE_NOT_ENABLE);
            }
            detailDTO.setResultList(resultList);
            // Every visited file is appended, successful or failed, so the saved list covers it
            // either way.
            socialDetailList.add(detailDTO);
        }
        // Runs after all files are computed, so the lock check sees the final effective types of
        // the whole batch.
        filterOverlapFile(fileToInsurTypeIdSetMap);
        log.info("SocialCalculateService.dealData end");
    }

    @Override
    public void returnData() {
        sendSaveMessage(socialDetailList);
    }

    @Override
    void exceptionResultDeal() {
        // Any file in the calc map that has no entry in the list yet is marked SYS_ERROR and
        // appended, then the whole list is sent, so each file still gets a saved result after an
        // error.
        ResultPackage resultPackage = getResultPackage();
        List<SocialDetailDTO> socialDetailFailList = socialDetailList;
        Set<Long> insuredFileIdSet = socialDetailFailList.stream()
                .map(SocialDetailDTO::getSinsurfileId).collect(Collectors.toSet());
        for (SocialDetailDTO detailDTO : resultPackage.getInsuredFileSocialDetailCalMap().values()) {
            // 已经有返回结果了
            if (insuredFileIdSet.contains(detailDTO.getSinsurfileId())) {
                continue;
            }
            log.error("SocialCalErrorEnum.SYS_ERROR in SocialCalculateService.exceptionResultDeal");
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            socialDetailFailList.add(detailDTO);
        }
        sendSaveMessage(socialDetailFailList);
    }

    private void sendSaveMessage(List<SocialDetailDTO> socialDetailList) {
        DataPackage dataPackage = getDataPackage();
        String recordId = dataPackage.getRecordId();
        log.info("SocialCalculateService.sendSaveMessage: recordId is {}, taskId is {}, reportId is {}," +
                        " batchId is {}, cacheSaveKey is {}", recordId, dataPackage.getTaskId(), dataPackage.getReportId(),
                dataPackage.getBatchId(), cacheSaveKey);
        // The list travels through the record's app cache under cacheSaveKey; the published
        // message carries only the ids, batchNum and that key.
        IAppCache appCache = AppCache.get(recordId);
        appCache.put(cacheSaveKey, SerializationUtils.serializeToBase64(socialDetailList));
        Map<String, Object> map = new HashMap<>(16);
        map.put("recordId", recordId);
        map.put("batchId", dataPackage.getBatchId());
        map.put("taskId", dataPackage.getTaskId());
        map.put("reportId", dataPackage.getReportId());
        map.put("batchNum", batchNum);
        map.put("cacheSaveKey", cacheSaveKey);
        BatchSocialCalDataSavePublisher.publishBatchCalMsg(map);
    }

    /**
     * 引用社保基数
     *
     * @param insuredFileIdList 档案
     * @param periodEndDate     批次结束日期
     * @param preCalCfg         预处理缓存数据
     */
    private void getInsuredFileInsuredBaseNeedInsured(Set<Long> insuredFileIdList,
                                                      Date periodEndDate,
                                                      PreCalCfgDTO preCalCfg)
    {
        // An empty or null set means no query and no changes to the shared maps.
        if (insuredFileIdList == null || insuredFileIdList.size() == 0) {
            return;
        }
        // 社保基数
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // 查询某档案中的险种信息
        QFilter filter = new QFilter("sinsurfile.id", "in", insuredFileIdList);
        // Bases must belong to a standard in this payer's config, must be a non-current version,
        // must have one of the listed data statuses, and must cover the period end day. The end
        // date is cut to day precision so that a base range ending on that same day still matches.
        filter.and("sinsurstd.id", "in", preCalCfg.getInsuredStandardMap().keySet());
        Date periodEndDayDate = SITDateTimeUtils.getDayDate(periodEndDate);
        filter.and("bsed", "<=", periodEndDayDate);
        filter.and("bsled", ">=", periodEndDayDate);
        filter.and("datastatus", "in", Arrays.asList("1", "2", "0"));
        filter.and("iscurrentversion", "=", false);
        DynamicObject[] insurBaseDys = helper.query("sinsurfile.id,sinsurstd.id,welfaretype.id,insured," +
                "insuranceitem.id,numvalue,insuranceprop.id", new QFilter[]{filter});
        // When no base rows are found, every file in the group is failed with
        // WELFARE_TYPE_NOT_ENABLE, added to the fail list (the list dealData also appends to) and
        // removed from the calc map, so dealData skips it.
        if (insurBaseDys == null || insurBaseDys.length == 0) {
            log.error("社保档案数据错误，档案有社保基数设置，但是没有社保基数设置的分录数据, {}", insuredFileIdList);
            for (Long insuredFileId : insuredFileIdList) {
                SocialDetailDTO detailDTO = insuredFileSocialDetailCalMap.get(insuredFileId);
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.WELFARE_TYPE_NOT_ENABLE);
                getResultPackage().getSocialDetailFailList().add(detailDTO);
                getResultPackage().getInsuredFileSocialDetailCalMap().remove(insuredFileId);
            }
            return;
        }
        log.info("query insurBase size is {}", insurBaseDys.length);
        // Gives, per welfare type, the mapping from insurance property id to insurance item id,
        // used to key the base values by item.
        Map<Long, Map<Long, Long>> insuranceItemMap = getInsuranceItemMap();
        for (DynamicObject insuredBase : insurBaseDys) {
            Long insuredFileId = insuredBase.getLong("sinsurfile.id");
            // Reading with a default and writing back below means a file whose rows are all
            // excluded still gets an empty type set. dealData then fails it as not enabled.
            Set<Long> insurTypeIdSetInBase = insuredFileAndInsurTypeInBaseMap.getOrDefault(insuredFileId,
                    new HashSet<>(16));
            Long welfareTypeId = insuredBase.getLong("welfaretype.id");
            // A row counts only when it is flagged insured and its welfare type is one this
            // service calculates.
            if (insuredBase.getBoolean("insured") && welfareTypeIdSet.contains(welfareTypeId)) {
                insurTypeIdSetInBase.add(welfareTypeId);
                getInsuranceItemValueMapInBase(insuredFileId, insuredBase.getDynamicObjectCollection(
                        "entryentity"), insuranceItemMap.getOrDefault(welfareTypeId, new HashMap<>(0)));
            }
            insuredFileAndInsurTypeInBaseMap.put(insuredFileId, insurTypeIdSetInBase);
            // Overwritten by each row of the same file, so the last row read decides the standard
            // used in dealData.
            fileAndStdIdMatchTaskMap.put(insuredFileId, insuredBase.getLong("sinsurstd.id"));
        }
    }

    /**
     * Loads the items grouped under the service's welfare types into group id to (property id to
     * item id). Two items of one group with the same property leave only the one read last.
     */
    private Map<Long, Map<Long, Long>> getInsuranceItemMap() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        DynamicObjectCollection items = helper.queryOriginalCollection(
                "id,group.id,insurancetypeattr.id",
                new QFilter[]{new QFilter("group", "in", welfareTypeIdSet)});
        Map<Long, Map<Long, Long>> insuranceItemMap = new HashMap<>(welfareTypeIdSet.size());
        for (DynamicObject item : items) {
            Map<Long, Long> itemMap = insuranceItemMap.computeIfAbsent(
                    item.getLong("group.id"), key -> new HashMap<>(16));
            itemMap.put(item.getLong("insurancetypeattr.id"), item.getLong("id"));
        }
        return insuranceItemMap;
    }


    /**
     * Translates each base entry's property id to an item id through itemMap and stores the value
     * string. Values add up across several base rows of one file, and a later row replaces an
     * earlier value for the same item.
     */
    private void getInsuranceItemValueMapInBase(Long insuredFileId,
                                                DynamicObjectCollection insuranceItemCollection,
                                                Map<Long, Long> itemMap) {
        if (insuranceItemCollection == null) {
            return;
        }
        Map<Long, String> insurItemIdAndBaseValMap = insuredFileInsuranceItemValueMap.getOrDefault(
                insuredFileId, new HashMap<>(16));
        insuranceItemCollection.forEach(data -> {
            insurItemIdAndBaseValMap.put(itemMap.get(data.getLong(
                    "insuranceprop.id")), data.getString("numvalue"));
        });
        insuredFileInsuranceItemValueMap.put(insuredFileId, insurItemIdAndBaseValMap);
    }

    private void filterOverlapFile(Map<Long, Set<Long>> fileToInsurTypeIdSetMap) {
        log.info("SocialCalculateService.filterOverlapFile start");
        // A file counts as successful only if its result list is non-empty; failed details are
        // left untouched here.
        List<Long> successFileIdList = socialDetailList.stream()
                .filter(socialDetailDTO -> !CollectionUtils.isEmpty(socialDetailDTO.getResultList()))
                .map(SocialDetailDTO::getSinsurfileId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(successFileIdList)) {
            return;
        }
        // Filled by the next call with each other version id mapped to its file id, so calperson
        // rows found by version can be traced back to the file.
        Map<Long, Long> hisFileIdToFileIdMap = new HashMap<>(16);
        // 档案ID，所有的历史档案ID集合
        Map<Long, Set<Long>> fileIdToAllHisFileIdSetMap = getFileIdToAllHisFileIdSetMap(
                successFileIdList, hisFileIdToFileIdMap);
        Map<Long, String> insurTypeNameMap = getInsurTypeNameMap(fileToInsurTypeIdSetMap);
        Long sinsurPeriodId = insuredPeriodDy.getLong("id");
        // 把计算成功的档案按福利发放主体归好类
        Map<Long, List<SocialDetailDTO>> welfarePayerToSocialDetailsMap = socialDetailList
                .stream()
                .filter(socialDetailDTO -> !CollectionUtils.isEmpty(socialDetailDTO.getResultList()))
                .collect(Collectors.groupingBy(SocialDetailDTO::getWelfarepayerId));
        Set<Long> welfarePayerIdSet = welfarePayerToSocialDetailsMap.keySet();
        // Payers are handled in ascending id order, and each lock is released by
        // try-with-resources before the next one is taken.
        List<Long> orderWelfarePayerIdList = welfarePayerIdSet.stream().sorted()
                .collect(Collectors.toList());
        QFilter sinsurPeriodFilter = new QFilter("sinsurperiod", "=", sinsurPeriodId);
        for (Long welfarePayerId : orderWelfarePayerIdList) {
            List<SocialDetailDTO> detailDTOList = welfarePayerToSocialDetailsMap.get(welfarePayerId);
            Set<Long> fileIdSet = new HashSet<>(detailDTOList.size());
            Set<Long> allHisFileIdSet = new HashSet<>(16);
            // 重叠导致的算作封闭失败的档案Id
            Set<Long> failFileIdSet = new HashSet<>(fileIdSet.size());
            for (SocialDetailDTO detailDTO : detailDTOList) {
                fileIdSet.add(detailDTO.getSinsurfileId());
                // 收集所有历史档案ID
                allHisFileIdSet.addAll(fileIdToAllHisFileIdSetMap.getOrDefault(detailDTO.getSinsurfileId(),
                        new HashSet<>(0)));
            }
            // The ids are passed as strings because MessageFormat would otherwise format a Long
            // with locale grouping separators. For example, period 5 and payer 9 give
            // "calperson_lock_5_9".
            String lockKey = MessageFormat.format(LOCK_KEY,
                    String.valueOf(sinsurPeriodId),
                    String.valueOf(welfarePayerId));
            try (DLock lock = DLock.create(lockKey)) {
                // Waits up to 60000 ms. If the lock is not obtained, this payer's files are
                // neither checked nor locked, and they keep their results.
                if (lock.tryLock(60000L)) {
                    Map<Long, StringBuilder> failInfoMap = new HashMap<>(16);
                    // 先查有没有计算成功的
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
                    // Existing calculation records are matched by the files' other version ids;
                    // each row's insurance type is the group of its entry's insurance item.
                    QFilter filter = new QFilter("sinsurfilev", "in", allHisFileIdSet);
                    filter.and(new QFilter("welfarepayer", "=", welfarePayerId));
                    filter.and(sinsurPeriodFilter);
                    DynamicObjectCollection calPersons = helper.queryOriginalCollection(
                            "sinsurtask.id,sinsurtask.number,sinsurfilev.id,entryentity" +
                                    ".insuranceitem.group.id",
                            new QFilter[]{filter});
                    // 档案ID与所有的历史险种ID
                    Map<Long, Set<Long>> fileToHisInsurTypeIdSetMap = new HashMap<>(calPersons.size());
                    for (DynamicObject calPerson : calPersons) {
                        Long hisFileId = calPerson.getLong("sinsurfilev.id");
                        Long fileId = hisFileIdToFileIdMap.get(hisFileId);
                        Set<Long> hisInsurTypeIdSet = fileToHisInsurTypeIdSetMap.computeIfAbsent(fileId,
                                key -> new HashSet<>(16));
                        hisInsurTypeIdSet.add(calPerson.getLong("entryentity.insuranceitem.group.id"));
                    }
                    // 再查有没有封闭过的
                    helper.setEntityName("hcsi_calpersonlock");
                    filter = new QFilter("sinsurfile", "in", fileIdSet);
                    filter.and(new QFilter("welfarepayer", "=", welfarePayerId));
                    filter.and(sinsurPeriodFilter);
                    DynamicObjectCollection calPersonLocks = helper.queryOriginalCollection(
                            "sinsurtask.id,sinsurtask.number,sinsurfile.id,insurtype.id",
                            new QFilter[]{filter});
                    for (DynamicObject calPersonLock : calPersonLocks) {
                        Long fileId = calPersonLock.getLong("sinsurfile.id");
                        Set<Long> hisInsurTypeIdSet = fileToHisInsurTypeIdSetMap.computeIfAbsent(fileId,
                                key -> new HashSet<>(16));
                        hisInsurTypeIdSet.add(calPersonLock.getLong("insurtype.id"));
                    }
                    // Must run before the insert so that overlapping files get no new lock rows.
                    checkInsurTypeOverLap(fileIdSet, fileToHisInsurTypeIdSetMap,
                            fileToInsurTypeIdSetMap, insurTypeNameMap, failInfoMap, failFileIdSet);
                    List<DynamicObject> newCalPersonLockList = new ArrayList<>(10);
                    DynamicObjectType calPersonLockType = EntityMetadataCache.getDataEntityType("hcsi_calpersonlock");
                    // Writes one lock row per effective type of each non-overlapping file, tagged
                    // with this task, so later batches for the same period and payer will find
                    // these types already taken.
                    for (Long fileId : fileIdSet) {
                        // 重复的档案不操作（跳过）
                        if (failFileIdSet.contains(fileId)) {
                            continue;
                        }
                        Set<Long> insurTypeIdSet = fileToInsurTypeIdSetMap.get(fileId);
                        for (Long insurTypeId : insurTypeIdSet) {
                            DynamicObject calPersonLock = (DynamicObject) calPersonLockType.createInstance();
                            calPersonLock.set("sinsurperiod", sinsurPeriodId);
                            calPersonLock.set("welfarepayer", welfarePayerId);
                            calPersonLock.set("insurtype", insurTypeId);
                            calPersonLock.set("sinsurfile", fileId);
                            calPersonLock.set("sinsurtask", getDataPackage().getTaskId());
                            newCalPersonLockList.add(calPersonLock);
                        }
                    }
                    helper.save(newCalPersonLockList.toArray(new DynamicObject[newCalPersonLockList.size()]));
                    // An overlapping file loses its results and fails with WELFARE_TYPE_HAS_CAL,
                    // naming the clashing types; only files with a non-empty message are changed.
                    for (SocialDetailDTO detailDTO : detailDTOList) {
                        Long fileId = detailDTO.getSinsurfileId();
                        if (failFileIdSet.contains(fileId)) {
                            // 是否在失败里有提示
                            StringBuilder stringBuilder = failInfoMap.get(fileId);
                            if (stringBuilder != null && stringBuilder.length() > 0) {
                                detailDTO.getResultList().clear();
                                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.WELFARE_TYPE_HAS_CAL,
                                        stringBuilder.toString());
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // Any error inside one payer's group is logged and the loop goes on with the next
                // payer.
                log.error("filterOverlapFile create dlock error", exception);
            }
        }
    }

    private void checkInsurTypeOverLap(Set<Long> fileIdSet,
                                       Map<Long, Set<Long>> fileToHisInsurTypeIdSetMap,
                                       Map<Long, Set<Long>> fileToInsurTypeIdSetMap,
                                       Map<Long, String> insurTypeNameMap,
                                       Map<Long, StringBuilder> failInfoMap,
                                       Set<Long> failFileIdSet)
    {
        // Each clashing type appears in the message as this localized label plus the type's name.
        String msg = ResManager.loadKDString("险种", "SocialCalculateService_0",
                "sit-sitcs-business");
        // A file is checked only if it has both historical and current types. For example, current
        // {A, B} and history {B} produce the label plus B's name, and the file is added to
        // failFileIdSet.
        for (Long fileId : fileIdSet) {
            Set<Long> hisInsurTypeIdSet = fileToHisInsurTypeIdSetMap.get(fileId);
            Set<Long> insurTypeIdSet = fileToInsurTypeIdSetMap.get(fileId);
            if (hisInsurTypeIdSet == null || insurTypeIdSet == null) {
                continue;
            }
            boolean isOverLap = false;
            // A builder is created even for files without a clash; the caller acts only on
            // builders that are non-empty.
            StringBuilder stringBuilder = failInfoMap.computeIfAbsent(fileId, key -> new StringBuilder());
            for (Long insurTypeId : insurTypeIdSet) {
                if (hisInsurTypeIdSet.contains(insurTypeId)) {
                    isOverLap = true;
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append('、');
                    }
                    stringBuilder.append(msg).append(insurTypeNameMap.get(insurTypeId));
                }
            }
            if (isOverLap) {
                failFileIdSet.add(fileId);
            }
        }
    }

    /**
     * Selects file rows whose boid is one of the given ids but whose own id is not, which gives
     * the other versions of each file. The result maps the given id to those version ids and fills
     * the reverse map as well. A file with no other version gets no entry.
     */
    private Map<Long, Set<Long>> getFileIdToAllHisFileIdSetMap(Collection<Long> fileIdSet,
                                                               Map<Long, Long> hisFileIdToFileIdMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter filter = new QFilter("boid", "in", fileIdSet);
        filter.and(new QFilter("id", "not in", fileIdSet));
        DynamicObjectCollection files = helper.queryOriginalCollection("id,boid",
                new QFilter[]{filter});
        Map<Long, Set<Long>> fileIdToAllHisFileIdSetMap = new HashMap<>(fileIdSet.size());
        for (DynamicObject file : files) {
            Long id = file.getLong("id");
            Long boid = file.getLong("boid");
            Set<Long> idSet = fileIdToAllHisFileIdSetMap.computeIfAbsent(boid, key -> new HashSet<>(16));
            idSet.add(id);
            hisFileIdToFileIdMap.put(id, boid);
        }
        return fileIdToAllHisFileIdSetMap;
    }

    /**
     * Gathers every type id across all files and fetches the names in one query; an empty map is
     * returned when there are no files.
     */
    private Map<Long, String> getInsurTypeNameMap(Map<Long, Set<Long>> fileToInsurTypeIdSetMap) {
        if (fileToInsurTypeIdSetMap == null || fileToInsurTypeIdSetMap.size() == 0) {
            return new HashMap<>(0);
        }
        Set<Long> insurTypeIdSet = new HashSet<>(16);
        for (Set<Long> value : fileToInsurTypeIdSetMap.values()) {
            insurTypeIdSet.addAll(value);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        DynamicObjectCollection insurTypes = helper.queryOriginalCollection("id,name",
                new QFilter[]{new QFilter("id", "in", insurTypeIdSet)});
        return insurTypes.stream().collect(
                Collectors.toMap(insurType -> insurType.getLong("id"),
                        insurType -> insurType.getString("name")));
    }

    /**
     * Adjustment rows are read for this task and the files that had base rows, giving file id to
     * item id to adjustment value. A later row replaces an earlier one for the same item.
     */
    private Map<Long, Map<Long, BigDecimal>> getRecoverValueMap() {
        if (insuredFileAndInsurTypeInBaseMap.size() == 0) {
            return new HashMap<>(0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask", "=", getDataPackage().getTaskId());
        filter.and(new QFilter("sinsurfile", "in", insuredFileAndInsurTypeInBaseMap.keySet()));
        DynamicObjectCollection adjDatas = helper.queryOriginalCollection(
                "sinsurfile.id,insuranceitem.id,adjvalue", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(adjDatas)) {
            return new HashMap<>(0);
        }
        Map<Long, Map<Long, BigDecimal>> recoverValueMap = new HashMap<>(adjDatas.size());
        for (DynamicObject adjData : adjDatas) {
            Long fileId = adjData.getLong("sinsurfile.id");
            Long insuranceItemId = adjData.getLong("insuranceitem.id");
            BigDecimal adjValue = adjData.getBigDecimal("adjvalue");
            Map<Long, BigDecimal> recoverValueInfo = recoverValueMap.computeIfAbsent(fileId,
                    key -> new HashMap<>(16));
            recoverValueInfo.put(insuranceItemId, adjValue);
        }
        return recoverValueMap;
    }


}
