/*
 * Wraps a Paho MqttAndroidClient so a screen can send one JSON message to a topic over MQTT.
 * sendMessage takes one of two paths: when not connected it calls connect, whose success callback
 * subscribes, otherwise it subscribes at once; either way publishToTopic runs only from the
 * subscribe success callback. Failures on the subscribe and publish path, and most failures while
 * connecting, are reported through the MqttListener that the constructor's context must implement.
 * close releases the client and sets it to null, after which sendMessage does nothing.
 */
package com.syvoria.unica;

import android.content.Context;
import android.widget.Toast;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttConnection {

	private final int timeoutMs = 10*1000;
	private MqttAndroidClient client;
	Context context;  // the activity shown, as the listener: one built again (a new language) takes over
	MqttListener listener;
	private String clientId; // identifies this device to the broker
	/**
	 * Taken from the system property mqtt.url when set, else the default; the constructor replaces
	 * it with any non-empty serverAddress.
	 */
	private String serverUri = System.getProperty("mqtt.url", "ssl://mqtt.broker.example:8883");
	public interface MqttListener{
		 void showToast(String message, int duration);
		 InputStream openRawResource(int id);
		 void onConnectionFailed();

	}
	
	public MqttConnection(Context context,String serverAddress) {

		clientId = CommonUtils.getDeviceId(context);
		this.context = context;
		// serverAddress must not be null; an empty string keeps the value above.
		if(serverAddress.length()>0)	{
			serverUri = serverAddress;
		}
		try
		{
			// The same context must implement MqttListener; otherwise the ClassCastException is
			// rethrown naming the context.
			listener=(MqttListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString()
					+ " must implement MqttListener");
		}
		client = new MqttAndroidClient(context.getApplicationContext(), serverUri,  clientId);

		// These callbacks ignore every event; setCallback can replace them.
		client.setCallback(new MqttCallbackExtended() {
			@Override
			public void messageArrived(String topic, MqttMessage message)  {
			}

			@Override
			public void connectionLost(Throwable throwable) {
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
			}
		});

	}

	public void close(){
		try{
			// Resources are unregistered before close; an IllegalArgumentException from either
			// call still drops the client, so a second close or a later sendMessage returns at
			// once.
			if(client!=null){
				client.unregisterResources();
				client.close();
				client = null;
			}
		}
		catch(IllegalArgumentException e){
			client = null;
		}
	}

	public void sendMessage(String data, String topic){
		if(client==null){
			return;
		}
		
		// When isConnected() is false the message goes through connect, which subscribes and publishes only
		// after connecting.
		if(client.isConnected()==false){
			connect(topic, data);
		}
		else{
			subscribeToTopic(topic, data);
		}
	}

	private void subscribeToTopic(final String topic, final String json){
		// A null topic ends here without subscribing, publishing or telling the listener.
		if(topic==null)return;
		try {
			// Subscribes at QoS 2 to everything under dev/<topic>/, and the message goes to
			// cloud/<topic> only once the subscription succeeds; for topic "a1" the pair is
			// dev/a1/# and cloud/a1.
			client.subscribe("dev/" + topic + "/#", 2, null, new IMqttActionListener()  {
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					listener.onConnectionFailed();
				}

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					publishToTopic(topic, json);
				}
			});
		} catch (MqttException e) {
			listener.onConnectionFailed();
		} catch (IllegalArgumentException e2) {
			listener.onConnectionFailed();
		}
	}


	private void publishToTopic(String topic, String json) {

		String logMsg;
		try {
			// The JSON is parsed for this line first, so text that is not a JSON object throws
			// JSONException and is never published. A message not sent reports onConnectionFailed.
			logMsg = "Mqtt publishToTopic() on topic:cloud/" + topic +" json= "+(new JSONObject(json)).toString(4);

			// The payload is the caller's JSON text as UTF-8 bytes, not the indented form built
			// above.
			byte[] encodedPayload = json.getBytes("UTF-8");

			MqttMessage message = new MqttMessage(encodedPayload);

			message.setQos(2);

			// No action listener is given, so only failures thrown by this call reach the handlers
			// below.
			client.publish("cloud/"+topic, message);
		} catch (UnsupportedEncodingException | MqttException e) {
			listener.onConnectionFailed();
		} catch (IllegalArgumentException e2) {
			listener.onConnectionFailed();
		} catch (JSONException e3) {
			listener.onConnectionFailed();
		}
	}

	public void connect(String topic, String json){

		// no connection attempt without an internet connection
		if(CommonUtils.isNetworkAvailable(context) == false) {
			// The toast goes straight through the context here, and onConnectionFailed is not
			// called.
			Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
			return;
		}

		try {
			final MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
			// Automatic reconnect is off and each session starts clean, so after a dropped link
			// the next sendMessage connects again and subscribes anew.
			mqttConnectOptions.setAutomaticReconnect(false);
			mqttConnectOptions.setCleanSession(true);
			mqttConnectOptions.setUserName("example_app");
			// Seconds; the TLS branch lowers it to 10. Keep-alive is 60 seconds.
			mqttConnectOptions.setConnectionTimeout(15);
			mqttConnectOptions.setKeepAliveInterval(60);

			// Any URI containing "ssl", as the default does, gets a socket factory built from two
			// raw resources with key alias "default".
			if(serverUri.contains("ssl")){
				SslSocketFactory.SslConfig sslConfig = new SslSocketFactory.SslConfig();
				try {
					sslConfig.setCaCertificate(listener.openRawResource(R.raw.cubitca2069));
					sslConfig.setClientCertificate(listener.openRawResource(R.raw.mysicep));
					sslConfig.setKeyAlias("default");
					SslSocketFactory socketFactory = new SslSocketFactory(sslConfig);
					mqttConnectOptions.setSocketFactory(socketFactory);
					mqttConnectOptions.setConnectionTimeout(10);
				} catch (IOException |
						NoSuchAlgorithmException |
						KeyStoreException |
						CertificateException |
						KeyManagementException |
						UnrecoverableKeyException ex) {
					// without the CA and client certificates no connection is attempted
					listener.onConnectionFailed();
					return;
				}
			}

			client.connect(mqttConnectOptions, null, new IMqttActionListener(){
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					// On failure the listener hears first, then the client is disconnected and the
					// error shown as a short toast.
					listener.onConnectionFailed();

					disconnectClient();
					listener.showToast("Error: " + exception.toString(),Toast.LENGTH_SHORT);
				}

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					// Default disconnected-buffer options are set on each successful connect.
					DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
					client.setBufferOpts(disconnectedBufferOptions);

					// connect called with a null topic or json only connects and sends nothing.
					if(json!=null && topic!=null){
						subscribeToTopic(  topic,json);
					}
				}
			});
		} catch (Exception e) {
			// Any other exception from building options or connecting ends here, and the listener
			// is told.
			listener.onConnectionFailed();
		}
	}

	public void disconnectClient() {
		try {
			if (client != null){
				// Disconnect runs asynchronously; its outcome and any exception here are ignored.
				client.disconnect().setActionCallback(new IMqttActionListener() {
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

					}

					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
					}
				});
			}

		} catch (MqttException e) {
		} catch (IllegalArgumentException e2) {
		} catch (Exception e3) {
		}
	}




	public void setCallback(MqttCallbackExtended callback){
		// Replaces the callbacks set in the constructor; client is null after close, so this must
		// run before close.
		client.setCallback(callback); 
	} 
}
