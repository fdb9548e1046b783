/*
 * Supplies the comma-separated field list to select for an entity form id. Two entity ids have
 * fixed, shorter lists, and any other id falls back to every field taken from that entity's
 * metadata.
 */
package kd.taxc.til.formplugin.sign.enums;

import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public enum SelectFieldsEnum {
    IN_TRANSFER_OUT("til_in_transfer_out_bill", "id,isvoucher,allocatestate,entryentity.amount"),
    INVOICE_TRANSFER_OUT("til_invoice_list", "id,isvoucher,invoice_code,invoice_no,allocatestate,entryentity.amount");
    private String entityId;
    private String selectFields;

    SelectFieldsEnum(String entityId, String selectFields) {
        this.entityId = entityId;
        this.selectFields = selectFields;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    /**
     * 根据实体FormId获取select字段列表
     *
     * @param entityId 实体FormId
     * @return select字段列表
     */
    public static String getFieldsByEntityId(String entityId) {
        for (SelectFieldsEnum value : values()) {
            // Case-sensitive match; a null or differently cased id matches nothing and falls
            // through to the metadata lookup.
            if (value.getEntityId().equals(entityId)) {
                return value.getSelectFields();
            }
        }
        // Fallback for ids with no fixed list, so the result is the entity's full field string.
        return MetadataUtil.getAllFieldString(entityId);
    }

}
