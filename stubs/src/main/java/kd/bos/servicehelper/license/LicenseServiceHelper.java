/*
 * Stand-in for the host platform: licence checks. No licence can be had here, so every check
 * answers unlicensed; nothing changes that.
 */
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** Whether the user may use the licensed product group: never. */
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "No licence for " + group);
    }
}
