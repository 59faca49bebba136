// Starts Debian's mosquitto, a real MQTT broker, on this machine for the tests and the start.
package com.syvoria.stubs.cloud;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * One mosquitto process on 127.0.0.1 with two listeners: the app's, TLS with client
 * certificates signed by the test CA (stubs/devices/broker), and the cloud's own, plain.
 */
public class Broker {
    private static final String CERTS = "stubs/devices/broker/";

    public final int tlsPort;
    public final int plainPort;
    private final Process process;

    private Broker(int tlsPort, int plainPort, Process process) {
        this.tlsPort = tlsPort;
        this.plainPort = plainPort;
        this.process = process;
    }

    public static Broker start() throws IOException, InterruptedException {
        int tlsPort = freePort(), plainPort = freePort();
        File conf = Files.createTempFile("mosquitto", ".conf").toFile();
        conf.deleteOnExit();
        try (PrintWriter out = new PrintWriter(conf)) {
            // run as root, mosquitto would switch to its own user, which may not read the project folder
            out.println("user " + System.getProperty("user.name"));
            out.println("allow_anonymous true");
            out.println("listener " + tlsPort + " 127.0.0.1");
            out.println("cafile " + new File(CERTS + "ca.crt").getAbsolutePath());
            out.println("certfile " + new File(CERTS + "broker.crt").getAbsolutePath());
            out.println("keyfile " + new File(CERTS + "broker.key").getAbsolutePath());
            out.println("require_certificate true");
            out.println("listener " + plainPort + " 127.0.0.1");
        }
        String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process process = new ProcessBuilder(exe, "-c", conf.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Broker broker = new Broker(tlsPort, plainPort, process);
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", plainPort)) {
                return broker;
            } catch (IOException notYet) {
                if (i == 100 || !process.isAlive()) {
                    broker.stop();
                    throw new IOException("mosquitto did not start", notYet);
                }
                Thread.sleep(50);
            }
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
