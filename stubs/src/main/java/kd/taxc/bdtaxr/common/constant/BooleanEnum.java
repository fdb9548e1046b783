// Stand-in for the tax base library's yes/no codes.
package kd.taxc.bdtaxr.common.constant;

/**
 * Yes and no as the "1" and "0" codes that the records hold.
 */
public enum BooleanEnum {
    YES("1"),
    NO("0");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
