// Stand-in for the base platform's (sitbp) calculation unit: one person and push (source data key) in a tax run.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxCalUnit implements Serializable {

    private final String srcDataKey;
    private final List<String> srcDataKeys = new ArrayList<>(2);
    private final Long taxFileId;
    private final Long taxUnitId;
    private final Long taxOrgId;
    private TaxDataWrapper taxData;
    private final Map<String, TaxDataWrapper> taxRawDataMap = new LinkedHashMap<>(4);
    private final Map<Long, DynamicObject> prepareData = new HashMap<>(4);
    private Map<String, Object> srcData;
    private final Map<String, Object> extraParams = new HashMap<>(8);
    // 跳过顺序校验时，本次实际不是最近一次计算
    private boolean seqSkipped;

    public TaxCalUnit(String srcDataKey, Long taxFileId, Long taxUnitId, Long taxOrgId) {
        this.srcDataKey = srcDataKey;
        this.srcDataKeys.add(srcDataKey);
        this.taxFileId = taxFileId;
        this.taxUnitId = taxUnitId;
        this.taxOrgId = taxOrgId;
    }

    public String getSrcDataKey() {
        return srcDataKey;
    }

    public List<String> getSrcDataKeys() {
        return srcDataKeys;
    }

    public Long getTaxFileId() {
        return taxFileId;
    }

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public TaxDataWrapper getTaxData() {
        return taxData;
    }

    public void setTaxDataBasic(DynamicObject basic) {
        if (taxData == null) {
            taxData = new TaxDataWrapper(basic);
        } else {
            taxData.setBasicData(basic);
        }
    }

    public Map<String, TaxDataWrapper> getTaxRawDataMap() {
        return taxRawDataMap;
    }

    public TaxDataWrapper addTaxRawDataBasic(DynamicObject rawBasic) {
        String key = rawBasic.getString("rawdatakey");
        TaxDataWrapper wrapper = taxRawDataMap.get(key);
        if (wrapper == null) {
            wrapper = new TaxDataWrapper(rawBasic);
            taxRawDataMap.put(key, wrapper);
        } else {
            wrapper.setBasicData(rawBasic);
        }
        return wrapper;
    }

    public void addTaxRawData(DynamicObject rawRow) {
        String key = rawRow.getString("taxdatabasic.rawdatakey");
        TaxDataWrapper wrapper = taxRawDataMap.get(key);
        if (wrapper == null) {
            wrapper = addTaxRawDataBasic(rawRow.getDynamicObject("taxdatabasic"));
        }
        wrapper.addCategoryData(rawRow);
    }

    public TaxDataWrapper getRawData(String key) {
        return taxRawDataMap.get(key);
    }

    public TaxDataWrapper getTaxRawDataBasic(String key) {
        return getRawData(key);
    }

    public TaxDataWrapper currentRawData() {
        return taxRawDataMap.get(srcDataKey);
    }

    public boolean isCurrentCal(String rawDataKey) {
        return srcDataKeys.contains(rawDataKey);
    }

    /** A category is calculated in this run when a push of the unit loaded for the run carries it. */
    public boolean isCurrentCalCat(Long catId) {
        for (TaxDataWrapper wrapper : taxRawDataMap.values()) {
            if (wrapper.getCategory(catId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current push may be calculated (or rolled back) when no other live push of the person was
     * calculated after it. A push never calculated is the latest for a calculation; a rollback needs
     * it to be the last calculated one. With skipSeqValidate it always passes, and the skip is noted.
     */
    public boolean isCurrentLatest(boolean cancelOp, boolean skipSeqValidate) {
        boolean latest = true;
        TaxDataWrapper current = currentRawData();
        Date curDate = current == null || !"1".equals(current.getBasicData().getString("calstatus"))
                ? null : current.getBasicData().getDate("caldate");
        if (current != null && (curDate != null || cancelOp)) {
            for (TaxDataWrapper other : taxRawDataMap.values()) {
                DynamicObject basic = other.getBasicData();
                Date calDate = basic.getDate("caldate");
                if (other != current && !"E".equals(basic.getString("status"))
                        && "1".equals(basic.getString("calstatus")) && calDate != null
                        && (curDate == null || calDate.after(curDate))) {
                    latest = false;
                    break;
                }
            }
        }
        seqSkipped = skipSeqValidate && !latest;
        return latest || skipSeqValidate;
    }

    public boolean isSkipCalSeqAndCancelOp(boolean cancelOp) {
        return cancelOp && seqSkipped;
    }

    /** Number of live (not terminated) raw basics referring to the version. */
    public int srcRefNum() {
        int num = 0;
        for (TaxDataWrapper wrapper : taxRawDataMap.values()) {
            if (wrapper.getBasicData() != null && !"E".equals(wrapper.getBasicData().getString("status"))) {
                num++;
            }
        }
        return num;
    }

    /** Raw rows of the category still in effect. */
    public List<DynamicObject> getEffectRawData(Long catId) {
        List<DynamicObject> rows = new ArrayList<>(taxRawDataMap.size());
        for (TaxDataWrapper wrapper : taxRawDataMap.values()) {
            DynamicObject row = wrapper.getCategory(catId);
            if (row != null && !"E".equals(row.getString("status"))
                    && !"E".equals(wrapper.getBasicData().getString("status"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public DynamicObject getPrepareData(Long catId) {
        return prepareData.get(catId);
    }

    public void addPrepareData(DynamicObject row) {
        prepareData.put(BaseDataConverter.convert(row.get("taxcategory"), Long.class), row);
    }

    public Map<String, Object> getSrcData() {
        return srcData;
    }

    public Object getSrcData(String key) {
        return srcData == null ? null : srcData.get(key);
    }

    public void setSrcData(Map<String, Object> srcData) {
        this.srcData = srcData;
    }

    public Object getExtraParam(String key) {
        return extraParams.get(key);
    }

    public void setExtraParam(String key, Object value) {
        extraParams.put(key, value);
    }
}
