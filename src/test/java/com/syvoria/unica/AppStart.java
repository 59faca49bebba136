package com.syvoria.unica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.stubs.cloud.Broker;
import com.syvoria.stubs.cloud.CloudServer;
import com.syvoria.stubs.keymaster.KeymasterServer;
import com.syvoria.stubs.panel.PanelServer;
import com.syvoria.stubs.videocloud.VideoCloudServer;

import org.eclipse.paho.android.service.MqttService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (not a test; README): the panel, keymaster and video cloud stand-ins listen on their
 * default ports, the broker and the cloud stand-in run (the panel is Cloud panel P1 there, OTP
 * 123456), the launcher activity starts, its visible texts are printed and a screenshot goes
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PanelServer panel = new PanelServer(PanelServer.DEFAULT_PORT, PanelServer.loadData(null));
        panel.start();
        System.out.println("Panel stand-in on 127.0.0.1:" + panel.getPort());
        Broker broker = Broker.start();
        CloudServer panelCloud = new CloudServer();
        panelCloud.start("tcp://127.0.0.1:" + broker.plainPort);
        panelCloud.addPanel("P1", "123456", "127.0.0.1", panel.getPort());
        System.setProperty("mqtt.url", "ssl://127.0.0.1:" + broker.tlsPort);
        // Gives the app's bindService a real MqttService binder; it is destroyed at the end with
        // the rest.
        ServiceController<MqttService> mqtt = CloudPanelTest.useMqttService();
        System.out.println("Cloud stand-in through mosquitto on 127.0.0.1:" + broker.tlsPort + " (panel P1, OTP 123456)");
        VideoCloudServer cloud = new VideoCloudServer(VideoCloudServer.DEFAULT_PORT, VideoCloudServer.loadData(null));
        // The keymaster is handed the video cloud instance, so that one is built first; both are
        // started before their URLs are set.
        KeymasterServer keymaster = new KeymasterServer(KeymasterServer.DEFAULT_PORT, KeymasterServer.loadData(null), cloud);
        cloud.start();
        keymaster.start();
        System.setProperty("keymaster.url", "http://127.0.0.1:" + keymaster.getPort());
        System.setProperty("openapi.url", "http://127.0.0.1:" + cloud.getPort());
        System.out.println("Keymaster stand-in on " + System.getProperty("keymaster.url") + " (the OTPs it mails are printed here), video cloud stand-in on "
                + System.getProperty("openapi.url"));
        // The intent the launcher would send, so whatever activity the manifest marks as the entry
        // point is started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = launch(launch);
        // the login hands over to the installation list when no PIN is set
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The second activity is launched only when the first has finished and started one;
        // otherwise the first one's screen is printed and captured.
        if (activity.isFinishing() && next != null)
            activity = launch(next);
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // A bitmap the size of the decor view; the NATIVE graphics mode is what lets window.draw
        // render real pixels into it.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory does not exist in the working directory.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        mqtt.destroy();
        panelCloud.stop();
        broker.stop();
        panel.stop();
        keymaster.stop();
        cloud.stop();
    }

    /**
     * Loads the intent's component by class name, runs it through setup (create, start, resume,
     * visible), then drains the main looper so posted work, such as a hand-off to another
     * activity, has run before the caller looks.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Walks the view tree depth first and prints every non-empty TextView text, buttons included;
     * returning at a hidden view skips its whole subtree, since isShown is false for all its
     * descendants too.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
