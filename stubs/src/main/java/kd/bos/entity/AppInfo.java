/*
 * Stand-in for the host platform: an application (its number is also its id here).
 */
package kd.bos.entity;

public class AppInfo {

    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    public String getId() {
        return number;
    }

    public String getNumber() {
        return number;
    }
}
