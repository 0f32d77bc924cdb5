/*
 * Immutable holder for a new-version record: download link, description text, display version
 * string and integer build number, all fixed when constructed.
 */
package cn.allezo.camera.update;

/**
 * 蒲公英返回的新版本信息
 */
public class AppBean {
    public final String downloadURL;
    public final String buildUpdateDescription;
    public final String buildVersion;
    public final int buildVersionNo;

    public AppBean(String downloadURL, String buildUpdateDescription, String buildVersion, int buildVersionNo) {
        this.downloadURL = downloadURL;
        this.buildUpdateDescription = buildUpdateDescription;
        this.buildVersion = buildVersion;
        this.buildVersionNo = buildVersionNo;
    }
}
