/*
 * Holds what detail building and calculation share: a list of details already finished, which is
 * final and filled in place, and a map from file master id to details still to be calculated,
 * which the setter can swap out.
 */
package kd.sit.sitcs.business.sinsur.cal.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitcs.common.entity.SocialDetailDTO;

/**
 * 明细构建与计算之间共享的结果：已完成（含失败）的明细，以及待计算的明细
 */
public class ResultPackage {

    /**
     * Created empty and never replaced, so callers add to the returned list.
     */
    private final List<SocialDetailDTO> socialDetailFailList = new ArrayList<>(16);

    // 档案boid -> 待计算明细
    private Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap = new HashMap<>(16);

    public List<SocialDetailDTO> getSocialDetailFailList() {
        return socialDetailFailList;
    }

    public Map<Long, SocialDetailDTO> getInsuredFileSocialDetailCalMap() {
        return insuredFileSocialDetailCalMap;
    }

    /**
     * Anyone who got the old map from the getter keeps working on that old map.
     */
    public void setInsuredFileSocialDetailCalMap(Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap) {
        this.insuredFileSocialDetailCalMap = insuredFileSocialDetailCalMap;
    }
}
