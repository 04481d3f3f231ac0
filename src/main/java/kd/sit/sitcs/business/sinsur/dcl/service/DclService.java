/*
 * Builds the declaration-person records (hcsi_dclperson) for one batch of social-insurance file
 * master ids under a single declaration record, then updates state that is shared across batches
 * through an AppCache region. execute runs the data work in a new transaction:
 * queryFileInfoAndDclPersonInfo loads file, person and other-record data into fileInfoDTOMap and
 * related fields; filterFileBoIds is a hook that can fill modifyFileBoIds; packageDclPersonDys
 * builds one record per id in modifyFileBoIds; the records are then saved whole, or in update mode
 * only when new or changed. Permission filtering removes rows the current user may not see and
 * fills authorizedFiles. After the transaction, updateResult works under a distributed lock keyed
 * by cacheKey. It writes file exceptions, decrements a remaining-file counter kept per declaration
 * record, finalizes the record when the counter reaches zero, caches changed file version ids and
 * reports progress.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitcs.business.sinsur.dcl.DclServiceHelper;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;
import kd.sit.sitcs.business.sinsur.dcl.helper.DclPersonExtServiceHelper;
import kd.sit.sitcs.business.sinsur.helper.SinsurHelper;

/**
 * Each instance handles one batch and carries its results in mutable fields between steps, so its
 * methods must run in the order execute uses, and an instance is meant for a single execute call.
 */
public class DclService {

    private static final Log log = LogFactory.getLog(DclService.class);

    /**
     * 申报记录相关信息
     */
    protected DclRecordCalDTO dclRecordCalDTO;

    /**
     * 人员社保档案主数据id
     */
    protected Collection<Long> fileBoIds;

    /**
     * Names the AppCache region that every batch of the same run shares, and is also part of the
     * distributed lock key and the progress cache key.
     */
    protected String cacheKey;

    protected String batchId;

    /**
     * Used only as an initial collection capacity; it puts no limit on how many ids a batch can
     * hold.
     */
    private static final int SPLIT_SIZE = 500;

    /**
     * Keyed by file master id; only files that have a version effective at the current period end
     * get an entry, and later steps skip ids that have none.
     */
    protected Map<Long, FileInfoDTO> fileInfoDTOMap = new HashMap<Long, FileInfoDTO>(SPLIT_SIZE);

    /**
     * 所有新加入的人员档案
     */
    protected Set<Long> allAddedFileBoIds;

    /**
     * fileBoId:modifyType
     */
    protected Map<Long, Map<String, List<DynamicObject>>> dclPersonDysGroupByFileBoIdAndModifyType = new HashMap<>(SPLIT_SIZE);

    /**
     * Maps the id of another declaration record to the insurance type ids it references;
     * checkInsurTypesSame reads it.
     */
    protected Map<Long, Set<Long>> dclRecordIdAndRefInsurTypes = new HashMap<>(16);

    /**
     * The ordered set of file ids to build records for; its iteration order decides which
     * pre-generated id each built record receives.
     */
    protected Set<Long> modifyFileBoIds = new LinkedHashSet<>(SPLIT_SIZE);

    /**
     * Records built for this batch; in update mode the list is pruned to new or changed files
     * before it is saved.
     */
    protected List<DynamicObject> dclPersonDys = new ArrayList<>();

    /**
     * 人员档案主数据id对应的有效基数
     * fileBoId:insurtypeid:基数dy
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId;

    /**
     * Filled from current file versions and used as the IN filter for the person-level queries, so
     * it can hold the same person more than once.
     */
    private List<Long> personhrIds = new ArrayList<>(SPLIT_SIZE);

    private List<Long> employeeIds = new ArrayList<>(SPLIT_SIZE);

    /**
     * Header fields that isDclPersonDyModified compares; a static list filled once and shared by
     * every instance.
     */
    private static List<String> coreFields = new ArrayList<>(10);

    static {
        coreFields.add("sinsurfilev");
        coreFields.add("sinsurpersonv");
        coreFields.add("percrev");
    }

    /**
     * Maps (insurance type id, insurance property id) to an insurance item id; base rows with no
     * matching cell produce no item entry.
     */
    protected Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable;

    /**
     * Files whose records are removed when the last batch finalizes the record; filled only in
     * releaseCurrRecord.
     */
    protected Set<Long> deleteFiles = new HashSet<>(64);

    protected Set<Long> addFiles = new HashSet<>(64);

    protected Set<Long> updateFiles = new HashSet<>(64);

    /**
     * Files whose built record passed the permission check; updateDclFileExps and
     * releaseCurrRecord keep only these.
     */
    protected Set<Long> authorizedFiles = new HashSet<>(64);

    /**
     * Insurance item ids used per file; releaseCurrRecord gathers the authorized files' items of
     * every batch, and updateLastDclRecord adds them to the record.
     */
    protected Map<Long, Set<Long>> fileBoIdAndInsuranceItemIdsMap = new HashMap<>(64);

    /**
     * Set when the batch's transaction failed; handleProgress then counts its files as failed.
     */
    private boolean failed;

    /**
     * Operation key passed to the permission service when it builds data-rule filters for
     * hcsi_dclperson.
     */
    protected static final String DONOTHING_UPDATE_PERSON_OP = "donothing_update_person";

    /**
     * Fields read from stored person records, including the entry fields that updateDclPerson
     * compares against freshly built records.
     */
    protected static final String OLD_QUERY_FIELDS = "sinsurfile.id,sinsurfilev.id,sinsurpersonv.id,sinsurpersonv.id," +
            "percrev.id,insurtypeprop,insurtype.id,numvalue,insuranceitem.id";


