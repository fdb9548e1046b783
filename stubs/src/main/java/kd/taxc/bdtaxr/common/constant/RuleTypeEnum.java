// Stand-in for the tax base library's rule types.
package kd.taxc.bdtaxr.common.constant;

/**
 * Kinds of tax rules; the rule lookup's result map is keyed by them.
 */
public enum RuleTypeEnum {
    /** Apportionment rules. */
    APPORTION
}
