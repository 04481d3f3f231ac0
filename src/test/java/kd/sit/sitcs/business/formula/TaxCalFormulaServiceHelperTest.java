/*
 * Checks the formula assembly job that Example.run drives from seeds/formula.json, reading the
 * formula with id 900 back from the result. The first test verifies its calculation items,
 * rounding, result item, execute code, functions, data grades and dependency map. The other tests
 * edit the parsed seed before running, to cover choosing data grade versions, dependency types
 * with no builder and a missing accumulator. Store is cleared before each test so rows from an
 * earlier run never leak in.
 */
package kd.sit.sitcs.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.Store;
import kd.bos.example.Example;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;

@SuppressWarnings("unchecked")
class TaxCalFormulaServiceHelperTest {

    @BeforeEach
    void reset() {
        Store.clear();
    }

    /**
     * Parses the seed afresh on each call, so edits made in one test never reach another.
     */
    private static Map<String, Object> seed() throws Exception {
        return new ObjectMapper().readValue(new File("seeds/formula.json"), Map.class);
    }

    private static List<Object> table(Map<String, Object> seed, String entity) {
        return (List<Object>) ((Map<String, Object>) seed.get("store")).get(entity);
    }

    private static Map<String, Object> formulaRow(Map<String, Object> seed) {
        return (Map<String, Object>) table(seed, "sitbs_taxcalformula").get(0);
    }

    private static Map<String, Object> run(Map<String, Object> seed) throws Exception {
        return (Map<String, Object>) Example.run("formula", seed).get("result");
    }

    private static TaxCalFormulaEntity formula(Map<String, Object> result) {
        // The result's formulas map is keyed by Long, so the lookup must use 900L; an int key
        // would find nothing.
        return ((Map<Long, TaxCalFormulaEntity>) result.get("formulas")).get(900L);
    }

    @Test
    void jobAssemblesItemsResultFunctionAndDataGrade() throws Exception {
        Map<String, Object> result = run(seed());
        assertEquals(true, result.get("success"));
        TaxCalFormulaEntity formula = formula(result);
        Map<String, CalItemVO> items = formula.getUniqueCodeCalItemMap();
        // Keys are the type prefix and id joined by an underscore, the same form the dependency
        // map splits at the end of this test.
        assertEquals(Set.of("TI_101", "TI_102", "TI_103", "AC_7"), items.keySet());
        assertEquals(RoundingMode.UP, items.get("TI_102").getRoundingMode());
        CalItemVO res = items.get("TI_103");
        // rounding id 1030 of the result item maps to DOWN; stored data length 0 becomes 24
        assertEquals(List.of("应纳税所得额", RoundingMode.DOWN, 24, DataTypeEnum.AMOUNT, 2),
                List.of(res.getName(), res.getRoundingMode(), res.getDataLength(), res.getDataType(), res.getScale()));
        assertEquals("TI_103 = NONNEG(TI_101 - TI_102 + AC_7)", formula.getCalFormula().getExecuteCode());
        assertEquals(List.of(300L), formula.getFunctionVOList().stream().map(FunctionVO::getId).collect(Collectors.toList()));
        assertEquals(List.of("java.lang.Math"), formula.getFunctionVOList().get(0).getImportCodes());
        assertEquals(502L, formula.getDataGradeVOMap().get("DG_500").getId());
        // accumulator 7's members widen the dependencies with FI_201
        assertEquals(Map.of("TI", Set.of("101", "102", "103"), "AC", Set.of("7"), "FI", Set.of("201")),
                formula.getDependentMap());
    }

    /**
     * Builds one version row of data grade boid 600 (unique code DG_600) that is not the current
     * version and has datastatus "1"; only the id, the range from bsed to bsled and the status
     * vary.
     */
    private static Map<String, Object> dataGrade(long id, String bsed, String bsled, String status) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("boid", 600);
        row.put("uniquecode", "DG_600");
        row.put("bsed", bsed);
        row.put("bsled", bsled);
        row.put("iscurrentversion", "0");
        row.put("status", status);
        row.put("datastatus", "1");
        return row;
    }

    @Test
    void latestAuditedVersionOverlappingThePeriodIsKeptPerBoid() throws Exception {
        Map<String, Object> seed = seed();
        // Adds boid 600 to the formula's dependent data grades, so its versions are chosen
        // alongside those of 500.
        formulaRow(seed).put("dependentdatagrade", "500,600");
        List<Object> grades = table(seed, "sitbs_datagrade");
        grades.add(dataGrade(601, "2023-06-01", "2024-01-10", "C"));
        grades.add(dataGrade(602, "2024-02-01", "2199-12-31", "C"));
        grades.add(dataGrade(603, "2023-09-01", "2023-12-31", "C"));
        // Of the four rows only 601 is expected to stay: 604 alone has status A, while 602 and 603
        // differ from 601 only in their ranges.
        grades.add(dataGrade(604, "2024-01-20", "2199-12-31", "A"));
        Map<String, Long> kept = formula(run(seed)).getDataGradeVOMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getId()));
        assertEquals(Map.of("DG_500", 502L, "DG_600", 601L), kept);
    }

    @Test
    void dependencyTypesWithoutBuilderAreSkipped() throws Exception {
        Map<String, Object> seed = seed();
        // Replaces the dependency list, which drops AC_7; ZZ has no builder, so ZZ_9 still lands
        // in the dependency map, split at the underscore, but yields no calculation item.
        formulaRow(seed).put("dependentcalitem", "TI_101,TI_102,ZZ_9");
        TaxCalFormulaEntity formula = formula(run(seed));
        assertEquals(Set.of("9"), formula.getDependentMap().get("ZZ"));
        assertEquals(Set.of("TI_101", "TI_102", "TI_103"), formula.getUniqueCodeCalItemMap().keySet());
    }

    @Test
    void missingAccumulatorFailsTheRequestWithItsId() throws Exception {
        Map<String, Object> seed = seed();
        ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) seed.get("args")).get("accumulators")).get(0))
                .put("id", 8);
        // The first accumulator passed in was renumbered from 7 to 8, so the formula's AC_7
        // dependency finds no accumulator.
        Map<String, Object> result = run(seed);
        assertEquals(false, result.get("success"));
        assertTrue(((String) result.get("message")).contains("ID为7的累计器"), (String) result.get("message"));
        // With accumulator 7 unresolved, its members are never merged in, so no FI entry appears
        // even though the formula is still returned.
        assertFalse(formula(result).getDependentMap().containsKey("FI"));
    }
}
