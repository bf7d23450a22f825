/*
 * Turns method-channel calls from Dart into Bluetooth LE advertisements and answers each call
 * through its Result. Each device command gets a byte payload from Tool, cuts 26 bytes out of it
 * and packs them as thirteen 16-bit service UUIDs. scheduleAdvertising puts two packets into
 * pendingData, resets repeatCount and wakes AdvertiseThread. The thread then restarts advertising
 * every 200 ms for 20 steps, switching between the two packets. The advertising call's Result
 * waits in pendingResult until AdvertiseStateCallback reports the first start. The Bluetooth
 * enable request is answered separately through onActivityResult.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.alllink.encodelib.Tool;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.List;

public class BlePlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    /**
     * The Dart side must open a channel with this same name, or its calls never reach
     * onMethodCall.
     */
    private static final String CHANNEL = "ble_plugin";

    /**
     * A value of 20 means no burst is running. scheduleAdvertising resets it to 0 to start one.
     * It is only changed under lock, so a reset or stop is not lost to the thread's increment.
     */
    private volatile int repeatCount = 20;
    /**
     * Monitor for every write to repeatCount and for the wait/notify handshake between
     * scheduleAdvertising and AdvertiseThread.
     */
    private final Object lock = new Object();
    /**
     * Two packets for a burst. The thread reads slot repeatCount % 2, so steps go 0, 1, 0, 1. When
     * both slots hold the same data, one packet is repeated.
     */
    private AdvertiseData[] pendingData = new AdvertiseData[2];
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null until initAdvertiser runs while Bluetooth is on. scheduleAdvertising does nothing
     * while it is null.
     */
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseStateCallback advertiseCallback;
    /**
     * Replaced by each advertising call with that call's duration. The thread reads it at every
     * restart, so a new call changes the timeout of a burst that is already running.
     */
    private AdvertiseSettings advertiseSettings;
    /**
     * Result of the latest advertising command. The callback answers it once and clears it, and a
     * newer call overwrites an unanswered one.
     */
    private MethodChannel.Result pendingResult;
    private MethodChannel.Result enableResult;

    private Activity activity;

    private AdvertiseThread advertiseThread;

    /**
     * The default adapter is null on a device without Bluetooth. The advertiser is created here
     * only if Bluetooth is already on.
     */
    private BlePlugin(PluginRegistry.Registrar registrar) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        activity = registrar.activity();
        initAdvertiser();
        registrar.addActivityResultListener(this);
    }

    /**
     * One long-lived worker. pendingData is never reassigned, so the loop does not end; it
     * alternates between running burst steps and blocking in waitForSignal.
     */
    class AdvertiseThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (pendingData != null && pendingData.length > 0) {
                // A step runs only while a burst is active and the adapter is on. Otherwise the
                // thread sleeps on the lock instead of spinning.
                if (repeatCount < 20 && bluetoothAdapter.isEnabled()) {
                    // Stopping first lets the same callback start again, so each step rebroadcasts
                    // with the other slot's data.
                    advertiser.stopAdvertising(advertiseCallback);
                    // With repeatCount 0 the thread sends slot 0, with 1 it sends slot 1, and so
                    // on up to 19 (slot 1). That makes 20 packets over about 4 seconds.
                    advertiser.startAdvertising(advertiseSettings, pendingData[repeatCount % 2], advertiseCallback);
                    try {
                        Thread.sleep(200);
                        synchronized (lock) {
                            // The increment is taken under the lock so it cannot overwrite a reset
                            // to 0 or a stop to 20 made by onMethodCall meanwhile.
                            repeatCount++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After the twentieth step the last packet is stopped at once instead of
                    // running until its timeout.
                    if (repeatCount >= 20) advertiser.stopAdvertising(advertiseCallback);
                } else {
                    waitForSignal();
                }
            }
        }
    }

    /**
     * Uses the Registrar-based plugin API: one channel and one plugin instance per registration.
     */
    public static void register(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
        final BlePlugin plugin = new BlePlugin(registrar);
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Without an adapter only isAvailable can answer, since every other branch would
        // dereference bluetoothAdapter.
        if (bluetoothAdapter == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }
        AdvertiseData value;
        Intent intent;
        switch (call.method) {

            case "isAvailable":
                result.success(bluetoothAdapter != null);
                break;
            case "isOn":
                result.success(bluetoothAdapter.isEnabled());
                break;
            case "open":
                intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 80 is the value onActivityResult matches to find this request.
                activity.startActivityForResult(intent, 80);
                // Stored after the request is launched. The answer arrives later through
                // onActivityResult. It is kept apart from the advertising calls' result.
                enableResult = result;
                Log.i("BlePlugin","onMethodCall: startActivityForResult下一行");
                break;
            case "startAdvertising":
                // Called before anything else in the branch. If Bluetooth is off, the call is
                // already answered with an error here.
                setPendingResult(result);
                // setTimeout accepts only 0 to 180000 ms and throws outside that range. A missing
                // duration fails when the null Integer is unboxed.
                Integer duration = call.argument("duration");
                advertiseSettings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTimeout(duration) //milliseconds
                        .setConnectable(true)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .build();
                value = buildDataFromList(call);
                // Both slots get the same list-built packet, so the burst repeats it 20 times.
                scheduleAdvertising(value, value);
                break;
            case "blevbBinding":
                setPendingResult(result);
                // Tool returns the full byte payload, and newAdvertiseData keeps only bytes 5 to
                // 30. The casts throw if an argument is missing or has another type.
                value = newAdvertiseData(Tool.blevbBinding(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")
                ));
                // If the call also carries a "data" list, slot 0 gets the list's packet and slot 1
                // the Tool packet, so the burst alternates between them. Without a list, both
                // slots hold the Tool packet.
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbLampOnOff":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbLampOnOff(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbAidOnOff":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbAidOnOff(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbDimming":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbDimming(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3"),
                        (Integer) call.argument("var4")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbDimmingNight":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbDimmingNight(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbRgbAuto":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbRgbAuto(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbRgbSwitch":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbRgbSwitch(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3"),
                        (Integer) call.argument("var4"),
                        (Integer) call.argument("var5")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbFanSpeed":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbFanSpeed(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short) (((Integer) call.argument("var3")) & 0xFFFF),
                        (short) (((Integer) call.argument("var4")) & 0xFFFF)
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbVentilation":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbVentilation(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short) (((Integer) call.argument("var3")) & 0xFFFF)
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbFanMode":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbFanMode(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short) (((Integer) call.argument("var3")) & 0xFFFF)
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbWindDircOnOff":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbWindDircOnOff(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbWarmOnOff":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbWarmOnOff(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3"),
                        (Boolean) call.argument("flag")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbSwingOnOff":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbSwingOnOff(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbTemperature":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbTemperature(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (short) (((Integer) call.argument("var3")) & 0xFFFF),
                        (short) (((Integer) call.argument("var4")) & 0xFFFF)
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbTimingClose":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbTimingClose(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Integer) call.argument("var3")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbGenericOnOff":
                setPendingResult(result);
                value = newAdvertiseData(Tool.blevbGenericOnOff(
                        ((Integer) call.argument("type")).intValue(),
                        ((Integer) call.argument("var1")).longValue(),
                        (Integer) call.argument("var2"),
                        (Boolean) call.argument("flag")
                ));
                scheduleAdvertising(resolveAdvertiseData(call, value), value);
                break;
            case "blevbGetLibVersion":
                // Answered at once, with no advertising. It still requires an adapter because of
                // the check above.
                result.success(Tool.blevbGetLibVersion());
                break;
            case "stopAdvertising":
                // Ends a running burst before stopping the current packet, so the thread starts no
                // further step. Returns true whether or not an advertiser was ever created.
                synchronized (lock) {
                    // Set under the lock so an increment from the thread cannot undo it.
                    repeatCount = 20;
                }
                if (advertiser != null)
                    advertiser.stopAdvertising(advertiseCallback);
                result.success(true);
                break;

            case "launch":
                String appId = call.argument("android_id");
                // Without an android_id the store page opened is this app's own.
                if (appId == null) appId = activity.getPackageName();
                activity.startActivity(
                        new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId))
                );
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }


    /**
     * Returning false leaves the activity result visible to other registered listeners.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 80) {
            String s;
            if (resultCode == Activity.RESULT_OK) {
                // Answers the Result stored by the last "open" call. RESULT_OK means the user
                // allowed Bluetooth to be turned on.
                enableResult.success(true);
                s = "onActivityResult:蓝牙打开成功";
            } else {
                // Any other result code, including a cancelled dialog, is reported as error "81".
                enableResult.error("81", "未允许打开蓝牙", "");
                s = "onActivityResult: 未允许打开蓝牙:" + resultCode;
            }
            Log.e("BlePlugin", s);
        }
        return false;
    }

    private AdvertiseData newAdvertiseData(byte[] data) {
        // copyOfRange takes indices 5 to 30, which is 26 bytes. A shorter array is padded with
        // zero bytes, and an array shorter than 5 bytes throws.
        return buildDataFromBytes(Arrays.copyOfRange(data, 5, 31));
    }

    /**
     * Expects exactly 26 bytes. More bytes overflow byteHexes. Fewer leave null entries that
     * become "null" text and later fail UUID parsing.
     */
    private String[] toHexStrings(byte[] data) {
        // Thirteen four-digit strings, each built from two bytes.
        String[] results = new String[13];
        String[] byteHexes = new String[26];
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two hex digits. For 0xAB, 171 / 16 = 10 gives "A" and 171 % 16 =
            // 11 gives "B".
            byteHexes[i] = toHexDigit((data[i] & 0xFF) / 16) + toHexDigit((data[i] & 0xFF) % 16);
        }
        for (int i = 0; i < byteHexes.length; i += 2) {
            // Each pair is swapped. Bytes 0x12, 0x34 give "3412", so the first byte of the pair
            // becomes the low byte of the 16-bit value.
            results[i / 2] = byteHexes[i + 1] + byteHexes[i];
        }
        return results;
    }

    /**
     * Inputs come from / 16 and % 16 of 0 to 255, so they are 0 to 15. i - 9 maps 10 to 1, which
     * is "A", through 15 to 6, which is "F".
     */
    private String toHexDigit(int i) {
        if (i > 9)
            switch (i - 9) {
                case 1:
                    return "A";
                case 2:
                    return "B";
                case 3:
                    return "C";
                case 4:
                    return "D";
                case 5:
                    return "E";
                case 6:
                    return "F";
            }
        // Digits 0 to 9 are returned as their decimal text.
        return String.valueOf(i);
    }

    /**
     * getBluetoothLeAdvertiser gives nothing usable while Bluetooth is off, so everything is set
     * up only when it is on. The 2000 ms timeout is a default that the first advertising call
     * replaces.
     */
    private void initAdvertiser() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            advertiseCallback = new AdvertiseStateCallback();
            advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTimeout(2_000) //milliseconds
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
        }
    }

    private AdvertiseData buildDataFromBytes(byte[] bytes) {
        String[] uuids = toHexStrings(bytes);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (String uuid : uuids) {
            // Each four-digit value is placed into the Bluetooth base UUID as a 16-bit service
            // UUID. Thirteen of them carry the 26 payload bytes.
            builder.addServiceUuid(ParcelUuid.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }

    private void scheduleAdvertising(AdvertiseData slot0, AdvertiseData slot1) {
        // Without an advertiser Bluetooth has been off since the start, and setPendingResult has
        // answered the call. A thread started now would fail on the null advertiser once it is on.
        if (advertiser == null) return;
        pendingData[0] = slot0;
        pendingData[1] = slot1;
        // At most one worker: a new thread is made only if none exists or the last one has ended.
        if (advertiseThread == null || !advertiseThread.isAlive()) {
            advertiseThread = new AdvertiseThread();
            advertiseThread.start();
        }
        synchronized (lock) {
            // Restarts the burst at step 0 and slot 0, even if a previous burst is midway.
            repeatCount = 0;
        }
        // Wakes the thread if it is blocked in waitForSignal. A thread that is already stepping
        // picks up the reset count on its next check.
        notifyWaiter();
    }

    private AdvertiseData buildDataFromList(MethodCall call) {
        // Each entry must be the 16-bit hex part of a UUID. A call without "data" fails at
        // data.size().
        List<String> data = call.argument("data");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (int i = 0; i < data.size(); i++) {
            builder.addServiceUuid(ParcelUuid.fromString("0000" + data.get(i) + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }

    /**
     * Blocks the advertising thread until notifyWaiter runs. The loop's condition is checked again
     * under the lock, so a signal sent after the loop's check is not missed. After an interrupt, the
     * loop rechecks the count and may wait again.
     */
    private void waitForSignal() {
        synchronized (lock) {
            try {
                if (repeatCount >= 20 || !bluetoothAdapter.isEnabled()) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * notify wakes one waiter, and AdvertiseThread is the only code that waits on this lock.
     */
    private void notifyWaiter() {
        synchronized (lock) {
            lock.notify();
        }
    }


    /**
     * Must run before scheduleAdvertising in each advertising branch, because it may create the
     * advertiser that scheduleAdvertising checks.
     */
    private void setPendingResult(MethodChannel.Result result) {
        // initAdvertiser does nothing while Bluetooth is off, so a plugin created with Bluetooth
        // disabled picks up the advertiser here once it is on.
        if (advertiser == null) initAdvertiser();
        // The thread does not advertise while Bluetooth is off, so such a call is answered here.
        if (!bluetoothAdapter.isEnabled()) result.error("bluetooth_off", "bluetooth is off", null);
        else pendingResult = result;
    }

    /**
     * Shared by every restart in a burst, so its methods run once per step.
     */
    class AdvertiseStateCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // Only the first step of a burst answers; the result is cleared for the later steps.
            if (pendingResult != null)
                pendingResult.error(String.valueOf(errorCode), "advertising failed to start", null);
            pendingResult = null;
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            // Answers true when the first step starts. Later steps find pendingResult already
            // null.
            if (pendingResult != null)
                pendingResult.success(true);
            pendingResult = null;
        }
    }

    /**
     * Also replaces the shared advertiseSettings with this call's duration, under the same 0 to
     * 180000 ms limit.
     */
    private AdvertiseData resolveAdvertiseData(MethodCall call, AdvertiseData defaultData) {
        Integer duration = call.argument("duration");
        advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(duration) //milliseconds
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // A "data" list in the call takes priority over the Tool-built packet for slot 0.
        return call.argument("data") != null ? buildDataFromList(call) : defaultData;
    }


}
