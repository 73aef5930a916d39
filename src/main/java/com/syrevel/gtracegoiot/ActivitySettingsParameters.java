package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The parameters screen: one labelled field per setting the app reads from its preferences and
 * only this screen writes. The values are saved when the screen is left; "Reconfigurar" opens the
 * messenger with OPTION RECONFIG, which makes MyService load them.
 */
public class ActivitySettingsParameters extends Activity {

	/**
	 * Key, label, type as the readers get it (I getInt, B getBoolean, S getString, D getString
	 * parsed as a number) and the readers' default.
	 */
	static final String[][] SETTINGS = {
		{"transm_time_ign_on", "Intervalo de transmissão, ignição ligada (ms)", "I", "180000"},
		{"transm_dist_ign_on", "Distância de transmissão, ignição ligada (m, 0 = não usa)", "I", "0"},
		{"transm_cour_ign_on", "Mudança de rumo, ignição ligada (graus, 0 = não usa)", "I", "30"},
		{"transm_time_ign_off", "Intervalo de transmissão, ignição desligada (ms)", "I", "1800000"},
		{"transm_dist_ign_off", "Distância de transmissão, ignição desligada (m, 0 = não usa)", "I", "0"},
		{"transm_cour_ign_off", "Mudança de rumo, ignição desligada (graus, 0 = não usa)", "I", "30"},
		{"panic_button_alert", "Pânico pelo botão liga/desliga", "B", "true"},
		{"panic_button_alert_cycles", "Pânico: ciclos do botão", "I", "3"},
		{"panic_headphone_alert", "Pânico pelo fone de ouvido", "B", "false"},
		{"panic_headphone_alert_cycles", "Pânico: ciclos do fone", "I", "0"},
		{"panic_alert_status", "Pânico: estado do alerta", "I", "0"},
		{"panic_alert_by_sms", "Pânico: alerta por SMS", "I", "2"},
		{"bt_dev1_name", "Bluetooth 1: nome", "S", ""},
		{"bt_dev1_pin", "Bluetooth 1: PIN", "S", ""},
		{"bt_dev1_proto", "Bluetooth 1: protocolo (OBD, AS, XIOBX)", "S", ""},
		{"bt_dev2_name", "Bluetooth 2: nome", "S", ""},
		{"bt_dev2_pin", "Bluetooth 2: PIN", "S", ""},
		{"bt_dev2_proto", "Bluetooth 2: protocolo (OBD, AS, XIOBX)", "S", ""},
		{"bt_dev3_name", "Bluetooth 3: nome", "S", ""},
		{"bt_dev3_pin", "Bluetooth 3: PIN", "S", ""},
		{"bt_dev3_proto", "Bluetooth 3: protocolo (OBD, AS, XIOBX)", "S", ""},
		{"bt_dev4_name", "Bluetooth 4: nome", "S", ""},
		{"bt_dev4_pin", "Bluetooth 4: PIN", "S", ""},
		{"bt_dev4_proto", "Bluetooth 4: protocolo (OBD, AS, XIOBX)", "S", ""},
		{"bt_dev5_name", "Bluetooth 5: nome", "S", ""},
		{"bt_dev5_pin", "Bluetooth 5: PIN", "S", ""},
		{"bt_dev5_proto", "Bluetooth 5: protocolo (OBD, AS, XIOBX)", "S", ""},
		{"bt_dev6_name", "Bluetooth 6: nome", "S", ""},
		{"bt_dev6_pin", "Bluetooth 6: PIN", "S", ""},
		{"bt_dev6_proto", "Bluetooth 6: protocolo (OBD, AS, XIOBX)", "S", ""},
		{"bt_dev7_name", "Bluetooth 7: nome", "S", ""},
		{"bt_dev7_pin", "Bluetooth 7: PIN", "S", ""},
		{"bt_dev7_proto", "Bluetooth 7: protocolo (OBD, AS, XIOBX)", "S", ""},
		{"ign_obd_voltage", "Tensão OBD de ignição ligada (V)", "D", "12.8"},
		{"max_speed", "Velocidade máxima (km/h)", "D", "110"},
		{"max_speed_beep", "Velocidade: alerta (0 = nenhum, 1-10 tom)", "I", "0"},
		{"max_speed_beep_volume", "Velocidade: volume do alerta", "I", "100"},
		{"max_speed_beep_times", "Velocidade: repetições do alerta", "I", "2"},
		{"max_speed_beep_duration", "Velocidade: intervalo do alerta (ms)", "I", "2500"},
		{"max_dir", "Tempo máximo dirigindo (min)", "D", "240"},
		{"max_dir_beep", "Direção: alerta (0 = nenhum, 1-10 tom)", "I", "0"},
		{"max_dir_beep_volume", "Direção: volume do alerta", "I", "100"},
		{"max_dir_beep_times", "Direção: repetições do alerta", "I", "2"},
		{"max_dir_beep_duration", "Direção: intervalo do alerta (ms)", "I", "2500"},
		{"max_stop", "Tempo máximo parado (min)", "D", "10"},
		{"max_stop_beep", "Parada: alerta (0 = nenhum, 1-10 tom)", "I", "0"},
		{"max_stop_beep_volume", "Parada: volume do alerta", "I", "100"},
		{"max_stop_beep_times", "Parada: repetições do alerta", "I", "2"},
		{"max_stop_beep_duration", "Parada: intervalo do alerta (ms)", "I", "2500"},
		{"max_rpm", "Rotação máxima (rpm)", "D", "4000"},
		{"max_rpm_beep", "Rotação: alerta (0 = nenhum, 1-10 tom)", "I", "0"},
		{"max_rpm_beep_volume", "Rotação: volume do alerta", "I", "100"},
		{"max_rpm_beep_times", "Rotação: repetições do alerta", "I", "2"},
		{"max_rpm_beep_duration", "Rotação: intervalo do alerta (ms)", "I", "2500"},
		{"max_bat1", "Bateria mínima (V)", "D", "11.0"},
		{"max_bat2", "Bateria máxima (V)", "D", "14.5"},
		{"max_bat_beep", "Bateria: alerta (0 = nenhum, 1-10 tom)", "I", "0"},
		{"max_bat_beep_volume", "Bateria: volume do alerta", "I", "100"},
		{"max_bat_beep_times", "Bateria: repetições do alerta", "I", "2"},
		{"max_bat_beep_duration", "Bateria: intervalo do alerta (ms)", "I", "2500"},
		{"max_temp", "Temperatura máxima (°C)", "D", "95"},
		{"max_temp_beep", "Temperatura: alerta (0 = nenhum, 1-10 tom)", "I", "0"},
		{"max_temp_beep_volume", "Temperatura: volume do alerta", "I", "100"},
		{"max_temp_beep_times", "Temperatura: repetições do alerta", "I", "2"},
		{"max_temp_beep_duration", "Temperatura: intervalo do alerta (ms)", "I", "2500"},
		{"output1_label", "Nome da saída 1", "S", ""},
		{"output2_label", "Nome da saída 2", "S", ""},
		{"output3_label", "Nome da saída 3", "S", ""},
		{"output4_label", "Nome da saída 4", "S", ""},
		{"sms_pwd", "Senha das saídas", "S", ""},
	};

