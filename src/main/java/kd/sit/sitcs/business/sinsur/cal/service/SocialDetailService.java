/*
 * First step for one chunk of insured files. prepareData matches each file to an insured standard
 * version through the pre-calculation config of its welfare payer, using configs cached under the
 * task id. It also loads the file versions, the social insurance person of each version from the
 * hcsi service, the standard items and the personnel info. buildSocialDetailList turns each file
 * version into a SocialDetailDTO: those failing a check go to the result's fail list, and the rest
 * are kept by file boid. returnData passes the same packages to SocialCalculateService.
 * nonCfgFileIdSet is filled while matching standards and read while building details, so
 * prepareData must run before dealData.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sit.sitbp.business.hrperson.HrPersonInfoHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.helper.SinsurHelper;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 社保明细构建服务：准备档案、人员及标准数据，构建社保明细后交给计算服务
 */
public class SocialDetailService extends BaseCalService {

  /**
   * Welfare period record: passed into every detail and on to the next service, and its name is
   * used in the missing-config error text.
   */
  private DynamicObject insuredPeriodDy;

  /**
   * File id to matched standard version id; a key with a null value means the file's linked
   * standard is not in the payer's config.
   */
  private Map<Long, Long> fileAndStdVIdMatchTaskMap;

  /**
   * hcsi_sinsurfile rows for the chunk's distinct file version ids; every row becomes exactly one
   * detail in buildSocialDetailList.
   */
  private DynamicObjectCollection insuredFileList;

  /**
   * 福利档案版本id->社保人员信息
   */
  private Map<Long, DynamicObject> insuredFileIdPersonMap;


  /**
   * 福利档案Id与HrpiPersonInfoDTO的关系
   */
  private Map<Long, HrpiPersonInfoDTO> insuredFileIdAndHrpiPersonInfoDTOMap;

  /**
   * 根据档案id和标准类别id放入福利档案的标准项目明细表数据
   * boid,  standardItem.id --> DO
   */
  private Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap;

  /**
   * Keys of the DataPackage map whose welfare payer has no pre-calculation config; it is later
   * compared with file boids.
   */
  private Set<Long> nonCfgFileIdSet;

  public SocialDetailService(DataPackage dataPackage, ResultPackage resultPackage,
      DynamicObject insuredPeriodDy, Set<Long> welfareTypeIdSet) {
    super(dataPackage, resultPackage, welfareTypeIdSet);
    this.insuredPeriodDy = insuredPeriodDy;
  }


