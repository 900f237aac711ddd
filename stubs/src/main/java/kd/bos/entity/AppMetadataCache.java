/*
 * Stand-in for the host platform: application metadata; an application is known by its number,
 * which also serves as its id.
 */
package kd.bos.entity;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
