/*
 * Holds the agent's settings as immutable values fixed at construction. The only value changed on
 * the way in is a null framedrops flag, which becomes true. InsightAgent reads the sampling and
 * reporting intervals in seconds to schedule its ticks, and reads integration mode to choose
 * between throwing and logging on content mismatches. The same object is passed to the Session,
 * the Reporter and the collector service.
 */
package com.dorsafen.insight.agent;

public class InsightConfig {
    private final String collectorUrl;
    private final String deviceId;
    private final String operatorId;
    /**
     * In seconds; InsightAgent multiplies it by 1000 and uses it as the sampler tick period, so it
     * must be non-null and positive.
     */
    private final Integer samplingInterval;
    /**
     * In seconds; InsightAgent scales it to milliseconds and adds up to plus or minus 10 percent
     * jitter for the report tick, so it must be non-null and positive.
     */
    private final Integer reportingInterval;
    private final DeviceType deviceType;
    private final String deviceManufacturer;
    private final String deviceModel;
    private final String appName;
    private final String appVersion;
    private final String osName;
    private final String osVersion;
    private final Integer screenWidth;
    private final Integer screenHeight;
    private final Integer screenDensity;
    private final String timezone;
    /**
     * Never null after construction, because a missing value is stored as true.
     */
    private final Boolean framedropsEnabled;
    /**
     * May be null; InsightAgent treats null like false and only logs content mismatches.
     */
    private final Boolean integrationMode;
    private final String playerName;
    private final String playerVersion;
    private final Float screenRefreshRate;

    public InsightConfig(String collectorUrl,
                         String deviceId,
                         String operatorId,
                         Integer samplingInterval,
                         Integer reportingInterval,
                         DeviceType deviceType,
                         String deviceManufacturer,
                         String deviceModel,
                         String appName,
                         String appVersion,
                         String osName,
                         String osVersion,
                         Integer screenWidth,
                         Integer screenHeight,
                         Integer screenDensity,
                         String timezone,
                         Boolean framedropsEnabled,
                         Boolean integrationMode,
                         String playerName,
                         String playerVersion,
                         Float screenRefreshRate) {
        this.collectorUrl = collectorUrl;
        this.deviceId = deviceId;
        this.operatorId = operatorId;
        this.samplingInterval = samplingInterval;
        this.reportingInterval = reportingInterval;
        this.deviceType = deviceType;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.appName = appName;
        this.appVersion = appVersion;
        this.osName = osName;
        this.osVersion = osVersion;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.screenDensity = screenDensity;
        this.timezone = timezone;
        // Defaults to true when the caller passes null, so framedrop collection is on unless
        // explicitly set to false.
        this.framedropsEnabled = framedropsEnabled == null ? true : framedropsEnabled;
        this.integrationMode = integrationMode;
        this.playerName = playerName;
        this.playerVersion = playerVersion;
        this.screenRefreshRate = screenRefreshRate;
    }

    public String getCollectorUrl() {
        return collectorUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public Integer getSamplingInterval() {
        return samplingInterval;
    }

    public Integer getReportingInterval() {
        return reportingInterval;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Integer getScreenWidth() {
        return screenWidth;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public Integer getScreenDensity() {
        return screenDensity;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getFramedropsEnabled() {
        return framedropsEnabled;
    }

    public Boolean getIntegrationMode() {
        return integrationMode;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getPlayerVersion() {
        return playerVersion;
    }

    public Float getScreenRefreshRate() {
        return screenRefreshRate;
    }

    /**
     * The kind of device the agent runs on; each constant carries a lowercase label.
     */
    public enum DeviceType {
        HANDHELD ("handheld"),
        DESKTOP ("desktop"),
        STB ("stb");

        private final String name;

        private DeviceType(String name) {
            this.name = name;
        }

        /**
         * Returns the lowercase label given to the constant, such as "stb", not the constant name
         * "STB".
         */
        public String toString() {
            return this.name;
        }
    }
}
