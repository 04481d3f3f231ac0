/*
 * Template whose final save method fixes the order of two subclass steps, so a subclass cannot
 * reorder or skip them.
 */
package kd.sit.sitcs.business.sinsur.save;

public abstract class BaseDataSave {

    // 先保存明细，再按保存结果更新报表
    public final void save() {
        // If this step throws, the report update never runs.
        saveSocialDetail();
        updateSocialDetailReport();
    }

    protected abstract void saveSocialDetail();

    protected abstract void updateSocialDetailReport();
}
