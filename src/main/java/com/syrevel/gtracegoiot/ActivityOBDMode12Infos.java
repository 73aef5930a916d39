/*
 * Shows live OBD-II mode 01 readings for the vehicle, taking every value from the static
 * VehicleState: the VIN, the time of the last command, and one formatted value per PID. onCreate
 * inflates the layout, builds the first item list, binds it to a PidListAdapter and hands a
 * DelayedStartTask to a DelayedPoster. updateView repeats the list build and swaps the new items
 * into the same adapter, so the ListView is never re-bound. When VehicleState.queryingPids is set,
 * PIDs that VehicleState reports as unsupported are dropped from the list. The screen is kept on
 * between onResume and onPause, and onDestroy cancels work still pending on the poster.
 */
package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/*
 * Activity que exibe os valores dos PIDs do Modo 01.
 */
public class ActivityOBDMode12Infos extends Activity {

	int requestCodeA = 0;
	int requestCodeB = 0;
	int requestCodeC = 0;
	int requestCodeD = 0;

	/**
	 * View references looked up in onCreate after setContentView; they stay null until then, so
	 * updateView must not run before onCreate.
	 */
	TextView dtUpdateLabel = null;
	TextView vinLabel = null;
	ListView obdDataList = null;
	/**
	 * A single adapter is created in onCreate and reused; each refresh replaces its items instead
	 * of creating a new adapter.
	 */
	PidListAdapter adapter = null;
	/**
	 * Created in onCreate with this activity; its pending work is cancelled in onDestroy.
	 */
	DelayedPoster poster = null;

	/**
	 * True only while updateView is running; the finally block resets it even if a view call
	 * throws.
	 */
	boolean updating = false;
	/**
	 * Set once buildPidItems has removed unsupported PIDs; nothing in this class sets it back to
	 * false.
	 */
	boolean filtered = false;

	/**
	 * Pushes the current VehicleState snapshot into the screen: VIN label, update time, then a
	 * freshly built PID list.
	 */
	final void updateView() {
		try {
			// Pattern gives a two-digit day, two-digit month, four-digit year and a 24-hour clock
			// to the second, in the default locale and time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			updating = true;
			if (vinLabel != null) {
				// atualizar label com o VIN
				vinLabel.setText("CHASSI (VIN): " + VehicleState.vehicleIdNumber);
			}
			// A value of zero or less means no command time is known yet; the date label then
			// keeps whatever text it already shows.
			if (VehicleState.lastCommandTime > 0L) {
				// atualizar a data/hora de atualização
				Date upTime = new Date(VehicleState.lastCommandTime);
				String dt = sdf.format(upTime);
				dtUpdateLabel.setText("Data de atualização: " + dt);
			}
			// atualizar o ListView com os valores dos PIDs
			List<ObdPidItem> lst = buildPidItems();
			// Replaces the adapter's contents with the new list, then notifies the ListView so it
			// redraws the rows; without the notify call the list would keep showing old values.
			adapter.setItems(lst);
			adapter.notifyDataSetChanged();
		} finally {
			updating = false;
		}
	}

