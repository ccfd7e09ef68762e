/*
 * Gathers device, application, hardware, OS and player details from InsightConfig into nested JSON
 * entities, all at construction. Network is the one part the constructor leaves unset. It stays
 * null until setNetwork is called.
 */
package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.lib.Check;

@SuppressWarnings("unused")
public class PlayerContext extends AbstractJsonEntity {

    private Network network;
    private Device device;
    private Application application;
    private Hardware hardware;
    private Os os;
    private Player player;

    public PlayerContext(InsightConfig config) {
        InsightConfig.DeviceType deviceType = config.getDeviceType();
        // The device id is required: Check.requireNonNull throws IllegalArgumentException when the
        // config has no device id, so construction fails. A null device type stays null instead of
        // becoming the text "null".
        this.device = new Device(config.getDeviceId(), deviceType != null ? deviceType.toString() : null);
        String appName = config.getAppName();
        String appVersion = config.getAppVersion();

        // Application is created when at least one of name or version is set; with both null the
        // field stays null.
        if (appName != null || appVersion != null) {
            this.application = new Application(appName, appVersion);
        }

        // Hardware, Screen and Os are created every time, even when every value read from the
        // config is null.
        this.hardware = new Hardware(config.getDeviceManufacturer(), config.getDeviceModel(), new Screen(config.getScreenWidth(), config.getScreenHeight(), config.getScreenDensity(), config.getScreenRefreshRate()));
        this.os = new Os(config.getOsName(), config.getOsVersion());

        String playerName = config.getPlayerName();
        String playerVersion = config.getPlayerVersion();

        // Same rule as Application: Player exists only when a name or a version is present.
        if (playerName != null || playerVersion != null) {
            this.player = new Player(playerName, playerVersion);
        }
    }

    /**
     * Replaces the network entity; passing null clears it.
     */
    public void setNetwork(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return this.network;
    }

    public static class Application extends AbstractJsonEntity {
        private String name;
        private String version;

        public Application(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    public static class Device extends AbstractJsonEntity {
        private String id;
        private String type;

        public Device(String id, String type) {
            this.id = Check.requireNonNull("id", id);
            this.type = type;
        }
    }

    public static class Network extends AbstractJsonEntity {
        private String connection;

        public Network(String connection) {
            this.connection = connection;
        }

        /**
         * Changes the connection in place, so every holder of this Network object sees the new
         * value.
         */
        public void setConnection(String connection) {
            this.connection = connection;
        }
    }

    public static class Hardware extends AbstractJsonEntity {
        private String manufacturer;
        private String model;
        private Screen screen;

        public Hardware(String manufacturer, String model, Screen screen) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.screen = screen;
        }
    }

    public static class Os extends AbstractJsonEntity {

        private String type;

        private String version;

        public Os(String type, String version) {
            this.type = type;
            this.version = version;
        }
    }

    public static class Player extends AbstractJsonEntity {

        private String name;

        private String version;

        public Player(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    public static class Screen extends AbstractJsonEntity {

        private Integer width;

        private Integer height;

        private Integer density;

        /**
         * A Float, unlike the other Integer screen fields, so fractional refresh rates are kept.
         */
        private Float refreshRate;

        public Screen(Integer width, Integer height, Integer density, Float refreshRate) {
            this.width = width;
            this.height = height;
            this.density = density;
            this.refreshRate = refreshRate;
        }
    }
}
