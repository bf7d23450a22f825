/*
 * Collects every answer a channel call gets, each as text such as "success true" or "error 81 …",
 * in a copy-on-write list so answers added from a callback can be read while a test polls. await
 * and within do the waiting.
 */
package app.ble;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records every answer to one call on the channel.
 */
class Answer implements MethodChannel.Result {

    /**
     * Every answer is kept, not just the first, so a test can check that a call was answered only
     * once.
     */
    final List<String> answers = new CopyOnWriteArrayList<>();

    @Override
    public void success(Object result) {
        answers.add("success " + result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answers.add("error " + errorCode + " " + errorMessage);
    }

    @Override
    public void notImplemented() {
        answers.add("notImplemented");
    }

    /**
     * The first answer, waiting up to two seconds for it; null when none came.
     */
    String await() throws InterruptedException {
        within(2_000, () -> !answers.isEmpty());
        return answers.isEmpty() ? null : answers.get(0);
    }

    /**
     * Idles the main looper, where the advertiser's callbacks arrive, until the condition holds or
     * the time is up, and tells whether it holds.
     */
    static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idle runs the tasks posted to the main looper, so callbacks posted there get to
            // answer before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This is checked once more after the loop, so the result reflects the last idle.
        return condition.getAsBoolean();
    }
}
