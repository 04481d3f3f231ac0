// Stand-in for the base platform's (sitbp) tax calculation run: its tasks, units, indexes, modes and failure ledger.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.sdk.sit.itc.business.tax.acc.AccumulatorInfo;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;

public class TaxCalContext implements Serializable {

    private final String appId;
    private final Map<Long, TaxItemEntity> itemEntityMap = new HashMap<>(16);
    private final Map<Long, TaxCalFormulaEntity> formulaEntityMap = new HashMap<>(8);
    private final Map<Long, AccumulatorInfo> accInfoMap = new HashMap<>(8);
    private final Map<Long, TaxTaskEntity> taskEntityMap = new LinkedHashMap<>(4);
    private final Map<Long, List<String>> dataKeyOfTask = new HashMap<>(4);
    private final Map<String, TaxCalUnit> bizData = new LinkedHashMap<>(16);
    private Map<String, Long> taxFileOfDataKey;
    private Map<Long, String> dataKeyOfTaxFile;
    private Map<String, BizMessage> bizFailMsg;
    private boolean success = true;
    private String message;
    private boolean cancelOp;
    private boolean skipCalSeqValidate;
    private boolean terminated;
    private boolean validate;
    private boolean failFast;
    private boolean needRateExchange;
    private DateRange taxPeriod;
    private final Map<String, Object> fixParams = new HashMap<>(4);
    private Map<String, Object> extraParams;
    private Object srcType;
    private String operateKey;
    private String dataBatchKey;
    private Date payDate;
    private Long country;
    private Long rawTaskId;
    private Currency currency;
    private Currency rawCurrency;

    public TaxCalContext(String appId) {
        this.appId = appId;
    }

    /** Registers a unit of a task and indexes its key both ways with its tax file. */
    public void addCalUnit(Long taskId, TaxCalUnit unit) {
        bizData.put(unit.getSrcDataKey(), unit);
        dataKeyOfTask.computeIfAbsent(taskId, k -> new ArrayList<>(16)).add(unit.getSrcDataKey());
        computeTaxFileOfDataKeyIfAbsent(16).put(unit.getSrcDataKey(), unit.getTaxFileId());
        computeDataKeyOfTaxFileIfAbsent(16).put(unit.getTaxFileId(), unit.getSrcDataKey());
    }

    public void addTask(TaxTaskEntity task) {
        taskEntityMap.put(task.getId(), task);
    }

    public Map<Long, TaxItemEntity> getItemEntityMap() {
        return itemEntityMap;
    }

    public Map<Long, TaxCalFormulaEntity> formulaEntityMap() {
        return formulaEntityMap;
    }

    public Map<Long, AccumulatorInfo> getAccInfoMap() {
        return accInfoMap;
    }

    public Map<Long, TaxTaskEntity> getTaskEntityMap() {
        return taskEntityMap;
    }

    public TaxTaskEntity getTaskById(Long taskId) {
        return taskEntityMap.get(taskId);
    }

    public Map<Long, List<String>> dataKeyOfTaskMap() {
        return dataKeyOfTask;
    }

    public String getDataKey(Long taxFileBoId) {
        return computeDataKeyOfTaxFileIfAbsent(16).get(taxFileBoId);
    }

    public Map<String, Long> computeTaxFileOfDataKeyIfAbsent(int capacity) {
        if (taxFileOfDataKey == null) {
            taxFileOfDataKey = new HashMap<>(capacity);
        }
        return taxFileOfDataKey;
    }

    public Map<Long, String> computeDataKeyOfTaxFileIfAbsent(int capacity) {
        if (dataKeyOfTaxFile == null) {
            dataKeyOfTaxFile = new HashMap<>(capacity);
        }
        return dataKeyOfTaxFile;
    }

    public TaxCalUnit bizDataOf(String dataKey) {
        return dataKey == null ? null : bizData.get(dataKey);
    }

    public TaxCalUnit calUnitOfIFiled(Long taxFileBoId) {
        return bizDataOf(getDataKey(taxFileBoId));
    }