  @Override
  public void prepareData() {
    // Request list for the hcsi person lookup: one entry per distinct file version id, each paired
    // with the period end date.
    List<Map<String, Object>> fileVidPeriodEndDateMapList = new ArrayList<>(10);
    DataPackage dataPackage = getDataPackage();
    IAppCache appCache = AppCache.get(dataPackage.getRecordId());
    Date periodEndDate = dataPackage.getPeriodEndDate();
    // Without the cache every field stays null; dealData then throws, and handleData logs the
    // error and calls exceptionResultDeal, which does nothing here.
    if (appCache == null) {
      return;
    }
    // The configs are stored as a Base64-serialized collection under the task id as a string key.
    Collection<PreCalCfgDTO> preCalCfgs = SerializationUtils.deSerializeFromBase64(appCache.get(String.valueOf(dataPackage.getTaskId()), String.class));

    // fileId -> calSocialDetailDTO
    Map<Long, CalSocialDetailDTO> insuredFileIdVersionMap = dataPackage.getInsuredFileIdVersionMap();
    // Duplicates are removed so each version is queried and requested only once, even if several
    // file ids share it.
    List<Long> insuredFileVersionIdList = insuredFileIdVersionMap.values().stream().map(CalSocialDetailDTO::getInsuredFileVersionId).distinct().collect(Collectors.toList());
    for (Long fileVid : insuredFileVersionIdList) {
      Map<String, Object> fileVidPeriodEndDateMap = new HashMap<>(16);
      fileVidPeriodEndDateMap.put("fileVId", fileVid);
      fileVidPeriodEndDateMap.put("periodEndDate", periodEndDate);
      fileVidPeriodEndDateMapList.add(fileVidPeriodEndDateMap);
    }
    //fileId -> insuredStandardVersionId
    this.nonCfgFileIdSet = new HashSet<>(insuredFileIdVersionMap.size());
    this.fileAndStdVIdMatchTaskMap = getInsuredFileInsuredStandard(insuredFileIdVersionMap, periodEndDate, preCalCfgs);
    this.insuredFileList = getInsuredFilesByIdList(insuredFileVersionIdList);

    List<HrpiPersonInfoDTO> hrpiPersonInfoDTOs = new ArrayList<>(insuredFileList.size());
    HrpiPersonInfoDTO hrpiPersonInfoDTO;
    // Only ids are copied from the file row here; initHrpiPersonInfoDTO fills in the personnel
    // details as of the period end date further down.
    for (DynamicObject insuredFileDy : this.insuredFileList) {
      hrpiPersonInfoDTO = new HrpiPersonInfoDTO();
      hrpiPersonInfoDTO.setSinsurFileVId(insuredFileDy.getLong("id"));
      hrpiPersonInfoDTO.setPersonHrId(insuredFileDy.getLong("person.id"));
      hrpiPersonInfoDTO.setEmployeeId(insuredFileDy.getLong("employee.id"));
      hrpiPersonInfoDTO.setDepempId(insuredFileDy.getLong("depemp.id"));
      hrpiPersonInfoDTO.setAdminorgId(insuredFileDy.getLong("adminorg.id"));
      hrpiPersonInfoDTO.setSinsurFileBoId(insuredFileDy.getLong("boid"));
      hrpiPersonInfoDTOs.add(hrpiPersonInfoDTO);
    }


    //通过hcsi跨域接口获取社保人员信息
    List<Map<String, Object>> fileVidPeriodPersonMapList = this.getFileVidPeriodPersonMapList(fileVidPeriodEndDateMapList);
    Map<Long, DynamicObject> insuredFileIdPersonMap = new HashMap<>(16);
    // If the remote call failed, this list is empty and every detail is built with a null person.
    for (Map<String, Object> fileVidPeriodPersonMap : fileVidPeriodPersonMapList) {
      Long fileVId = (Long) fileVidPeriodPersonMap.get("fileVId");
      DynamicObject sinsurPerson = (DynamicObject) fileVidPeriodPersonMap.get("sinsurPerson");
      insuredFileIdPersonMap.put(fileVId, sinsurPerson);
    }

    this.sinsurFileAndInsuranceItemMap = SInsurFileStdHelper.querySinsurFileRefStandardItem(
        hrpiPersonInfoDTOs, this.fileAndStdVIdMatchTaskMap, periodEndDate);
    HrPersonInfoHelper.initHrpiPersonInfoDTO(hrpiPersonInfoDTOs, periodEndDate);
    // Keyed by file version id; if two DTOs share a version id, the first one is kept.
    this.insuredFileIdAndHrpiPersonInfoDTOMap = hrpiPersonInfoDTOs.stream()
        .collect(Collectors.toMap(HrpiPersonInfoDTO::getSinsurFileVId, personInfoDTO -> personInfoDTO, (oldVal, newVal) -> oldVal));
    this.insuredFileIdPersonMap = insuredFileIdPersonMap;
  }

  @Override
  public void dealData() {
    this.buildSocialDetailList();
  }

  @Override
  public void returnData() {

    // The same data and result packages are handed over, so the fail list and the calculation map
    // filled here reach the calculating service.
    BaseCalService socialCalculateService = new SocialCalculateService(
        getDataPackage(), getResultPackage(), welfareTypeIdSet, this.insuredPeriodDy, sinsurFileAndInsuranceItemMap);
    // The key is copied because the new instance would otherwise log and use a null key.
    socialCalculateService.setCacheSaveKey(this.cacheSaveKey);
    socialCalculateService.handleData();

  }