	SharedPreferences prefs;
	/** The field of each setting, in the order of SETTINGS. */
	final View[] fields = new View[SETTINGS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_parameters);
		prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);

		LinearLayout list = (LinearLayout) findViewById(R.id.m_lnrParameters);
		for (int i = 0; i < SETTINGS.length; i++) {
			String[] setting = SETTINGS[i];
			if (setting[2].equals("B")) {
				CheckBox checkBox = new CheckBox(this);
				checkBox.setText(setting[1]);
				checkBox.setChecked(prefs.getBoolean(setting[0], Boolean.parseBoolean(setting[3])));
				fields[i] = checkBox;
			} else {
				TextView label = new TextView(this);
				label.setText(setting[1]);
				list.addView(label);
				EditText field = new EditText(this);
				if (setting[2].equals("I")) {
					field.setInputType(InputType.TYPE_CLASS_NUMBER);
					field.setText(String.valueOf(prefs.getInt(setting[0], Integer.parseInt(setting[3]))));
				} else {
					if (setting[2].equals("D"))
						field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					field.setText(prefs.getString(setting[0], setting[3]));
				}
				fields[i] = field;
			}
			list.addView(fields[i]);
		}
		findViewById(R.id.m_btnReconfig).setOnClickListener(new ReconfigClickListener(this));
	}

	/**
	 * Saves every field; an empty or malformed number keeps the value saved before.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < SETTINGS.length; i++) {
			String key = SETTINGS[i][0];
			if (fields[i] instanceof CheckBox) {
				editor.putBoolean(key, ((CheckBox) fields[i]).isChecked());
				continue;
			}
			String text = ((EditText) fields[i]).getText().toString().trim();
			try {
				if (SETTINGS[i][2].equals("I")) {
					editor.putInt(key, Integer.parseInt(text));
				} else {
					if (SETTINGS[i][2].equals("D"))
						Double.parseDouble(text);
					editor.putString(key, text);
				}
			} catch (NumberFormatException ex) {
			}
		}
		editor.commit();
	}
}
