// Stand-in for the Flutter host (engine and embedding): Flutter is served by no registry here.
package io.flutter.host;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for plugins registered over one activity: it keeps each channel's handler,
 * hands calls to it and hands activity results to every listener.
 */
public class FlutterHost implements PluginRegistry.Registrar, BinaryMessenger {

    private final Activity activity;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    public FlutterHost(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity activity() {
        return activity;
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Hands a call to the handler of the channel. An exception thrown by the handler is answered
     * as an error, as Flutter's engine does.
     */
    public void send(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        try {
            handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // Flutter replies with getMessage and the stack trace as details; this stub sends
            // toString and null.
            result.error("error", e.toString(), null);
        }
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Every listener hears each result here and its return value is ignored; Flutter stops at
        // the first listener that returns true.
        for (PluginRegistry.ActivityResultListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