  /**
   * 构建社保明细，校验不通过的放入失败明细，其余放入待计算明细
   */
  private void buildSocialDetailList() {
    // 档案boid -> 社保明细
    Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap = new HashMap<>(insuredFileList.size());

    // 先把result中预先添加好的失败明细取出，以便填充结果给它
    ResultPackage resultPackage = this.getResultPackage();
    // The fail list is shared with the result package and may already hold entries, so this method
    // only appends to it.
    List<SocialDetailDTO> socialDetailFailList = resultPackage.getSocialDetailFailList();

    // 社保档案Id取出.
    Set<Long> sinSurFileIds = insuredFileList.stream().map(insuredFile -> insuredFile.getLong("boid"))
        .collect(Collectors.toSet());

    // 根据社保档案Id获取社保福利.
    DynamicObject[] sinSurFileAttachs = querySinSurFileBasesBySinSurFileIds(sinSurFileIds);

    // 存在社保福利的集合.
    Set<Long> existSinSurBaseFileId = Arrays.stream(sinSurFileAttachs)
            .map(sinSurFileAttach -> sinSurFileAttach.getLong("sinsurfile.id"))
            .collect(Collectors.toSet());

    // Checks run in a fixed order, and the first failure wins: a status already set to failed by
    // newInstance; a welfare payer without config; no base record; then no matched standard. For
    // example, a file whose payer has a config and a base record, but whose linked standard is
    // missing from that config, has a null version id and ends at the last branch.
    for (DynamicObject insuredFile : insuredFileList) {
      // 历史档案Id
      Long insuredFileVersionId = insuredFile.getLong("id");
      Long insuredFileBOId = insuredFile.getLong("boid");
      // fileBoId ---> insuredStandardVerId
      Long tmpInsuredStandardVersionId = fileAndStdVIdMatchTaskMap.get(insuredFileBOId);
      //带上个人人事信息
      HrpiPersonInfoDTO hrpiPersonInfoDTO = this.insuredFileIdAndHrpiPersonInfoDTOMap.get(insuredFileVersionId);
      SocialDetailDTO detailDTO = SocialDetailDTO.newInstance(insuredFile, this.insuredFileIdPersonMap.get(insuredFileVersionId),
              getDataPackage().getTaskId(), this.insuredPeriodDy, tmpInsuredStandardVersionId, hrpiPersonInfoDTO);

      // A status of "1" marks a failed detail; such details are added as they are, keeping the
      // error newInstance set.
      if ("1".equals(detailDTO.getCalstatus())) {
        socialDetailFailList.add(detailDTO);
        continue;
      }
      // 福利发薪方没有计算配置.
      if (nonCfgFileIdSet.contains(insuredFileBOId)) {
        detailDTO.setCalstatus("1");
        detailDTO.setErrorInfo(MessageFormat.format(
                SocialCalErrorEnum.INSURED_STANDARD_NOT_EXIST.getI18nParamString(),
                insuredFile.getString("welfarepayer.name"), // 福利发薪方
                this.insuredPeriodDy.getString("name") // 福利期间
        ));
        socialDetailFailList.add(detailDTO);
        continue;
      }

      // 根据社保档案ID没有查询到社保福利.
      if (!existSinSurBaseFileId.contains(insuredFileBOId)) {
        detailDTO.setCalstatus("1");
        detailDTO.setErrorInfo(SocialCalErrorEnum.SINSURBASE_NOT_EXIST.getI18nParamString());
        socialDetailFailList.add(detailDTO);
        continue;
      }

      // The value is null both when the file has no match entry and when its standard was not
      // found in the config.
      if (tmpInsuredStandardVersionId != null) {
        // Keyed by boid: if two loaded versions share a boid, the later one replaces the earlier
        // detail.
        insuredFileSocialDetailCalMap.put(insuredFileBOId, detailDTO);
        continue;
      }

      // 没有匹配到福利标准，明细标记错误
      detailDTO.setCalstatus("1");
      detailDTO.setErrorInfo(SocialCalErrorEnum.INSURED_STANDARD_ERROR.getI18nParamString());
      socialDetailFailList.add(detailDTO);

    }
    // 将待计算的社保明细放入结果包
    resultPackage.setInsuredFileSocialDetailCalMap(insuredFileSocialDetailCalMap);
  }


  /**
   * 根据社保档案Ids获取社保福利信息.
   * @param sinSurFileIds 社保档案Id.
   * @return 社保福利信息.
   */
  private DynamicObject[] querySinSurFileBasesBySinSurFileIds(Collection<Long> sinSurFileIds) {
    // An empty id collection produces an empty filter, and then every file fails the base check.
    final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
    QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", QCP.in, sinSurFileIds);
    return hrBaseServiceHelper.query("sinsurfile", new QFilter[]{sinSurFileIdQFilter});
  }

