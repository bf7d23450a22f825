/*
 * Walks through each channel method once, in the order a Dart app might use them, and prints the
 * first answer of each along with the UUIDs handed to the advertiser. It asserts nothing, so it
 * only shows behaviour. The adapter is switched on before the open's result is delivered, so every
 * advertising call after it finds Bluetooth on.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import io.flutter.host.FlutterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does a Flutter host's part: registers the plugin over an activity, sends each call on
 * ble_plugin and prints the answers and the service UUIDs that the advertiser was given.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private FlutterHost host;

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FlutterHost(activity);
        BlePlugin.register(host);

        print("isAvailable", send("isAvailable", null));
        print("isOn", send("isOn", null));
        Answer open = send("open", null);
        // The user accepts the request to turn Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // 80 matches the request code of the enable request, so the plugin takes this as the
        // answer to the pending open.
        host.activityResult(80, Activity.RESULT_OK, null);
        print("open", open);
        print("blevbLampOnOff", send("blevbLampOnOff",
                Map.of("type", 1, "var1", 0x12345678, "var2", 2, "flag", true, "duration", 1000)));
        printAdvertised();
        print("blevbGetLibVersion", send("blevbGetLibVersion", null));
        print("startAdvertising", send("startAdvertising",
                Map.of("data", Arrays.asList("1234", "ABCD", "00FF"), "duration", 1000)));
        printAdvertised();
        print("stopAdvertising", send("stopAdvertising", null));
        print("launch", send("launch", Map.of("android_id", "app.ble")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The launch call started this view intent on the activity, and it carries the store URL
        // built from android_id.
        System.out.println("started: " + started.getAction() + " " + started.getData());
    }

    private Answer send(String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        host.send("ble_plugin", method, arguments, answer);
        return answer;
    }

    private static void print(String method, Answer answer) throws InterruptedException {
        // await waits up to two seconds; null, printed as "no answer", means the call was not
        // answered in that time.
        String first = answer.await();
        System.out.println(method + " -> " + (first == null ? "no answer" : first));
    }

    private static void printAdvertised() {
        System.out.println("advertised: " + shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getServiceUuids());
    }
}
