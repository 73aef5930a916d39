/*
 * Maps the single-bit values 1, 2, 4 and 8 to Portuguese labels ending in a space. Any other
 * value, including a combination such as 3, has no entry.
 */
package com.syrevel.gtracegoiot;

import java.util.HashMap;

/**
 * Commanded secondary air status (mode 01 PID 12, SAE J1979).
 */
public class SecondaryAirStatusMap extends HashMap<Integer, String> {

    public SecondaryAirStatusMap() {
        put(1, "Antes do catalisador. ");
        put(2, "Depois do catalisador. ");
        put(4, "Ar externo ou desligado. ");
        put(8, "Bomba ligada para diagnóstico. ");
    }
}
