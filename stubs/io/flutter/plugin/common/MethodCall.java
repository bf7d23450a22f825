// Stand-in for Flutter's MethodCall: Flutter's embedding is served by no registry here.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A call on a method channel: the method's name and its arguments map.
 */
public class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Reads one argument from the arguments map, or null when it is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        // Flutter's MethodCall also reads arguments held as a JSONObject; here only a Map works,
        // and anything else fails the cast.
        return (T) ((Map<String, Object>) arguments).get(key);
    }
}
