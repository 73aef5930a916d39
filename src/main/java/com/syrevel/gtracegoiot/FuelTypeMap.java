/*
 * Fills codes 0 to 23, where each array's order sets the code: fuels gives 1-8, biFuels 9-16 and
 * hybrids 17-22, and 23 is added last; any higher code gets null.
 */
package com.syrevel.gtracegoiot;

import java.util.HashMap;

/**
 * Fuel type (mode 01 PID 51, SAE J1979).
 */
public class FuelTypeMap extends HashMap<Integer, String> {

    public FuelTypeMap() {
        String[] fuels = {"Gasolina", "Metanol", "Etanol", "Diesel", "GLP", "GNV", "Propano", "Elétrico"};
        put(0, "Não disponível");
        // The key is 1 + index, so Diesel at index 3 is code 4.
        for (int i = 0; i < fuels.length; i++) {
            put(1 + i, fuels[i]);
        }
        String[] biFuels = {"gasolina", "metanol", "etanol", "GLP", "GNV", "propano", "elétrico", "elétrico e combustão"};
        for (int i = 0; i < biFuels.length; i++) {
            put(9 + i, "Bicombustível: " + biFuels[i]);
        }
        String[] hybrids = {"gasolina", "etanol", "diesel", "elétrico", "elétrico e combustão", "regenerativo"};
        for (int i = 0; i < hybrids.length; i++) {
            put(17 + i, "Híbrido " + hybrids[i]);
        }
        put(23, "Bicombustível: diesel");
    }
}
