/*
 * Keeps an MQTT connection alive from a started Android service and routes incoming pushes to the
 * upgrade or log-upload handlers. onStartCommand reads host and port from SpManager and calls
 * connectMqtt, and a successful connect then starts the heartbeat and subscribes to topics keyed
 * by hardware number and device id. Every retry goes through messageHandler on the main looper:
 * what 10 reconnects after 30 s, 11 resubscribes after 5 s, and 12 repeats the heartbeat every 180
 * s. Publishes are handed to publishExecutor, so the calling thread never runs the client's
 * publish call itself.
 */
package com.vallerex.autograde;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vallerex.cache.MmkvManager;
import com.vallerex.cache.SpManager;
import com.vallerex.constants.Constant;
import com.vallerex.utils.LogUtils;

import app.http.util.LogUploader;
import app.nfc.apdu.CardReaderHolder;
import app.upgrade.UpgradeManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/** mqtt连接类 */
public class CshtMqttService extends Service {
  /**
   * Built in connectMqtt only when a new client is created, then reused by reconnect for the same
   * client.
   */
  public MqttConnectOptions connectOptions;
  /**
   * Volatile because publish tasks read it on executor threads while closeClient can null it
   * elsewhere; null means connectMqtt must build a new client.
   */
  public volatile MqttAndroidClient mqttClient;
  /**
   * Host and port are set only in onStartCommand, just before connectMqtt builds the tcp URI from
   * them.
   */
  public String mqttHost;
  public int mqttPort;

  /**
   * Created in onCreate and shut down in onDestroy, so publishMessage assumes onCreate has already
   * run.
   */
  public ExecutorService publishExecutor;

