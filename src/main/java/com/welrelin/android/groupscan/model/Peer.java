/*
 * Represents a peer device within a group: identity, names, address, last-seen time, signal
 * strength, Bluetooth class, proximity state and a known flag. It implements Parcelable, so
 * writeToParcel and readFromParcel must handle the same ten fields in the same order, and CREATOR
 * rebuilds instances through the Parcel constructor. clone copies every field, and getIconId
 * chooses an icon from the known flag and the device class.
 */
package com.welrelin.android.groupscan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.google.common.base.MoreObjects;
import com.welrelin.android.groupscan.R;

public final class Peer implements Parcelable {

    private String id;

    private String mName;
    
    private String mDeviceName;

    private String mAddress;
    
    private long mLastSeen;

    private int mRssi;
    
    /**
     * Has no default, so it must be set before getDeviceClassMajor, getIconId on an unknown peer,
     * or writeToParcel, since each of them calls a method on it.
     */
    private BluetoothDeviceClass mDeviceClass;
    
    /**
     * Starts OUT_OF_RANGE, unlike BluetoothRemoteDevice, which starts IN_RANGE.
     */
    private ProximityState mProximityState = ProximityState.OUT_OF_RANGE;
    
    private String mGroupId;

    private boolean mKnown;
    
    public Peer() { }

    public Peer(Parcel in) {
    	readFromParcel(in);
    }
    
    public Peer(String id, String name, String address, String groupId) {
        this.id = id;
        this.mName = name;
        this.mAddress = address;
        this.mGroupId = groupId;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}

    
	public long getLastSeen() {
		return mLastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.mLastSeen = lastSeen;
	}

	/**
	 * Shows only the time (e.g. 03:15 PM) when mLastSeen falls on today according to
	 * DateUtils.isToday; otherwise it shows month and day (e.g. Jan 05).
	 */
	public CharSequence getLastSeenFormatted() {
		CharSequence lastSeen = 
			DateUtils.isToday(mLastSeen) ? 
			DateFormat.format("hh:mm a", mLastSeen) : 
			DateFormat.format("MMM dd", mLastSeen);
		return lastSeen;
	}
	
	public CharSequence getLastSeenDate() {
		return DateFormat.format("hh:mm a, MMM dd yyyyy", mLastSeen);
	}

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int signalStrength) {
        this.mRssi = signalStrength;
    }

	public ProximityState getProximityState() {
		return mProximityState;
	}

	public void setProximityState(ProximityState proximityState) {
		this.mProximityState = proximityState;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		this.mGroupId = groupId;
	}

	public BluetoothDeviceClassMajor getDeviceClassMajor() {
		return mDeviceClass.getMajorType();
	}
	
	public BluetoothDeviceClass getDeviceClass() {
		return mDeviceClass;
	}

	public void setDeviceClass(BluetoothDeviceClass deviceClass) {
		this.mDeviceClass = deviceClass;
	}

	public void setKnown(boolean known) {
		this.mKnown = known;
	}

	/**
	 * A known peer always gets ic_peer. An unknown one gets its major class icon:
	 * AUDIO_VIDEO_HEADPHONES maps to AUDIO_VIDEO and so to ic_headphones.
	 */
	public int getIconId() {
		int resId = R.drawable.ic_peer;
		if (!mKnown) {
			resId = getDeviceClassMajor().getIconId();
		}
		return resId;
	}

	/**
	 * Copies all ten fields. Each one is a String, an enum or a primitive, so the copy shares no
	 * changeable state with this Peer.
	 */
	public Peer clone() {
		Peer clone = new Peer(this.id, this.mName, this.mAddress, this.mGroupId);
		clone.setDeviceName(mDeviceName);
		clone.setDeviceClass(this.mDeviceClass);
		clone.setProximityState(this.mProximityState);
		clone.setKnown(this.mKnown);
		clone.setLastSeen(this.mLastSeen);
		clone.setRssi(this.mRssi);
		return clone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel format, and readFromParcel reads the same types in the
		// same order, so a new field must be added to both at the same position.
		dest.writeString(this.id);
		dest.writeString(this.mName);
		dest.writeString(this.mDeviceName);
		dest.writeString(this.mAddress);
		dest.writeInt(this.mRssi);
		dest.writeLong(this.mLastSeen);
		// Enums travel as ints and are restored by the matching valueOf(int). The known flag
		// travels as 1 or 0 and is read back as nonzero.
		dest.writeInt(this.mProximityState.getCode());
		dest.writeString(this.mGroupId);
		dest.writeInt(this.mDeviceClass.getValue());
		dest.writeInt(this.mKnown? 1 : 0);
	}
	
	private void readFromParcel(Parcel in) {
		this.id = in.readString();
		this.mName = in.readString();
		this.mDeviceName = in.readString();
		this.mAddress = in.readString();
		this.mRssi = in.readInt();
		this.mLastSeen = in.readLong();
		// An unknown code becomes OUT_OF_RANGE, and an unknown class becomes
		// COMPUTER_UNCATEGORIZED, instead of failing.
		this.mProximityState = ProximityState.valueOf(in.readInt());
		this.mGroupId = in.readString();
		this.mDeviceClass = BluetoothDeviceClass.valueOf(in.readInt());
		this.mKnown = (in.readInt() != 0);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this.getClass())
			.add("id", id)
			.add("name", mName)
			.add("deviceName", mDeviceName)
			.add("address", mAddress)
			.add("rssi", mRssi)
			.add("lastSeen", mLastSeen)
			.add("deviceClassMajorMinor", this.mDeviceClass)
			.add("proximityState", mProximityState)
			.add("groupId", mGroupId)
			.add("known", mKnown)
			.toString()
			;
	}

	/**
	 * Android looks up this public static CREATOR field to unparcel Peer objects, and newArray
	 * supplies typed arrays for parceled arrays.
	 */
	public static final Parcelable.Creator<Peer> CREATOR = new Parcelable.Creator<Peer>() {

		public Peer createFromParcel(Parcel source) {
			return new Peer(source);
		}

		public Peer[] newArray(int size) {
			return new Peer[size];
		}
		
	};
}
