/*
 * Holds one row of input-tax deduction figures: a category, a rate, the tax amount, an invoice
 * count and the period they belong to. The constructor sets all five at once and setters allow
 * later changes. Nothing is checked, so any field may be null.
 */
package kd.taxc.til.formplugin.entity;

import java.math.BigDecimal;

/**
 * 进项抵扣信息
 */
public class IncomeDeduction {
    //抵扣类别
    private  String dkType;
    //抵扣比例
    private BigDecimal dkseScale;
    //抵扣税额
    private BigDecimal dkse;
    //发票张数
    private Integer fpCount;
    //所属期间
    private String period;

    /**
     * Arguments follow field order. fpCount is a boxed Integer, so a null count stays null and is
     * not turned into zero.
     */
    public IncomeDeduction(String dkType, BigDecimal dkseScale, BigDecimal dkse, Integer fpCount, String period) {
        this.dkType = dkType;
        this.dkseScale = dkseScale;
        this.dkse = dkse;
        this.fpCount = fpCount;
        this.period = period;
    }

    public String getDkType() {
        return dkType;
    }

    public void setDkType(String dkType) {
        this.dkType = dkType;
    }

    public BigDecimal getDkseScale() {
        return dkseScale;
    }

    public void setDkseScale(BigDecimal dkseScale) {
        this.dkseScale = dkseScale;
    }

    public BigDecimal getDkse() {
        return dkse;
    }

    public void setDkse(BigDecimal dkse) {
        this.dkse = dkse;
    }

    public Integer getFpCount() {
        return fpCount;
    }

    public void setFpCount(Integer fpCount) {
        this.fpCount = fpCount;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
