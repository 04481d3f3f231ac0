/*
 * Declares the application-side steps of a tax calculation run. Each step works on a shared
 * TaxCalContext, and most also take a task and a map of calculation units keyed by string.
 * Implementations are resolved per application by lookUpTaxCalAppService, so one caller can drive
 * different applications through the same calls.
 */
package kd.sit.sitcs.business.api.app;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;

public interface TaxCalAppService extends BizService {

    /**
     * Looks up the service registered under the application id followed by the literal suffix
     * TaxCalAppService. The cast throws ClassCastException if the registered service is of another
     * type.
     */
    static TaxCalAppService lookUpTaxCalAppService(String appId){
        return (TaxCalAppService) BizServiceFactory.lookup(appId+"TaxCalAppService");
    }

    void confirmFileVersion(TaxCalContext calContext, TaxTaskEntity taxTask,Map<String, TaxCalUnit> teamMap);

    void mergeParamToRawData(TaxCalContext calContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> teamMap);

    void mergeRawDataToTaxData(TaxCalContext calContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> teamMap);

    /**
     * Unlike the neighbouring steps, this one receives a BatchResult of units instead of the team
     * map.
     */
    void splitTaxDataToSrc(TaxCalContext calContext, TaxTaskEntity taxTask, BatchResult<TaxCalUnit> batchResult);

    void initOpRecord(TaxCalContext calContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> teamMap);

    void saveTaxCalData(TaxCalContext calContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> teamMap);

    List<DynamicObject> queryRawDataBasicBySrcDataKey(TaxCalContext taxCalContext,List<String> srcDataKeys);

    void recoveryFromCache(TaxCalContext taxCalContext);

    void assembleCalFormula(TaxCalContext taxCalContext);

    /**
     * Takes no context, so everything this step needs must arrive in the three maps passed.
     */
    void mergeResultToAcc(Map<String, AddSumVO> accVOMap, Map<String, DynamicObject> accResultMap, Map<String, DynamicObject> accDetailMap);

    void mergeResultToTaxData(TaxCalContext taxCalContext, Map<String, CalResultVO> resultMap, TaxDataWrapper taxData, Long catId);

    void validateFileInfo(TaxCalContext calContext, TaxTaskEntity taxTask,Map<String, TaxCalUnit> teamMap);

    void validateDataInfo(TaxCalContext calContext, TaxTaskEntity taxTask,Map<String, TaxCalUnit> teamMap);

    void updateTaskRefNum(TaxCalContext calContext);

    DataSet queryRawDataBasicSetByOperateKey(String bizKey, Date queryDate,String operateKey);

    DataSet queryRawDataBasicSetBySrcDataKey(String bizKey, Date queryDate, List<String> srcDataKeys);

    boolean validateSrcDataForCal(TaxCalContext calContext, Long operateNumber, boolean paramChecked, boolean rawDataChecked, boolean acceptStatus, List<String> operNos);

    void markSrcDataToDel(TaxCalContext taxCalContext, Long srcDataId);

    boolean updateReportTerminate(String operateKey);

    void updateReportSrcReceiveComplete(String operateKey);

    /**
     * Overload of the map-based mergeParamToRawData that works on a single item id instead of a
     * team map.
     */
    void mergeParamToRawData(TaxCalContext taxCalContext, Long itemId);
}
