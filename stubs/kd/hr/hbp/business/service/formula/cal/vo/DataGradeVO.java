// Stand-in for the host formula engine's data grade (a lookup table version, a sitbs_datagrade row).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;

public class DataGradeVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String uniqueCode;
    private List<Object> conditionHeadList;
    private List<Object> conditionList;
    private Map<String, Object> dataGradeResultMap;
    private Map<String, Object> resultHeadMap;
    private List<Object> resultList;

    // datagradeparam holds the table as JSON: conditionHeadList, conditionList, resultHeadMap, resultList
    @SuppressWarnings("unchecked")
    public static DataGradeVO getDataGradeVO(DynamicObject row) {
        DataGradeVO vo = new DataGradeVO();
        vo.id = row.getLong("id");
        vo.name = row.getString("name");
        vo.uniqueCode = row.getString("uniquecode");
        String param = row.getString("datagradeparam");
        if (param != null && !param.isEmpty()) {
            Map<String, Object> table;
            try {
                table = new ObjectMapper().readValue(param, Map.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("datagradeparam of data grade " + vo.id, e);
            }
            vo.conditionHeadList = (List<Object>) table.get("conditionHeadList");
            vo.conditionList = (List<Object>) table.get("conditionList");
            vo.resultHeadMap = (Map<String, Object>) table.get("resultHeadMap");
            vo.resultList = (List<Object>) table.get("resultList");
            // condition row -> result row of the same index
            vo.dataGradeResultMap = new LinkedHashMap<>();
            for (int i = 0; i < Math.min(vo.conditionList.size(), vo.resultList.size()); i++) {
                vo.dataGradeResultMap.put(String.valueOf(vo.conditionList.get(i)), vo.resultList.get(i));
            }
        }
        return vo;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public List<Object> getConditionHeadList() {
        return conditionHeadList;
    }

    public List<Object> getConditionList() {
        return conditionList;
    }

    public Map<String, Object> getDataGradeResultMap() {
        return dataGradeResultMap;
    }

    public Map<String, Object> getResultHeadMap() {
        return resultHeadMap;
    }

    public List<Object> getResultList() {
        return resultList;
    }
}
