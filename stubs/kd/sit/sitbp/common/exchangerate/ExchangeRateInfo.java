// Stand-in for the base-platform (sitbp) exchange rate of a currency in a tax task.
package kd.sit.sitbp.common.exchangerate;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeRateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal exchangeRate;
    // true: divide by the rate, false: multiply
    private Boolean quoteType;

    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }
}
