/*
 * Singleton holding a shared map of groups keyed by string and a total count for the unknown
 * group; both are plain fields set and read by callers through INSTANCE.
 */
package com.welrelin.android.groupscan.cache;

import com.google.common.collect.Maps;
import com.welrelin.android.groupscan.model.Group;

import java.util.Map;

public enum GroupStatus {
	INSTANCE;
	
	private Map<String, Group> groupMap = Maps.newHashMap();
	private int unknownGroupTotalCount;

	public Map<String, Group> getGroupMap() {
		return groupMap;
	}

	public int getUnknownGroupTotalCount() {
		return unknownGroupTotalCount;
	}

	public void setUnknownGroupTotalCount(int unknownGroupTotalCount) {
		this.unknownGroupTotalCount = unknownGroupTotalCount;
	}

}
