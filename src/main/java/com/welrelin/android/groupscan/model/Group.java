/*
 * Describes a group of peers by id and name, with the tab position it occupies and a flag for
 * alerting on discovery. It also holds a count of peers in range, the only field with a setter.
 * clone copies every field into a new instance, and toString prints them through Guava's
 * MoreObjects helper.
 */
package com.welrelin.android.groupscan.model;

import com.google.common.base.MoreObjects;

public class Group {
    private String id;
    private String name;
    private int tabPosition;
    private int peersInRange;
    private boolean discoveryAlert;
    
    /**
     * peersInRange is left at its default of 0 with this constructor.
     */
    public Group(String id, String name, boolean discoveryAlert, int tabPosition) {
        this.id = id;
        this.name = name;
        this.tabPosition = tabPosition;
        this.discoveryAlert = discoveryAlert;
    }
    
    public Group(String id, String name, boolean discoveryAlert, int tabPosition, int peersInRange) {
        this.id = id;
        this.name = name;
        this.tabPosition = tabPosition;
        this.peersInRange = peersInRange;
        this.discoveryAlert = discoveryAlert;
    }
    
    public String getId() {
    	return id;
    }

    public String getName() {
        return name;
    }

	public int getTabPosition() {
		return tabPosition;
	}

	public int getPeersInRange() {
		return peersInRange;
	}

	public void setPeersInRange(int peersInRange) {
		this.peersInRange = peersInRange;
	}
	
	public boolean isDiscoveryAlert() {
		return discoveryAlert;
	}

	/**
	 * Builds the copy through the five-argument constructor instead of Object's field copy, so
	 * Cloneable is not needed. Every field is a String, int or boolean, so changing the copy's
	 * peersInRange leaves this instance untouched.
	 */
	public Group clone() {
		return new Group(this.id, this.name, this.discoveryAlert, this.tabPosition, this.peersInRange);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this.getClass())
			.add("id", id)
			.add("name", name)
			.add("discoveryAlert", discoveryAlert)
			.add("tabPosition", tabPosition)
			.add("peersInRange", peersInRange)
			.toString()
			;
	}
}
