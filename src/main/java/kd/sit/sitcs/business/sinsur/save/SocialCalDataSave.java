/*
 * Saves one batch of social insurance calculation results taken from the app cache, then adds that
 * batch to the generation report and the task progress. saveSocialDetail holds a per-batch
 * distributed lock while it deserializes the cached DTO list and saves it as hcsi_calperson rows
 * with result entries. Outside recalculation, it then deletes saved rows the current user has no
 * data rights for, clears the per-file calculation locks and drops the cache entry.
 * updateSocialDetailReport writes failure rows and, under a per-record lock, adds the batch counts
 * and corrects the task's insurance items; the batch that completes the record also runs the
 * after-save hook and releases the task mutex. The fields successNum, failDetail, validItemIds,
 * unAuthorizedNum and opKey are filled during the save and read by the report update, so the save
 * must run first.
 */
package kd.sit.sitcs.business.sinsur.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

public class SocialCalDataSave extends BaseDataSave {

    private static final Log log = LogFactory.getLog(SocialCalDataSave.class);

    /**
     * Names the AppCache region that holds the batch data, opKey, the progress entry and
     * floatingTaskId, and is part of the report lock key.
     */
    private String recordId;
    /**
     * Read from the cache during the save; it decides whether unauthorized rows are deleted and is
     * passed when the task mutex is released.
     */
    private String opKey;

    /**
     * Scopes the calculation lock deletion, the insurance item correction and the mutex release to
     * one task.
     */
    private Long taskId;
    /**
     * Id of the hcsi_sinsurgenrecord row whose counts are accumulated and to which failure rows
     * are linked.
     */
    private Long reportId;

    /** 每个批次的个数 */
    private int batchNum;
    /** 批次号*/
    private String cacheSaveKey;
    /** 本次计算失败数据 */
    private List<SocialDetailDTO> failDetail;

