// Stand-in for Flutter's BinaryMessenger: Flutter's embedding is served by no registry here.
package io.flutter.plugin.common;

/**
 * Takes the handler of a channel by the channel's name. The host stand-in hands each call on that
 * channel to it.
 */
public interface BinaryMessenger {

    /**
     * Flutter's BinaryMessenger has no such method; it takes a BinaryMessageHandler through
     * setMessageHandler.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
