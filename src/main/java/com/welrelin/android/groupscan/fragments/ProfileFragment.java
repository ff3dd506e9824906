/*
 * Shows the device's Bluetooth name with its Adler-32 hash and lets the user edit profile keywords
 * kept in the default shared preferences. The keyword text and the sharing toggle are saved
 * together, and only when the toggle is tapped. The update button sets the Bluetooth name to the
 * current keyword text and, if the adapter accepts it, refreshes both labels. On a device with no
 * Bluetooth adapter, the name labels keep their layout text.
 */
package com.welrelin.android.groupscan.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.welrelin.android.groupscan.R;

/**
 * The profile fragment. Main purpose is to set the device name and set
 * the keywords.
 * 
 */
public class ProfileFragment extends Fragment {

	private TextView mDeviceName;
	private TextView mDeviceNameHashed;
	private EditText mProfileKeywords;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profile, container, false);
		initFragment(rootView);
		return rootView;
	}

	private void initFragment(View view) {
		mDeviceName = (TextView) view.findViewById(R.id.txtProfileDeviceName);
		mDeviceNameHashed = (TextView) view
				.findViewById(R.id.txtProfileDeviceNameHashed);
		mProfileKeywords = (EditText) view
				.findViewById(R.id.edtProfileKeywords);
		

		// The two labels must be found before this call, which writes to both.
		loadBtDeviceName();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// When nothing has been saved yet, sharing defaults to off and keywords to empty.
		boolean checked = prefs.getBoolean("interest_search_share_enable", false);
		String deviceNameSearchable = prefs.getString("interest", "");
		mProfileKeywords.setText(deviceNameSearchable);

		final ToggleButton tglEnableProfile = (ToggleButton) view
				.findViewById(R.id.tglEnableProfile);
		tglEnableProfile.setChecked(checked);
		tglEnableProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("interest_search_share_enable",
						tglEnableProfile.isChecked());
				// Keyword edits reach the preferences only here, alongside the toggle state.
				editor.putString("interest", mProfileKeywords.getText().toString());
				editor.apply();
			}
		});

		Button btnUpdateDeviceName = (Button) view
				.findViewById(R.id.btnUpdateDeviceName);
		btnUpdateDeviceName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();

				if (bluetoothAdapter != null) {
					Log.d("ProfileFragment", "BT device name: "
							+ bluetoothAdapter.getName());
					// The new name is the keyword field's text, not a separate input.
					String newDeviceName = mProfileKeywords.getText().toString();
					Log.d("ProfileFragment", "change to: " + newDeviceName);
					// The adapter applies the name later and may not report it yet, so the label
					// shows the name that it accepted.
					if (bluetoothAdapter.setName(newDeviceName)) {
						mDeviceName.setText("BT Device Name: " + newDeviceName);
						// The hash is recomputed from the accepted name, so the two labels match.
						// A refused name leaves both unchanged.
						setDeviceNameHashed(newDeviceName);
					}
					Log.d("ProfileFragment", "new BT device name: "
							+ bluetoothAdapter.getName());
				}
			}
		});
	}

	private void loadBtDeviceName() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			mDeviceName.setText("BT Device Name: "
					+ bluetoothAdapter.getName());
			setDeviceNameHashed(bluetoothAdapter.getName());
		}
	}

	private void setDeviceNameHashed(String deviceName) {
		HashFunction hf = Hashing.adler32();
		// hashUnencodedChars feeds in the string's UTF-16 chars without any charset encoding,
		// giving a 32-bit Adler-32 checksum. toString renders its four bytes as hex; asInt, which
		// is only logged, gives the same value as an int.
		HashCode hash = hf.hashUnencodedChars(deviceName);
		Log.v("ProfileFragment", "setDeviceNameHashed: " + deviceName + "-->"
				+ hash.toString() + "  as Int:" + hash.asInt());
		mDeviceNameHashed.setText("Hash: " + hash.toString());
	}
}
