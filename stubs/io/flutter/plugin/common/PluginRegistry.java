// Stand-in for Flutter's PluginRegistry: Flutter's embedding is served by no registry here.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Intent;

/**
 * What a plugin is given when it registers: its activity, its messenger and a way to hear of
 * activity results.
 */
public interface PluginRegistry {

    /**
     * Flutter's Registrar also offers context(), publish() and other listener hooks; this stub has
     * only these three methods.
     */
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();

        Registrar addActivityResultListener(ActivityResultListener listener);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
