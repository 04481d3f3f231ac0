/*
 * Carries one insurance item's result inside a social insurance detail as a serializable bean: the
 * item id, a text value, an amount value, a null flag, a currency id, a storage type and a data
 * source. Each field has a plain getter and setter that do no checking or conversion, so any field
 * may stay null.
 */
package kd.sit.sitcs.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 社保明细的一个保险项目结果
 */
public class SocialDetailResultDTO implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long insuranceItemId;

    private String numvalue;

    private BigDecimal amountvalue;

    private Boolean isnull;

    private Long currencyId;

    private String storagetype;

    private String datasrc;

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public String getNumvalue() {
        return numvalue;
    }

    public void setNumvalue(String numvalue) {
        this.numvalue = numvalue;
    }

    public BigDecimal getAmountvalue() {
        return amountvalue;
    }

    public void setAmountvalue(BigDecimal amountvalue) {
        this.amountvalue = amountvalue;
    }

    public Boolean getIsnull() {
        return isnull;
    }

    public void setIsnull(Boolean isnull) {
        this.isnull = isnull;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getDatasrc() {
        return datasrc;
    }

    public void setDatasrc(String datasrc) {
        this.datasrc = datasrc;
    }
}