  /**
   * Picks a step from the client state: if connected, only resubscribe; if it exists but is
   * disconnected, reconnect it with the stored options; if null, build everything again.
   * Exceptions are only printed here.
   */
  public static void reconnect(CshtMqttService cshtMqttService) {
    try {
      if (cshtMqttService.mqttClient != null && cshtMqttService.mqttClient.isConnected()) {
        cshtMqttService.subscribeTopics();
      } else if (cshtMqttService.mqttClient != null && !cshtMqttService.mqttClient.isConnected()) {
        cshtMqttService.mqttClient.connect(
            cshtMqttService.connectOptions, null, cshtMqttService.connectListener);
      } else if (cshtMqttService.mqttClient == null) {
        cshtMqttService.connectMqtt();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void resubscribe(CshtMqttService mqttService) {
    mqttService.subscribeTopics();
  }

  /**
   * Re-arms itself by replacing any pending message 12 with one due in 180000 ms, so at most one
   * heartbeat is pending. If the client is disconnected, nothing is scheduled and the chain stops
   * until the connect listener calls this again. The payload is the device id, sent at QoS 0.
   */
  public static void sendHeartbeat(CshtMqttService mqttService) {
    if (mqttService.mqttClient != null && mqttService.mqttClient.isConnected()) {
      mqttService.messageHandler.removeMessages(12);
      mqttService.messageHandler.sendEmptyMessageDelayed(12, 180000);
      String device = SpManager.INSTANCE.getDeviceId();
      String heartbeatTopic = "mqtt/android/sdk/heartbeat/" + device;
      mqttService.publishMessage(heartbeatTopic, device, 0, false);
    }
  }

  /**
   * Subscribes at QoS 2. Both hardware topics are skipped when the hardware number is empty, and
   * the log topic is also subscribed under the device id. A thrown exception while still connected
   * replaces any pending resubscribe with one 5 s later.
   */
  public final void subscribeTopics() {
    try {
      String hardwareCode = SpManager.INSTANCE.getHardwareNumber();
      if (!TextUtils.isEmpty(hardwareCode)) {
        mqttClient.subscribe("csht/readcard/autograde/" + hardwareCode, 2, null, subscribeListener);
        mqttClient.subscribe(
            "csht/device/uploadLogFile/" + hardwareCode, 2, null, subscribeListener);
      }
      String deviceId = SpManager.INSTANCE.getDeviceId();
      if (!TextUtils.isEmpty(deviceId)) {
        mqttClient.subscribe("csht/device/uploadLogFile/" + deviceId, 2, null, subscribeListener);
      }
    } catch (Exception e) {
      if (mqttClient != null && mqttClient.isConnected()) {
        messageHandler.removeMessages(11);
        messageHandler.sendEmptyMessageDelayed(11, 5000);
      }
      LogUtils.INSTANCE.e("MqttService", "订阅异常：" + e.getMessage());
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null because the service is only started, never bound.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    LogUtils.INSTANCE.i("MqttService", "run-> ===mqtt onCreate");
    // Core size 0 with a SynchronousQueue hands each task straight to a thread, creating one when
    // none is idle; idle threads end after 60 s.
    publishExecutor =
        new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
  }

  @Override
  public void onDestroy() {
    try {
      if (CardReaderHolder.reader != null) {
        CardReaderHolder.reader.readCardStop();
        CardReaderHolder.reader.readCardReleaseDestory();
      }
      // Pending messages are cleared before closing, so a queued reconnect or heartbeat cannot
      // recreate or use the client afterwards.
      messageHandler.removeCallbacksAndMessages(null);
      if (publishExecutor != null && !publishExecutor.isShutdown()) {
        publishExecutor.shutdownNow();
      }
      closeClient();
      LogUtils.INSTANCE.i("MqttService", "===mqtt onDestroy");
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  public final void closeClient() {
    if (mqttClient != null) {
      try {
        mqttClient.disconnect();
        mqttClient.close();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Nulled in finally even when disconnect throws, so the next connectMqtt always builds a
        // fresh client.
        mqttClient = null;
        LogUtils.INSTANCE.i("MqttService", "===mqtt disconnect and close");
      }
    }
  }

  /**
   * Synchronized so that concurrent callers cannot both see null and each create a client. The
   * client id is the device id, with a clean session, a 10 s connect timeout and a 20 s
   * keep-alive. A thrown exception schedules a reconnect in 30 s; asynchronous failures go to
   * connectListener instead.
   */
  public final synchronized void connectMqtt() {
    if (mqttClient == null) {
      String serverURI = "tcp://" + mqttHost + ":" + mqttPort;
      LogUtils.INSTANCE.i("MqttService", "===开始连接mqtt :" + serverURI);
      mqttClient =
          new MqttAndroidClient(
              getApplicationContext(), serverURI, SpManager.INSTANCE.getDeviceId());
      mqttClient.setCallback(mqttCallback);

      connectOptions = new MqttConnectOptions();
      connectOptions.setCleanSession(true);
      connectOptions.setConnectionTimeout(10);
      connectOptions.setKeepAliveInterval(20);
      connectOptions.setUserName(SpManager.INSTANCE.getMqttUserName());
      connectOptions.setPassword(SpManager.INSTANCE.getMqttPassword().toCharArray());
    }
    try {
      mqttClient.connect(connectOptions, null, connectListener);
    } catch (Exception e) {
      LogUtils.INSTANCE.e("MqttService", "连接mqtt异常：" + e.getMessage());
      messageHandler.sendEmptyMessageDelayed(10, 30000);
    }
  }

  /**
   * Main-looper handler, so all timers and retries run one at a time on a single thread.
   */
  public final Handler messageHandler =
      new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          if (msg.what == 10) {
            reconnect(CshtMqttService.this);
          } else if (msg.what == 11) {
            resubscribe(CshtMqttService.this);
          } else if (msg.what == 12) {
            sendHeartbeat(CshtMqttService.this);
          }
        }
      };

  public final IMqttActionListener connectListener =
      new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          // Clears any pending reconnect, then starts the 3-minute heartbeat chain and subscribes.
          messageHandler.removeMessages(10);
          LogUtils.INSTANCE.i("MqttService", "===mqtt onConnectionSuccessful" + " " + " 推送服务已连接 ");
          sendHeartbeat(CshtMqttService.this);
          subscribeTopics();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          LogUtils.INSTANCE.i("MqttService", "===mqtt推送服务连接失败 " + exception.getMessage());
          // Replaces a pending reconnect rather than adding one, so retries stay 30 s apart until
          // a connect succeeds.
          messageHandler.removeMessages(10);
          messageHandler.sendEmptyMessageDelayed(10, 30000);
        }
      };

  public final IMqttActionListener subscribeListener =
      new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          LogUtils.INSTANCE.i(
              "MqttService", "订阅成功：" + asyncActionToken.getTopics()[0].toString());
          // Any successful subscription cancels the pending resubscribe.
          messageHandler.removeMessages(11);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          // Schedules a resubscribe only while connected; when disconnected, the reconnect path
          // resubscribes once the client is connected again.
          if (mqttClient != null && mqttClient.isConnected()) {
            messageHandler.removeMessages(11);
            String error = exception != null ? exception.getMessage() : "";
            LogUtils.INSTANCE.e("MqttService", "asyncActionToken," + error);
            messageHandler.sendEmptyMessageDelayed(11, 5000);
          }
        }
      };

