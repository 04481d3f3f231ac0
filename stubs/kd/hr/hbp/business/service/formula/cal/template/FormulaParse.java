// Stand-in for the host formula engine's compiled formula class: the formulas in order with their JEXL scripts and result codes.
package kd.hr.hbp.business.service.formula.cal.template;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl3.JexlScript;

import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;

public class FormulaParse {

    private final List<FormulaVO> formulas = new ArrayList<>();
    private final List<JexlScript> scripts = new ArrayList<>();
    private final List<List<String>> resultCodes = new ArrayList<>();

    public void add(FormulaVO formula, JexlScript script, List<String> results) {
        formulas.add(formula);
        scripts.add(script);
        resultCodes.add(results);
    }

    public int size() {
        return formulas.size();
    }

    public FormulaVO getFormula(int index) {
        return formulas.get(index);
    }

    public JexlScript getScript(int index) {
        return scripts.get(index);
    }

    public List<String> getResultCodes(int index) {
        return resultCodes.get(index);
    }
}
