/*
 * Lists the deemed-sale types by code, "1" through "13". Each type carries a localized name and
 * the second-level types that may be chosen with it. The form plugin uses getSecondEnumList to
 * fill the second-type dropdown. The import plugin uses the same list to check that an imported
 * pair of codes belongs together.
 */
package kd.taxc.til.formplugin.out.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.taxc.til.common.util.MultiLangEnumBridge;

/**
 * 视同销售类型枚举
 */
public enum OutSaleTypeEnum {
    /**
     * Each constant's list holds at least one second type, and its first element is always SELF;
     * the form relies on this when it selects the first item.
     */
    COLLECTIVE_WELFARE("1", new MultiLangEnumBridge("集体福利", "OutSaleTypeEnum_0", "taxc-til-formplugin"),
            Collections.singletonList(OutSaleTypeSecondEnum.SELF)), //集体福利
    PERSONAL_CONSUMPTION("2", new MultiLangEnumBridge("个人消费", "OutSaleTypeEnum_1", "taxc-til-formplugin"),
            Collections.singletonList(OutSaleTypeSecondEnum.SELF)), //个人消费
    FREE_GIFT("3", new MultiLangEnumBridge("无偿赠送", "OutSaleTypeEnum_2", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)), //无偿赠送
    FREE_TAXABLE_SERVICES("4", new MultiLangEnumBridge("无偿应税服务", "OutSaleTypeEnum_3", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)), //无偿应税服务
    DISTRIBUTION("5", new MultiLangEnumBridge("分配", "OutSaleTypeEnum_4", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)), //分配
    INVESTMENT("6", new MultiLangEnumBridge("投资", "OutSaleTypeEnum_5", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)), //投资
    NON_TAXABLE_ITEM("7", new MultiLangEnumBridge("非应税项目", "OutSaleTypeEnum_6", "taxc-til-formplugin"),
            Collections.singletonList(OutSaleTypeSecondEnum.SELF)), //非应税项目
    CROSS_COUNTY_TRANSFER("8", new MultiLangEnumBridge("跨县市移送", "OutSaleTypeEnum_7", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)),//跨县市移送
    FREE_TRANSFER_OF_REAL_ESTATE("9", new MultiLangEnumBridge("无偿转让不动产", "OutSaleTypeEnum_8", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)), //无偿转让不动产
    FREE_TRANSFER_OF_INTANGIBLE_ASSETS("10", new MultiLangEnumBridge("无偿转让无形资产", "OutSaleTypeEnum_9", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)), //无偿转让无形资产
    DELIVER_TO_OTHERS_FOR_SALE("11", new MultiLangEnumBridge("交付他人代销", "OutSaleTypeEnum_10", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)), //交付他人代销
    CONSIGNMENT("12", new MultiLangEnumBridge("代销货物", "OutSaleTypeEnum_11", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT)), //代销货物
    OTHER("13", new MultiLangEnumBridge("其他", "OutSaleTypeEnum_12", "taxc-til-formplugin"),
            Arrays.asList(OutSaleTypeSecondEnum.SELF, OutSaleTypeSecondEnum.OUT, OutSaleTypeSecondEnum.NO_FIT)),//其他
    ;


    /**
     * code is the value held in the saletype field, bridge supplies the display name, and
     * secondEnumList gives the allowed second types in dropdown order.
     */
    private String code;
    private MultiLangEnumBridge bridge;
    private List<OutSaleTypeSecondEnum> secondEnumList;

    public String getCode() {
        return code;
    }

    /**
     * The lists come from Collections.singletonList or Arrays.asList, so callers cannot change
     * their size.
     */
    public List<OutSaleTypeSecondEnum> getSecondEnumList() {
        return secondEnumList;
    }

    OutSaleTypeEnum(String code, MultiLangEnumBridge bridge, List<OutSaleTypeSecondEnum> secondEnumList) {
        this.code = code;
        this.bridge = bridge;
        this.secondEnumList = secondEnumList;
    }

    /**
     * Scans values() in declaration order and compares case-insensitively. A null code matches
     * nothing, so it also ends in the exception. For example, getEnumByCode("14") throws with the
     * message "not support current code = 14".
     */
    public static OutSaleTypeEnum getEnumByCode(String code) {
        for (OutSaleTypeEnum outSaleTypeEnum : OutSaleTypeEnum.values()) {
            if (outSaleTypeEnum.getCode().equalsIgnoreCase(code)) {
                return outSaleTypeEnum;
            }
        }
        throw new KDBizException("not support current code = " + code);
    }


    /**
     * The text is fetched through the bridge on each call rather than stored in the constant.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Unlike getEnumByCode, this lookup is case-sensitive and returns null for a null or unknown
     * code instead of throwing.
     */
    public static String getName(String code) {
        if (code == null) {
            return null;
        }
        for (OutSaleTypeEnum se : OutSaleTypeEnum.values()) {
            if (code.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }

}
