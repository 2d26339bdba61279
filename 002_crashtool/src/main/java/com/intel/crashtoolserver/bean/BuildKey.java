package com.intel.crashtoolserver.bean;

import java.util.List;

/**
 * What identifies a build: the values its unique keys are computed from.
 */
public interface BuildKey {
	public String getBuildId();

	public String getBuildUserHostname();

	public String getFingerPrint();

	public String getKernelVersion();

	/**
	 * May return null; Build does until its ingredients are set.
	 */
	public IngredientsKey getIngredientsKey();

	public List<String> getUniqueKeyComponentsList();
}