  /**
   * 根据社保档案版本Id查询档案数据.
   */
  private DynamicObjectCollection getInsuredFilesByIdList(List<Long> insuredFileVersionIdList) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
    QFilter filter = new QFilter("id", QCP.in, insuredFileVersionIdList);
    // The selected fields cover what this class reads from the rows (id, boid, person, employee,
    // depemp, adminorg, welfarepayer.name) together with what goes into
    // SocialDetailDTO.newInstance.
    return helper.queryOriginalCollection("id,boid,number,employee.id,depemp.id,adminorg.id,org.id,manageregion.id,empgroup.id,welfarepayer.id,sinsurstatus,person.id,person.name,person.number,welfarepayer.name"
        , new QFilter[]{filter});
  }


  private List<Map<String, Object>> getFileVidPeriodPersonMapList(List<Map<String, Object>> fileVidPeriodEndDateMapList) {
    List<Map<String, Object>> fileVidPeriodPersonMapList;
    try {
      // Remote call to the hcsi file service. Any exception is logged and turned into an empty
      // list, so the chunk carries on without person data instead of failing.
      fileVidPeriodPersonMapList = (List) SITMServiceUtils.invokeSITService(
          "hcsi", "ISinsurFileService", "getSinsurPersonByFileVIds",
          new Object[]{fileVidPeriodEndDateMapList});
    } catch (Exception e) {
      log.error("SocialDetailService.getFileVidPeriodPersonMapList: ", e);
      fileVidPeriodPersonMapList = Collections.emptyList();
    }
    return fileVidPeriodPersonMapList;
  }

  /**
   * 根据档案信息匹配一个对应的标准.
   *
   * @param insuredFileIdVersionMap 社保档案Id与计算明细的映射.
   * @param periodEndDate           福利期间截止日期.
   * @param preCalCfgs              计算前配置.
   * @return 社保档案与社保标准版本Id的映射Map，KEY：社保档案Id，VALUE：社保标准版本Id.
   */
  private Map<Long, Long> getInsuredFileInsuredStandard(Map<Long, CalSocialDetailDTO> insuredFileIdVersionMap,
      Date periodEndDate, Collection<PreCalCfgDTO> preCalCfgs) {

    // Collectors.toMap without a merge function throws IllegalStateException on duplicate keys, so
    // each welfare payer id may appear in only one config.
    Map<Long, PreCalCfgDTO> preCalCfgMap = preCalCfgs.stream()
        .collect(Collectors.toMap(PreCalCfgDTO::getWelfarePayerId, preCalCfg -> preCalCfg));
    Map<Long, Long> resultMap = new HashMap<>(16);

    // Groups file ids by payer, so the standard lookup runs once per payer. For example, files 1
    // and 2 under payer A and file 3 under payer B give A to {1, 2} and B to {3}, which means two
    // lookups.
    Map<Long, Set<Long>> welfarePayerToFileMap = new HashMap<>(insuredFileIdVersionMap.size());
    Set<Long> sinSurFileIds;
    for (Map.Entry<Long, CalSocialDetailDTO> entry : insuredFileIdVersionMap.entrySet()) {
      Long welfarePayerId = entry.getValue().getWelfarePayerId();
      // 计算welfarePayer对应的sinSurFileIds
      sinSurFileIds = welfarePayerToFileMap.computeIfAbsent(welfarePayerId, key -> new HashSet<>(16));
      sinSurFileIds.add(entry.getKey());
    }

    // 一个利益方对应多个文件
    for (Map.Entry<Long, Set<Long>> entry : welfarePayerToFileMap.entrySet()) {
      Long welfarePayerId = entry.getKey();
      PreCalCfgDTO preCalCfgDTO = preCalCfgMap.get(welfarePayerId);
      // All files of a payer without a config go to nonCfgFileIdSet and get no entry in the result
      // map.
      if (preCalCfgDTO == null) {
        this.nonCfgFileIdSet.addAll(entry.getValue());
        continue;
      }
      Map<Long, InsuredStandardDTO> insuredStandardMap = preCalCfgDTO.getInsuredStandardMap();
      // Returns links between this payer's files and only those standards configured for the
      // payer, as of the period end date.
      List<DynamicObject> fileBoIdAndRefStdDys = SinsurHelper.getSinsurFileAndRefStd(
          entry.getValue(), insuredStandardMap.keySet(), periodEndDate);
      // insuredFileBoId -> insuredStandardVersionId
      HashMap<Long, Long> tmFileAndStdVIdMatchTaskMap = new HashMap<>(fileBoIdAndRefStdDys.size());
      for (DynamicObject fileAndRefStdDy : fileBoIdAndRefStdDys) {
        long insurFileId = fileAndRefStdDy.getLong("sinsurfile.id");
        long insurStdId = fileAndRefStdDy.getLong("sinsurstd.id");
        InsuredStandardDTO insuredStandardDTO = insuredStandardMap.get(insurStdId);
        // 找不到标准时版本Id为空，后续明细标记为错误
        Long insurStdVid = (insuredStandardDTO != null) ? insuredStandardDTO.getVid() : null;
        // If one file has several link rows, the last row read decides its version id.
        tmFileAndStdVIdMatchTaskMap.put(insurFileId, insurStdVid);
      }
      resultMap.putAll(tmFileAndStdVIdMatchTaskMap);

    }
    return resultMap;
  }

  /**
   * Nothing is recorded on failure: the result package keeps only what earlier steps had added
   * before the exception.
   */
  @Override
  void exceptionResultDeal() {
  }

}
