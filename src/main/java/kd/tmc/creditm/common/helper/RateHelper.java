/*
 * Currency and exchange-rate look-ups: a bd_currency by id, and the rate from one currency into
 * another, taken from the bd_exrate row in force at a date (the latest effective date not after it).
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 汇率帮助类
 */
public class RateHelper {

    public static DynamicObject getCurrency(Object id) {
        return TmcDataServiceHelper.loadSingle(id, "bd_currency");
    }

    /**
     * 原币折目标币的汇率，同币种为1，未维护汇率返回null
     *
     * @param exrateTable 汇率表，为空时不限
     * @param from        原币
     * @param to          目标币
     * @param orgId       组织
     * @param date        日期
     */
    public static BigDecimal getMdTate(DynamicObject exrateTable, DynamicObject from, DynamicObject to, Long orgId, Date date) {
        if (from.getLong("id") == to.getLong("id")) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("orgcur", "=", from.getLong("id")).and("cur", "=", to.getLong("id"))
                .and("effdate", "<=", date);
        if (exrateTable != null) {
            filter.and("exctable", "=", exrateTable.getLong("id"));
        }
        BigDecimal rate = null;
        Date effDate = null;
        // 取生效日期最近的汇率
        for (DynamicObject exrate : QueryServiceHelper.query("bd_exrate", "excval,effdate", new QFilter[]{filter})) {
            if (effDate == null || exrate.getDate("effdate").after(effDate)) {
                effDate = exrate.getDate("effdate");
                rate = exrate.getBigDecimal("excval");
            }
        }
        return rate;
    }
}
