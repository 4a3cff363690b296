/*
 * Implements a meter-reading screen that talks to a server over MQTT. On creation it loads cached
 * location names from a private file and starts a background task that connects the shared client.
 * Once connected, the client subscribes to a reply topic and publishes a locations request. The
 * Submit button publishes a reading request for the entered PF, and the SMS button publishes a
 * request that the reading be sent to a phone number. Every incoming message goes through
 * parseRespose, which uses the flags pfsubvalue and toastvalue to decide whether a reply fills the
 * display fields or shows a toast.
 */
package com.norrilor.smart.meter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the MqttCallback for the client it creates, so connection loss and all arriving messages
 * come back to this activity.
 */
public class Home extends AppCompatActivity implements MqttCallback {
    public static final String TAG = "Electricity";
    /**
     * Location names, filled either from config.txt at start-up or from a broker reply that
     * carries a locations array; each refill clears the list first, so it never holds duplicates
     * from an earlier load.
     */
    List<String> LOCS;
    /**
     * Static, so it is shared by every instance of this activity; MQTT_Connect replaces it on each
     * connect and the subscribe and publish helpers always use the current one.
     */
    public static MqttAndroidClient client;
    Button submit,d_graph;
    TextView location,d_loc,d_name,d_from,d_to,d_meter,d_current,d_prev,d_billable,d_amount;
    EditText pf;
    String locS;
    /**
     * Every request is published on this topic, and the same value is also written into each
     * request's "topic" field.
     */
    String pub_topic = "jts/electMeter/v_0_0_1/2s";
    /**
     * While false, a lost connection brings up the reconnect dialog.
     */
    Boolean intentFlagged = false;
    private ProgressDialog mqttconnect;
    private ProgressDialog dialog_progress;
    /**
     * One options object is reused for every connect, so the credentials set in MQTT_Connect carry
     * over to reconnects.
     */
    MqttConnectOptions options = new MqttConnectOptions();
    JSONArray locations;
    /**
     * Set by Submit and cleared once a get_meter_reading_data_resp has been handled, so only a
     * reply to an explicit request changes the display.
     */
    boolean pfsubvalue;
    /**
     * Set by the SMS button and cleared after the "SMS sent" toast, so each press shows that toast
     * at most once.
     */
    boolean toastvalue;
    EditText phno;
    Button smsbtn;
    String phoneE;
    String pfE;
    SwipeRefreshLayout pullToRefresh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        submit= findViewById(R.id.submit);
        pf = findViewById(R.id.pf);
        d_loc = findViewById(R.id.d_loc);
        d_name = findViewById(R.id.d_name);
        d_from = findViewById(R.id.d_from);
        d_to = findViewById(R.id.d_to);
        d_meter = findViewById(R.id.d_meter);
        d_current = findViewById(R.id.d_current);
        d_prev = findViewById(R.id.d_prev);
        d_billable = findViewById(R.id.d_billable);
        d_amount = findViewById(R.id.d_amount);
        d_graph = findViewById(R.id.d_graph);
        smsbtn = findViewById(R.id.sms);
        phno = findViewById(R.id.phoneno);
        LOCS = new ArrayList<>();
        // Fills LOCS from the cached file before any network reply arrives; if the file is missing
        // or unparsable, LOCS stays empty.
        readFromFile();
        // Runs MQTT_Connect off the UI thread while a modal progress dialog is shown.
        new AsyncTaskRunner().execute("5000");
        dialog_progress = new ProgressDialog(Home.this);
        mqttconnect = new ProgressDialog(Home.this);
        d_graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home.this, Graph.class);
                // Passes the currently shown readings, which are "--" if no reply has filled them
                // yet.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Graph.PREV, d_prev.getText().toString());
                intent.putExtra(Graph.CURRENT, d_current.getText().toString());
                startActivity(intent);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before validation, so even an empty PF leaves the flag on for the next
                // matching reply.
                pfsubvalue=true;
                String getpf = pf.getText().toString();
                if(!getpf.isEmpty() && !getpf.contentEquals("")){
                    // Subscribes again before publishing, so the reply topic is active even if the
                    // subscription made at connect time was lost.
                    MQTT_Subscribe("jts/electMeter/v_0_0_1/4s/18FE34DF0F33");
                    // Resets the fields to placeholders so values from an earlier PF are not shown
                    // while the new reply is pending.
                    d_loc.setText("--");
                    d_name.setText("--");
                    d_from.setText("--");
                    d_to.setText("--");
                    d_meter.setText("--");
                    d_current.setText("--");
                    d_prev.setText("--");
                    d_billable.setText("--");
                    d_amount.setText("--");
                    // JSONObject.quote escapes the PF into a JSON string literal, so input such as
                    // ab"c becomes "ab\"c" and the request stays valid JSON.
                    String message ="{\"req\":\"get_meter_reading_data\",\"dm\":\"server\",\"sm\":\"18FE34DF0F33\",\"topic\":\""+pub_topic+"\",\"data\":{\"empNo\":"+JSONObject.quote(getpf)+"}}";
                    MQTT_Publish(message,pub_topic);
                    dialog_progress.setMessage("Loading ...");
                    // Stays up until parseRespose hides it on a ret_code "0" reply on the reply
                    // topic, or until a subscription failure or connection loss hides it.
                    dialog_progress.show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                    builder.setTitle("Info");
                    builder.setMessage("Please fill all fields!!");
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        });
        smsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toastvalue = true;
                phoneE = phno.getText().toString();
                pfE = pf.getText().toString();
                // PF is checked before the phone number, so with both empty only the PF alert
                // appears.
                if(pfE.isEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                    builder.setTitle("Info");
                    builder.setMessage("Enter the pf!!");
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog_progress.dismiss();
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }else if(phoneE.isEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                    builder.setTitle("Info");
                    builder.setMessage("Enter the phone number!!");
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog_progress.dismiss();
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }else {
                    MQTT_Subscribe("jts/electMeter/v_0_0_1/4s/18FE34DF0F33");
                    // Both values are quoted the same way as in the reading request; the phone
                    // number is sent even if the text watcher marked it invalid.
                    String sms = "{\"req\":\"sms_meter_reading_data\",\"dm\":\"server\",\"sm\":\"18FE34DF0F33\",\"topic\":\""+pub_topic+"\",\"data\":{\"empNo\":"+JSONObject.quote(pfE)+",\"mobNo\":"+JSONObject.quote(phoneE)+"}}";
                    MQTT_Publish(sms,pub_topic);
                    dialog_progress.setMessage("Loading ...");
                    dialog_progress.show();
                }
            }
        });
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the error only for non-empty text, so clearing the field does not flag it.
                if(s.length()>0 && !phoneValidator(s) )
                    phno.setError("Enter valid number");
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        };
        phno.addTextChangedListener(fieldValidatorTextWatcher);
        phno.setTransformationMethod(new NumericKeyBoardTransformationMethod());
    }

    // Keeps the entered text visible while the field uses a password input type.
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }
    /**
     * The three bounds together accept only a length of exactly 10; for example 9 digits fails and
     * 10 passes, and the characters themselves are not checked.
     */
    private boolean phoneValidator(CharSequence mobile_number) {
        return mobile_number.length() >= 6 && mobile_number.length() >= 10 && mobile_number.length() <= 10;
    }


    /**
     * Asks the server for the location list; the reply is recognised in parseRespose by a data
     * object with a "locations" key, which is then cached to file.
     */
    public void get_location(){
        String getLoc = "{\"req\":\"get_locations\",\"dm\":\"server\",\"sm\":\"18FE34dF0F33\",\"topic\":\""+pub_topic+"\",\"data\":{}}";
        MQTT_Publish(getLoc,pub_topic);



    }
    public void dialog_data(){

    }
    /**
     * The dialog is shown in onPreExecute and dismissed in onPostExecute, both on the UI thread,
     * around MQTT_Connect running in the background.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "in async task ");
            publishProgress("Sleeping.........");
            try {
                // Only starts the connection; the outcome arrives later through the token
                // callbacks, so the dialog can close before the connection succeeds or fails.
                MQTT_Connect();
                resp = "successful!!";
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the task result is the exception's message instead of "successful!!".
                resp = e.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(Home.this,
                    "ProgressDialog",
                    "Loading...");
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Tears down any existing client first, then builds a new client with a fresh generated ID and
     * sets this activity as its callback before connecting.
     */
    public void MQTT_Connect() {
        if (client != null) {
            // Releases the old client's Android service resources before disconnecting, so
            // repeated reconnects do not leave the previous client attached.
            client.unregisterResources();
            try {
                client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        String clientId = MqttClient.generateClientId();
        client = new MqttAndroidClient(this.getApplicationContext(),"tcp://mqtt.example:1883",clientId);
        // Set before connect so no early message or connection loss is missed.
        client.setCallback(this);
        try {
            options.setUserName("esp");
            options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
            IMqttToken token = client.connect(options);

            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    // Subscription and the locations request are issued only after a successful
                    // connect, because both need a connected client.
                    MQTT_Subscribe("jts/electMeter/v_0_0_1/4s/18FE34dF0F33");
                    get_location();

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "\n onFailure Funtion");
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                    builder.setTitle("Error");
                    builder.setMessage("Server Reachability");
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Retrying runs MQTT_Connect on the UI thread here, while the
                                    // start-up and reconnect paths run it from the background
                                    // task.
                                    MQTT_Connect();
                                }
                            });
                    builder.create().show();
                }

            });
        }  catch (MqttException e) {
            e.printStackTrace();
            Log.d(TAG, "\nMqtt Exception :- \n"+e.toString());
        }
    }

    /**
     * Subscribes at QoS 0; failures are reported asynchronously through the token callback, while
     * a null client, before the first connect, is caught here and only logged.
     */
    public void MQTT_Subscribe(final String topic){
        try {
            IMqttToken subToken = client.subscribe(topic,0);
            subToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d(TAG, "\nSUBSCRIBED TO $$$ "+topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "\nSUBSCRIBTION FAILED!!! "+topic);
                    // Hides the loading dialog so a failed subscription does not leave it blocking
                    // the screen.
                    if (dialog_progress.isShowing()) {
                        dialog_progress.hide();
                    }
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Home.this);
                    builder.setMessage("Connection failed. Please try again.");
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            Log.d(TAG, "error :mqtt\n"+e.toString());
        }catch(NullPointerException e){
            e.printStackTrace();
            Log.d(TAG, "error :null\n"+e.toString());
        }
    }
    public void MQTT_Publish(String msgP,String topicP){
        // Logs the full payload, including any PF and phone number it contains.
        Log.d(TAG, "MessageP: "+msgP+" TopicP: "+topicP);
        try {
            // The payload is sent as UTF-8 bytes, and retained is set to false, so the broker does
            // not replay this request to later subscribers.
            byte[] payloadp = msgP.getBytes("UTF-8");
            MqttMessage msg = new MqttMessage(payloadp);
            msg.setRetained(false);
            client.publish(topicP, msg);
        }catch (UnsupportedEncodingException | MqttException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void connectionLost(Throwable cause) {
        // Hides any pending request dialog, since its reply can no longer arrive on this
        // connection.
        if(dialog_progress.isShowing()){
            dialog_progress.hide();
        }
        if (!intentFlagged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Login: Error");
            builder.setMessage("Connection Lost. Want to Reconnect?");
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reconnects through the background task, which replaces the static
                            // client.
                            new AsyncTaskRunner().execute("500");
                            dialog.dismiss();
                        }
                    });
            builder.create().show();

        }

    }

    @Override
    public void messageArrived(String topicA, MqttMessage messageA) throws Exception {
        Log.d(TAG,"TopicA: "+topicA+" MessageA: "+messageA);
        // The string form of the message is parsed as JSON; a malformed payload makes parseRespose
        // throw, and that exception leaves this method.
        parseRespose(topicA,String.valueOf(messageA));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
    }

    /**
     * Checks three independent conditions in order on each message, so one message can match more
     * than one block. JSONObject.get throws if a key is missing: ret_code is always required, and
     * req or topic only once ret_code has matched.
     */
    public void parseRespose(String topicp, String payload) throws JSONException {
        JSONObject json_paylod = new JSONObject(payload);
        // equals("0") matches only when ret_code holds the JSON string "0"; a numeric 0 is a
        // different object and fails.
        if(json_paylod.get("ret_code").equals("0") && json_paylod.get("req").equals("sms_meter_reading_data_resp")){
            if(toastvalue && json_paylod.get("req").equals("sms_meter_reading_data_resp"))
            {
                Toast.makeText(this, "SMS sent", Toast.LENGTH_SHORT).show();
                toastvalue = false;
            }
        }
        // This topic differs only in letter case from the one tested further down, so each block
        // matches only replies that carry its exact spelling.
        if(json_paylod.get("ret_code").equals("0") && json_paylod.get("topic").equals("jts/electMeter/v_0_0_1/4s/18FE34dF0F33")){
            // Shown for every ret_code "0" message with this topic, whether or not it contains
            // locations.
            Toast.makeText(Home.this, "Successfully added", Toast.LENGTH_SHORT).show();
            JSONObject object =json_paylod.getJSONObject("data");
            if (object.has("locations")){

                locations = object.getJSONArray("locations");
                Log.d("Location ","Array-- "+locations);
                // Saves the array as one JSON line so readFromFile can restore LOCS on the next
                // start.
                writeToFile(locations.toString());

                LOCS.clear();
                for (int i=0; i<locations.length(); i++){
                    LOCS.add(locations.getString(i));
                }
            }
        }

       if(json_paylod.get("ret_code").equals("0") && json_paylod.get("topic").equals("jts/electMeter/v_0_0_1/4s/18FE34DF0F33")){
           // Any successful reply on this topic hides the loading dialog, including the SMS reply,
           // which comes through the first block.
           dialog_progress.hide();
           if(pfsubvalue && json_paylod.has("req")){
               // Read before req is checked, so a reply on this topic with no data object throws
               // when pfsubvalue is set.
               JSONObject json_data = json_paylod.getJSONObject("data");
               if(json_paylod.get("req").equals("get_meter_reading_data_resp")){
                   // getString throws for any missing key, so all nine fields must be present
                   // before anything is shown.
                   String loc = json_data.getString("location");
                   String name = json_data.getString("name");
                   String fromdata = json_data.getString("fromDate");
                   String todata = json_data.getString("toDate");
                   String meter = json_data.getString("meterNo");
                   String currreading = json_data.getString("currMonthReading");
                   String preReading = json_data.getString("prevMonthReading");
                   String billU = json_data.getString("billableUnits");
                   String amount = json_data.getString("amount");
                   // An empty meter number is treated as an unknown PF and shows an alert instead
                   // of filling the fields.
                   if(!meter.equals("") && !meter.equals(null)){
                       d_loc.setText(loc);
                       d_name.setText(name);
                       d_from.setText(fromdata);
                       d_to.setText(todata);
                       d_meter.setText(meter);
                       d_current.setText(currreading);
                       d_prev.setText(preReading);
                       d_billable.setText(billU);
                       d_amount.setText(amount);
                   }else{
                       android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                       builder.setMessage("Invalid PF number!");
                       builder.setNegativeButton("OK",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                   }
                               });
                       builder.create().show();
                   }
                   // Cleared on both branches, so later readings are ignored until Submit is
                   // pressed again.
                   pfsubvalue=false;
               }



         }
        }

    }

    /**
     * MODE_PRIVATE replaces the file on each write, so only the most recent location list is kept.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }  catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
    /**
     * Returns the cached JSON text and fills LOCS from it, or returns an empty string with LOCS
     * empty when the file is absent, unreadable or not a JSON array.
     */
    private String readFromFile() {

        String ret = "";

        try {
            InputStream inputStream = getApplicationContext().openFileInput("config.txt");

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without separators; this is enough here because writeToFile
                // stores the array as a single line.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                // Cleared before parsing, so a parse failure leaves LOCS empty rather than holding
                // older entries.
                LOCS.clear();
                try{
                    JSONArray ParseResultArray = new JSONArray(stringBuilder.toString());



                    for (int i=0; i<ParseResultArray.length(); i++){
                        // getString also converts non-string elements to their text form, so
                        // numbers in the array become strings.
                        LOCS.add(ParseResultArray.getString(i));
                    }
                    inputStream.close();
                    ret = stringBuilder.toString();

                }catch(JSONException e){
                    Log.e(TAG,"JSON exception: "+e.toString());
                }
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }
}
