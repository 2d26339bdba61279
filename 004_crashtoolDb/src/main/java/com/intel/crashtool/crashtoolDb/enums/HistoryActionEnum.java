package com.intel.crashtool.crashtoolDb.enums;

/**
 * Enumeration of all possible actions on a {@link History} item 
 */
public enum HistoryActionEnum {
	/**
	 * Reordering these values changes their ordinal(), so add new actions after the existing ones.
	 */
	UNBLACKLIST,
	BLACKLIST,
	CHANGE_BZID
}