	/**
	 * Builds a new list on every call, so each value reflects VehicleState at that moment. Every
	 * entry is PID, label, VehicleState.formatPidValue(0x01, pid) and supported=true. The table
	 * covers 0x01 to 0x63 but skips 0x20, 0x40 and 0x60, which in OBD-II mode 01 are the requests
	 * for supported-PID bitmaps rather than readings.
	 */
	private List<ObdPidItem> buildPidItems () {
		// Arrays.asList returns a fixed-size list whose remove throws
		// UnsupportedOperationException; copying it into an ArrayList is what lets the filter
		// below delete entries.
		List<ObdPidItem> items = new ArrayList<ObdPidItem>(Arrays.asList(
				// Modo 01
				new ObdPidItem(0x01, "Códigos de diagnóstico", VehicleState.formatPidValue(0x01, 0x01), true),
				new ObdPidItem(0x02, "DTC congelado", VehicleState.formatPidValue(0x01, 0x02), true),
				new ObdPidItem(0x03, "Sistema de combustível", VehicleState.formatPidValue(0x01, 0x03), true),
				new ObdPidItem(0x04, "Carga do motor", VehicleState.formatPidValue(0x01, 0x04), true),
				new ObdPidItem(0x05, "Temperatura da água", VehicleState.formatPidValue(0x01, 0x05), true),
				new ObdPidItem(0x06, "Ajuste de combustível de curto prazo B1", VehicleState.formatPidValue(0x01, 0x06), true),
				new ObdPidItem(0x07, "Ajuste de combustível de longo prazo B1", VehicleState.formatPidValue(0x01, 0x07), true),
				new ObdPidItem(0x08, "Ajuste de combustível de curto prazo B2", VehicleState.formatPidValue(0x01, 0x08), true),
				new ObdPidItem(0x09, "Ajuste de combustível de longo prazo B2", VehicleState.formatPidValue(0x01, 0x09), true),
				new ObdPidItem(0x0A, "Pressão do combustível", VehicleState.formatPidValue(0x01, 0x0A), true),
				new ObdPidItem(0x0B, "Pressão do coletor de admissão", VehicleState.formatPidValue(0x01, 0x0B), true),
				new ObdPidItem(0x0C, "Rotação do motor", VehicleState.formatPidValue(0x01, 0x0C), true),
				new ObdPidItem(0x0D, "Velocidade", VehicleState.formatPidValue(0x01, 0x0D), true),
				new ObdPidItem(0x0E, "Avanço de ignição", VehicleState.formatPidValue(0x01, 0x0E), true),
				new ObdPidItem(0x0F, "Temperatura do ar de admissão", VehicleState.formatPidValue(0x01, 0x0F), true),
				new ObdPidItem(0x10, "Massa de ar", VehicleState.formatPidValue(0x01, 0x10), true),
				new ObdPidItem(0x11, "Posição do acelerador", VehicleState.formatPidValue(0x01, 0x11), true),
				new ObdPidItem(0x12, "Status do controlador secundário de ar", VehicleState.formatPidValue(0x01, 0x12), true),
				new ObdPidItem(0x13, "Sensores de oxigênio", VehicleState.formatPidValue(0x01, 0x13), true),
				new ObdPidItem(0x14, "Tensão do sensor 1 de oxigênio do banco 1", VehicleState.formatPidValue(0x01, 0x14), true),
				new ObdPidItem(0x15, "Tensão do sensor 2 de oxigênio do banco 1", VehicleState.formatPidValue(0x01, 0x15), true),
				new ObdPidItem(0x16, "Tensão do sensor 3 de oxigênio do banco 1", VehicleState.formatPidValue(0x01, 0x16), true),
				new ObdPidItem(0x17, "Tensão do sensor 4 de oxigênio do banco 1", VehicleState.formatPidValue(0x01, 0x17), true),
				new ObdPidItem(0x18, "Tensão do sensor 1 de oxigênio do banco 2", VehicleState.formatPidValue(0x01, 0x18), true),
				new ObdPidItem(0x19, "Tensão do sensor 2 de oxigênio do banco 2", VehicleState.formatPidValue(0x01, 0x19), true),
				new ObdPidItem(0x1A, "Tensão do sensor 3 de oxigênio do banco 2", VehicleState.formatPidValue(0x01, 0x1A), true),
				new ObdPidItem(0x1B, "Tensão do sensor 4 de oxigênio do banco 2", VehicleState.formatPidValue(0x01, 0x1B), true),
				new ObdPidItem(0x1C, "Padrão OBD", VehicleState.formatPidValue(0x01, 0x1C), true),
				new ObdPidItem(0x1D, "Sensores de oxigênio alternativo", VehicleState.formatPidValue(0x01, 0x1D), true),
				new ObdPidItem(0x1E, "Status de entrada auxiliar", VehicleState.formatPidValue(0x01, 0x1E), true),
				new ObdPidItem(0x1F, "Funcionamento do motor", VehicleState.formatPidValue(0x01, 0x1F), true),
				new ObdPidItem(0x21, "Distância LIM", VehicleState.formatPidValue(0x01, 0x21), true),
				new ObdPidItem(0x22, "Pressão de combustível (força de aspiração)", VehicleState.formatPidValue(0x01, 0x22), true),
				new ObdPidItem(0x23, "Pressão de combustível (injeção direta)", VehicleState.formatPidValue(0x01, 0x23), true),
				new ObdPidItem(0x24, "O2S1 - Tensão da sonda lambda 1 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x24), true),
				new ObdPidItem(0x25, "O2S2 - Tensão da sonda lambda 2 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x25), true),
				new ObdPidItem(0x26, "O2S3 - Tensão da sonda lambda 3 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x26), true),
				new ObdPidItem(0x27, "O2S4 - Tensão da sonda lambda 4 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x27), true),
				new ObdPidItem(0x28, "O2S5 - Tensão da sonda lambda 5 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x28), true),
				new ObdPidItem(0x29, "O2S6 - Tensão da sonda lambda 6 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x29), true),
				new ObdPidItem(0x2A, "O2S7 - Tensão da sonda lambda 7 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x2A), true),
				new ObdPidItem(0x2B, "O2S8 - Tensão da sonda lambda 8 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x2B), true),
				new ObdPidItem(0x2C, "Controlador\u00a0EGR", VehicleState.formatPidValue(0x01, 0x2C), true),
				new ObdPidItem(0x2D, "Erro de EGR", VehicleState.formatPidValue(0x01, 0x2D), true),
				new ObdPidItem(0x2E, "Expurgo por evaporação comandada", VehicleState.formatPidValue(0x01, 0x2E), true),
				new ObdPidItem(0x2F, "Nível de combustível", VehicleState.formatPidValue(0x01, 0x2F), true),
				new ObdPidItem(0x30, "Reinicios após DTCs apagados", VehicleState.formatPidValue(0x01, 0x30), true),
				new ObdPidItem(0x31, "Distância após DTCs apagados", VehicleState.formatPidValue(0x01, 0x31), true),
				new ObdPidItem(0x32, "Pressão do vapor no sistema de evaporação", VehicleState.formatPidValue(0x01, 0x32), true),
				new ObdPidItem(0x33, "Pressão barométrica", VehicleState.formatPidValue(0x01, 0x33), true),
				new ObdPidItem(0x34, "O2S1 - Corrente da sonda lambda 1 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x34), true),
				new ObdPidItem(0x35, "O2S2 - Corrente da sonda lambda 2 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x35), true),
				new ObdPidItem(0x36, "O2S3 - Corrente da sonda lambda 3 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x36), true),
				new ObdPidItem(0x37, "O2S4 - Corrente da sonda lambda 4 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x37), true),
				new ObdPidItem(0x38, "O2S5 - Corrente da sonda lambda 5 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x38), true),
				new ObdPidItem(0x39, "O2S6 - Corrente da sonda lambda 6 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x39), true),
				new ObdPidItem(0x3A, "O2S7 - Corrente da sonda lambda 7 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x3A), true),
				new ObdPidItem(0x3B, "O2S8 - Corrente da sonda lambda 8 / Relação equivalente Combustível-Ar", VehicleState.formatPidValue(0x01, 0x3B), true),
				new ObdPidItem(0x3C, "Temperatura do sensor 1 do catalisador banco 1", VehicleState.formatPidValue(0x01, 0x3C), true),
				new ObdPidItem(0x3D, "Temperatura do sensor 1 do catalisador banco 2", VehicleState.formatPidValue(0x01, 0x3D), true),
				new ObdPidItem(0x3E, "Temperatura do sensor 2 do catalisador banco 1", VehicleState.formatPidValue(0x01, 0x3E), true),
				new ObdPidItem(0x3F, "Temperatura do sensor 2 do catalisador banco 2", VehicleState.formatPidValue(0x01, 0x3F), true),
				new ObdPidItem(0x41, "Status ciclo de testes", VehicleState.formatPidValue(0x01, 0x41), true),
				new ObdPidItem(0x42, "Tensão da bateria", VehicleState.formatPidValue(0x01, 0x42), true),
				new ObdPidItem(0x43, "Valor de carga absoluta", VehicleState.formatPidValue(0x01, 0x43), true),
				new ObdPidItem(0x44, "Relação de combustível-ar comandada", VehicleState.formatPidValue(0x01, 0x44), true),
				new ObdPidItem(0x45, "Posição relativa do acelerador", VehicleState.formatPidValue(0x01, 0x45), true),
				new ObdPidItem(0x46, "Temperatura ambiente", VehicleState.formatPidValue(0x01, 0x46), true),
				new ObdPidItem(0x47, "Posição absoluta do acelerador B", VehicleState.formatPidValue(0x01, 0x47), true),
				new ObdPidItem(0x48, "Posição absoluta do acelerador C", VehicleState.formatPidValue(0x01, 0x48), true),
				new ObdPidItem(0x49, "Posição do pedal acelerador D", VehicleState.formatPidValue(0x01, 0x49), true),
				new ObdPidItem(0x4A, "Posição do pedal acelerador E", VehicleState.formatPidValue(0x01, 0x4A), true),
				new ObdPidItem(0x4B, "Posição do pedal acelerador F", VehicleState.formatPidValue(0x01, 0x4B), true),
				new ObdPidItem(0x4C, "Atuador do acelerador comandado", VehicleState.formatPidValue(0x01, 0x4C), true),
				new ObdPidItem(0x4D, "Tempo LIM ligada", VehicleState.formatPidValue(0x01, 0x4D), true),
				new ObdPidItem(0x4E, "Tempo após DTCs apagados", VehicleState.formatPidValue(0x01, 0x4E), true),
				new ObdPidItem(0x4F, "Valor máximo relação de combustível-ar, tensão do sensor de ar, corrente do sensor de ar e pressão absoluta do coletor de admissão", VehicleState.formatPidValue(0x01, 0x4F), true),
				new ObdPidItem(0x50, "O valor máximo para taxa de fluxo de ar do sensor de fluxo de massa de ar", VehicleState.formatPidValue(0x01, 0x50), true),
				new ObdPidItem(0x51, "Tipo de combustível", VehicleState.formatPidValue(0x01, 0x51), true),
				new ObdPidItem(0x52, "Etanol", VehicleState.formatPidValue(0x01, 0x52), true),
				new ObdPidItem(0x53, "Pressão absoluta do vapor no sistema de evaporação", VehicleState.formatPidValue(0x01, 0x53), true),
				new ObdPidItem(0x54, "Pressão do vapor no sistema de evaporação", VehicleState.formatPidValue(0x01, 0x54), true),
				new ObdPidItem(0x55, "Ajuste sensor de ar secundário de curto prazo banco 1 e 3", VehicleState.formatPidValue(0x01, 0x55), true),
				new ObdPidItem(0x56, "Ajuste sensor de ar secundário de longo prazo banco 1 e 3", VehicleState.formatPidValue(0x01, 0x56), true),
				new ObdPidItem(0x57, "Ajuste sensor de ar secundário de curto prazo banco 2 e 4", VehicleState.formatPidValue(0x01, 0x57), true),
				new ObdPidItem(0x58, "Ajuste sensor de ar secundário de longo prazo banco 2 e 4", VehicleState.formatPidValue(0x01, 0x58), true),
				new ObdPidItem(0x59, "Pressão absoluta do trilho de combustível", VehicleState.formatPidValue(0x01, 0x59), true),
				new ObdPidItem(0x5A, "Posição relativa do pedal acelerador", VehicleState.formatPidValue(0x01, 0x5A), true),
				new ObdPidItem(0x5B, "Vida útil restante do pacote de bateria híbrido", VehicleState.formatPidValue(0x01, 0x5B), true),
				new ObdPidItem(0x5C, "Temperatura do óleo", VehicleState.formatPidValue(0x01, 0x5C), true),
				new ObdPidItem(0x5D, "Tempo de injeção de combustível", VehicleState.formatPidValue(0x01, 0x5D), true),
				new ObdPidItem(0x5E, "Consumo de combustível", VehicleState.formatPidValue(0x01, 0x5E), true),
				new ObdPidItem(0x5F, "Requisitos de emissão para os quais o veículo foi projetado", VehicleState.formatPidValue(0x01, 0x5F), true),
				new ObdPidItem(0x61, "Demanda de torque do motor", VehicleState.formatPidValue(0x01, 0x61), true),
				new ObdPidItem(0x62, "Torque atual do motor", VehicleState.formatPidValue(0x01, 0x62), true),
				new ObdPidItem(0x63, "Torque de referência do motor", VehicleState.formatPidValue(0x01, 0x63), true)
		));

		// n is the full table size, taken before any removal; the loop then only shrinks the list
		// from the end.
		int n = items.size();
		// When this flag is false the full table is returned unfiltered, every item still marked
		// supported.
		if (VehicleState.queryingPids) {
			// remover os PIDs não suportados pelo veículo
			for (int i=n-1; i>=0; i--) {
				ObdPidItem it = items.get(i);
				// Support is decided per PID by VehicleState alone; the mode is not passed.
				if (!VehicleState.isPidSupported(it.getPid())) {
					it.setSupported(false);
					items.remove(i);
				}
			}
			// Set even when no item was removed, because the list has still been checked against
			// the supported set.
			filtered = true;
		}

		return items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls below, which would otherwise return null.
		setContentView(R.layout.activity_obd_mode12_infos);
		vinLabel = (TextView) findViewById(R.id.m_lbl_VIN);
		dtUpdateLabel = (TextView) findViewById(R.id.m_lblDtUpdate);
		// lista com OBD Modo 01 data
		obdDataList = (ListView) findViewById(R.id.m_ltvOBDData);
		// The first list is built here, before the adapter exists, so the adapter starts with data
		// rather than empty.
		List<ObdPidItem> items = buildPidItems();
		// criar adapter para o listView
		adapter = new PidListAdapter(this, items);
		obdDataList.setAdapter(adapter);
		// The task is given this activity so it can reach the activity's state when it runs.
		poster = new DelayedPoster(this);
		DelayedStartTask task = new DelayedStartTask(this);
		// Refreshes the list now and every 100 ms until the screen is destroyed.
		poster.schedule(task, 100L);
	}

	@Override
	protected void onDestroy() {
		// Cancels work queued on the poster, passing null rather than a specific token, and does
		// so before super.onDestroy while the activity is still intact.
		poster.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Drops the keep-screen-on flag as soon as the activity leaves the foreground, so the
		// display can turn off normally; any failure is ignored so super.onPause is still reached.
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			// empty
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// super.onResume runs first, then the flag is set so the display stays on while this
		// screen is visible; any exception is swallowed so resuming continues.
		super.onResume();
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			// empty
		}
	}

}
