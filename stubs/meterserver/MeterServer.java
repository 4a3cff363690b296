/*
 * Stand-in for the meter server and its MQTT broker, which cannot be had here; not part of the app.
 * It starts a Moquette broker on 127.0.0.1:1883 in this JVM and answers the app's live requests on
 * "jts/electMeter/v_0_0_1/2s" from the records in stubs/readings.json (keyed by PF number). The SMS
 * gateway is an outside service too: the SMS it would send is printed instead.
 * Run alone: see README.md.
 */
package meterserver;

import io.moquette.broker.Server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterServer implements MqttCallback {
    static final String REQUEST_TOPIC = "jts/electMeter/v_0_0_1/2s";
    static final String REPLY_TOPIC = "jts/electMeter/v_0_0_1/4s/";
    static final String[] FIELDS = {"location", "name", "fromDate", "toDate", "meterNo",
            "currMonthReading", "prevMonthReading", "billableUnits", "amount"};

    private final JSONObject records;
    private final Server broker = new Server();
    private MqttAsyncClient client;

    public MeterServer(String dataFile) throws IOException, JSONException {
        records = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    public void start() throws IOException, MqttException {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "1883");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        broker.startServer(props);
        // Moquette 0.17 marks a client connected only once its CONNACK has gone out, and drops one whose
        // SUBSCRIBE comes in sooner: then a new client tries again.
        for (int tries = 1; ; tries++) {
            client = new MqttAsyncClient("tcp://127.0.0.1:1883", "meter-server", new MemoryPersistence());
            client.setCallback(this);
            try {
                client.connect().waitForCompletion();
                client.subscribe(REQUEST_TOPIC, 0).waitForCompletion();
                return;
            } catch (MqttException e) {
                if (tries == 3) {
                    broker.stopServer();
                    throw e;
                }
            }
        }
    }

    public void stop() {
        broker.stopServer(); // drops every connection, this server's own too
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        JSONObject request = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
        System.out.println("request: " + request);
        String req = request.getString("req");
        JSONObject data = request.getJSONObject("data");
        JSONObject record = records.optJSONObject(data.optString("empNo"));
        JSONObject answer = new JSONObject();
        String retCode = "0";
        switch (req) {
            case "get_meter_reading_data":
                for (String field : FIELDS) {
                    answer.put(field, record == null ? "" : record.getString(field));
                }
                break;
            case "sms_meter_reading_data":
                if (record == null) {
                    retCode = "1";
                } else {
                    System.out.println("SMS to " + data.getString("mobNo") + ": Meter " + record.getString("meterNo")
                            + " of " + record.getString("name") + ", " + record.getString("fromDate") + " to "
                            + record.getString("toDate") + ": reading " + record.getString("currMonthReading")
                            + " (previous " + record.getString("prevMonthReading") + "), "
                            + record.getString("billableUnits") + " units, amount " + record.getString("amount"));
                }
                break;
            case "get_locations":
                Set<String> locations = new LinkedHashSet<>();
                for (Iterator<String> pfs = records.keys(); pfs.hasNext(); ) {
                    locations.add(records.getJSONObject(pfs.next()).getString("location"));
                }
                answer.put("locations", new JSONArray(locations));
                break;
            default:
                retCode = "1";
        }
        String replyTopic = REPLY_TOPIC + request.getString("sm");
        JSONObject reply = new JSONObject();
        reply.put("req", req + "_resp");
        reply.put("ret_code", retCode);
        reply.put("topic", replyTopic);
        reply.put("data", answer);
        client.publish(replyTopic, reply.toString().getBytes(StandardCharsets.UTF_8), 0, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public static void main(String[] args) throws Exception {
        new MeterServer(args.length > 0 ? args[0] : "stubs/readings.json").start();
        System.out.println("Meter server stand-in: broker on tcp://127.0.0.1:1883, answering on " + REQUEST_TOPIC);
        Thread.currentThread().join();
    }
}