    public Map<String, BizMessage> computeBizMsgIfAbsent(int capacity) {
        if (bizFailMsg == null) {
            bizFailMsg = new LinkedHashMap<>(capacity);
        }
        return bizFailMsg;
    }

    public Map<String, BizMessage> bizFailMsg() {
        return bizFailMsg;
    }

    /** Only fail-level messages fail a key; warnings do not. */
    public boolean isBizFail(String dataKey) {
        BizMessage msg = bizFailMsg == null ? null : bizFailMsg.get(dataKey);
        return msg != null && msg.isFail();
    }

    /** The first failure of a key stays; a failure replaces an earlier warning. */
    public void doBizFailByDataKey(BizMessage msg, String dataKey) {
        if (dataKey == null) {
            return;
        }
        computeBizMsgIfAbsent(16).merge(dataKey, msg, (old, nw) -> old.isFail() || !nw.isFail() ? old : nw);
    }

    public void doBizFailByDataKey(String dataKey, CalFailTypeEnum type, String message) {
        doBizFailByDataKey(type.of(message), dataKey);
    }

    public void bizFailByFileIds(BizMessage msg, Collection<Long> taxFileIds) {
        for (Long taxFileId : taxFileIds) {
            calUnitFailByFileId(msg, taxFileId);
        }
    }

    public void calUnitFailByFileId(BizMessage msg, Long taxFileId) {
        doBizFailByDataKey(msg, getDataKey(taxFileId));
    }

    /** The task fails, and with it every key of the task. */
    public void taxTaskFail(BizMessage msg, Long taskId) {
        List<String> keys = dataKeyOfTask.get(taskId);
        if (keys != null) {
            keys.forEach(key -> doBizFailByDataKey(msg, key));
        }
    }

    public void requestFail(String message) {
        this.success = false;
        this.message = message;
    }

    public void requestStatus(String message) {
        requestFail(message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Termination is requested on the context or through the report's terminate flag in the sitcs cache. */
    public boolean isTerminated() {
        return terminated || operateKey != null
                && "1".equals(AppCache.get("sitcs").get(operateKey + "Terminate", String.class));
    }

    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public boolean isCancelOp() {
        return cancelOp;
    }

    public void setCancelOp(boolean cancelOp) {
        this.cancelOp = cancelOp;
    }

    public boolean isSkipCalSeqValidate() {
        return skipCalSeqValidate;
    }

    public void setSkipCalSeqValidate(boolean skipCalSeqValidate) {
        this.skipCalSeqValidate = skipCalSeqValidate;
    }

    public boolean validate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public boolean failFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public boolean isNeedRateExchange() {
        return needRateExchange;
    }

    public void setNeedRateExchange(boolean needRateExchange) {
        this.needRateExchange = needRateExchange;
    }

    public String getAppId() {
        return appId;
    }

    public DateRange getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(DateRange taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public int yearMonth() {
        return taxPeriod.yearMonth();
    }

    public Object getFixParam(String key) {
        return fixParams.get(key);
    }

    public void setFixParam(String key, Object value) {
        fixParams.put(key, value);
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(Map<String, Object> extraParams) {
        this.extraParams = extraParams;
    }

    public Object getSrcType() {
        return srcType;
    }

    public void setSrcType(Object srcType) {
        this.srcType = srcType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String dataBatchKey() {
        return dataBatchKey;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public Long getRawTaskId() {
        return rawTaskId;
    }

    public void setRawTaskId(Long rawTaskId) {
        this.rawTaskId = rawTaskId;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Long currencyId) {
        this.currency = new Currency(currencyId);
    }

    public Currency getRawCurrency() {
        return rawCurrency;
    }

    public void setRawCurrency(Long currencyId) {
        this.rawCurrency = new Currency(currencyId);
    }

    /** A currency reference of the run (tax currency or pushed currency). */
    public static class Currency implements Serializable {

        private final Long id;

        public Currency(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }
}
