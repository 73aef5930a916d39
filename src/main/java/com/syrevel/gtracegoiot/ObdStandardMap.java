/*
 * Maps the numeric OBD standard code reported by the vehicle to a Portuguese display label. The
 * constructor fills every entry, so get returns null for any code not put here.
 */
package com.syrevel.gtracegoiot;

import java.util.HashMap;

/**
 * OBD standards the vehicle conforms to (mode 01 PID 1C, SAE J1979). Reserved codes have no
 * entry.
 */
public class ObdStandardMap extends HashMap<Integer, String> {

    public ObdStandardMap() {
        put(1, "OBD-II (CARB)");
        put(2, "OBD (EPA)");
        put(3, "OBD e OBD-II");
        put(4, "OBD-I");
        put(5, "Não compatível com OBD");
        put(6, "EOBD (Europa)");
        put(7, "EOBD e OBD-II");
        put(8, "EOBD e OBD");
        put(9, "EOBD, OBD e OBD-II");
        put(10, "JOBD (Japão)");
        put(11, "JOBD e OBD-II");
        put(12, "JOBD e EOBD");
        put(13, "JOBD, EOBD e OBD-II");
        // The numbering has gaps, such as 14 to 16 and 22, and get on those codes returns null.
        put(17, "EMD (motores diesel)");
        put(18, "EMD+");
        put(19, "HD OBD-C (pesados)");
        put(20, "HD OBD (pesados)");
        put(21, "WWH OBD");
        put(23, "HD EOBD-I");
        put(24, "HD EOBD-I N");
        put(25, "HD EOBD-II");
        put(26, "HD EOBD-II N");
        put(28, "OBDBr-1 (Brasil)");
        put(29, "OBDBr-2 (Brasil)");
        put(30, "KOBD (Coreia)");
        put(31, "IOBD I (Índia)");
        put(32, "IOBD II (Índia)");
        put(33, "HD EOBD-IV");
        // Codes 251 through 255 inclusive all receive the same label, so get(253) gives the same
        // text as get(251).
        for (int code = 251; code <= 255; code++) {
            put(code, "Não disponível");
        }
    }
}
