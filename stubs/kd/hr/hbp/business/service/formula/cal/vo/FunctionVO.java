// Stand-in for the host formula engine's custom function (an hrcs_function row).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class FunctionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String funcExp;
    private List<String> importCodes;

    public static FunctionVO getFunctionVO(DynamicObject row) {
        FunctionVO vo = new FunctionVO();
        vo.id = row.getLong("id");
        vo.name = row.getString("name");
        vo.funcExp = row.getString("funcexp");
        vo.importCodes = row.getDynamicObjectCollection("importentry").stream()
                .map(entry -> entry.getString("importcode")).collect(Collectors.toList());
        return vo;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFuncExp() {
        return funcExp;
    }

    public List<String> getImportCodes() {
        return importCodes;
    }
}
