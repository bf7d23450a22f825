/*
 * Drives the plugin the way Dart would, through the stub FlutterHost, against Robolectric's shadow
 * Bluetooth adapter and LE advertiser. It checks both the channel answers and the service UUIDs
 * handed to the advertiser. Each test gets a fresh activity and host from setUp and must call
 * BlePlugin.register before send, because send looks up the handler that registration stored.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.content.Intent;
import android.os.ParcelUuid;

import com.alllink.encodelib.Tool;

import io.flutter.host.FlutterHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {

    private static final Map<String, Object> LAMP_ON =
            Map.of("type", 1, "var1", 0x12345678, "var2", 2, "flag", true, "duration", 1000);
    /**
     * These are the UUIDs LAMP_ON must produce. The stub Tool encodes it to 31 bytes whose bytes 5
     * to 14 are 02 01 12 34 56 78 00 02 01 00, with the rest zero. Bytes 5 to 30, taken in pairs
     * with the second byte first, give these 13 16-bit UUIDs; for example, bytes 7 and 8 (12 34)
     * give 3412.
     */
    private static final List<String> LAMP_ON_UUIDS = uuids("0102", "3412", "7856", "0200", "0001",
            "0000", "0000", "0000", "0000", "0000", "0000", "0000", "0000");

    private Activity activity;
    private FlutterHost host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FlutterHost(activity);
    }

    private Answer send(String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        host.send("ble_plugin", method, arguments, answer);
        return answer;
    }

    private ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    private List<String> advertised() {
        List<String> result = new ArrayList<>();
        // The data is null before anything has been advertised; an empty list lets the within
        // conditions simply compare unequal.
        if (advertiser().getLastAdvertisingData() == null) return result;
        for (ParcelUuid uuid : advertiser().getLastAdvertisingData().getServiceUuids()) {
            result.add(uuid.toString());
        }
        return result;
    }

    private static List<String> uuids(String... shortUuids) {
        List<String> result = new ArrayList<>();
        // Expands a 16-bit UUID into the Bluetooth base UUID as ParcelUuid.toString prints it, in
        // lower case; for example, ABCD becomes 0000abcd-0000-1000-8000-00805f9b34fb.
        for (String uuid : shortUuids) result.add("0000" + uuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
        return result;
    }

    private void registerEnabled() {
        adapter().setEnabled(true);
        BlePlugin.register(host);
    }

    @Test
    public void availabilityFollowsTheAdapter() throws InterruptedException {
        BlePlugin.register(host);
        // This answers true with the adapter still off, so isAvailable reports that an adapter
        // exists, while isOn follows setEnabled.
        assertEquals("success true", send("isAvailable", null).await());
        assertEquals("success false", send("isOn", null).await());
        adapter().setEnabled(true);
        assertEquals("success true", send("isOn", null).await());
    }

    @Test
    public void deviceWithoutBluetoothAnswersUnavailable() throws InterruptedException {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BlePlugin.register(host);
        assertEquals("success false", send("isAvailable", null).await());
        // Without an adapter, isOn is not answered false but as an error with code
        // bluetooth_unavailable.
        assertTrue(send("isOn", null).await().startsWith("error bluetooth_unavailable"));
    }

    @Test
    public void openAsksToEnableAndAnswersTheUsersChoice() throws InterruptedException {
        BlePlugin.register(host);
        Answer accepted = send("open", null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request uses request code 80, which activityResult must pass back for the
        // plugin to answer the open.
        assertEquals(80, request.requestCode);
        host.activityResult(80, Activity.RESULT_OK, null);
        assertEquals("success true", accepted.await());

        Answer refused = send("open", null);
        host.activityResult(80, Activity.RESULT_CANCELED, null);
        // A refusal becomes an error whose code is 81.
        assertTrue(refused.await().startsWith("error 81"));

        adapter().setEnabled(true);
        // With an open still pending, an advertising call is answered normally, and the later
        // result still answers the pending open.
        Answer pending = send("open", null);
        assertEquals("success true", send("blevbLampOnOff", LAMP_ON).await());
        host.activityResult(80, Activity.RESULT_OK, null);
        assertEquals("success true", pending.await());
    }

    @Test
    public void encodedCommandIsAdvertisedAndAlternatesWithAList() throws InterruptedException {
        registerEnabled();
        send("blevbLampOnOff", LAMP_ON);
        assertTrue(Answer.within(2_000, () -> LAMP_ON_UUIDS.equals(advertised())));

        Map<String, Object> withList = new HashMap<>(LAMP_ON);
        withList.put("data", Arrays.asList("1234", "ABCD"));
        send("blevbLampOnOff", withList);
        // Adding a data list makes the advertiser switch between the list's UUIDs and the encoded
        // packet; the test needs to see list, packet, list in a row.
        List<List<String>> alternation = Arrays.asList(uuids("1234", "ABCD"), LAMP_ON_UUIDS, uuids("1234", "ABCD"));
        List<List<String>> changes = new ArrayList<>();
        assertTrue(Answer.within(2_000, () -> {
            // changes keeps each distinct advertised set in the order seen and skips a repeat of
            // the last one, so [packet, list, packet, list] holds the alternation at index 1.
            if (changes.isEmpty() || !changes.get(changes.size() - 1).equals(advertised())) changes.add(advertised());
            return Collections.indexOfSubList(changes, alternation) >= 0;
        }));
    }

    @Test
    public void startAdvertisingAdvertisesTheList() throws InterruptedException {
        registerEnabled();
        send("startAdvertising", Map.of("data", Arrays.asList("1234", "00FF"), "duration", 1000));
        assertTrue(Answer.within(2_000, () -> uuids("1234", "00FF").equals(advertised())));
    }

    @Test
    public void libVersionComesFromTheEncodeLibrary() throws InterruptedException {
        BlePlugin.register(host);
        assertEquals("success " + Tool.blevbGetLibVersion(), send("blevbGetLibVersion", null).await());
    }

    @Test
    public void launchOpensTheStorePage() throws InterruptedException {
        BlePlugin.register(host);
        assertEquals("success null", send("launch", Map.of("android_id", "com.example.lamp")).await());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.lamp", intent.getDataString());

        // Null arguments leave android_id absent, so the URL falls back to the activity's own
        // package name.
        send("launch", null).await();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws InterruptedException {
        BlePlugin.register(host);
        assertEquals("notImplemented", send("blevbUnknown", null).await());
    }

    @Test
    public void burstEndsWithTheAdvertiserStopped() throws InterruptedException {
        registerEnabled();
        send("blevbLampOnOff", LAMP_ON);
        // The request count is 1 while advertising is started and 0 after it stops; with no
        // stopAdvertising call, the burst must end by itself within six seconds.
        assertTrue(Answer.within(2_000, () -> advertiser().getAdvertisementRequestCount() == 1));
        assertTrue(Answer.within(6_000, () -> advertiser().getAdvertisementRequestCount() == 0));
    }

    @Test
    public void advertisingCallsAreAnsweredOnce() throws InterruptedException {
        BlePlugin.register(host);
        // With the adapter off, the call is answered with error code bluetooth_off.
        assertTrue(send("blevbLampOnOff", LAMP_ON).await().startsWith("error bluetooth_off"));
        adapter().setEnabled(true);
        Answer lamp = send("blevbLampOnOff", LAMP_ON);
        assertEquals("success true", lamp.await());
        Answer list = send("startAdvertising", Map.of("data", Arrays.asList("1234"), "duration", 1000));
        assertEquals("success true", list.await());
        // For one more second neither call may get a second answer, since a later advertise
        // callback answering either again would push the total past 2.
        assertFalse(Answer.within(1_000, () -> lamp.answers.size() + list.answers.size() > 2));
    }

    @Test
    public void listTooLargeForAPacketIsAnsweredWithAnError() throws InterruptedException {
        registerEnabled();
        // Fifteen 16-bit UUIDs take at least 2 + 15 × 2 = 32 bytes, over the 31 an advertising
        // packet holds, so starting fails and the error code is ADVERTISE_FAILED_DATA_TOO_LARGE.
        List<String> data = Collections.nCopies(15, "1234");
        assertTrue(send("startAdvertising", Map.of("data", data, "duration", 1000)).await()
                .startsWith("error " + AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE + " "));
    }

    @Test
    public void stopAdvertisingEndsTheBurst() throws InterruptedException {
        registerEnabled();
        assertEquals("success true", send("blevbLampOnOff", LAMP_ON).await());
        assertEquals("success true", send("stopAdvertising", null).await());
        // The count must reach 0 within a second and then stay 0 for one more second, so nothing
        // restarts advertising after the stop.
        assertTrue(Answer.within(1_000, () -> advertiser().getAdvertisementRequestCount() == 0));
        assertFalse(Answer.within(1_000, () -> advertiser().getAdvertisementRequestCount() != 0));
    }
}
