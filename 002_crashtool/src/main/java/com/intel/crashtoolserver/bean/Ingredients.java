/*
 * Holds the version string of each build ingredient, plus a RoSwconfInfoBulk that groups the
 * telephony and battery values. Three constructors chain from thirteen to twenty to twenty-two
 * arguments, each adding fields; every parameter is String except the bulk object, so a misordered
 * call still compiles. The telephony and battery accessors go through the bulk object: the getters
 * return null while it is absent, and the setters create it on first use. getSec, getMrc and
 * getPmc read the same fields as getsEC, getmRC and getpMC.
 */
package com.intel.crashtoolserver.bean;

import java.io.Serializable;

/**
 * The firmware and software versions a build is made of. The field names are the names used in
 * the unique key components of a build.
 */
public class Ingredients implements IngredientsKey, Serializable {

    /**
     * Explicit serial version; changing it breaks deserialization of older instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * When converted with CtJsonUtils, these field names become the JSON keys, since Gson's
     * default settings use field names.
     */
    private String iafw;
    private String mia;
    private String ifwi;
    private String ia32;
    private String scu;
    private String scubs;
    private String punit;
    private String valhooks;
    private String chaabi;
    private String pmicNvm;
    private String uCode;
    private String pmic;
    private String bios;
    private String gop;
    private String sEC;
    private String mRC;
    private String pMC;
    private String modem;
    private String modemExt;
    /**
     * Plain-text field, separate from roSwconfInfoBulk; neither is derived from the other.
     */
    private String roSwconfInfo;
    private String cse;
    private String ish;
    /**
     * Null until the twenty-two-argument constructor supplies one or a telephony or battery setter
     * creates it.
     */
    private RoSwconfInfoBulk roSwconfInfoBulk;

    public Ingredients() {
    }

    /**
     * Parameter order (ifwi, bios, gop, ...) differs from the field order; the twenty-argument
     * form below relies on this exact order when it delegates.
     */
    public Ingredients(String ifwi, String bios, String gop, String sEC, String mRC, String uCode, String pMC,
            String chaabi, String iafw, String scu, String punit, String modem, String valhooks) {
        this.ifwi = ifwi;
        this.bios = bios;
        this.gop = gop;
        this.sEC = sEC;
        this.mRC = mRC;
        this.uCode = uCode;
        this.pMC = pMC;
        this.chaabi = chaabi;
        this.iafw = iafw;
        this.scu = scu;
        this.punit = punit;
        this.modem = modem;
        this.valhooks = valhooks;
    }

    public Ingredients(String iafw, String mia, String ifwi, String ia32, String scu, String scubs, String punit,
            String valhooks, String chaabi, String pmicNvm, String uCode, String pmic, String bios, String gop,
            String sEC, String mRC, String pMC, String modem, String modemExt, String roSwconfInfo) {
        // Reorders its arguments to fit the thirteen-argument signature, then sets the seven
        // fields that form lacks.
        this(ifwi, bios, gop, sEC, mRC, uCode, pMC, chaabi, iafw, scu, punit, modem, valhooks);
        this.mia = mia;
        this.ia32 = ia32;
        this.scubs = scubs;
        this.pmicNvm = pmicNvm;
        this.pmic = pmic;
        this.modemExt = modemExt;
        this.roSwconfInfo = roSwconfInfo;
    }

    public Ingredients(String iafw, String mia, String ifwi, String ia32, String scu, String scubs, String punit,
            String valhooks, String chaabi, String pmicNvm, String uCode, String pmic, String bios, String gop,
            String sEC, String mRC, String pMC, String modem, String modemExt, RoSwconfInfoBulk roSwconfInfoBulk,
            String cse, String ish) {
        // Passes null for the plain roSwconfInfo string, so objects built this way carry that data
        // only in roSwconfInfoBulk; cse and ish are set only here or through their setters.
        this(iafw, mia, ifwi, ia32, scu, scubs, punit, valhooks, chaabi, pmicNvm, uCode, pmic, bios, gop, sEC, mRC,
                pMC, modem, modemExt, null);
        this.roSwconfInfoBulk = roSwconfInfoBulk;
        this.cse = cse;
        this.ish = ish;
    }

    @Override
    public String getIafw() {
        return iafw;
    }

    @Override
    public void setIafw(String iafw) {
        this.iafw = iafw;
    }

    @Override
    public String getMia() {
        return mia;
    }

    @Override
    public void setMia(String mia) {
        this.mia = mia;
    }

    @Override
    public String getIfwi() {
        return ifwi;
    }

    @Override
    public void setIfwi(String ifwi) {
        this.ifwi = ifwi;
    }

    @Override
    public String getIa32() {
        return ia32;
    }

    @Override
    public void setIa32(String ia32) {
        this.ia32 = ia32;
    }

    @Override
    public String getScu() {
        return scu;
    }

