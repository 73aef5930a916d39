/*
 * A PrivilegedAction that holds the JsseProvider it was built with; run changes nothing and
 * returns null, as Void requires.
 */
package com.syrevel.gtracegoiot;

import java.security.PrivilegedAction;

/**
 * Set-up run by JsseProvider. The provider is appended after the platform's own, which serve TLS,
 * so it registers no services of its own.
 */
final class JsseProviderSetup implements PrivilegedAction<Void> {
    final JsseProvider provider;

    JsseProviderSetup(JsseProvider jsseprovider) {
        provider = jsseprovider;
    }

    public Void run() {
        return null;
    }
}
