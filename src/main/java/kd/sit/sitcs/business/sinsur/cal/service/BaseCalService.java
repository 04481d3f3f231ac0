/*
 * Template for one calculation step. handleData always runs prepareData, then dealData, then
 * returnData. Any exception from them is logged and handed to exceptionResultDeal instead of
 * propagating. Subclasses share the input DataPackage, the ResultPackage they fill, the welfare
 * type ids and the cache save key.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.common.constants.SocialDetailCalConstants;

/**
 * 任务计算基础服务
 */
public abstract class BaseCalService implements ICalService, SITEntityConstants, SITBaseConstants,
    SocialDetailCalConstants {

  protected static final Log log = LogFactory.getLog(BaseCalService.class);

  private DataPackage dataPackage;
  private ResultPackage resultPackage;

  protected Set<Long> welfareTypeIdSet;

  /**
   * Null unless setCacheSaveKey is called before handleData; here it only appears in the start log
   * line.
   */
  protected String cacheSaveKey;

  public BaseCalService(DataPackage dataPackage, ResultPackage resultPackage,
      Set<Long> welfareTypeIdSet) {
    this.dataPackage = dataPackage;
    this.resultPackage = resultPackage;
    this.welfareTypeIdSet = welfareTypeIdSet;
  }

  /**
   * Final so the step order cannot be changed; an exception in prepareData skips dealData and
   * returnData entirely.
   */
  public final void handleData() {
    log.info("start handle Data, cacheSaveKey is {}", cacheSaveKey);
    try {
      prepareData();
      dealData();
      returnData();
    } catch (Exception e) {
      log.error("cal error :", e);
      exceptionResultDeal();
    }
    log.info("end handle Data");
  }

  abstract void exceptionResultDeal();

  public DataPackage getDataPackage() {
    return dataPackage;
  }

  public void setDataPackage(DataPackage dataPackage) {
    this.dataPackage = dataPackage;
  }

  public ResultPackage getResultPackage() {
    return resultPackage;
  }

  public void setResultPackage(ResultPackage resultPackage) {
    this.resultPackage = resultPackage;
  }

  public void setCacheSaveKey(String cacheSaveKey) {
    this.cacheSaveKey = cacheSaveKey;
  }

}
