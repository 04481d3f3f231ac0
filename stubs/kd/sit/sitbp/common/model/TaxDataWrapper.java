// Stand-in for the base platform's (sitbp) wrapper of one basic (header) row, its category rows and their item index.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxDataWrapper implements Serializable {

    private DynamicObject basicData;
    private final Map<Long, DynamicObject> categoryData = new LinkedHashMap<>(8);
    // 类别 -> 项目 -> 分录行
    private final Map<Long, Map<Long, DynamicObject>> itemIndex = new HashMap<>(8);

    public TaxDataWrapper(DynamicObject basicData) {
        this.basicData = basicData;
    }

    public DynamicObject getBasicData() {
        return basicData;
    }

    public void setBasicData(DynamicObject basicData) {
        this.basicData = basicData;
    }

    public Object getBasicProp(String path) {
        return basicData == null ? null : basicData.get(path);
    }

    public void setBasicProp(String prop, Object value) {
        basicData.set(prop, value);
    }

    public Map<Long, DynamicObject> getCategoryData() {
        return categoryData;
    }

    public DynamicObject getCategory(Long catId) {
        return categoryData.get(catId);
    }

    /** Keys the row by its taxcategory and indexes the item rows it already holds. */
    public void addCategoryData(DynamicObject row) {
        Long catId = BaseDataConverter.convert(row.get("taxcategory"), Long.class);
        categoryData.put(catId, row);
        Map<Long, DynamicObject> items = itemIndex.computeIfAbsent(catId, k -> new HashMap<>(16));
        for (DynamicObject item : row.getDynamicObjectCollection("entryentity")) {
            items.put(BaseDataConverter.convert(item.get("taxitem"), Long.class), item);
        }
    }

    public DynamicObject getItem(Long itemId, Long catId) {
        Map<Long, DynamicObject> items = itemIndex.get(catId);
        return items == null ? null : items.get(itemId);
    }

    public void addItem(DynamicObject itemRow, Long catId) {
        itemIndex.computeIfAbsent(catId, k -> new HashMap<>(16)).put(BaseDataConverter.convert(itemRow.get("taxitem"), Long.class), itemRow);
    }

    /** The item row of the category, added to its entryentity when missing; null when the category is absent. */
    public DynamicObject getOrAddItem(Long itemId, Long catId) {
        DynamicObject category = categoryData.get(catId);
        if (category == null) {
            return null;
        }
        DynamicObject item = getItem(itemId, catId);
        if (item == null) {
            item = category.getDynamicObjectCollection("entryentity").addNew();
            item.set("taxitem", itemId);
            addItem(item, catId);
        }
        return item;
    }

    public void clearItems() {
        for (DynamicObject category : categoryData.values()) {
            category.getDynamicObjectCollection("entryentity").clear();
        }
        itemIndex.clear();
    }

    public void clearCategoryAtFirst(Long catId) {
        DynamicObject category = categoryData.get(catId);
        if (category != null) {
            category.getDynamicObjectCollection("entryentity").clear();
        }
        itemIndex.remove(catId);
    }
}
