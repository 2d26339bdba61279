/*
 * Collects the identifying data of one software build in plain mutable fields: the product and OS
 * identity, the version strings of each firmware component, and a software configuration value
 * held both as text and as a nested object. Values go in one at a time through the setters.
 * Nothing in the class reads them back or checks them, so any field never set stays null. Setters
 * may be called in any order or more than once, and the last call wins.
 */
package com.intel.crashtooluploader;

/**
 * POJO holding the build part of the device information JSON; the field names are the JSON keys.
 */
public class JsonBuild {

    protected String source;
    protected String buildId;
    protected String fingerPrint;
    protected String kernel;
    protected String buildUserHostname;
    protected String targetProduct;
    protected String targetDevice;
    protected String os;
    protected String organization;
    /**
     * Typed as String, so whatever JSON text the caller passes is held and would be serialized as
     * one quoted string value, not as a nested object.
     */
    protected String ingredientsJson;
    protected String[] uniqueKeyComponents;
    protected String modem;
    protected String ifwi;
    protected String iafw;
    protected String scu;
    protected String punit;
    protected String mia;
    protected String ia32;
    protected String scubs;
    protected String valhooks;
    protected String chaabi;
    protected String pmicNvm;
    protected String uCode;
    protected String pmic;
    protected String bios;
    protected String gop;
    protected String sEC;
    protected String mRC;
    protected String pmc;
    protected String modemExt;
    protected String roSwconfInfo;
    /**
     * The one nested bean field; it sits beside the plain roSwconfInfo string, and nothing here
     * keeps the two consistent.
     */
    protected JsonroSwconfInfoBulk roSwconfInfoBulk;

    public void setSource(String source) {
        this.source = source;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public void setBuildUserHostname(String buildUserHostname) {
        this.buildUserHostname = buildUserHostname;
    }

    public void setTargetProduct(String targetProduct) {
        this.targetProduct = targetProduct;
    }

    public void setTargetDevice(String targetDevice) {
        this.targetDevice = targetDevice;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setIngredientsJson(String ingredientsJson) {
        this.ingredientsJson = ingredientsJson;
    }

    /**
     * Stores the caller's array reference, not a copy, so changes the caller later makes to that
     * array show through this object; null is accepted.
     */
    public void setUniqueKeyComponents(String[] uniqueKeyComponents) {
        this.uniqueKeyComponents = uniqueKeyComponents;
    }

    public void setModem(String modem) {
        this.modem = modem;
    }

    public void setIfwi(String ifwi) {
        this.ifwi = ifwi;
    }

    public void setIafw(String iafw) {
        this.iafw = iafw;
    }

    public void setScu(String scu) {
        this.scu = scu;
    }

    public void setPunit(String punit) {
        this.punit = punit;
    }

    public void setMia(String mia) {
        this.mia = mia;
    }

    public void setIa32(String ia32) {
        this.ia32 = ia32;
    }

    public void setScubs(String scubs) {
        this.scubs = scubs;
    }

    public void setValhooks(String valhooks) {
        this.valhooks = valhooks;
    }

    public void setChaabi(String chaabi) {
        this.chaabi = chaabi;
    }

    public void setPmicNvm(String pmicNvm) {
        this.pmicNvm = pmicNvm;
    }

    /**
     * This setter, setsEC and setmRC keep the field's own lower-case first letter after set,
     * unlike the other setters, which capitalize it.
     */
    public void setuCode(String uCode) {
        this.uCode = uCode;
    }

    public void setPmic(String pmic) {
        this.pmic = pmic;
    }

    public void setBios(String bios) {
        this.bios = bios;
    }

    public void setGop(String gop) {
        this.gop = gop;
    }

    public void setsEC(String sEC) {
        this.sEC = sEC;
    }

    public void setmRC(String mRC) {
        this.mRC = mRC;
    }

    public void setPmc(String pmc) {
        this.pmc = pmc;
    }

    public void setModemExt(String modemExt) {
        this.modemExt = modemExt;
    }

    public void setRoSwconfInfo(String roSwconfInfo) {
        this.roSwconfInfo = roSwconfInfo;
    }

    public void setRoSwconfInfoBulk(JsonroSwconfInfoBulk roSwconfInfoBulk) {
        this.roSwconfInfoBulk = roSwconfInfoBulk;
    }
}
