/*
 * Holds the platform's version number, description and date in static fields, so every reader sees
 * the same values and any setter call changes them program-wide; two setters are instance methods
 * while the date setter is static.
 */
package cn.torlezo.service;

public class Version {
    private static String ibsVersion = "1.0.0";
    private static String versionDesc = "企业信息化平台";
    private static String versionDate = "2017年3月1日";

    public Version() {
    }
    public static String getIbsVersion() {
        return ibsVersion;
    }

    public void setIbsVersion(String ibsVersion) {
        Version.ibsVersion = ibsVersion;
    }

    public static String getVersionDesc() {
        return versionDesc;
    }

    public void setVersionDesc(String versionDesc) {
        Version.versionDesc = versionDesc;
    }

    public static String getVersionDate() {
        return versionDate;
    }

    public static void setVersionDate(String versionDate) {
        Version.versionDate = versionDate;
    }
}
