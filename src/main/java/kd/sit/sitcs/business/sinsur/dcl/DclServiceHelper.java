/*
 * Holds shared constants, each an HRBaseServiceHelper bound to one entity number, so callers reuse
 * one helper per entity instead of building their own. Interface fields are implicitly public
 * static final, so every helper is created once, when the interface is first initialized.
 */
package kd.sit.sitcs.business.sinsur.dcl;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface DclServiceHelper {

    HRBaseServiceHelper SINSUR_PERSON_HELPER = new HRBaseServiceHelper("hcsi_sinsurperson");

    HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");

    HRBaseServiceHelper DCL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_dclperson");

    HRBaseServiceHelper DCL_RECODE_HELPER = new HRBaseServiceHelper("hcsi_dclrecord");

    HRBaseServiceHelper SINSUR_BASE_HELPER = new HRBaseServiceHelper("hcsi_sinsurbase");

    HRBaseServiceHelper EMP_ENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");

    HRBaseServiceHelper TRIAL_PERIOD_HELPER = new HRBaseServiceHelper("hrpi_trialperiod");

    HRBaseServiceHelper PERCRE_HELPER = new HRBaseServiceHelper("hrpi_percre");

    HRBaseServiceHelper EMPJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");

    HRBaseServiceHelper PERNONTSPROP_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");
    /**
     * Unlike the other helpers, this one targets a sitbs entity.
     */
    HRBaseServiceHelper SINSUR_ITEM_HELPER = new HRBaseServiceHelper("sitbs_insuranceitem");

    HRBaseServiceHelper DCL_FILE_EXP_HELPER = new HRBaseServiceHelper("hcsi_dclfileexp");
}
