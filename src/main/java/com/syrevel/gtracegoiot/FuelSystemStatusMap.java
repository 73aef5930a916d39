/*
 * Maps single-bit status values to their names; a value with several bits set has no entry of its
 * own, so get(3) returns null while get(2) gives the closed-loop text.
 */
package com.syrevel.gtracegoiot;

import java.util.HashMap;

/**
 * Fuel system status (mode 01 PID 03, SAE J1979), one bit per state. Each name ends in ". "
 * because the two systems' names are joined.
 */
public class FuelSystemStatusMap extends HashMap<Integer, String> {

    public FuelSystemStatusMap() {
        put(1, "Malha aberta, motor frio. ");
        put(2, "Malha fechada, pela sonda lambda. ");
        put(4, "Malha aberta por carga ou desaceleração. ");
        put(8, "Malha aberta por falha no sistema. ");
        put(16, "Malha fechada, falha na sonda lambda. ");
    }
}
