/*
 * Back-fills the invoice amount (ffpje) and deducted tax (ffpdkse) of entries in
 * t_til_jxdk_ncpjsdk_entry that are still empty. update runs QUERY_SQL and resolves an
 * NcpJsdkFormEnum from each row's header datasource. It loads that enum's entity rows whose id is
 * the entry's data id, sums their detailamount and multiplies the sum by the header tax rate, then
 * writes all results with one batch UPDATE keyed by entry id. beforeExecuteSqlWithResult wraps
 * this with start and end log lines and timing, and turns any Throwable into a failed
 * UpgradeResult. getService and getLogger hand this instance and its logger to
 * AbstractUpgradeFormPlugin.
 */
package kd.taxc.til.formplugin.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.til.formplugin.inputdeduction.enums.NcpJsdkFormEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 农产品计算抵扣分录 发票金额 抵扣税额 信息补录
 */
public class NcpEntryUpgradePlugin extends AbstractUpgradeFormPlugin {

    /**
     * Selects only entries whose header datasource is set and is not 'xz', whose data id is
     * non-empty, and whose ffpje and ffpdkse are both null or 0. Filled entries no longer match,
     * so a rerun touches only what is left.
     */
    private final static String QUERY_SQL = "select ttjn.fid id,ttjn.fdatasources datasources,ttjn.ftaxrate taxrate,ttjne.fentryid entryentityid,ttjne.fdataid entryentitydataid\n" +
            "from t_til_jxdk_ncpjsdk ttjn \n" +
            "join t_til_jxdk_ncpjsdk_entry ttjne on ttjn.fid = ttjne.fid\n" +
            "where ttjn.fdatasources is not null and ttjn.fdatasources != 'xz'\n" +
            "and ttjne.fdataid is not null and ttjne.fdataid != ''\n" +
            "and (ttjne.ffpje is null or ttjne.ffpje = 0)\n" +
            "and (ttjne.ffpdkse is null or ttjne.ffpdkse = 0);";
    private final static String UPDATE_SQL = "update t_til_jxdk_ncpjsdk_entry set ffpje = ?,ffpdkse = ? where fentryid  = ?;";

    private final static Log LOGGER = LogFactory.getLog(NcpEntryUpgradePlugin.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        // log and info stay SUCCESS_INFO unless the catch below replaces them; el is always empty.
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        String el = "";
        addLog(INFO, "NcpEntryUpgradePlugin UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = this.currentData + '\n' + ERROR_INFO + '\n';
            info = this.currentData + '\n' + this.getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t.getMessage());
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("NcpEntryUpgradePlugin UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        this.logs.append(log);
        this.logs.append('\n');
        result.setLog(this.logs.toString());
        result.setSuccess(success);
        result.setEl(el);
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        List<Map<String, Object>> updatePayList = DBUtils.query(QUERY_SQL);
        if (CollectionUtils.isEmpty(updatePayList)) {
            return;
        }

        List<Object[]> paramsList = new ArrayList<>(updatePayList.size());
        for (Map<String, Object> updateObj : updatePayList) {
            // Row keys are read as the upper-case forms of the column aliases in QUERY_SQL.
            NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource((String) updateObj.get("DATASOURCES"));
            String entryDataId = (String) updateObj.get("ENTRYENTITYDATAID");
            // Rows whose datasource maps to no enum, or whose data id is blank, are skipped and
            // keep their empty amounts.
            if (enumByDataSource == null || StringUtils.isBlank(entryDataId)) {
                continue;
            }

            DynamicObjectCollection invoiceCollect = queryDatasourceById(entryDataId, enumByDataSource);
            if (CollectionUtils.isEmpty(invoiceCollect)) {
                continue;
            }

            // Example: detailamounts 100.005 and 50 give fpje 150.005, stored as 150.01. With
            // taxrate "0.09" the tax is 150.005 × 0.09 = 13.50045, stored as 13.50, so the tax is
            // taken from the unrounded sum.
            BigDecimal fpje = invoiceCollect.stream().map(detail -> detail.getBigDecimal("detailamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal fpjeParam = fpje.setScale(2, BigDecimal.ROUND_HALF_UP);
            // An empty tax rate leaves the tax at 0 while the amount is still written.
            BigDecimal fpdkeParam = BigDecimal.ZERO;

            String taxrate = (String) updateObj.get("TAXRATE");
            if (StringUtils.isNotEmpty(taxrate)) {
                fpdkeParam = fpje.multiply(new BigDecimal(taxrate)).setScale(2, BigDecimal.ROUND_HALF_UP);
            }

            Long entryIdParam = (Long) updateObj.get("ENTRYENTITYID");
            paramsList.add(new Object[]{fpjeParam, fpdkeParam, entryIdParam});
        }

        // When every row was skipped, no UPDATE is sent.
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }

        DBUtils.executeBatch(UPDATE_SQL, paramsList);
    }

    private DynamicObjectCollection queryDatasourceById(String id, NcpJsdkFormEnum jsdkEnum) {
        // The data id is stored as text. Long.parseLong throws NumberFormatException on a
        // non-numeric id, which ends update and is caught in beforeExecuteSqlWithResult.
        return QueryServiceHelper.query(jsdkEnum.getEntityName(), jsdkEnum.getSelectFields(), new QFilter("id", "=", Long.parseLong(id)).toArray());
    }
}
