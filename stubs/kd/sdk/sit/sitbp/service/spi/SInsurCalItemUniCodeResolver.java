// Stand-in for the SDK's resolver of base-calculation unique codes ("<TYPE>_<code>") and their data.
package kd.sdk.sit.sitbp.service.spi;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.cal.impl.unicode.insurance.SInsurFetchItemUniCodeResolver;
import kd.sit.sitbp.common.cal.impl.unicode.insurance.SInsurItemUniCodeResolver;
import kd.sit.sitbp.common.util.GlobalParam;

public interface SInsurCalItemUniCodeResolver {

    static SInsurCalItemUniCodeResolver getResolverBy(String typeKey) {
        if (SInsurItemUniCodeResolver.TYPE.equals(typeKey)) {
            return new SInsurItemUniCodeResolver();
        }
        if (SInsurFetchItemUniCodeResolver.TYPE.equals(typeKey)) {
            return new SInsurFetchItemUniCodeResolver();
        }
        throw new KDBizException("unknown unique code type " + typeKey);
    }

    String typeKey();

    // 项目名称所在的实体
    String itemEntity();

    default String uniCode(String code) {
        return typeKey() + "_" + code;
    }

    // 名称按唯一编码缓存在本线程的 GlobalParam 中，计算结束时清除
    default String getUnicodeName(String uniCode) {
        String key = "unicodeName." + uniCode;
        String name = (String) GlobalParam.get(key);
        if (name == null) {
            DynamicObject item = HRBaseServiceHelper.create(itemEntity())
                .queryOne("name", Long.valueOf(uniCode.substring(uniCode.indexOf('_') + 1)));
            name = item == null || item.getString("name") == null ? uniCode : item.getString("name");
            GlobalParam.put(key, name);
        }
        return name;
    }

    // 为每个档案取数：值写入 paramIdToParamMap[档案id][唯一编码]，错误写入 fetchErrMap[档案id][唯一编码]
    void fecthData(Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap,
        DynamicObjectCollection files, Set<String> fieldCodes, Date bsed);
}