    @Override
    public void setScu(String scu) {
        this.scu = scu;
    }

    @Override
    public String getScubs() {
        return scubs;
    }

    @Override
    public void setScubs(String scubs) {
        this.scubs = scubs;
    }

    @Override
    public String getPunit() {
        return punit;
    }

    @Override
    public void setPunit(String punit) {
        this.punit = punit;
    }

    @Override
    public String getValhooks() {
        return valhooks;
    }

    @Override
    public void setValhooks(String valhooks) {
        this.valhooks = valhooks;
    }

    @Override
    public String getChaabi() {
        return chaabi;
    }

    @Override
    public void setChaabi(String chaabi) {
        this.chaabi = chaabi;
    }

    @Override
    public String getPmicNvm() {
        return pmicNvm;
    }

    @Override
    public void setPmicNvm(String pmicNvm) {
        this.pmicNvm = pmicNvm;
    }

    @Override
    public String getuCode() {
        return uCode;
    }

    @Override
    public void setuCode(String uCode) {
        this.uCode = uCode;
    }

    @Override
    public String getPmic() {
        return pmic;
    }

    @Override
    public void setPmic(String pmic) {
        this.pmic = pmic;
    }

    @Override
    public String getBios() {
        return bios;
    }

    @Override
    public void setBios(String bios) {
        this.bios = bios;
    }

    @Override
    public String getGop() {
        return gop;
    }

    @Override
    public void setGop(String gop) {
        this.gop = gop;
    }

    @Override
    public String getsEC() {
        return sEC;
    }

    @Override
    public void setsEC(String sEC) {
        this.sEC = sEC;
    }

    @Override
    public String getmRC() {
        return mRC;
    }

    @Override
    public void setmRC(String mRC) {
        this.mRC = mRC;
    }

    @Override
    public String getpMC() {
        return pMC;
    }

    @Override
    public void setpMC(String pMC) {
        this.pMC = pMC;
    }

    @Override
    public String getModem() {
        return modem;
    }

    @Override
    public void setModem(String modem) {
        this.modem = modem;
    }

    @Override
    public String getModemExt() {
        return modemExt;
    }

    @Override
    public void setModemExt(String modemExt) {
        this.modemExt = modemExt;
    }

    @Override
    public String getRoSwconfInfo() {
        return roSwconfInfo;
    }

    @Override
    public void setRoSwconfInfo(String roSwconfInfo) {
        this.roSwconfInfo = roSwconfInfo;
    }

    @Override
    public String getCse() {
        return cse;
    }

    @Override
    public void setCse(String cse) {
        this.cse = cse;
    }

    @Override
    public String getIsh() {
        return ish;
    }

    @Override
    public void setIsh(String ish) {
        this.ish = ish;
    }

    /**
     * Same value as getsEC under a conventional name; both read the sEC field, so setsEC changes
     * what both return.
     */
    public String getSec() {
        return sEC;
    }

    /**
     * Reads the same mRC field as getmRC.
     */
    public String getMrc() {
        return mRC;
    }

    /**
     * Reads the same pMC field as getpMC.
     */
    public String getPmc() {
        return pMC;
    }

    @Override
    public RoSwconfInfoBulk getRoSwconfInfoBulk() {
        return roSwconfInfoBulk;
    }

    @Override
    public String getRoSwconfInfoTelephony() {
        // Returns null while no bulk object exists, instead of creating one.
        return roSwconfInfoBulk == null ? null : roSwconfInfoBulk.getRoSwconfInfoTelephony();
    }

    @Override
    public void setRoSwconfInfoTelephony(String roSwconfInfoTelephony) {
        // Creates the bulk object on first use: on a fresh object, setRoSwconfInfoTelephony("x")
        // builds it with two null arguments, then stores x in it, and getRoSwconfInfoBulk returns
        // that object instead of null.
        getOrCreateRoSwconfInfoBulk().setRoSwconfInfoTelephony(roSwconfInfoTelephony);
    }

    @Override
    public String getRoSwconfInfoBattery() {
        return roSwconfInfoBulk == null ? null : roSwconfInfoBulk.getRoSwconfInfoBattery();
    }

    @Override
    public void setRoSwconfInfoBattery(String roSwconfInfoBattery) {
        // Uses the same lazily created bulk object as the telephony setter, so setting both fills
        // one object.
        getOrCreateRoSwconfInfoBulk().setRoSwconfInfoBattery(roSwconfInfoBattery);
    }

    /**
     * An existing bulk, including one passed to the constructor, is reused and changed in place
     * rather than replaced.
     */
    private RoSwconfInfoBulk getOrCreateRoSwconfInfoBulk() {
        if (roSwconfInfoBulk == null) {
            roSwconfInfoBulk = new RoSwconfInfoBulk(null, null);
        }
        return roSwconfInfoBulk;
    }
}
