// Stand-in for the base-platform (sitbp) builder of items read from their base-data entity by id.
package kd.sit.sitbp.business.formula.builder;

import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class ItemEntityNodeItemBuilder extends BaseFormulaNodeItemBuilder {

    private final String typeKey;
    private final String entityName;

    public ItemEntityNodeItemBuilder(String typeKey, String entityName) {
        this.typeKey = typeKey;
        this.entityName = entityName;
    }

    @Override
    public void genCalItemVO(DynamicObject formulaDy, Set<String> codes, Map<String, CalItemVO> uniqueCodeCalItemMap,
            TaxCalContext taxCalContext) {
        Long[] ids = codes.stream().map(code -> BaseDataConverter.convert(code, Long.class)).toArray(Long[]::new);
        Map<Long, DynamicObject> rows = Arrays.stream(new HRBaseServiceHelper(entityName).query(
                "id,name,datatype,scale,datalength,dataround", new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity()));
        // codes without a stored item give no CalItemVO
        for (String code : codes) {
            DynamicObject row = rows.get(BaseDataConverter.convert(code, Long.class));
            if (row == null) {
                continue;
            }
            CalItemVO item = new CalItemVO();
            String uniqueCode = TaxCalItemUniCodeResolver.uniCode(typeKey, code);
            item.setUniqueCode(uniqueCode);
            item.setName(row.getString("name"));
            item.setDataType(DataTypeEnum.getDataTypeById(BaseDataConverter.convert(row.get("datatype"), Long.class)));
            item.setScale(row.getInt("scale"));
            item.setDataLength(row.getInt("datalength"));
            String round = DataRoundEnum.roundById(BaseDataConverter.convert(row.get("dataround"), Long.class));
            item.setRoundingMode(round == null ? RoundingMode.HALF_UP : RoundingMode.valueOf(round));
            uniqueCodeCalItemMap.put(uniqueCode, item);
        }
    }
}