  public final MqttCallback mqttCallback =
      new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
          LogUtils.INSTANCE.e("MqttService", "connectionLost：");
          // Schedules message 10; reconnect then reuses the existing client and stored options.
          messageHandler.removeMessages(10);
          messageHandler.sendEmptyMessageDelayed(10, 30000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
          try {
            // The payload is decoded with the platform default charset, and empty payloads are
            // dropped.
            String msg = new String(message.getPayload());
            if (!TextUtils.isEmpty(msg)) {
              dispatchMessage(topic, msg);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
          LogUtils.INSTANCE.i("MqttService", "deliveryComplete," + token);
        }
      };

  /**
   * Routes by topic prefix. Autograde topics pass the raw text to UpgradeManager. Log topics start
   * an upload to LogUploader's own URL, ignore the message content and use a callback that returns
   * null. Other topics are only logged.
   */
  public void dispatchMessage(String topic, String msg) {
    LogUtils.INSTANCE.d("MqttService", "topic:" + topic + "," + msg);
    try {
      if (TextUtils.isEmpty(msg)) {
        return;
      }
      if (topic.startsWith("csht/readcard/autograde/")) {
        UpgradeManager.getInstance().handlePushMessage(getBaseContext(), msg);
      } else if (topic.startsWith("csht/device/uploadLogFile/")) {
        LogUploader.Companion.getInstance()
            .uploadLog(LogUploader.Companion.getInstance().getUploadLogUrl(), (f, r) -> null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops the message when not connected; nothing is queued for later. code is passed as the QoS,
   * and isResend sits where paho's publish takes the retained flag.
   */
  public final void publishMessage(String topic, String message, int code, boolean isResend) {
    if (mqttClient == null || !mqttClient.isConnected()) {
      return;
    }
    publishExecutor.execute(
        () -> {
          try {
            mqttClient.publish(
                topic,
                message.getBytes(),
                code,
                isResend,
                null,
                new IMqttActionListener() {
                  @Override
                  public void onSuccess(IMqttToken asyncActionToken) {
                    LogUtils.INSTANCE.e("MQTT发布消息成功：" + topic);
                  }

                  @Override
                  public void onFailure(IMqttToken asyncActionToken, Throwable exception) {}
                });
          } catch (Exception e) {
            LogUtils.INSTANCE.e("MQTT发布消息异常：" + topic + "-->" + e.getMessage());
          }
        });
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Clearing all pending messages on every start keeps timers from stacking. When isMqtt is
    // false, nothing restarts them.
    messageHandler.removeCallbacksAndMessages(null);
    if (Constant.INSTANCE.isMqtt()) {
      // Runs on every start, before the settings reads below.
      MmkvManager.INSTANCE.init(getApplicationContext(), false);
      if (mqttClient != null && mqttClient.isConnected()) {
        sendHeartbeat(this);
        subscribeTopics();
      } else {
        // Drops a stale or disconnected client before rebuilding it from the stored host and port.
        // An empty host leaves the service idle with no retry scheduled.
        closeClient();
        mqttHost = SpManager.INSTANCE.getMqttIp();
        mqttPort = SpManager.INSTANCE.getMqttPort();
        if (!TextUtils.isEmpty(mqttHost)) {
          connectMqtt();
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