    /**
     * A result row whose datasrc is one of these values marks its header as adjusted.
     */
    public static final Set<String> ADJUST_DATA_SRC = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("C", "R")));

    /**
     * Starts at batchNum and is lowered for each failed or unauthorized detail, then added to the
     * report and progress success counts.
     */
    private int successNum;
    /**
     * Count of saved rows deleted for lack of data rights; it is subtracted from the task's
     * personcount.
     */
    private int unAuthorizedNum;
    /**
     * Insurance item ids seen in this batch; the ones not yet on the task are appended to it.
     */
    private Set<Long> validItemIds;

    /**
     * The collections start empty, so each instance handles exactly one batch.
     */
    public SocialCalDataSave(String recordId, Long taskId, Long reportId, int batchNum, String cacheSaveKey) {
        this.recordId = recordId;
        this.taskId = taskId;
        this.reportId = reportId;
        this.batchNum = batchNum;
        this.cacheSaveKey = cacheSaveKey;
        this.failDetail = new ArrayList<>(10);
        validItemIds = new HashSet<>(16);
    }

    @Override
    protected void saveSocialDetail() {
        // The key is per batch, and tryLock returns at once; if another holder has it, this call
        // saves nothing and leaves the cache entry in place.
        String lockKey = "SocialCalDataSave" + cacheSaveKey;
        boolean valid = true;
        DLock lock = DLock.create(lockKey);
        try (DLock close = lock) {
            try {
                valid = lock.tryLock();
                if (valid) {
                    this.saveCalPersonData();
                }
            } finally {
                // Unlocks only when this call obtained the lock.
                if (valid) {
                    lock.unlock();
                }
            }
        }
    }

    /*
    读取缓存中本批次的计算明细并保存
    cacheSaveKey:计算缓存KEY
     */
    private void saveCalPersonData() {
        IAppCache appCache = AppCache.get(this.recordId);
        final String socialDetails = appCache.get(this.cacheSaveKey,String.class);
        // With no cached batch the method returns early and successNum stays 0, so the later
        // report update adds no successes for it.
        if (socialDetails == null) {
            return;
        }
        // The batch is a base64-serialized list; a null result is handled as an empty batch.
        List<SocialDetailDTO> detailResultList = (List<SocialDetailDTO>) SerializationUtils.deSerializeFromBase64(socialDetails);
        if (detailResultList == null) {
            detailResultList = new ArrayList<>(0);
        }
        // Preset to the batch size and lowered later. Example: batchNum 50 with 3 DTOs whose
        // calstatus is "1" gives 47.
        successNum = batchNum;

        opKey = appCache.get("opKey", String.class);

        List<DynamicObject> calPersonDys =  buildSocialDetailDyCollection(detailResultList);
        // The extension hook receives the built objects before they are saved, so any changes it
        // makes are persisted.
        SocialCalDataSaveExtServiceHelper.invokeWhenSocialCalDataSave(calPersonDys);

        // Saving comes before the permission check, because that check queries these saved ids
        // through the data rule filter.
        new HRBaseServiceHelper("hcsi_calperson").save(calPersonDys.toArray(new DynamicObject[0]));

        // 重算不需要删除数据
        if (!"donothing_calpersonrecal".equals(opKey)) {
            this.delUnAuthorizedData(detailResultList, calPersonDys);
        }

        // Taken from every DTO, including unauthorized ones, so the calculation locks are released
        // for the whole batch.
        Set<Long> sinsurFileIdSet = detailResultList.stream().map(detailResult -> detailResult.getSinsurfileId()).collect(Collectors.toSet());

        this.deleteCalPersonLock(sinsurFileIdSet);

        // Removed last; a repeated call with the same key then finds nothing and returns.
        appCache.remove(this.cacheSaveKey);
    }

    @Override
    protected void updateSocialDetailReport() {
        // Stays false unless this batch's counter update finishes the record.
        boolean isCalFinished = false;
        HRBaseServiceHelper reportDetailHelper = new HRBaseServiceHelper("hcsi_sinsurgendetail");
        // 更新计算结果
        DynamicObjectCollection collection = this.buildCalReportDetail(reportDetailHelper);
        // Each batch writes only its own failure rows, so this save needs no record lock.
        reportDetailHelper.save(collection);

        // 更新报表记录
        String lockKey = "_updateSocialDetailProcess_" + recordId;
        DLock lock = DLock.create(lockKey);
        try (DLock close = lock) {
            // Waits for the lock, so every batch updates the counter, progress and items.
            lock.lock();
            isCalFinished = this.updateRecordCalNum();

            // 更新进度
            if(!isCalFinished) {
                this.updateProcess();
            }

            //校正社保项目
            this.updateInsuranceItems();

            lock.unlock();
        }

        if(isCalFinished) {
            SocialCalDataSaveExtServiceHelper.invokeAfterSocialCalDataSave(this.recordId, taskId);
            // Releases the task mutex with the same opKey that was read from the cache.
            MutexServiceHelper.releaseForce("hcsi_sinsurtask", String.valueOf(this.taskId), opKey);
            //完成处理后，再处理一次进度表和状态表
            DLock lock1 = DLock.create(lockKey);
            try (DLock close = lock1) {
                lock1.lock();
                this.updateProcess();
                lock1.unlock();
            }
        }

    }

    /*
    构建计算结果明细报表
     */
    private DynamicObjectCollection buildCalReportDetail(HRBaseServiceHelper helper) {
        if (failDetail == null) {
            return null;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Ids are allocated in one call, one per failed detail, and matched by index.
        long[] reportDetailIds = DB.genLongIds("hcsi_sinsurgendetail", failDetail.size());
        for (int index = 0; index < failDetail.size(); index++) {
            SocialDetailDTO detailDTO = failDetail.get(index);
            DynamicObject reportDetailDy = helper.generateEmptyDynamicObject();
            reportDetailDy.set("id", reportDetailIds[index]);
            reportDetailDy.set("sinsurfilev", detailDTO.getSinsurfilevId());
            reportDetailDy.set("employee", detailDTO.getEmployeeId());
            reportDetailDy.set("sinsurperiod", detailDTO.getSinsurperiodId());
            reportDetailDy.set("welfarepayer", detailDTO.getWelfarepayerId());
            reportDetailDy.set("sinsurstd", detailDTO.getSinsurstdvId());
            // Expects non-null error text; longer text is cut to 255 characters, so a
            // 300-character reason keeps its first 255.
            reportDetailDy.set("failreason", detailDTO.getErrorInfo().length() > 255 ?  detailDTO.getErrorInfo().substring(0, 255) : detailDTO.getErrorInfo());
            reportDetailDy.set("sinsurgenrecord", this.reportId);
            collection.add(reportDetailDy);
        }

        return collection;
    }

    /*
    更新报表记录
     */
    private boolean updateRecordCalNum() {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
        QFilter filter = new QFilter("id", "=", reportId);

        // Assumes the record exists; the fields read here are the only ones changed before
        // saveOne.
        DynamicObject recordDy = recordHelper.queryOne("genstatus,filecount,successcount,failcount,genduration,starttime,endtime", filter.toArray());
        int successCount = recordDy.getInt("successcount");
        int failCount = recordDy.getInt("failcount");

        // Adds this batch's counts to the stored totals.
        successCount += successNum;
        failCount = failCount + failDetail.size();


        recordDy.set("successcount", successCount);
        recordDy.set("failcount", failCount);
        int fileCount = recordDy.getInt("filecount");
        boolean isCalFinished = false;
        // Example: filecount 100, stored success 60 and fail 5, batch adds 30 and 5 → 100 ≥ 100,
        // so status "1", endtime now and duration in milliseconds since starttime.
        if (fileCount <= (successCount + failCount)) {
            Date now = new Date();
            recordDy.set("genstatus", "1");
            recordDy.set("endtime", now);
            recordDy.set("genduration", now.getTime() - recordDy.getDate("starttime").getTime());
            isCalFinished = true;
        }
        // Saved on every batch, finished or not.
        recordHelper.saveOne(recordDy);
        return isCalFinished;
    }

    /*
    更新计算进度
     */
    private void updateProcess() {
        IAppCache appCache = AppCache.get(this.recordId);
        // Without a progress entry under this key, both the progress update and the background
        // task feedback are skipped.
        String progressKey = String.format(Locale.ROOT, "CalTaskProgress_%s", this.recordId);
        CalTaskProgressInfoDTO calTaskProgressInfo = appCache.get(progressKey, CalTaskProgressInfoDTO.class);
        if (calTaskProgressInfo == null) {
            return;
        }
        log.info("updateProcess successNum : {}", successNum);
        int total = calTaskProgressInfo.getTotal();
        int success = calTaskProgressInfo.getSuccess() + successNum;
        int fail = calTaskProgressInfo.getFail() + failDetail.size();
        log.info("批次id：{}, 批次总数 : {}", this.cacheSaveKey, total);
        log.info("批次id：{}, 批次成功数 : {}, 批次失败数: {}", this.cacheSaveKey, successNum, failDetail.size());

        String floatingTaskId = appCache.get("floatingTaskId",String.class);
        if(HRStringUtils.isNotEmpty(floatingTaskId)){
            // Integer percentage: total 200 with 50 counted gives 25.
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId,(success+fail)*100/total,"",null);
        }

        // Once every item is counted, the cached status becomes 2 and any floating background task
        // is marked COMPLETED.
        if (total <= (success + fail)) {
            calTaskProgressInfo.setStatus(2);
            if(HRStringUtils.isNotEmpty(floatingTaskId)) {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "",null);
            }
        }
        calTaskProgressInfo.setSuccess(success);
        calTaskProgressInfo.setFail(fail);
        // Written back to the cache; callers hold the record lock, so concurrent batches do not
        // overwrite each other's counts.
        appCache.put(progressKey, calTaskProgressInfo);
    }

    /*
    构建社保明细结果数据集合
     */
    private DynamicObjectCollection buildSocialDetailDyCollection(List<SocialDetailDTO> detailResultList) {
        if (detailResultList == null) {
            return null;
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hcsi_calperson");
        MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType("hcsi_calperson");
        // The entry type builds the result rows placed in entryentity.
        EntityType entryType = mainType.getAllEntities().get("entryentity");

        DynamicObjectCollection collection = new DynamicObjectCollection();
        // One id per DTO, matched by index, so a detail's id is known before saving.
        long[] detailIds = DB.genLongIds("hcsi_calperson", detailResultList.size());
        for (int index = 0; index < detailResultList.size(); index++) {

            SocialDetailDTO detailDTO = detailResultList.get(index);
            DynamicObject detailDy = (DynamicObject) type.createInstance();
            detailDy.set("id", detailIds[index]);

            detailDy.set("sinsurfilev", detailDTO.getSinsurfilevId());
            detailDy.set("employee", detailDTO.getEmployeeId());
            detailDy.set("percrev", detailDTO.getPercrevId());
            detailDy.set("empjobrelv", detailDTO.getEmpjobrelvId());
            detailDy.set("depemp", detailDTO.getDepempId());
            detailDy.set("adminorg", detailDTO.getAdminorgId());
            detailDy.set("sinsurperson", detailDTO.getSinsurpersonId());
            detailDy.set("sinsurperiod", detailDTO.getSinsurperiodId());
            detailDy.set("perioddate", detailDTO.getPeriodDate());
            detailDy.set("welfarepayer", detailDTO.getWelfarepayerId());
            detailDy.set("sinsurstdv", detailDTO.getSinsurstdvId());
            detailDy.set("org", detailDTO.getOrgId());
            detailDy.set("country", detailDTO.getCountryId());
            detailDy.set("empgroup", detailDTO.getEmpgroupId());
            detailDy.set("sinsurstatus", detailDTO.getSinsurstatus());
            detailDy.set("sinsurtask", detailDTO.getSinsurtaskId());
            String calStatus = detailDTO.getCalstatus();
            detailDy.set("calstatus", calStatus);
            detailDy.set("pushstatus", detailDTO.getPushstatus());
            detailDy.set("filenumberdb", detailDTO.getFilenumber());
            detailDy.set("namedb", detailDTO.getName());
            detailDy.set("empnumberdb", detailDTO.getEmpnumber());
            // The bill number reuses the file number, and every new row starts in bill status "A".
            detailDy.set("billno",detailDTO.getFilenumber());
            detailDy.set("billstatus","A");

            // A calstatus of "1" marks a failed calculation; the row is still saved but counts as
            // a failure.
            if ("1".equals(calStatus)) {
                failDetail.add(detailDTO);
                successNum--;
            }

            List<SocialDetailResultDTO> resultList = detailDTO.getResultList();
            // The header is kept even when there are no results, so failed details are stored too.
            collection.add(detailDy);
            if (resultList == null) {
                continue;
            }
            boolean isAdjust = Boolean.FALSE;
            log.info("社保明细及结果详情为{}，{}", detailDTO.getEmployeeId(), SerializationUtils.toJsonString(resultList));
            DynamicObjectCollection resultCollection = detailDy.getDynamicObjectCollection("entryentity");
            for (int seq = 0; seq < resultList.size(); seq++) {
                SocialDetailResultDTO detailResult = resultList.get(seq);
                //明细结果使用 entryType.createInstance();
                DynamicObject detailResultDy = (DynamicObject) entryType.createInstance();
                // Entry seq follows list order from 0.
                detailResultDy.set("seq", seq);
                detailResultDy.set("insuranceitem", detailResult.getInsuranceItemId());
                detailResultDy.set("numvalue", detailResult.getNumvalue());
                detailResultDy.set("amountvalue", detailResult.getAmountvalue());
                detailResultDy.set("isnull", detailResult.getIsnull());
                detailResultDy.set("currency", detailResult.getCurrencyId());
                detailResultDy.set("storagetype", detailResult.getStoragetype());
                detailResultDy.set("datasrc", detailResult.getDatasrc());
                resultCollection.add(detailResultDy);
                if (ADJUST_DATA_SRC.contains(detailResult.getDatasrc())) {
                    isAdjust = Boolean.TRUE;
                }
                // Item ids are collected from every detail with results, failed ones included.
                validItemIds.add(detailResult.getInsuranceItemId());
            }
            detailDy.set("isadjust", isAdjust);
            detailDy.set("entryentity", resultCollection);
        }
        return collection;
    }

    /*
    更新社保项目
     */
    private void updateInsuranceItems() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");

        DynamicObject sinsurTaskDy = helper.queryOne("id,personcount,mulinsuranceitem", new QFilter("id", "=", taskId).toArray());

        // A missing task means no correction.
        if (HRObjectUtils.isEmpty(sinsurTaskDy)) {
            return;
        }
        if (validItemIds.isEmpty() && unAuthorizedNum <= 0) {
            return;
        }

        DynamicObjectCollection sinsurItemDys = sinsurTaskDy.getDynamicObjectCollection("mulinsuranceitem");

        // fbasedataid_id holds the referenced item id in the multi-basedata collection.
        Set<Long> existsItemIds = sinsurItemDys.stream().map(sinsurItemDy -> sinsurItemDy.getLong("fbasedataid_id")).collect(Collectors.toSet());

        // Leaves only the items the task does not yet list.
        this.validItemIds.removeAll(existsItemIds);

        if (unAuthorizedNum > 0) {
            // Example: personcount 120 with 4 unauthorized rows gives 116.
            int personCount = sinsurTaskDy.getInt("personcount") - this.unAuthorizedNum;
            sinsurTaskDy.set("personcount", personCount);
        }

        if (!validItemIds.isEmpty()) {
            validItemIds.forEach(itemId -> sinsurItemDys.addNew().set("fbasedataid_id", itemId));
        }
        // The task is saved only when its count or items changed.
        if(unAuthorizedNum > 0 || !validItemIds.isEmpty()) {
            helper.saveOne(sinsurTaskDy);
        }
    }

    //删除人员不是当前数据权限的数据
    private void delUnAuthorizedData(List<SocialDetailDTO> detailResultList, List<DynamicObject> calPersonDys) {
        // Ids of the rows just saved for this batch.
        Set<Long> calPersonIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toSet());

        // Keyed by file version id; a duplicate keeps the first DTO.
        Map<Long, SocialDetailDTO> detailResultGroupByFileVId = detailResultList.stream().collect(Collectors.toMap(SocialDetailDTO::getSinsurfilevId, detailResult -> detailResult, (oldVal, newVal) -> oldVal));

        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_calperson", "4715a0df000000ac");
        QFilter filter;
        // A null rule list yields a filter matching nothing, so every saved row is treated as
        // unauthorized and deleted.
        if (authorizedDataRuleQFilter == null) {
            filter = new QFilter("1", "!=", 1);
        } else {
            filter = new QFilter("id", "in", calPersonIds);
            authorizedDataRuleQFilter.forEach(filter::and);
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        List<DynamicObject> authorizedCalPersonDys = helper.queryOriginalCollection("id,sinsurfilev.id", filter.toArray());
        if (authorizedCalPersonDys == null) {
            authorizedCalPersonDys = new ArrayList<>(0);
        }

        Map<Long, Long> authorizedCalPersonInfo = authorizedCalPersonDys.stream().collect(Collectors.toMap(authorizedCalPersonDy -> authorizedCalPersonDy.getLong("id"), authorizedCalPersonDy -> authorizedCalPersonDy.getLong("sinsurfilev.id"), (oldVal, newVal) -> oldVal));
        //删除无数据权限的以外的数据
        calPersonIds.removeAll(authorizedCalPersonInfo.keySet());

        if (calPersonIds.size() > 0) {
            helper.deleteByFilter(new QFilter("id", "in", calPersonIds).toArray());

            //原生记录中把无数据权限对应的删除
            detailResultGroupByFileVId.keySet().removeAll(authorizedCalPersonInfo.values());

            // Their earlier calculation failures are dropped so they are not counted twice when
            // re-added with the permission error.
            failDetail.removeIf(detailResult -> detailResultGroupByFileVId.containsKey(detailResult.getSinsurfilevId()));

            String operateName = MutexServiceHelper.getOperateName("hcsi_sinsurtask",opKey);
            String entityName = EntityMetadataCache.getDataEntityType("hcsi_calperson").getDisplayName().getLocaleValue();
            //无数据权限 的人员明细异常信息存储在明细记录中
            detailResultGroupByFileVId.values().forEach(detailResult -> {
                // The message combines the task operation name and the entity display name, and
                // calstatus "1" marks the detail as failed.
                detailResult.setErrorInfo(SInsuranceInfoEnum.COMMON_DATA_NOT_HAS_DATA_RIGHT.getInfo(operateName,entityName,SInsuranceInfoEnum.COMMON_PERMISSION_MODIFY.getErrInfo()));
                detailResult.setCalstatus("1");
            });
            failDetail.addAll(detailResultGroupByFileVId.values());
            unAuthorizedNum = calPersonIds.size();
            // Example: batchNum 50, 2 authorized calculation failures and 3 unauthorized details →
            // failDetail 5, successNum 45.
            successNum = batchNum - failDetail.size();
        }
    }

    private void deleteCalPersonLock(Set<Long> sinsurFileIdSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calpersonlock");

        // Only lock rows of this task for the batch's files are deleted.
        QFilter filter = new QFilter("sinsurfile", "in", sinsurFileIdSet);
        filter.and(new QFilter("sinsurtask", "=", taskId));

        helper.deleteByFilter(filter.toArray());
    }
}
