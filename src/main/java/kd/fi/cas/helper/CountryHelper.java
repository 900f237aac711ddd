/*
 * Countries (bd_country) of payees. A payee without a country is taken as domestic; China is the
 * country with the ISO code "CN" as its number.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CountryHelper {

    private static final String CHINA = "CN";

    public static boolean isChina(DynamicObject country) {
        if (country == null) {
            return true;
        }
        String number = country.getString("number");
        if (number.isEmpty()) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(country.getPkValue(), "bd_country");
            number = stored == null ? "" : stored.getString("number");
        }
        return CHINA.equalsIgnoreCase(number.trim());
    }
}
