/*
 * Stand-in for the host platform: base data services on the store's data.
 * - Exchange rates are the store's "bd_exrate" objects: "exratetable", "currency", "basecurrency"
 *   (references), "rate", "effectdate". The rate in force is the one of the latest effect date not
 *   after the date asked (any table when the table id is 0); the inverse pair gives 1/rate.
 * - Base data an org may use: objects whose "createorg" or "useorg" is that org.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static Map<String, Object> getExchangeRateMap(Long currencyId, Long baseCurrencyId, long exrateTableId, Date date) {
        BigDecimal rate = rate(currencyId, baseCurrencyId, exrateTableId, date);
        if (rate == null) {
            BigDecimal inverse = rate(baseCurrencyId, currencyId, exrateTableId, date);
            if (inverse == null || inverse.signum() == 0) {
                return null;
            }
            rate = BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("exchangeRate", rate);
        return result;
    }

    private static BigDecimal rate(Long from, Long to, long tableId, Date date) {
        QFilter filter = new QFilter("currency", "=", from).and("basecurrency", "=", to);
        if (tableId != 0L) {
            filter.and("exratetable", "=", tableId);
        }
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObject latest = null;
        for (DynamicObject candidate : Store.find("bd_exrate", filter)) {
            if (latest == null || QFilter.order(candidate.get("effectdate"), latest.get("effectdate")) > 0) {
                latest = candidate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("rate");
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId);
    }
}
