/*
 * Security provider registered as "HarmonyJSSE" version 1.0, set up in a privileged block through
 * JsseProviderSetup.
 */
package com.syrevel.gtracegoiot;

import java.security.AccessController;
import java.security.Provider;

public final class JsseProvider extends Provider {

    public JsseProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
        AccessController.doPrivileged(new JsseProviderSetup(this));
    }
}
