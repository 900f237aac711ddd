/*
 * Stand-in for the host platform: the answer of a licence check.
 */
package kd.bos.servicehelper.license;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;

    LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
