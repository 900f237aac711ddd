/*
 * Licence check of the multi-tenant bill transfer features. It asks the platform's licence
 * service for the product group of those features and grants nothing on its own: any failure of
 * the check counts as unlicensed.
 */
package kd.fi.cas.business.xnyos;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class XnyosLicenseCheck {

    private static final Log logger = LogFactory.getLog(XnyosLicenseCheck.class);

    /** Licensed product group of the multi-tenant bill transfer. */
    private static final String LICENSE_GROUP = "XNYOS";

    private XnyosLicenseCheck() {
    }

    /**
     * 是否拥有多租户单据同步许可
     *
     * @return true only when the licence service grants the group
     */
    public static boolean checkLicense() {
        try {
            LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP);
            return result != null && Boolean.TRUE.equals(result.getHasLicense());
        } catch (Exception e) {
            logger.error("XnyosLicenseCheck.checkLicense error", e);
            return false;
        }
    }
}
