/*
 * Builds a fixed Portuguese lookup from trouble code to description, once, in the constructor;
 * afterwards it is only read through the HashMap methods. Whole ranges are filled by sensor,
 * oxygenSensor and the cylinder loop, all of which make their keys through code. Every key is
 * therefore upper case with four decimal digits, and a lookup in any other form, such as lower
 * case, gets null. A later put with the same key replaces the earlier text, so overlapping ranges
 * keep the last one.
 */
package com.syrevel.gtracegoiot;

import java.util.HashMap;

/**
 * Descriptions of the common generic trouble codes (SAE J2012), keyed by the code as
 * parseResponse writes it, e.g. "P0133".
 */
public class DtcDescriptionMap extends HashMap<String, String> {

    public DtcDescriptionMap() {
        sensor(100, "do sensor de fluxo de massa de ar (MAF)");
        sensor(105, "do sensor de pressão do coletor (MAP)");
        sensor(110, "do sensor de temperatura do ar de admissão");
        sensor(115, "do sensor de temperatura do líquido de arrefecimento");
        sensor(120, "do sensor de posição da borboleta");
        sensor(190, "do sensor de pressão da linha de combustível");
        put("P0125", "Temperatura do líquido insuficiente para malha fechada");
        put("P0128", "Termostato abaixo da temperatura de regulagem");
        // The four starts are six apart, so the runs P0130-P0135, P0136-P0141, P0150-P0155 and
        // P0156-P0161 never overlap.
        oxygenSensor(130, "banco 1 sensor 1");
        oxygenSensor(136, "banco 1 sensor 2");
        oxygenSensor(150, "banco 2 sensor 1");
        oxygenSensor(156, "banco 2 sensor 2");
        put("P0171", "Mistura pobre (banco 1)");
        put("P0172", "Mistura rica (banco 1)");
        put("P0174", "Mistura pobre (banco 2)");
        put("P0175", "Mistura rica (banco 2)");
        put("P0300", "Falha de combustão aleatória ou em vários cilindros");
        // Fills P0301 to P0312 for misfires and P0201 to P0212 for injector circuits; %02d pads,
        // so cylinder 3 gives P0303.
        for (int cylinder = 1; cylinder <= 12; cylinder++) {
            put(String.format("P03%02d", cylinder), "Falha de combustão no cilindro " + cylinder);
            put(String.format("P02%02d", cylinder), "Circuito do injetor do cilindro " + cylinder);
        }
        put("P0325", "Circuito do sensor de detonação (banco 1)");
        put("P0335", "Circuito do sensor de posição do virabrequim");
        put("P0340", "Circuito do sensor de posição do comando de válvulas");
        put("P0401", "Fluxo insuficiente da recirculação de gases (EGR)");
        put("P0420", "Eficiência do catalisador abaixo do limite (banco 1)");
        put("P0430", "Eficiência do catalisador abaixo do limite (banco 2)");
        put("P0442", "Pequeno vazamento no sistema de emissões evaporativas");
        put("P0455", "Grande vazamento no sistema de emissões evaporativas");
        put("P0500", "Sensor de velocidade do veículo");
        put("P0505", "Sistema de controle da marcha lenta");
        put("P0562", "Tensão do sistema baixa");
        put("P0563", "Tensão do sistema alta");
        put("P0700", "Falha no sistema de controle da transmissão");
        put("U0100", "Perda de comunicação com o módulo do motor (ECM/PCM)");
        put("U0101", "Perda de comunicação com o módulo da transmissão (TCM)");
        put("U0121", "Perda de comunicação com o módulo do ABS");
        put("U0140", "Perda de comunicação com o módulo da carroceria (BCM)");
        put("U0155", "Perda de comunicação com o painel de instrumentos");
    }

    // Four codes from first: circuit, range/performance, low and high input
    private void sensor(int first, String name) {
        // sensor(110, ...) writes P0110, P0111, P0112 and P0113.
        put(code(first), "Circuito " + name);
        put(code(first + 1), "Faixa/desempenho " + name);
        put(code(first + 2), "Sinal baixo " + name);
        put(code(first + 3), "Sinal alto " + name);
    }

    // Six codes from first for one oxygen sensor; the numbers are decimal (P0139, then P0140)
    private void oxygenSensor(int first, String sensor) {
        // Array order sets the offset: first + 0 is the circuit and first + 5 the heater, so
        // oxygenSensor(130, ...) ends at P0135.
        String[] faults = {"Circuito", "Tensão baixa", "Tensão alta", "Resposta lenta", "Sem atividade", "Aquecedor"};
        for (int i = 0; i < faults.length; i++) {
            put(code(first + i), faults[i] + " da sonda lambda " + sensor);
        }
    }

    /**
     * Pads to four digits after P: 133 gives P0133.
     */
    private static String code(int number) {
        return String.format("P%04d", number);
    }
}