    /**
     * fileBoIds is kept as the given list and must not be null, since its size sizes
     * allAddedFileBoIds right away.
     */
    public DclService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds,
                      Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        this.cacheKey = cacheKey;
        this.batchId = batchId;
        this.dclRecordCalDTO = dclRecordCalDTO;
        this.fileBoIds = fileBoIds;
        this.allAddedFileBoIds = new HashSet<>(fileBoIds.size());
        this.insurTypeIdPropIdAndItemIdTable = insurTypeIdPropIdAndItemIdTable;
    }

    /**
     * Exceptions are logged and trigger a rollback but are not rethrown; the batch's files are then
     * counted as failed in the progress and keep their stored records. updateResult runs in
     * finally after the transaction has closed, so its cache and counter updates happen even when
     * the batch failed.
     */
    public void execute() {
        try {
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    queryFileInfoAndDclPersonInfo();

                    filterFileBoIds();

                    packageDclPersonDys();

                    // Update mode reconciles against records already stored under this declaration
                    // record; otherwise every built record is saved.
                    if (dclRecordCalDTO.getUpdate()) {
                        updateDclPerson();
                    } else {
                        DclPersonExtServiceHelper.dclPersonDataSaveBefore(dclPersonDys);
                        DclServiceHelper.DCL_PERSON_HELPER.save(dclPersonDys.toArray(new DynamicObject[0]));

                        // An empty map is passed because nothing old is being rebuilt; every saved
                        // record whose permission check passes counts as added.
                        Collection<Long> currAuthorizedFiles = delUnAuthorizedDataAndGetAuthorizeFileBoIds(new HashMap<>(0));
                        addFiles.addAll(currAuthorizedFiles);
                        allAddedFileBoIds.addAll(addFiles);
                    }
                } catch (Exception exception) {
                    log.error("DclService.execute, error info is : ", exception);
                    txHandle.markRollback();
                    failed = true;
                    // 失败批次的档案保留原有自然人，不在最后一批中删除
                    allAddedFileBoIds.addAll(fileBoIds);
                }
            }
        } finally {
            updateResult();
        }
    }

    /**
     * Splits the batch into new, rebuilt and unchanged files. Example: built files {1,2,3}; stored
     * in this record {2,3}; stored, status C and visible {2}. Then newFilesInDb={1},
     * addFiles={1,3}, updateFileInDb={3}, updateFiles={2} if file 2 changed, else {}. Old rows for
     * 3 (and for 2 if changed) are deleted and rebuilt, 1 is inserted, and an unchanged 2 is left
     * as stored. If one file yields several built records, the first is kept in personMap.
     */
    private void updateDclPerson() {
        Map<Long, DynamicObject> personMap = dclPersonDys.stream()
                .collect(Collectors.toMap(
                        entityDy -> entityDy.getLong("sinsurfile"),
                        entityDy -> entityDy,
                        (oldVal, newVal) -> oldVal
                ));
        Set<Long> newFileBoIds = personMap.keySet();
        // The key set is a view of personMap; addAll copies its ids into the field, which
        // releaseCurrRecord later merges into the shared added set.
        allAddedFileBoIds.addAll(newFileBoIds);

        // 获取当前申报记录下所有档案自然人信息
        Map<Long, DynamicObject> existedPersonMap = getExistedPersonMap(newFileBoIds);
        log.info("DclService.updateDclPerson: newFileBoIds is {}", newFileBoIds);
        log.info("DclService.updateDclPerson: all file boid is {}", existedPersonMap.keySet().toString());

        // 取当前申报记录下所有有权限的数据
        Set<Long> srcAuthorizedFileBoIds = getAuthorizedFileBoIds(newFileBoIds);
        log.info("DclService.updateDclPerson: srcAuthorizedFileBoIds is {}", srcAuthorizedFileBoIds);

        // 找到当前申报记录下不存在的自然人档案
        Set<Long> newFilesInDb = new HashSet<>(newFileBoIds);
        newFilesInDb.removeAll(existedPersonMap.keySet());
        log.info("DclService.updateDclPerson: newFilesInDb is {}", newFilesInDb);

        // 找出所有需要新增的自然人，包括在当前申报记录中已存在但无权限的
        addFiles = new HashSet<>(newFileBoIds);
        addFiles.removeAll(srcAuthorizedFileBoIds);

        // 在当前申报记录中已存在但无权限的自然人，待确定是否需要更新
        Set<Long> updateFileInDb = new HashSet<>(addFiles);
        updateFileInDb.removeAll(newFilesInDb);
        log.info("DclService.updateDclPerson: updateFileInDb is {}", updateFileInDb);

        // 找出需要更新的自然人档案
        updateFiles = newFileBoIds.stream().filter(srcAuthorizedFileBoIds::contains).collect(Collectors.toSet());
        // A file stays in updateFiles as soon as one comparison differs; it is removed only when
        // header fields, insurance types and bases all match.
        for (Iterator<Long> iterator = updateFiles.iterator(); iterator.hasNext(); ) {
            // 1. 判断自然人信息和自然人扩展信息是否有变化
            Long updateFileId = iterator.next();
            DynamicObject existedPerson = existedPersonMap.get(updateFileId);
            DynamicObject newPerson = personMap.get(updateFileId);
            boolean isChanged = isDclPersonDyModified(existedPerson, newPerson);
            if (isChanged) {
                continue;
            }

            // 2.对比险种的变化
            DynamicObjectCollection existedEntryEntityType = existedPerson.getDynamicObjectCollection("entryentitytype");
            DynamicObjectCollection newEntryEntityType = newPerson.getDynamicObjectCollection("entryentitytype");
            // Stored rows expose the type as "insurtype.id" while built rows hold a plain id under
            // "insurtype"; on duplicate type ids the first entry wins, and map equality needs the
            // same keys with the same prop values.
            Map<Long, String> oldTypes = existedEntryEntityType.stream().collect(Collectors.toMap(
                    entityDy -> entityDy.getLong("insurtype.id"),
                    entityDy -> entityDy.getString("insurtypeprop"),
                    (oldVal, newVal) -> oldVal,
                    HashMap::new));
            Map<Long, String> newType = newEntryEntityType.stream().collect(Collectors.toMap(
                    entityDy -> entityDy.getLong("insurtype"),
                    entityDy -> entityDy.getString("insurtypeprop"),
                    (oldVal, newVal) -> oldVal,
                    HashMap::new));

            if (!oldTypes.equals(newType)) {
                continue;
            }

            // 3.对比险种基数的变化
            DynamicObjectCollection existedEntryEntityItem = existedPerson.getDynamicObjectCollection("entryentityitem");
            DynamicObjectCollection newEntryEntityItem = newPerson.getDynamicObjectCollection("entryentityitem");
            // Bases are compared as their string text per insurance item, so any difference in the
            // text counts as a change.
            Map<Long, String> oldBases = existedEntryEntityItem.stream().collect(Collectors.toMap(
                    entryEntityItem -> entryEntityItem.getLong("insuranceitem.id"),
                    entryEntityItem -> entryEntityItem.getString("numvalue"),
                    (oldVal, newVal) -> oldVal,
                    HashMap::new));

            Map<Long, String> newBases = newEntryEntityItem.stream().collect(Collectors.toMap(
                    entryEntityItem -> entryEntityItem.getLong("insuranceitem"),
                    entryEntityItem -> entryEntityItem.getString("numvalue"),
                    (oldVal, newVal) -> oldVal,
                    HashMap::new));

            if (!oldBases.equals(newBases)) {
                continue;
            }

            iterator.remove();
        }
        log.info("DclService.updateDclPerson: updateFiles is {}", updateFiles);

        Set<Long> needUpdateFile = new HashSet<>(updateFileInDb);
        needUpdateFile.addAll(updateFiles);
        log.info("DclService.updateDclPerson: needUpdateFile is {}", needUpdateFile);

        // 需要删除重建的档案主数据及其原自然人信息id
        Map<Long, List<Long>> toBeDeletedFileBoIdAndDclPersonIdMap = getToBeDeletedPkIdInfo(needUpdateFile);

        needUpdateFile.addAll(newFilesInDb);
        // Records for unchanged files are dropped here so they are neither saved nor deleted.
        dclPersonDys.removeIf(dclPersonDy -> !needUpdateFile.contains(dclPersonDy.getLong("sinsurfile")));
        DclPersonExtServiceHelper.dclPersonDataSaveBefore(dclPersonDys);
        DclServiceHelper.DCL_PERSON_HELPER.save(dclPersonDys.toArray(new DynamicObject[0]));

        Collection<Long> currAuthorizedFiles = delUnAuthorizedDataAndGetAuthorizeFileBoIds(toBeDeletedFileBoIdAndDclPersonIdMap);

        log.info("DclService.updateDclPerson: currAuthorizedFiles is {}", currAuthorizedFiles);
        // Keeps only files whose newly saved record passed the permission check, so the cached
        // change lists hold visible files only.
        addFiles.retainAll(currAuthorizedFiles);
        updateFiles.retainAll(currAuthorizedFiles);
    }

    /**
     * 在事务结束后执行
     */
    private void updateResult() {
        String lockKey = "_updateDclPersonProcess_" + cacheKey;
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            // 保留有权限的人员档案，并判断是否需要添加异常
            updateDclFileExps();

            releaseCurrRecord();

            recordChangedFiles();

            // 操作进度更新
            handleProgress();

            lock.unlock();
        }
    }

    /**
     * 给有权限的档案新增异常
     */
    private void updateDclFileExps() {
        // Raises an exception record for each authorized, modified file whose related standard is
        // not one of the declaration record's standards and that has a current file version.
        if (modifyFileBoIds == null) {
            return;
        }
        Set<Long> lastFileBoIds = new LinkedHashSet<>(modifyFileBoIds);
        lastFileBoIds.retainAll(authorizedFiles);
        // 去除关联了申报记录标准的档案
        lastFileBoIds.removeIf(modifyFileId ->
                dclRecordCalDTO.getStandardBoIds().contains(fileInfoDTOMap.getOrDefault(modifyFileId, new FileInfoDTO()).getStandardBoId()));

        if (lastFileBoIds.size() == 0) {
            return;
        }
        List<DynamicObject> dclFileExpDys = new ArrayList<>(lastFileBoIds.size());
        for (Long modifyFileBoId : lastFileBoIds) {
            FileInfoDTO fileInfoDTO = fileInfoDTOMap.get(modifyFileBoId);
            if (fileInfoDTO != null && fileInfoDTO.getCurrFileVId() != null) {
                dclFileExpDys.add(createDclFileExpRecord(fileInfoDTO.getCurrFileVId()));
            }
        }

        // Saves even an empty array; the cache is only touched when at least one exception was
        // built.
        DclServiceHelper.DCL_FILE_EXP_HELPER.save(dclFileExpDys.toArray(new DynamicObject[0]));
        if (dclFileExpDys.size() > 0) {
            // Each batch that writes exceptions appends the record id again, so the cached list
            // can hold the same id more than once.
            IAppCache appCache = AppCache.get(cacheKey);
            List<Long> warnDclRecordList = appCache.get("hcsi_dclfileexp", List.class);
            if (warnDclRecordList == null) {
                warnDclRecordList = new ArrayList<>(10);
            }

            warnDclRecordList.add(dclRecordCalDTO.getDclRecordId());
            appCache.put("hcsi_dclfileexp", warnDclRecordList);
        }
    }

    /**
     * 记录进度，更新任务进度
     */
    private void handleProgress() {
        IAppCache appCache = AppCache.get(cacheKey);

        String progressKey = String.format(Locale.ROOT, "DclRecordProgress_%s", cacheKey);
        CalTaskProgressInfoDTO calTaskProgressInfo = appCache.get(progressKey, CalTaskProgressInfoDTO.class);

        if (calTaskProgressInfo == null) {
            log.error("DclService.handleProgress, cacheKey is {}, calTaskProgressInfo is null.", cacheKey);
            return;
        }
        log.info("DclService.handleProgress ========, {}, {}", calTaskProgressInfo.getSuccess(), fileBoIds.size());
        int successNum = failed ? 0 : fileBoIds.size();
        int total = calTaskProgressInfo.getTotal();
        int success = calTaskProgressInfo.getSuccess() + successNum;
        int fail = calTaskProgressInfo.getFail() + fileBoIds.size() - successNum;
        log.info("DclService.handleProgress cacheSaveKey is {}, total is {}, successNum is {}", cacheKey, total, successNum);

        String floatingDclRecordId = appCache.get("floatingDclRecordId", String.class);
        Map<String, Object> params = new HashMap<>(4);
        params.put("cacheKey", cacheKey);
        params.put("successfulDclRecordNum", calTaskProgressInfo.getTaskNum());
        // Tells the listener whether the run came from a declaration-person list update, as
        // flagged in the cache.
        params.put("isDclRecordListView", Boolean.TRUE.equals(appCache.get("isUpdateDclPersonList", Boolean.class)));
        if (HRStringUtils.isNotEmpty(floatingDclRecordId)) {
            try {
                int progress = total == 0 ? 100 : (success + fail) * 100 / total;
                HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingDclRecordId, progress, "", params);
            } catch (Exception exp) {
                log.error("DclService.handleProgress, HRBackgroundTaskHelper.feedbackProgress error, ", exp);
            }
        }

        // Reaching or passing the total marks the task completed and sets status 2 on the cached
        // progress.
        if (total <= success + fail) { // 全部执行完毕

            calTaskProgressInfo.setStatus(2);
            try {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingDclRecordId, "COMPLETED", "", params);
            } catch (Exception exp) {
                log.error("DclService.handleProgress, HRBackgroundTaskHelper.feedbackStatus error, ", exp);
            }
        }
        calTaskProgressInfo.setSuccess(success);
        calTaskProgressInfo.setFail(fail);

        // Writes the updated object back so the next batch reads the new counts.
        appCache.put(progressKey, calTaskProgressInfo);
    }

    /**
     * 释放最后的申报记录
     */
    private void releaseCurrRecord() {
        IAppCache appCache = AppCache.get(cacheKey);
        int fileSize = appCache.get(dclRecordCalDTO.getDclRecordId() + "fileSize", Integer.class);
        Set<Long> tmpAllAddedFileBoIds = appCache.get(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds", Set.class);
        if (tmpAllAddedFileBoIds == null) {
            tmpAllAddedFileBoIds = new HashSet<>(fileBoIds.size());
        }
        fileSize -= fileBoIds.size();
        tmpAllAddedFileBoIds.addAll(allAddedFileBoIds);
        // 本批次有权限的档案用到的险种，并入之前批次的
        fileBoIdAndInsuranceItemIdsMap.keySet().retainAll(authorizedFiles);
        Set<Long> tmpInsuranceItemIds = appCache.get(dclRecordCalDTO.getDclRecordId() + "insuranceItemIds", Set.class);
        if (tmpInsuranceItemIds == null) {
            tmpInsuranceItemIds = new HashSet<>(16);
        }
        fileBoIdAndInsuranceItemIdsMap.values().forEach(tmpInsuranceItemIds::addAll);
        log.info("DclService.releaseCurrRecord, recordId is {}, recordName is {}, file size is {}, fileBoIds size is {}, opKey is {}", dclRecordCalDTO.getDclRecordId(), dclRecordCalDTO.getDclRecordName(), fileSize, fileBoIds.size(), dclRecordCalDTO.getOpKey());
        if (fileSize <= 0) {
            // A null filter makes the query cover the whole record, so deleteFiles becomes every
            // visible status-C file in it that no batch added.
            deleteFiles.addAll(getAuthorizedFileBoIds(null));
            deleteFiles.removeAll(tmpAllAddedFileBoIds);
            deleteDclPerson(deleteFiles);
            appCache.remove(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds");
            appCache.remove(dclRecordCalDTO.getDclRecordId() + "insuranceItemIds");

            updateLastDclRecord(tmpInsuranceItemIds);
            log.info("DclService.releaseCurrRecord: release record successfully.");

            // Only the finalizing batch releases the mutex on the declaration record, passing the
            // record's op key.
            MutexServiceHelper.releaseForce("hcsi_dclrecord", String.valueOf(dclRecordCalDTO.getDclRecordId()), dclRecordCalDTO.getOpKey());
        } else {
            // Not finalized yet, so the reduced count and merged added ids are written back for
            // the next batch.
            appCache.put(dclRecordCalDTO.getDclRecordId() + "fileSize", fileSize);
            appCache.put(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds", tmpAllAddedFileBoIds);
            appCache.put(dclRecordCalDTO.getDclRecordId() + "insuranceItemIds", tmpInsuranceItemIds);
        }
    }

    /**
     * 记录更新的档案版本
     */
    private void recordChangedFiles() {
        IAppCache appCache = AppCache.get(cacheKey);
        if (Boolean.TRUE.equals(appCache.get("isUpdateDclPersonList", Boolean.class))) {
            Set<Long> sumFileBoIds = new HashSet<>(addFiles);
            sumFileBoIds.addAll(updateFiles);
            sumFileBoIds.addAll(deleteFiles);
            List<DynamicObject> currPeriodFileVDys = getSinsurFileVDys(sumFileBoIds, "id,boid", dclRecordCalDTO.getPeriodEndDate());
            Map<Long, Long> fileBoIdAndFileVIdMap = currPeriodFileVDys.stream().collect(Collectors.toMap(fileDy -> fileDy.getLong("boid"), fileDy -> fileDy.getLong("id"), (oldVal, newVal) -> oldVal));
            cacheFileVIds(appCache, addFiles, "addFiles", fileBoIdAndFileVIdMap);
            cacheFileVIds(appCache, updateFiles, "updateFiles", fileBoIdAndFileVIdMap);
            cacheFileVIds(appCache, deleteFiles, "deleteFiles", fileBoIdAndFileVIdMap);
        }
    }

    /**
     * The cacheKey parameter names the cache entry and hides the field of the same name; files
     * with no version found are dropped, and new ids are merged into any set already cached.
     */
    private void cacheFileVIds(IAppCache appCache, Collection<Long> fileBoIds, String cacheKey, Map<Long, Long> fileBoIdAndFileVIdMap) {
        if (fileBoIds != null && fileBoIds.size() > 0) {
            List<Long> addFileVIds = fileBoIds.stream().map(fileBoIdAndFileVIdMap::get).filter(Objects::nonNull).collect(Collectors.toList());
            Set<Long> cacheFileVIds = appCache.get(cacheKey, Set.class);
            if (cacheFileVIds == null) {
                cacheFileVIds = new HashSet<>(64);
            }
            cacheFileVIds.addAll(addFileVIds);

            appCache.put(cacheKey, cacheFileVIds);
        }
    }


    /**
     * Compares each core field by its string form and stops at the first difference; null against
     * a value counts as a change, two nulls do not. Example: stored sinsurfilev "101", built "102"
     * returns true.
     */
    private boolean isDclPersonDyModified(DynamicObject existedPerson, DynamicObject newPerson) {
        boolean isChanged = false;
        for (String coreField : coreFields) {
            Object oldValue = getFieldValue(existedPerson, coreField);
            Object newValue = getFieldValue(newPerson, coreField);
            // 1.人员信息档案有变化
            isChanged = oldValue != null && !oldValue.equals(newValue) || (oldValue == null && newValue != null);
            if (isChanged) {
                break;
            }
        }
        return isChanged;
    }

    /**
     * A reference object is reduced to its "id" text and any other value goes through
     * String.valueOf, so stored and built records can be compared whichever form the value has.
     */
    private String getFieldValue(DynamicObject personDy, String coreField) {
        Object value = personDy.get(coreField);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getString("id");
        }

        if (value != null) {
            value = String.valueOf(value);
        }
        return (String) value;
    }

    /**
     * Lookup maps keep the first row per person or employee id. The base info is queried only when
     * the field is still null, so a value already present is reused.
     */
    private void packageDclPersonDys() {
        List<DynamicObject> percreDys = getPercreDys();
        Map<Long, DynamicObject> percreGroupByPersonId = percreDys.stream().collect(Collectors.toMap(
                entityDy -> entityDy.getLong("person.id"),
                entityDy -> entityDy,
                (oldVal, newVal) -> oldVal
        ));

        List<DynamicObject> personPropDys = getPersonPropDys();
        Map<Long, DynamicObject> personPropGroupByPersonId = personPropDys.stream().collect(Collectors.toMap(
                entityDy -> entityDy.getLong("person.id"),
                entityDy -> entityDy,
                (oldVal, newVal) -> oldVal
        ));

        List<DynamicObject> trialPeriodDys = getTrialPeriodDys(dclRecordCalDTO.getPeriodEndDate());
        Map<Long, DynamicObject> trialPeriodGroupByEmployeeId = trialPeriodDys.stream().collect(Collectors.toMap(
                entityDy -> entityDy.getLong("employee.id"),
                entityDy -> entityDy,
                (oldVal, newVal) -> oldVal
        ));

        List<DynamicObject> empEntrelDys = getEmpEntrelDys(dclRecordCalDTO.getPeriodEndDate());
        Map<Long, DynamicObject> empEntrelDysGroupByEmployeeId = empEntrelDys.stream().collect(Collectors.toMap(
                entityDy -> entityDy.getLong("employee.id"),
                entityDy -> entityDy,
                (oldVal, newVal) -> oldVal
        ));

        if (currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId == null) {
            currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(modifyFileBoIds,
                    dclRecordCalDTO.getPeriodEndDate());
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcsi_dclperson");
        EntityType typeEntityType = dataEntityType.getAllEntities().get("entryentitytype");
        EntityType itemEntityType = dataEntityType.getAllEntities().get("entryentityitem");
        // Ids are generated for every file in modifyFileBoIds, but i advances only when a record
        // is built, so when some DTOs are missing the last ids go unused.
        long[] dclPersonIds = DB.genLongIds("hcsi_dclperson", modifyFileBoIds.size());
        int i = 0;
        for (Long modifyFileBoId : modifyFileBoIds) {
            FileInfoDTO dto = fileInfoDTOMap.get(modifyFileBoId);
            if (dto == null) {
                continue;
            }

            Long personId = dto.getCurrPersonId();
            Long employeeId = dto.getCurrEmployeeId();

            DynamicObject dclPersonDy = (DynamicObject) dataEntityType.createInstance();
            dclPersonDy.set("id", dclPersonIds[i++]);
            dclPersonDy.set("sinsurfilev", dto.getCurrFileVId());
            dclPersonDy.set("billno", dto.getCurrFileVNumber());
            // New records get status C, the same status getAuthorizedFileBoIds filters on;
            // records of other declaration records are matched with status A, and
            // updateLastDclRecord counts only A as declared.
            dclPersonDy.set("billstatus", "C");
            dclPersonDy.set("sinsurfile", modifyFileBoId);
            dclPersonDy.set("employee", dto.getCurrEmployeeId());
            dclPersonDy.set("namedb", dto.getName());
            dclPersonDy.set("empnumberdb", dto.getEmpnumber());
            dclPersonDy.set("sinsurpersonv", dto.getCurrFilePersonVId());
            dclPersonDy.set("sinsurperiod", dclRecordCalDTO.getCurrPeriodId());
            dclPersonDy.set("insuredcompany", dclRecordCalDTO.getCompanyId());
            dclPersonDy.set("org", dclRecordCalDTO.getOrgId());

            DynamicObject percreDy = percreGroupByPersonId.get(personId);
            if (percreDy != null) {
                dclPersonDy.set("percrev", percreDy.getLong("sourcevid"));
            }

            DynamicObject personPropDy = personPropGroupByPersonId.get(personId);
            if (personPropDy != null) {
                dclPersonDy.set("pernontsprop", personPropDy.getLong("sourcevid"));
            }

            DynamicObject empEntrelDy = empEntrelDysGroupByEmployeeId.get(employeeId);
            if (empEntrelDy != null) {
                dclPersonDy.set("empentrelv", empEntrelDy.getLong("id"));
            }

            DynamicObject trialPeriodDy = trialPeriodGroupByEmployeeId.get(employeeId);
            if (trialPeriodDy != null) {
                dclPersonDy.set("trialperiodv", trialPeriodDy.getLong("id"));
            }

            dclPersonDy.set("dclrecord", dclRecordCalDTO.getDclRecordId());
            dclPersonDy.set("dclstatus", "C");
            // Starts false; delUnAuthorizedDataAndGetAuthorizeFileBoIds sets it true only on
            // records that pass the permission check.
            dclPersonDy.set("isvaliddata", Boolean.FALSE);

            // 记录档案所用的险种项目
            Set<Long> insuranceItemIds = fileBoIdAndInsuranceItemIdsMap.computeIfAbsent(modifyFileBoId, key -> new HashSet<>(16));

            Map<Long, List<DynamicObject>> currPeriodBaseInfosVDyGroupByInsurTypeId = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.get(modifyFileBoId);
            if (currPeriodBaseInfosVDyGroupByInsurTypeId != null) {
                int seq = 1;
                DynamicObjectCollection itemEntryEntity = dclPersonDy.getDynamicObjectCollection("entryentityitem");
                for (Map.Entry<Long, List<DynamicObject>> entry : currPeriodBaseInfosVDyGroupByInsurTypeId.entrySet()) {
                    Long insurTypeId = entry.getKey();
                    List<DynamicObject> baseList = entry.getValue();
                    for (DynamicObject base : baseList) {
                        DynamicObject itemEntity = (DynamicObject) itemEntityType.createInstance();
                        long insurancePropId = base.getLong("entryentity.insuranceprop.id");
                        // seq is taken before the skip checks, so entries skipped for a missing
                        // item or empty base leave gaps; example: first row skipped uses 1 and the
                        // next kept row gets 2.
                        itemEntity.set("seq", seq++);
                        Long insurItemId = insurTypeIdPropIdAndItemIdTable.get(insurTypeId, insurancePropId);
                        if (insurItemId == null) {
                            continue;
                        }
                        String baseVal = base.getString("entryentity.numvalue");
                        // 基数为空时不生成分录
                        if (HRStringUtils.isEmpty(baseVal)) {
                            continue;
                        }

                        itemEntity.set("insuranceitem", insurItemId);
                        itemEntity.set("numvalue", baseVal);
                        itemEntryEntity.add(itemEntity);

                        insuranceItemIds.add(insurItemId);
                    }
                }
            }

            DynamicObjectCollection typeEntryEntity = dclPersonDy.getDynamicObjectCollection("entryentitytype");
            // Type entries come from the genTypeEntryColl hook, which adds nothing in this class.
            genTypeEntryColl(typeEntityType, modifyFileBoId, typeEntryEntity);
            dclPersonDys.add(dclPersonDy);
        }
    }

    private void addAuditFilter(QFilter filter) {
        filter.and("status", "=", "C");
    }

    /**
     * Added to every period-version query through getLatestHistoryFilter.
     */
    private void addEffectFilter(QFilter filter) {
        filter.and("datastatus", "in", Arrays.asList("1", "0", "2"));
    }

    /**
     * Called once per built record after its item entries; this class adds no type entries.
     */
    protected void genTypeEntryColl(EntityType entityType, Long fileId, DynamicObjectCollection typeEntryEntity) {

    }

    /**
     * Adds one entry per type id in the set's iteration order, all with the same prop and seq
     * counting from 1.
     */
    protected void initTypeEntry(EntityType entityType, DynamicObjectCollection typeEntryEntity,
                                 Set<Long> increaseTypeIds, String dclTypeProp) {
        int seq = 1;
        for (Long insurTypeId : increaseTypeIds) {
            DynamicObject typeEntry = (DynamicObject) entityType.createInstance();

            typeEntry.set("seq", seq);
            typeEntry.set("insurtypeprop", dclTypeProp);
            typeEntry.set("insurtype", insurTypeId);
            typeEntryEntity.add(typeEntry);
            seq++;
        }
    }

    /**
     * Runs after the data is loaded and before records are built.
     */
    public void filterFileBoIds() {

    }

    /**
     * Fills fileInfoDTOMap in three passes (current-period versions, last-period versions,
     * matching person versions) and then loads other declaration records that share these files.
     */
    private void queryFileInfoAndDclPersonInfo() {
        // 当前申报周期的档案信息
        String selectFields = "id,number,boid,employee.id,employee.empnumber,person.id,person.name,sinsurstatus,bsed,bsled,welfarepayer.id,welfarepayer.placeofwelfare.id";
        List<DynamicObject> currPeriodFileVDys = getSinsurFileVDys(fileBoIds, selectFields, dclRecordCalDTO.getPeriodEndDate());
        Map<Long, Long> fileBoIdAndStdBoIdMap = getFileBoIdAndRefStdBoId();
        for (DynamicObject currPeriodFileVDy : currPeriodFileVDys) {
            long boid = currPeriodFileVDy.getLong("boid");
            long personId = currPeriodFileVDy.getLong("person.id");
            long employeeId = currPeriodFileVDy.getLong("employee.id");
            FileInfoDTO dto = new FileInfoDTO();
            dto.setBoId(boid);
            dto.setCurrEmployeeId(employeeId);
            dto.setCurrFileVNumber(currPeriodFileVDy.getString("number"));
            dto.setCurrPersonId(personId);
            dto.setCurrFileStatus(currPeriodFileVDy.getString("sinsurstatus"));
            dto.setCurrFileVId(currPeriodFileVDy.getLong("id"));
            personhrIds.add(personId);
            employeeIds.add(employeeId);

            dto.setCurrInsuredAreaId(currPeriodFileVDy.getLong("welfarepayer.placeofwelfare.id"));
            dto.setCurrCompanyId(currPeriodFileVDy.getLong("welfarepayer.id"));
            dto.setName(currPeriodFileVDy.getString("person.name"));
            dto.setEmpnumber(currPeriodFileVDy.getString("employee.empnumber"));
            dto.setStandardBoId(fileBoIdAndStdBoIdMap.get(boid));

            fileInfoDTOMap.put(boid, dto);
        }

        // 上个申报周期最后一个档案
        selectFields = "id,boid,sinsurstatus,bsed,bsled";
        // Only files that already have a DTO receive last-period data, so a file with only a
        // last-period version is ignored.
        List<DynamicObject> lastPeriodFileVDys = getSinsurFileVDys(fileBoIds, selectFields, dclRecordCalDTO.getLastPeriodEndDate());
        for (DynamicObject lastPeriodFileVDy : lastPeriodFileVDys) {
            long boid = lastPeriodFileVDy.getLong("boid");
            FileInfoDTO dto = fileInfoDTOMap.get(boid);
            if (dto != null) {
                dto.setLastFileStatus(lastPeriodFileVDy.getString("sinsurstatus"));
                dto.setLastFileVId(lastPeriodFileVDy.getLong("id"));
            }
        }

        // 当前所有的人员信息档案
        List<DynamicObject> allSinsurPersonVDys = getSinsurPersonVDys();
        Map<Long, List<DynamicObject>> sinsurPersonVDysGroupByPersonId = allSinsurPersonVDys.stream().collect(Collectors.groupingBy(sinsurPersonVDy -> sinsurPersonVDy.getLong("person.id")));
        // A person version matches when its insured area is nonzero and equals the area of the
        // file's payer; if several match, the last one wins.
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {
            Long currPersonId = dto.getCurrPersonId();
            List<DynamicObject> sinsurPersonVDys = sinsurPersonVDysGroupByPersonId.get(currPersonId);
            if (sinsurPersonVDys != null) {
                for (DynamicObject sinsurPersonVDy : sinsurPersonVDys) {
                    long insuredAreaId = sinsurPersonVDy.getLong("placeofwelfare.id");
                    if (insuredAreaId != 0 && insuredAreaId == dto.getCurrInsuredAreaId()) {
                        dto.setCurrFilePersonVId(sinsurPersonVDy.getLong("id"));
                    }
                }
            }
        }


        // 自然人信息表
        selectFields = "id,sinsurfile.id,dclrecord.id,dclrecord.modifytype";
        // Holds status-A records in the current period from other declaration records, grouped by
        // file and then by the other record's modify type.
        List<DynamicObject> dclPersonDys = getDclPersonDys(fileBoIds, Optional.empty(), selectFields);

        dclPersonDysGroupByFileBoIdAndModifyType = dclPersonDys.stream().collect(Collectors.groupingBy(
                dclPersonDy -> dclPersonDy.getLong("sinsurfile.id"),
                Collectors.groupingBy(
                        dclPersonDy -> dclPersonDy.getString("dclrecord.modifytype")
                )));

        Set<Long> dclrecordIds = dclPersonDys.stream().map(dclPersonDy -> dclPersonDy.getLong("dclrecord.id")).collect(Collectors.toSet());
        dclRecordIdAndRefInsurTypes = getDclRecordIdAndRefInsurTypes(dclrecordIds);
    }

    /**
     * Maps each file to a related standard from the record's standard set; the first row per file
     * wins, and files without one get null standard ids.
     */
    private Map<Long, Long> getFileBoIdAndRefStdBoId() {
        List<DynamicObject> fileBoIdAndRefStdDys = SinsurHelper.getSinsurFileAndRefStd(fileBoIds, dclRecordCalDTO.getStandardBoIds(), dclRecordCalDTO.getPeriodEndDate());
        return fileBoIdAndRefStdDys.stream().collect(Collectors.toMap(
                fileBoIdAndRefStdDy -> fileBoIdAndRefStdDy.getLong("sinsurfile.id"),
                fileBoIdAndRefStdDy -> fileBoIdAndRefStdDy.getLong("sinsurstd.id"),
                (oldVal, newVal) -> oldVal
        ));
    }

    /**
     * The optional modify type narrows the query, and the current declaration record is always
     * excluded.
     */
    protected List<DynamicObject> getDclPersonDys(Collection<Long> currFileBoIds, Optional<String> modifyTypeOp, String selectProps) {
        QFilter filter = new QFilter("sinsurfile", "in", currFileBoIds);
        filter.and("sinsurperiod", "=", dclRecordCalDTO.getCurrPeriodId());
        filter.and("dclstatus", "=", "A");
        modifyTypeOp.ifPresent(modifyType -> filter.and("dclrecord.modifytype", "=", modifyType));
        filter.and("dclrecord", "!=", dclRecordCalDTO.getDclRecordId());
        List<DynamicObject> dclPersonDys = DclServiceHelper.DCL_PERSON_HELPER.queryOriginalCollection(selectProps, filter.toArray());

        return getValidDys(dclPersonDys);
    }

    /**
     * With no matching records an immutable empty map is returned.
     */
    private Map<Long, Set<Long>> getDclRecordIdAndRefInsurTypes(Set<Long> dclrecordIds) {
        DynamicObject[] dclRecordDys = DclServiceHelper.DCL_RECODE_HELPER.query("id,insurtypemul", new QFilter("id", "in", dclrecordIds).toArray());
        if (dclRecordDys == null || dclRecordDys.length == 0) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> currDclRecordIdAndRefInsurTypes = new HashMap<>(dclRecordDys.length);
        for (DynamicObject dclRecordDy : dclRecordDys) {
            Set<Long> sinsurTypeIds = dclRecordDy.getDynamicObjectCollection("insurtypemul").stream().map(baseDy -> baseDy.getLong("fbasedataid.id")).collect(Collectors.toSet());
            currDclRecordIdAndRefInsurTypes.put(dclRecordDy.getLong("id"), sinsurTypeIds);
        }
        return currDclRecordIdAndRefInsurTypes;
    }

    /**
     * 判断险种是否相同
     *
     * @param dclPersonDys 空值返回false
     * @return 有一条相同，返回true
     */
    protected boolean checkInsurTypesSame(List<DynamicObject> dclPersonDys) {
        if (dclPersonDys == null || dclPersonDys.isEmpty()) {
            return false;
        }

        Set<Long> dclrecordIds = dclPersonDys.stream().map(dclPersonDy -> dclPersonDy.getLong("dclrecord.id")).collect(Collectors.toSet());
        Set<Long> insurTypes = new HashSet<>(dclRecordCalDTO.getInsurTypes());
        for (Long dclRecordId : dclrecordIds) {
            Set<Long> sinsurTypeIdsInRecord = dclRecordIdAndRefInsurTypes.getOrDefault(dclRecordId, Collections.emptySet());
            if (sinsurTypeIdsInRecord.equals(insurTypes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the versions effective at periodEndDate, sorted by master id ascending.
     */
    private List<DynamicObject> getSinsurFileVDys(Collection<Long> fileBoIds, String selectFields, Date periodEndDate) {
        QFilter filter = new QFilter("boid", "in", fileBoIds);
        filter.and(getLatestHistoryFilter(periodEndDate));

        DynamicObjectCollection fileVDys = DclServiceHelper.SINSUR_FILE_HELPER.queryOriginalCollection(selectFields, filter.toArray(), "boid asc");
        return getValidDys(fileVDys);
    }

    private List<DynamicObject> getSinsurPersonVDys() {
        // 查询人员社保信息版本
        QFilter filter = new QFilter("person", "in", personhrIds);
        filter.and(getLatestHistoryFilter(dclRecordCalDTO.getPeriodEndDate()));
        DynamicObjectCollection sinsurPersonVDys = DclServiceHelper.SINSUR_PERSON_HELPER.queryOriginalCollection("id,person.id,placeofwelfare.id", filter.toArray());
        if (sinsurPersonVDys == null) {
            return Collections.emptyList();
        }
        return (List<DynamicObject>) sinsurPersonVDys;
    }

    /**
     * Queried at entry level, so a base version with several entries yields several rows; rows are
     * grouped by file, then by welfare type, and only insured rows are read.
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> queryBaseInfo(Collection<Long> fileBoIds, Date endDate) {
        // 查询是否有对应基数档案
        QFilter filter = new QFilter("sinsurfile", "in", fileBoIds);
        filter.and("insured", "=", Boolean.TRUE);
        filter.and(getLatestHistoryFilter(endDate));
        DynamicObjectCollection baseInfoDys = DclServiceHelper.SINSUR_BASE_HELPER.queryOriginalCollection(
                "id,sinsurfile.id,welfaretype.id,entryentity.insuranceitem.id,entryentity.insuranceprop.id,entryentity.numvalue", filter.toArray());
        if (baseInfoDys == null) {
            return Collections.emptyMap();
        }
        return baseInfoDys.stream().collect(Collectors.groupingBy(
                baseInfoDy -> baseInfoDy.getLong("sinsurfile.id"),
                Collectors.groupingBy(
                        baseInfoDy -> baseInfoDy.getLong("welfaretype.id"))));
    }

    /**
     * Returns the ids of files that have a base version effective at endDate for any of the given
     * insurance types with the given insured flag.
     */
    protected Set<Long> queryFileBoIdFromBase(Collection<Long> fileBoIds, Collection<Long> insurTypeIds, Date endDate, Boolean insured) {
        QFilter filter = new QFilter("sinsurfile", "in", fileBoIds);
        filter.and("welfaretype.id", "in", insurTypeIds);
        filter.and("insured", "=", insured);
        filter.and(getLatestHistoryFilter(endDate));
        DynamicObjectCollection baseInfoDys = DclServiceHelper.SINSUR_BASE_HELPER.queryOriginalCollection(
                "sinsurfile.id", filter.toArray());
        if (baseInfoDys == null) {
            return Collections.emptySet();
        }
        return baseInfoDys.stream().map(baseInfoDy -> baseInfoDy.getLong("sinsurfile.id")).collect(Collectors.toSet());
    }

    /**
     * Both bounds are inclusive, so a version whose end date equals periodEndDate still matches.
     */
    private QFilter getLatestHistoryFilter(Date periodEndDate) {
        QFilter filter = new QFilter("bsed", "<=", periodEndDate);
        filter.and("bsled", ">=", periodEndDate);
        BaseDataHisHelper.addHisVerFilter(filter);
        addEffectFilter(filter);
        return filter;
    }

    /**
     * Reads the current versions of major credentials, not versions as of the period end.
     */
    private List<DynamicObject> getPercreDys() {
        // 查询人员的主要证件信息
        QFilter percreFilter = new QFilter("person", "in", personhrIds);
        percreFilter.and("ismajor", "=", Boolean.TRUE);
        BaseDataHisHelper.addHisCurrFilter(percreFilter);

        List<DynamicObject> percreDys = DclServiceHelper.PERCRE_HELPER.queryOriginalCollection("id,sourcevid,person.id", percreFilter.toArray());
        return getValidDys(percreDys);
    }

    private List<DynamicObject> getPersonPropDys() {
        // 查询人员属性信息
        QFilter filter = new QFilter("person", "in", personhrIds);
        BaseDataHisHelper.addHisCurrFilter(filter);

        List<DynamicObject> personPropDys = DclServiceHelper.PERNONTSPROP_HELPER.queryOriginalCollection("id,sourcevid,person.id", filter.toArray());
        return getValidDys(personPropDys);
    }

    private List<DynamicObject> getTrialPeriodDys(Date periodEndDate) {
        // 查询试用期相关信息
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(getLatestHistoryFilter(periodEndDate));

        List<DynamicObject> trialPeriodDys = DclServiceHelper.TRIAL_PERIOD_HELPER.queryOriginalCollection("id,employee.id", filter.toArray());
        return getValidDys(trialPeriodDys);
    }

    private List<DynamicObject> getEmpEntrelDys(Date periodEndDate) {
        // 查询员工入职关系信息
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(getLatestHistoryFilter(periodEndDate));

        List<DynamicObject> empEntrelDys = DclServiceHelper.EMP_ENTREL_HELPER.queryOriginalCollection("id,employee.id", filter.toArray());

        return getValidDys(empEntrelDys);
    }

    /**
     * Null becomes an immutable empty list, so callers must not add to the result.
     */
    protected List<DynamicObject> getValidDys(List<DynamicObject> entityDys) {
        if (entityDys == null) {
            entityDys = Collections.emptyList();
        }

        return entityDys;
    }

    /**
     * 最后一个档案集合结束时
     */
    private void updateLastDclRecord(Set<Long> lastInsuranceItemIds) {
        DynamicObject dclRecordDy = DclServiceHelper.DCL_RECODE_HELPER.loadSingle(dclRecordCalDTO.getDclRecordId());
        List<DynamicObject> dclPersonDys = DclServiceHelper.DCL_PERSON_HELPER.queryOriginalCollection("id,dclstatus",new QFilter("dclrecord.id", "=", dclRecordCalDTO.getDclRecordId()).toArray());
        dclPersonDys = SinsurHelper.getEntities(dclPersonDys);
        int dclPersonCount = dclPersonDys.size();
        int declaredPersonSize = (int) dclPersonDys.stream().filter(dclPersonDy -> "A".equals(dclPersonDy.getString("dclstatus"))).count();
        String dclStatus = getDclStatus(dclPersonCount, declaredPersonSize);

        int dclFileExpSize = DclServiceHelper.DCL_FILE_EXP_HELPER.count("hcsi_dclfileexp", new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId()).toArray());

        String fileExpStatus = dclFileExpSize > 0 ? "1" : "0";
        dclRecordDy.set("fileexp", fileExpStatus);
        dclRecordDy.set("dclstatus", dclStatus);
        dclRecordDy.set("personcount", dclPersonCount);

        // 本次用到的险种
        DynamicObjectCollection mulInsurItemDyColl = dclRecordDy.getDynamicObjectCollection("mulinsuranceitem");
        Set<Long> existedInsuranceItemIds = mulInsurItemDyColl.stream().map(mulInsurItemDy -> mulInsurItemDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // Only items not already on the record are added, so existing items are never removed.
        lastInsuranceItemIds.removeAll(existedInsuranceItemIds);
        lastInsuranceItemIds.forEach(insuranceItemId -> mulInsurItemDyColl.addNew().set("fbasedataid_id", insuranceItemId));

        DclServiceHelper.DCL_RECODE_HELPER.updateOne(dclRecordDy);
    }

    /**
     * Any pair of counts not covered by the branches keeps the default "E".
     */
    private String getDclStatus(int dclPersonCount, int declaredPersonSize) {
        String dclStatus = "E";
        if (dclPersonCount == 0) {
            dclStatus = "E"; // 无自然人数据
        } else if (declaredPersonSize == dclPersonCount) {
            dclStatus = "A"; // 全部完成
        } else if (declaredPersonSize > 0 && declaredPersonSize < dclPersonCount) {
            dclStatus = "B"; // 部分完成
        } else if (declaredPersonSize == 0 && dclPersonCount > 0) {
            dclStatus = "C"; // 新建
        }
        return dclStatus;
    }


    /**
     * Builds the exception record in memory only; the caller saves it.
     */
    public DynamicObject createDclFileExpRecord(Long fileVId) {
        DynamicObjectType dclFileExpDyType = (DynamicObjectType) EntityMetadataCache.getDataEntityType("hcsi_dclfileexp");
        DynamicObject dclFileExpDy = (DynamicObject) dclFileExpDyType.createInstance();
        long dclFileExpId = DB.genLongId("hcsi_dclfileexp");
        dclFileExpDy.set("id", dclFileExpId);
        dclFileExpDy.set("dclrecord", dclRecordCalDTO.getDclRecordId());

        dclFileExpDy.set("sinsurfilev", fileVId);
        dclFileExpDy.set("insuredcompany", dclRecordCalDTO.getCompanyId());
        Date currDate = new Date();
        dclFileExpDy.set("createtime", currDate);
        dclFileExpDy.set("creator", RequestContext.get().getCurrUserId());
        return dclFileExpDy;
    }

    /**
     * Unlike the permission queries, this one ignores status and user permission and returns every
     * stored record for the given files, keeping the first per file.
     */
    private Map<Long, DynamicObject> getExistedPersonMap(Set<Long> newFileBoIds) {
        QFilter filter = new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId());
        filter.and("sinsurfile.id", "in", newFileBoIds);
        DynamicObject[] sumDclPersonDys = DclServiceHelper.DCL_PERSON_HELPER.query(OLD_QUERY_FIELDS, filter.toArray());

        return Arrays.stream(sumDclPersonDys).collect(Collectors.toMap(
                entityDy -> entityDy.getLong("sinsurfile.id"),
                entityDy -> entityDy,
                (oldVal, newVal) -> oldVal
        ));
    }

    /**
     * 取需要进行全删重建的档案主数据 以及其申报记录里自然人信息的主键id
     */
    private Map<Long, List<Long>> getToBeDeletedPkIdInfo(Set<Long> fileBoIds) {
        if (fileBoIds != null && !fileBoIds.isEmpty()) {
            QFilter filter = new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId());
            filter.and("sinsurfile", "in", fileBoIds);
            List<DynamicObject> dclPersonDys = SinsurHelper.getEntities(DclServiceHelper.DCL_PERSON_HELPER.queryOriginalCollection("id,sinsurfile.id", filter.toArray()));
            Map<Long, List<Long>> toBeDeletedPkIdInfo = new HashMap<>(dclPersonDys.size());
            dclPersonDys.forEach(dclPersonDy -> toBeDeletedPkIdInfo.computeIfAbsent(dclPersonDy.getLong("sinsurfile.id"), key -> new ArrayList<>(10)).add(dclPersonDy.getLong("id")));
            return toBeDeletedPkIdInfo;
        }

        return new HashMap<>(0);
    }

    /**
     * Deletes by filter within this declaration record only; null or empty input deletes nothing.
     */
    private void deleteDclPerson(Set<Long> fileBoIds) {
        if (fileBoIds == null || fileBoIds.isEmpty()) {
            return;
        }

        QFilter delFilter = new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId());
        delFilter.and("sinsurfile", "in", fileBoIds);

        DclServiceHelper.DCL_PERSON_HELPER.deleteByFilter(delFilter.toArray());
    }

    /**
     * A null argument skips the file filter and covers every status-C record of the declaration
     * record.
     */
    private Set<Long> getAuthorizedFileBoIds(Set<Long> newFileBoIds) {
        QFilter filter = new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId());
        filter.and("dclstatus", "=", "C");
        if (newFileBoIds != null) {
            filter.and("sinsurfile.id", "in", newFileBoIds);
        }

        List<DynamicObject> authorizedDclPersonDys = getAuthorizedDclPersonDys(filter, OLD_QUERY_FIELDS);
        Set<Long> authorizedFileBoIds = authorizedDclPersonDys.stream().map(entityDy -> entityDy.getLong("sinsurfile.id")).collect(Collectors.toSet());
        log.info("DclService.updateDclPerson: authorizedFileBoIds is {}", authorizedFileBoIds);
        return authorizedFileBoIds;
    }

    /**
     * When the permission service returns null, nothing is treated as visible; otherwise its
     * filters are ANDed onto the caller's filter, which is changed in place.
     */
    private List<DynamicObject> getAuthorizedDclPersonDys(QFilter filter, String selectProperties) {
        if (filter == null) {
            return new ArrayList<>(0);
        }
        DynamicObject[] authorizedDclPersonDys;
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", "hcsi_dclperson", DONOTHING_UPDATE_PERSON_OP);
        if (authorizedDataRuleQFilters == null) {
            authorizedDclPersonDys = new DynamicObject[0];
        } else {
            authorizedDataRuleQFilters.forEach(filter::and);
            authorizedDclPersonDys = DclServiceHelper.DCL_PERSON_HELPER.query(selectProperties, filter.toArray());
        }

        return authorizedDclPersonDys == null ? new ArrayList<>(0) : Lists.newArrayList(authorizedDclPersonDys);
    }

    /**
     * Deletes the batch's saved records that fail the permission check, and the old rows of
     * rebuilt files whose new record passed. Example: saved p1(file 1), p2(file 2), p3(file 3),
     * visible p1 and p2, old rows {1:[10], 3:[30]}: p3 and 10 are deleted, and 30 stays because
     * file 3's new record was removed. The map argument is narrowed in place.
     */
    private Collection<Long> delUnAuthorizedDataAndGetAuthorizeFileBoIds(Map<Long, List<Long>> toBeDeletedFileBoIdAndDclPersonIdMap) {
        Set<Long> sumDclPersonIds = dclPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> authorizedDclPersonDys = getAuthorizedDclPersonDys(new QFilter("id", "in", sumDclPersonIds), "id,sinsurfile.id,isvaliddata");
        Map<Long, Long> authorizedFileBoIdAndRefDclPersonIdMap = authorizedDclPersonDys.stream().collect(Collectors.toMap(
                authorizedDclPersonDy -> authorizedDclPersonDy.getLong("sinsurfile.id"),
                authorizedDclPersonDy -> authorizedDclPersonDy.getLong("id"),
                (oldVal, newVal) -> oldVal
        ));

        // 最终需要删除的
        Set<Long> toBeDeletedDclPersonIds = new HashSet<>(sumDclPersonIds);
        toBeDeletedDclPersonIds.removeAll(authorizedFileBoIdAndRefDclPersonIdMap.values());

        toBeDeletedFileBoIdAndDclPersonIdMap.keySet().retainAll(authorizedFileBoIdAndRefDclPersonIdMap.keySet());
        toBeDeletedFileBoIdAndDclPersonIdMap.values().forEach(dclPersonIds -> {
            if (dclPersonIds != null) {
                toBeDeletedDclPersonIds.addAll(dclPersonIds);
            }
        });

        DclServiceHelper.DCL_PERSON_HELPER.delete(toBeDeletedDclPersonIds.toArray());

        // Only records that passed the check are marked valid and written back.
        authorizedDclPersonDys.forEach(authorizedDclPersonDy -> authorizedDclPersonDy.set("isvaliddata", Boolean.TRUE));
        DclServiceHelper.DCL_PERSON_HELPER.update(authorizedDclPersonDys.toArray(new DynamicObject[0]));

        authorizedFiles.addAll(authorizedFileBoIdAndRefDclPersonIdMap.keySet());
        log.info("DclService.delUnAuthorizedDataAndGetAuthorizeFileBoIds: authorizedFiles is {}", authorizedFiles);
        // Returns a key set view of a local map, covering the files whose new record passed the
        // check.
        return authorizedFileBoIdAndRefDclPersonIdMap.keySet();
    }
}
