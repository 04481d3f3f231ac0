// Stand-in for the host formula engine: runs each formula's execute code with JEXL over the parameters bound by unique code.
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlInfo;
import org.apache.commons.jexl3.MapContext;

import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

public class DefaultHRMPCalcService {

    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();

    // 公式的结果项是其执行代码中被赋值的唯一编码，如 "II_1001 = FI_5 < 3000 ? 3000 : FI_5"
    private static final Pattern ASSIGNED = Pattern.compile("(?m)(?:^|;)\\s*([A-Za-z]+_\\w+)\\s*=(?!=)");

    // 严格模式：未定义或为空的参数、除零等都使该计算单元失败
    private final JexlEngine jexl = new JexlBuilder().strict(true).silent(false).safe(false)
        .arithmetic(new DecimalArithmetic(true, MathContext.DECIMAL128, 10)).create();

    private final Map<String, FormulaParse> classes = new ConcurrentHashMap<>();

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    // 自定义函数（funcExp 为 JEXL 函数定义）编译在每个公式之前；语法错误在此抛出
    public FormulaParse createClassImpl(String className, List<FormulaVO> formulas, List<FunctionVO> functions) {
        String functionCode = functions.stream().map(FunctionVO::getFuncExp).distinct().collect(Collectors.joining("\n"));
        FormulaParse impl = new FormulaParse();
        for (FormulaVO formula : formulas) {
            List<String> results = new ArrayList<>(2);
            Matcher matcher = ASSIGNED.matcher(formula.getExecuteCode());
            while (matcher.find()) {
                results.add(matcher.group(1));
            }
            String code = functionCode.isEmpty() ? formula.getExecuteCode() : functionCode + "\n" + formula.getExecuteCode();
            impl.add(formula, jexl.createScript(new JexlInfo(formula.getName(), 1, 1), code), results);
        }
        classes.put(className, impl);
        return impl;
    }

    // 每个计算单元（paramId）一个上下文，公式依次执行；失败时记录失败的公式名称与异常
    public Map<String, CalResultDetailVO> calc(FormulaParse impl, Map<String, Object> globalParams, CalAllParamVO params,
        List<String> paramIds) {
        Map<String, CalItemVO> items = params.getUniqueCodeCalItemMap() == null ? Collections.emptyMap()
            : params.getUniqueCodeCalItemMap();
        Map<String, CalResultDetailVO> result = new HashMap<>(paramIds.size());
        for (String paramId : paramIds) {
            MapContext context = new MapContext();
            if (globalParams != null) {
                globalParams.forEach(context::set);
            }
            params.getParamIdToParamMap().getOrDefault(paramId, Collections.emptyMap())
                .forEach((code, value) -> context.set(code, value instanceof Number ? toDecimal(value) : value));
            CalRecordVO record = new CalRecordVO();
            Map<String, CalResultVO> sumResultMap = new HashMap<>(16);
            for (int i = 0; i < impl.size() && record.isSuccess(); i++) {
                try {
                    impl.getScript(i).execute(context);
                    for (String code : impl.getResultCodes(i)) {
                        CalResultVO resultVO = new CalResultVO();
                        resultVO.setCalResultValue(round(context.get(code), items.get(code)));
                        sumResultMap.put(code, resultVO);
                    }
                } catch (RuntimeException e) {
                    record.setSuccess(false);
                    record.setErrorMsg(impl.getFormula(i).getName());
                    record.setException(e);
                }
            }
            CalResultDetailVO detail = new CalResultDetailVO();
            detail.setCalRecord(record);
            detail.setSumResultMap(sumResultMap);
            result.put(paramId, detail);
        }
        return result;
    }

    public void clear(String className) {
        classes.remove(className);
    }

    // 四则运算一律以 BigDecimal 按引擎的 MathContext 计算，结果与操作数来自哪个分支无关
    private static final class DecimalArithmetic extends JexlArithmetic {

        DecimalArithmetic(boolean strict, MathContext context, int scale) {
            super(strict, context, scale);
        }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext context, int scale) {
            return new DecimalArithmetic(strict, context, scale);
        }

        @Override
        public Object add(Object left, Object right) {
            return numbers(left, right) ? toBigDecimal(left).add(toBigDecimal(right), getMathContext()) : super.add(left, right);
        }

        @Override
        public Object subtract(Object left, Object right) {
            return numbers(left, right) ? toBigDecimal(left).subtract(toBigDecimal(right), getMathContext())
                : super.subtract(left, right);
        }

        @Override
        public Object multiply(Object left, Object right) {
            return numbers(left, right) ? toBigDecimal(left).multiply(toBigDecimal(right), getMathContext())
                : super.multiply(left, right);
        }

        @Override
        public Object divide(Object left, Object right) {
            return numbers(left, right) ? toBigDecimal(left).divide(toBigDecimal(right), getMathContext())
                : super.divide(left, right);
        }

        private static boolean numbers(Object left, Object right) {
            return left instanceof Number && right instanceof Number;
        }
    }

    private static BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static Object round(Object value, CalItemVO item) {
        if (!(value instanceof Number)) {
            return value;
        }
        BigDecimal decimal = toDecimal(value);
        if (item == null) {
            return decimal;
        }
        RoundingMode mode = item.getRoundingMode() == null ? RoundingMode.HALF_UP : item.getRoundingMode();
        return decimal.setScale(item.getScale(), mode);
    }
}
