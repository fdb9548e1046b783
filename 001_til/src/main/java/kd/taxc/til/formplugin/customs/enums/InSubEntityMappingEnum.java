/*
 * Pairs each document entity name with the name of its detail-line entity. Code that holds only an
 * entity name can then find where that document's line items are kept, through
 * getSubEntityNameByEntityName.
 */
package kd.taxc.til.formplugin.customs.enums;

/**
 * 单据实体与子实体映射关系枚举
 *
 */
public enum InSubEntityMappingEnum {

    /**
     * This constant and TDM_INVOICE_OUTPUT both map to entryentity, so the mapping runs one way
     * only: a detail name cannot be traced back to a single entity.
     */
    TDM_INPUT_ARIPORT("tdm_input_ariport", "entryentity"),
    /**
     * 普通发票
     */
    TDM_INPUT_PLAIN_INVOICE("tdm_input_plain_invoice", "invoiceitems"),
    /**
     * 过路费发票
     */
    TDM_INPUT_TRANSIT_INV("tdm_input_transit_inv", "tollinvoiceimtes"),
    /**
     * 增值税专用发票
     */
    TDM_INVOICE_INPUT("tdm_invoice_input", "specialinvoiceitems"),
    /**
     * 增值税红字专票
     */
    TDM_INVOICE_INPUT_RED("tdm_invoice_input_red", "redspecialinvoiceitems"),
    /**
     * 销项发票
     */
    TDM_INVOICE_OUTPUT("tdm_invoice_output", "entryentity"),
    /**
     * 代扣代缴
     */
    TDM_WITHHOLDING_TAX("tdm_withholding_tax", "withholdingitems"),
    /**
     * 海关缴款书
     */
    TDM_CUSTOMS_PAYMENT("tdm_customs_payment", "customspayitems");

    /**
     * 单据实体名称
     */
    private String entityName;
    /**
     * 单据明细实体名称
     */
    private String subEntityName;

    InSubEntityMappingEnum(String entityName, String subEntityName) {
        this.entityName = entityName;
        this.subEntityName = subEntityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSubEntityName() {
        return subEntityName;
    }

    /**
     * 通过单据实体名称 获取单据明细实体名称
     */
    public static String getSubEntityNameByEntityName(String entityName) {
        // Compares entity names exactly, case included, in declaration order. A name not listed
        // here, or null, yields null, so callers must check the result before using it as an
        // entity name.
        for (InSubEntityMappingEnum mappingEnum : values()) {
            if (mappingEnum.getEntityName().equals(entityName)) {
                return mappingEnum.getSubEntityName();
            }
        }
        return null;
    }
}
