// Stand-in for the base platform's (sitbp) tax task of a calculation run, bound to its {appId}_taxtask row.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.util.SitDateUtil;

public class TaxTaskEntity implements Serializable {

    private Long id;
    private String number;
    private final Map<String, String> name = new HashMap<>(2);
    private Date startDate;
    private Date endDate;
    private boolean localCal;
    private boolean needDeclare;
    private Map<Long, TaxItemEntity> taxItemMap = new HashMap<>(16);
    private Map<Long, TaxCategoryEntity> taxCategoryMap = new HashMap<>(4);
    private final Map<Long, ExchangeRateInfo> exchangeRateInfoMap = new HashMap<>(4);
    // 任务行在恢复时重新查询绑定
    private transient DynamicObject taxTask;

    public void initRunTimeObj(int capacity) {
        taxItemMap = new HashMap<>(capacity);
        taxCategoryMap = new HashMap<>(capacity);
        taxTask = null;
    }

    /** Binds the task row: header fields, and the items and categories its entries name (kept when already known). */
    public void taxTask(DynamicObject row) {
        this.taxTask = row;
        id = row.getLong("id");
        number = row.getString("number");
        name.put("zh_CN", row.getString("name"));
        startDate = row.getDate("startdate");
        endDate = row.getDate("enddate");
        localCal = row.getBoolean("localcal");
        needDeclare = row.getBoolean("needdeclare");
        for (DynamicObject detail : row.getDynamicObjectCollection("taxtaskitemdetail")) {
            DynamicObject item = detail.getDynamicObject("taxitem");
            if (item != null) {
                taxItemMap.putIfAbsent(item.getLong("id"), new TaxItemEntity(item));
            }
        }
        for (DynamicObject cat : row.getDynamicObjectCollection("taxtaskcatgentry")) {
            long catId = cat.getLong("taxcategory");
            DynamicObject catObj = cat.getDynamicObject("taxcategory");
            taxCategoryMap.putIfAbsent(catId, new TaxCategoryEntity(catId, catObj == null ? null : catObj.getString("name")));
        }
    }

    public DynamicObject taxTask() {
        return taxTask;
    }

    public DynamicObject taxCatObj(Long catId) {
        return entryRow("taxtaskcatgentry", "taxcategory", catId);
    }

    public DynamicObject taxUnitObj(Long unitId) {
        return entryRow("taxtaskunitentry", "taxunit", unitId);
    }

    private DynamicObject entryRow(String entry, String field, Long refId) {
        if (taxTask == null || refId == null) {
            return null;
        }
        for (DynamicObject row : taxTask.getDynamicObjectCollection(entry)) {
            if (row.getLong(field) == refId) {
                return row;
            }
        }
        return null;
    }

    public int yearMonth() {
        return SitDateUtil.toYearMonth(startDate);
    }

    public boolean isLocalCal() {
        return localCal;
    }

    public boolean isNeedDeclare() {
        return needDeclare;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getNameLocalString() {
        return LocaleString.fromMap(name);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Map<Long, TaxItemEntity> getTaxItemMap() {
        return taxItemMap;
    }

    public TaxItemEntity getTaxItem(Long itemId) {
        return taxItemMap.get(itemId);
    }

    public TaxCategoryEntity getTaxCategory(Long catId) {
        return taxCategoryMap.get(catId);
    }

    public Map<Long, ExchangeRateInfo> getExchangeRateInfoMap() {
        return exchangeRateInfoMap;
    }
}
