/*
 * Runs the social-insurance calculation service directly against a seeded in-memory store and
 * checks the per-file details it produces. setUp empties the store and app cache, loads
 * seeds/social-cal.json and keeps the first pre-calculation config, which a test may edit before
 * calling calculate(). calculate() caches that config for task 901, builds one detail per row of
 * files 11 and 12, runs handleData with returnData emptied, and returns the fail-list details
 * keyed by file id. The tests expect files with calstatus "0" in that list too.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Store;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.common.entity.SocialDetailDTO;

// 计算服务本身（不发送保存消息），档案1、2属于发薪方1，任务901
class SocialCalculateServiceTest {

    /**
     * The tests edit this in place. calculate() serialises it again on each call, so edits made
     * after setUp are what the service reads.
     */
    private PreCalCfgDTO preCalCfg;

    @BeforeEach
    void setUp() throws Exception {
        // Both are cleared first because a run saves lock rows and cached configs that would
        // otherwise reach the next test, or the second run inside one test.
        Store.clear();
        AppCache.clearAll();
        Map<String, Map<String, Object>> seed = new ObjectMapper().readValue(new File("seeds/social-cal.json"), Map.class);
        Store.load(seed.get("store"));
        preCalCfg = new ObjectMapper().convertValue(seed.get("args").get("configs"), new TypeReference<List<PreCalCfgDTO>>() { }).get(0);
    }

    /**
     * Two cases in one test. First, dropping item 212 from table 21 of standard 31 makes the
     * standard's items differ from the config's, so file 11 fails with no results. Second,
     * dropping the param config of type 22 fails file 11 with calstatus "1" and leaves file 12
     * alone.
     */
    @Test
    void configNotMatchingTheStandardOrMissingFailsTheFile() throws Exception {
        // 手动（T）项目不在标准中
        preCalCfg.getInsuredStandardMap().get(31L).getInsuredStandardTableMap().get(21L).getInsuredItemIdSet().remove(212L);
        Map<Long, SocialDetailDTO> details = calculate();
        assertEquals("参保标准北京标准与参数配置养老配置的保险项目不一致。", details.get(11L).getErrorInfo());
        assertTrue(details.get(11L).getResultList().isEmpty());

        // Reloads the seed so the removed item is back and the first run's locks are gone.
        setUp();
        preCalCfg.getInsuredParamConfigMap().remove(22L);
        details = calculate();
        assertEquals("1", details.get(11L).getCalstatus());
        assertEquals("险种医疗没有启用的参数配置。", details.get(11L).getErrorInfo());
        // 只有养老的档案2不受影响
        assertEquals("0", details.get(12L).getCalstatus());
        assertEquals(3, details.get(12L).getResultList().size());
    }

    /**
     * A lock of task 999 on file 12, type 21, period 700, payer 1 fails file 12 while file 11
     * still computes. Afterwards task 901 must hold both types of file 11, the foreign lock must
     * be untouched, and no 901 lock may exist for file 12.
     */
    @Test
    void typeLockedByAnotherTaskFailsTheFileAndOthersAreLocked() {
        Store.load(Map.of("hcsi_calpersonlock", List.of(Map.of("id", 99, "sinsurperiod", 700, "welfarepayer", 1,
                "insurtype", 21, "sinsurfile", 12, "sinsurtask", 999))));
        Map<Long, SocialDetailDTO> details = calculate();
        assertEquals("1", details.get(12L).getCalstatus());
        assertEquals("险种养老在本福利期间已计算或正在计算。", details.get(12L).getErrorInfo());
        assertTrue(details.get(12L).getResultList().isEmpty());
        assertEquals(6, details.get(11L).getResultList().size());
        // Each lock is reduced to task/file/type and sorted, so the check does not depend on save
        // order.
        List<String> locks = Store.rows("hcsi_calpersonlock").stream()
                .map(row -> row.getLong("sinsurtask") + "/" + row.getLong("sinsurfile") + "/" + row.getLong("insurtype"))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("901/11/21", "901/11/22", "999/12/21"), locks);
    }

    @Test
    void fileWithoutOtherVersionsIsCheckedAndLocked() {
        // 档案2只有一个版本，其 id 即 boid
        DynamicObject file = Store.find("hcsi_sinsurfile", 121L);
        // The row is removed before its id changes, so the store does not keep file 12 under both
        // 121 and 12.
        Store.delete("hcsi_sinsurfile", 121L);
        file.set("id", 12L);
        Store.save("hcsi_sinsurfile", file);
        Map<Long, SocialDetailDTO> details = calculate();
        assertEquals("0", details.get(12L).getCalstatus());
        assertEquals(3, details.get(12L).getResultList().size());
        assertTrue(Store.rows("hcsi_calpersonlock").stream().anyMatch(row -> row.getLong("sinsurfile") == 12L));
    }

    /**
     * The loaded base entry carries a property but no numvalue, which is what leaves the fetched
     * item empty.
     */
    @Test
    void missingInputMarksTheDetailFailed() {
        // 档案1养老基数无值：取数项目记为空，依赖它的计算项目无法计算
        Store.load(Map.of("hcsi_sinsurbase", List.of(Map.of("id", 91, "sinsurfile", 11, "sinsurstd", 31, "welfaretype", 21,
                "insured", true, "bsed", "2024-01-01", "bsled", "2999-12-31", "iscurrentversion", false, "datastatus", "1",
                "entryentity", List.of(Map.of("id", 911, "insuranceprop", 1))))));
        SocialDetailDTO detail = calculate().get(11L);
        assertEquals("1", detail.getCalstatus());
        assertEquals("保险项目养老个人缴费无法计算。", detail.getErrorInfo());
    }

    private Map<Long, SocialDetailDTO> calculate() {
        // The config list is Base64-serialised under record key REC1 and task key 901, where the
        // service looks for its configs.
        AppCache.get("REC1").put("901", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(preCalCfg))));
        DynamicObject period = Store.find("sitbs_sinsurperiod", 700L);
        Map<Long, CalSocialDetailDTO> files = new HashMap<>();
        ResultPackage resultPackage = new ResultPackage();
        List<HrpiPersonInfoDTO> personInfos = new ArrayList<>();
        // Every row whose boid is 11 or 12 is read. files is keyed by boid, so if a file had
        // several rows, the last one read would win.
        for (DynamicObject file : new HRBaseServiceHelper("hcsi_sinsurfile").query("", new QFilter("boid", "in", Arrays.asList(11L, 12L)).toArray())) {
            CalSocialDetailDTO calDetail = new CalSocialDetailDTO();
            calDetail.setInsuredFileVersionId(file.getLong("id"));
            calDetail.setWelfarePayerId(1L);
            files.put(file.getLong("boid"), calDetail);
            resultPackage.getInsuredFileSocialDetailCalMap().put(file.getLong("boid"), SocialDetailDTO.newInstance(file,
                    Store.find("hcsi_sinsurperson", 61L), 901L, period, 311L, null));
            HrpiPersonInfoDTO personInfo = new HrpiPersonInfoDTO();
            personInfo.setSinsurFileVId(file.getLong("id"));
            personInfo.setSinsurFileBoId(file.getLong("boid"));
            personInfos.add(personInfo);
        }
        DataPackage dataPackage = new DataPackage("REC1", "B1", 901L, 801L, period.getDate("enddate"), files);
        new SocialCalculateService(dataPackage, resultPackage, new HashSet<>(Arrays.asList(21L, 22L)), period,
                SInsurFileStdHelper.querySinsurFileRefStandardItem(personInfos, Map.of(11L, 311L, 12L, 311L), null)) {
            // Left empty so the results stay in resultPackage for the assertions instead of being
            // handed on.
            @Override
            public void returnData() {
            }
        }.handleData();
        // toMap throws on a repeated file id, so each file must appear only once in the fail list.
        return resultPackage.getSocialDetailFailList().stream().collect(Collectors.toMap(SocialDetailDTO::getSinsurfileId, d -> d));
    }
}
