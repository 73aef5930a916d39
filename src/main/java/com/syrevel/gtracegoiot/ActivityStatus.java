package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The tracker's state as TrackerApplication and the service keep it, refreshed every second while
 * the screen is shown. The logon button opens ActivityRegisterProfile.
 */
public class ActivityStatus extends Activity {
	SharedPreferences prefs = null;

	Button logonButton = null;
	TextView statusLabel = null;

	DelayedRunnableHandler handler = null;
	StatusRefreshRunnable task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);

		prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);

		statusLabel = (TextView) findViewById(R.id.m_lblStatus);

		logonButton = (Button) findViewById(R.id.m_btnLogon);
		logonButton.setOnClickListener(new OpenRegisterClickListener(this));

		handler = new DelayedRunnableHandler(this);
		task = new StatusRefreshRunnable(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postRepeating(task, 1000);
	}

	@Override
	protected void onPause() {
		handler.cancelRepeating(task);
		super.onPause();
	}

	void refreshStatus() {
		long lastFix = TrackerApplication.lastPositionTime;
		statusLabel.setText("Usuário: " + prefs.getString("gtrace_user_login", "")
				+ "\nGateway: " + (TrackerApplication.gatewayConnected ? "conectado" : "desconectado")
				+ "\nGPS: " + (TrackerApplication.gpsEnabled ? "ligado" : "desligado")
				+ "\nÚltima posição: " + (lastFix > 0 ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(lastFix)) : "-")
				+ "\nSatélites: " + TrackerApplication.satelliteCount
				+ "\nBateria: " + (TrackerApplication.batteryLow ? "baixa" : "normal") + (TrackerApplication.batteryCharging ? ", carregando" : "")
				+ "\nIgnição: " + (TrackerApplication.ignitionStatus == 1 ? "ligada" : "desligada")
				+ "\nEventos na fila: " + DatabaseHelper.getInstance(this).countEvents());
	}
}
