/*
 * Holds one winning quote: supplier id, price, tax-inclusive price and amount, exchange rate and
 * quote date, exposed through getters and setters. The exchange rate defaults to one and is
 * applied only inside setWinTaxPrice, so setExchangeRate must be called before the tax price is
 * set.
 */
package kd.scm.sou.common.entity;

import java.math.BigDecimal;
import java.util.Date;

public class QuoteWinInfo {

    /**
     * 中标供应商id
     */
    private Long supplierId;

    /**
     * 中标价格
     */
    private BigDecimal winPrice;

    /**
     * 中标含税价
     */
    private BigDecimal winTaxPrice;
    /**
     * 中标含税金额
     */
    private BigDecimal taxAmount;
    /**
     * 汇率
     */
    private BigDecimal exchangeRate=BigDecimal.ONE;

    private Date quoteDate;


    public BigDecimal getWinTaxPrice() {
        return winTaxPrice;
    }

    /**
     * Converts with the rate held at call time: 10 at rate 7 stores 70. A later setExchangeRate
     * does not rescale the stored value, and a null argument throws NullPointerException.
     */
    public void setWinTaxPrice(BigDecimal winTaxPrice) {
        this.winTaxPrice = winTaxPrice.multiply(exchangeRate);
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public BigDecimal getWinPrice() {
        return winPrice;
    }

    /**
     * Multiplying by one stores the same value unconverted; a null argument throws
     * NullPointerException.
     */
    public void setWinPrice(BigDecimal winPrice) {
        this.winPrice = winPrice.multiply(BigDecimal.ONE);
    }

    public Date getQuoteDate() {
        return quoteDate;
    }

    public void setQuoteDate(Date quoteDate) {
        this.quoteDate = quoteDate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
