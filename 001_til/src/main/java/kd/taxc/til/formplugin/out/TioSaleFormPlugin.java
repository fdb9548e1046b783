/*
 * Keeps the deemed-sale form's second-type dropdown in line with the chosen sale type, and fills
 * in the organisation on a new record. propertyChanged reacts only to the saletype field. It looks
 * up the OutSaleTypeEnum for the new code and rebuilds the second-type combo from that enum's
 * list. afterCreateNewData asks OrgCheckUtil for a tax organisation and, when one is returned,
 * writes it into the model and into the page cache.
 */
package kd.taxc.til.formplugin.out;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.til.formplugin.out.enums.OutSaleTypeEnum;

/**
 * 视同销售页面：类型变化时刷新二级类型，组织默认带出
 */
public class TioSaleFormPlugin extends AbstractFormPlugin {

    /**
     * These keys are used both with getModel().setValue and getControl, so each must equal the
     * form's field identifier exactly as written here.
     */
    private static final String SALE_TYPE = "saletype";
    private static final String SECEND_TYPE = "secendtype";
    private static final String ORG = "org";

    /**
     * 新建时默认带出对应的组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initOrg();
    }

    /**
     * 属性变化处理，视同销售类型变化时刷新二级类型
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The name is compared ignoring case, so any letter case of saletype starts the refresh.
        if (SALE_TYPE.equalsIgnoreCase(name)) {
            dealSecondType(e.getChangeSet());
        }
    }

    /**
     * 处理视同销售二级类型
     * 按视同销售类型重置二级类型的下拉项，并默认选中第一项
     */
    private void dealSecondType(ChangeData[] changeData) {
        if (changeData != null && changeData.length > 0) {
            // Only the first change entry is read. A cleared sale type clears the second type; an
            // unknown code makes getEnumByCode throw a KDBizException.
            String newSaleType = (String) changeData[0].getNewValue();
            if (EmptyCheckUtils.isEmpty(newSaleType)) {
                this.getModel().setValue(SECEND_TYPE, null);
                return;
            }
            OutSaleTypeEnum outSaleTypeEnum = OutSaleTypeEnum.getEnumByCode(newSaleType);
            ComboEdit comboEdit = this.getControl(SECEND_TYPE);
            // Each second-level enum becomes a ComboItem whose caption is its localized name and
            // whose value is its code. For sale type "1" this yields one item, SELF with value
            // "1".
            List<ComboItem> items = outSaleTypeEnum.getSecondEnumList().stream().map(v -> new ComboItem(new LocaleString(v.getName()), v.getCode())).collect(Collectors.toList());
            comboEdit.setComboItems(items);
            // Every OutSaleTypeEnum constant lists at least one second type, so items is not empty
            // here. For sale type "4" the list is SELF, OUT, NO_FIT, and "1" gets selected.
            this.getModel().setValue(SECEND_TYPE, items.get(0).getValue());
        }
    }

    /**
     * 初始化默认组织
     */
    private void initOrg() {
        // When findTaxOrg returns null, neither the model nor the page cache is touched.
        String orgid = OrgCheckUtil.findTaxOrg(this.getView(), ORG, this.getPageCache());
        if (null != orgid) {
            this.getModel().setValue(ORG, orgid);
            // The cache key is "orgid", which differs from the field key "org".
            this.getPageCache().put("orgid", orgid);
        }
    }


}
