/*
 * Plain holder for app, OS and device details, read and written through getters and setters; every
 * string field starts non-null, so callers get empty strings rather than null when nothing was
 * set.
 */
package so.plotline.insights.Models;

public class DeviceInfo {

    public String appVersion = "";
    /**
     * The version code is kept as a string and starts at "0" rather than empty.
     */
    public String appVersionCode = "0";
    public String androidVersion = "";
    /**
     * This field and platform have getters but no setters, so those accessors always return these
     * initial values unless the public fields are assigned directly.
     */
    public String sdkVersion = "4.1.7";
    public String deviceModel = "";
    public String deviceManufacturer = "";
    public String platform = "Android";

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }
}
