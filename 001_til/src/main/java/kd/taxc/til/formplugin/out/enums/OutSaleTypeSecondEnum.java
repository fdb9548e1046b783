/*
 * Defines the three second-level deemed-sale types: self-produced ("1"), purchased ("2") and not
 * applicable ("3"). Lookup works as in OutSaleTypeEnum: getName(String) matches exactly and
 * returns null on a miss, while getEnumByCode ignores case and throws KDBizException.
 * OutSaleTypeEnum refers to these constants to say which second types each sale type allows.
 */
package kd.taxc.til.formplugin.out.enums;

import kd.bos.exception.KDBizException;
import kd.taxc.til.common.util.MultiLangEnumBridge;

/**
 * 视同销售二级类型枚举
 */
public enum OutSaleTypeSecondEnum {

    /**
     * The constructor takes the bridge first and the code second, the reverse of OutSaleTypeEnum's
     * order.
     */
    SELF(new MultiLangEnumBridge("自产", "OutSaleTypeSecondEnum_0", "taxc-til-formplugin"), "1"), //自产
    OUT(new MultiLangEnumBridge("外购", "OutSaleTypeSecondEnum_1", "taxc-til-formplugin"), "2"), //外购
    NO_FIT(new MultiLangEnumBridge("不适用", "OutSaleTypeSecondEnum_2", "taxc-til-formplugin"), "3"), //不适用
    ;

    private MultiLangEnumBridge bridge;
    private String code;

    OutSaleTypeSecondEnum(MultiLangEnumBridge bridge, String code) {
        this.bridge = bridge;
        this.code = code;
    }

    public static String getName(String code) {
        if (code == null) {
            return null;
        }
        for (OutSaleTypeSecondEnum se : OutSaleTypeSecondEnum.values()) {
            if (code.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public static OutSaleTypeSecondEnum getEnumByCode(String code) {
        for (OutSaleTypeSecondEnum outSaleTypeSecondEnum : OutSaleTypeSecondEnum.values()) {
            if (outSaleTypeSecondEnum.getCode().equalsIgnoreCase(code)) {
                return outSaleTypeSecondEnum;
            }
        }
        throw new KDBizException("not support current code = " + code);
    }
}
