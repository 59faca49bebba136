// Stands in for the maker's cloud, the server through which the app reaches its Cloud panels.
package com.syvoria.stubs.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An MQTT client of the broker. An app publishes a request (JSON, its fields named as
 * CommandRequest's) to cloud/<its topic>; the answer (named as ApiResponse's) goes to
 * dev/<its topic>/<command>. Commands: "register" (otp, user_name, user_password: the panel whose
 * OTP it is, answered with its device id), "otp" (device: a new OTP for that panel),
 * "open_tunnel" (device: a local port relayed to the panel, as ip_address and port),
 * "close_tunnel" (device) and "set_config" (device, cfg_file: the camera links). Every answer
 * about a known panel carries the links it keeps (cfg_file); errors carry error_code: 434 for an
 * OTP no panel holds, 420 for an unknown device.
 */
public class CloudServer {
    private final Map<String, Panel> panels = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private MqttAsyncClient client;

    private static class Panel {
        final String host;
        final int port;
        String otp;
        JsonObject cfg;
        volatile ServerSocket tunnel;
        final List<Socket> links = new ArrayList<>();

        Panel(String host, int port, String otp) {
            this.host = host;
            this.port = port;
            this.otp = otp;
            cfg = JsonParser.parseString("{\"master_video_account\":\"\",\"zone_video_mapping_array\":[]}").getAsJsonObject();
        }
    }

    /** A panel reached at host:port, known to the cloud as id, waiting to be registered with otp. */
    public void addPanel(String id, String otp, String host, int port) {
        panels.put(id, new Panel(host, port, otp));
    }

    public String otpOf(String id) {
        return panels.get(id).otp;
    }

    public boolean tunnelOpen(String id) {
        return panels.get(id).tunnel != null;
    }

    /** The camera links kept for the panel (cfg_file as sent). */
    public JsonObject linksOf(String id) {
        return panels.get(id).cfg;
    }

    public void start(String brokerUri) throws MqttException {
        client = new MqttAsyncClient(brokerUri, "cloud-stand-in", new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws MqttException {
                String app = topic.substring("cloud/".length());
                JsonObject answer = answer(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject());
                client.publish("dev/" + app + "/" + answer.get("command").getAsString(),
                        answer.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect().waitForCompletion();
        client.subscribe("cloud/+", 2).waitForCompletion();
    }

    public void stop() throws MqttException {
        for (Panel panel : panels.values())
            closeTunnel(panel);
        client.disconnect().waitForCompletion();
        client.close();
    }

    private synchronized JsonObject answer(JsonObject request) {
        String command = request.get("command").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("command", command);
        String id = command.equals("register") ? panelWithOtp(request.get("otp").getAsString()) : request.get("device").getAsString();
        Panel panel = id == null ? null : panels.get(id);
        if (panel == null) {
            answer.addProperty("error_code", id == null ? "434" : "420");
            return answer;
        }
        answer.addProperty("device", id);
        switch (command) {
            case "register":
                panel.otp = null;  // used once
                break;
            case "otp":
                panel.otp = String.format("%06d", random.nextInt(1000000));
                answer.addProperty("otp", panel.otp);
                break;
            case "open_tunnel":
                try {
                    openTunnel(panel);
                } catch (IOException e) {
                    answer.addProperty("error_code", "501");
                    return answer;
                }
                answer.addProperty("ip_address", panel.tunnel.getInetAddress().getHostAddress());
                answer.addProperty("port", panel.tunnel.getLocalPort());
                break;
            case "close_tunnel":
                closeTunnel(panel);
                break;
            case "set_config":
                panel.cfg = request.getAsJsonObject("cfg_file");
                break;
        }
        answer.add("cfg_file", panel.cfg);
        return answer;
    }

    private String panelWithOtp(String otp) {
        for (Map.Entry<String, Panel> panel : panels.entrySet())
            if (otp.equals(panel.getValue().otp))
                return panel.getKey();
        return null;
    }

    // a local port whose every link is relayed to the panel
    private void openTunnel(final Panel panel) throws IOException {
        if (panel.tunnel != null)
            return;
        final ServerSocket tunnel = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        panel.tunnel = tunnel;
        new Thread(() -> {
            try {
                while (true) {
                    Socket app = tunnel.accept();
                    Socket device;
                    try {
                        device = new Socket(panel.host, panel.port);
                    } catch (IOException unreachable) {
                        close(app);
                        continue;
                    }
                    synchronized (panel.links) {
                        panel.links.add(app);
                        panel.links.add(device);
                    }
                    pipe(app, device);
                    pipe(device, app);
                }
            } catch (IOException closed) {
                // the tunnel was closed
            }
        }, "cloud-tunnel").start();
    }

    private static void pipe(final Socket from, final Socket to) {
        new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                    out.write(buffer, 0, n);
            } catch (IOException ignored) {
            }
            close(from);
            close(to);
        }, "cloud-pipe").start();
    }

    private static void closeTunnel(Panel panel) {
        if (panel.tunnel == null)
            return;
        close(panel.tunnel);
        panel.tunnel = null;
        synchronized (panel.links) {
            for (Socket s : panel.links)
                close(s);
            panel.links.clear();
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
