package com.dallanix.shlocator;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Properties;

/**
 * The local MQTT broker for runs and tests: Moquette, embedded, on a free port of this machine.
 * The one setting, system property shlocator.broker ("host:port"), points MqttClientLite there.
 */
final class Broker {
    static final String SETTING = "shlocator.broker";
    private static Server server;

    /** Starts the broker once per JVM and records its address in the setting. */
    static synchronized String start() throws Exception {
        if (server != null) return System.getProperty(SETTING);
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server = new Server();
        server.startServer(new MemoryConfig(p));
        System.setProperty(SETTING, "127.0.0.1:" + port);
        return System.getProperty(SETTING);
    }

    /** Every row of the app's broker table goes to the local broker, plain TCP. */
    static void pointApp() {
        String[] hostPort = System.getProperty(SETTING, "").split(":");
        if (hostPort.length != 2) throw new IllegalStateException("set -D" + SETTING + "=host:port");
        pointApp(hostPort[0], hostPort[1]);
    }

    /** Every row of the app's broker table goes to host:port, plain TCP. */
    static void pointApp(String host, String port) {
        for (String[] row : MqttClientLite.BROKERS) {
            row[0] = host;
            row[1] = port;
            row[2] = "0";
        }
    }
}
