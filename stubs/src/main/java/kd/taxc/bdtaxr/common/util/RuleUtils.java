// Stand-in for the tax base library's tax rule lookup: the rules of a type are the store's records of
// "tcvat_rule_<type>" (e.g. tcvat_rule_apportion) that belong to the org or are shared (no org).
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

public class RuleUtils {

    /** The org's own rules first, then the shared ones, keyed by the rule type. */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, RuleTypeEnum type, String taxpayerType, String business) {
        String entity = "tcvat_rule_" + type.name().toLowerCase();
        List<DynamicObject> rules = new ArrayList<>(Store.find(entity, new QFilter[]{new QFilter("org", "=", orgId)}));
        rules.addAll(Store.find(entity, new QFilter[]{new QFilter("org", "is null", null)}));
        return Collections.singletonMap(type, rules);
    }
}
