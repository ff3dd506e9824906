/*
 * Service states ON, IDLE and OFF, sent in state broadcasts as Gson JSON strings; fromJson
 * reverses toJson.
 */
package com.welrelin.android.groupscan.service;

import com.google.gson.Gson;

public enum BluetoothServiceState {
	ON, IDLE, OFF;
	
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	public static BluetoothServiceState fromJson(String jsonString) {
		Gson gson = new Gson();
		return gson.fromJson(jsonString, BluetoothServiceState.class);
	}
}
