/*
 * Declares 24 getter and setter pairs, one per ingredient string of a build, plus a read-only
 * accessor for the grouped telephony and battery configuration.
 */
package com.intel.crashtoolserver.bean;

/**
 * Getter and setter pairs of the ingredients of a build, as the unique key builders read and
 * clean them.
 */
public interface IngredientsKey {
	public String getIafw();
	public void setIafw(String value);

	public String getMia();
	public void setMia(String value);

	public String getIfwi();
	public void setIfwi(String value);

	public String getIa32();
	public void setIa32(String value);

	public String getScu();
	public void setScu(String value);

	public String getScubs();
	public void setScubs(String value);

	public String getPunit();
	public void setPunit(String value);

	public String getValhooks();
	public void setValhooks(String value);

	public String getChaabi();
	public void setChaabi(String value);

	public String getPmicNvm();
	public void setPmicNvm(String value);

	/**
	 * The lower-case letter right after get or set, here and in getsEC, getmRC and getpMC, is part
	 * of the declared name, so every implementation must spell these methods exactly so.
	 */
	public String getuCode();
	public void setuCode(String value);

	public String getPmic();
	public void setPmic(String value);

	public String getBios();
	public void setBios(String value);

	public String getGop();
	public void setGop(String value);

	public String getsEC();
	public void setsEC(String value);

	public String getmRC();
	public void setmRC(String value);

	public String getpMC();
	public void setpMC(String value);

	public String getModem();
	public void setModem(String value);

	public String getModemExt();
	public void setModemExt(String value);

	public String getRoSwconfInfo();
	public void setRoSwconfInfo(String value);

	public String getCse();
	public void setCse(String value);

	public String getIsh();
	public void setIsh(String value);

	/**
	 * The grouped value returned below also declares telephony and battery accessors, as the
	 * overrides in RoSwconfInfoBulk show.
	 */
	public String getRoSwconfInfoTelephony();
	public void setRoSwconfInfoTelephony(String value);

	public String getRoSwconfInfoBattery();
	public void setRoSwconfInfoBattery(String value);

	/**
	 * This is the only accessor without a setter here, and it returns the key interface type,
	 * which RoSwconfInfoBulk implements.
	 */
	public RoSwconfInfoBulkKey getRoSwconfInfoBulk();
}
