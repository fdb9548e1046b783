/*
 * Holds one line of input-tax transfer-out statistics: a category, its rate and the tax amount.
 * The constructor sets all three and setters change them without checks, so values may be null,
 * and no code here ties the rate to the amount.
 */
package kd.taxc.til.formplugin.entity;

import java.math.BigDecimal;

/**
 * 进项转出统计信息
 *
 */
public class IncomeOutTjDeduction {

    /**
     * 进项转出类别
     */
    private String jxzcType;
    /**
     * 进项转出比例
     */
    private BigDecimal jxzcScale;
    /**
     * 进项转出税额
     */
    private BigDecimal jxzckse;

    public IncomeOutTjDeduction(String jxzcType, BigDecimal jxzcScale, BigDecimal jxzckse) {
        this.jxzcType = jxzcType;
        this.jxzcScale = jxzcScale;
        this.jxzckse = jxzckse;
    }

    public String getJxzcType() {
        return jxzcType;
    }

    public void setJxzcType(String jxzcType) {
        this.jxzcType = jxzcType;
    }

    public BigDecimal getJxzcScale() {
        return jxzcScale;
    }

    public void setJxzcScale(BigDecimal jxzcScale) {
        this.jxzcScale = jxzcScale;
    }

    public BigDecimal getJxzckse() {
        return jxzckse;
    }

    public void setJxzckse(BigDecimal jxzckse) {
        this.jxzckse = jxzckse;
    }
}
