/*
 * Carries a device build in two forms: individual version strings (kernel, modem, firmware parts)
 * set by constructors or setters, and an Ingredients object plus a list of unique key component
 * names. getUniqueKey and getUniqueKeyFull hand the whole build to BuildUniqueKeyBuilder, and
 * getUniqueKey gives null until setIngredients has been called, because no constructor sets the
 * ingredients. The ingredients JSON a constructor takes is kept only as text and is never parsed
 * into the Ingredients field here, so callers that want keys set the object separately. The
 * BuildKey methods expose the identifying values to other code.
 */
package com.intel.crashtoolserver.bean;

import com.google.gson.Gson;
import com.intel.crashtool.bean.BuildUniqueKeyBuilder;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A software build of a device. A build described by its ingredients is identified by its unique
 * keys, computed from the ingredients named in its unique key components.
 */
public class Build implements BuildKey, Serializable {

    /**
     * Explicit serial version; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The same label for every build, returned by getUniqueKeyGenerationMethod; no code in this
     * class hashes with it.
     */
    private static final String UNIQUE_KEY_GENERATION_METHOD = "sha1";

    private Long id;
    private String buildId;
    private String name;
    private Date date;
    private String fingerPrint;
    private String kernelVersion;
    private String buildUserHostname;
    private String modemVersion;
    private String ifwiVersion;
    private String iafwVersion;
    private String scufwVersion;
    private String punitVersion;
    private String valhooksVersion;
    /**
     * Null when no constructor or caller provided it; getUniqueKeyComponentsList maps null to an
     * empty list and getUniqueKeyComponentsString maps it to null.
     */
    private List<String> uniqueKeyComponents;
    /**
     * Raw JSON text from the sender, independent of the ingredients field below, which only
     * setIngredients fills.
     */
    private String ingredientsJson;
    private Ingredients ingredients;
    private String type;
    private String organization;
    private String variant;
    private String mainlineStr;
    private String targetProduct;
    private String targetProductScalability;
    private String projectConfigName;
    private Project project;
    private Modem modem;
    private Modem modemExt;

    /**
     * Leaves every field null, so both component accessors and getUniqueKey give their empty or
     * null results.
     */
    public Build() {
    }

    /**
     * Minimal build with only identity fields; ingredients and components stay null, so
     * getUniqueKey returns null.
     */
    public Build(String buildId, String fingerPrint, String type) {
        this.buildId = buildId;
        this.fingerPrint = fingerPrint;
        this.type = type;
    }

    /**
     * Build described by explicit firmware versions instead of ingredients; uniqueKeyComponents
     * stays null.
     */
    public Build(String buildId, String fingerPrint, String kernelVersion, String buildUserHostname,
            String modemVersion, String ifwiVersion, String iafwVersion, String scufwVersion, String punitVersion,
            String valhooksVersion) {
        this.buildId = buildId;
        this.fingerPrint = fingerPrint;
        this.kernelVersion = kernelVersion;
        this.buildUserHostname = buildUserHostname;
        this.modemVersion = modemVersion;
        this.ifwiVersion = ifwiVersion;
        this.iafwVersion = iafwVersion;
        this.scufwVersion = scufwVersion;
        this.punitVersion = punitVersion;
        this.valhooksVersion = valhooksVersion;
    }

    /**
     * A build known by its ingredients. The sender's unique keys (the first two arguments) are not
     * kept: the keys are computed from the ingredients.
     */
    public Build(String uniqueKey, String ingredientsUniqueKey, String buildId, String fingerPrint,
            String kernelVersion, String buildUserHostname, String ingredientsJson, String type) {
        // Delegates with null components, so getUniqueKeyComponentsList is empty for builds made
        // this way.
        this(null, buildId, fingerPrint, kernelVersion, buildUserHostname, ingredientsJson, type);
    }

    public Build(List<String> uniqueKeyComponents, String buildId, String fingerPrint, String kernelVersion,
            String buildUserHostname, String ingredientsJson, String type) {
        // Same as the full form with organization left null.
        this(uniqueKeyComponents, buildId, fingerPrint, kernelVersion, buildUserHostname, ingredientsJson, type, null);
    }

    /**
     * Canonical ingredients form; the list reference is stored as given, so later changes the
     * caller makes to that list show up here.
     */
    public Build(List<String> uniqueKeyComponents, String buildId, String fingerPrint, String kernelVersion,
            String buildUserHostname, String ingredientsJson, String type, String organization) {
        this.uniqueKeyComponents = uniqueKeyComponents;
        this.buildId = buildId;
        this.fingerPrint = fingerPrint;
        this.kernelVersion = kernelVersion;
        this.buildUserHostname = buildUserHostname;
        this.ingredientsJson = ingredientsJson;
        this.type = type;
        this.organization = organization;
    }

    /**
     * @return the key of the build from its unique key components, or null for a build without
     *         ingredients
     */
    public String getUniqueKey() {
        // Checks ingredients first, so the builder is never called without them; getUniqueKeyFull
        // below calls it unconditionally.
        return ingredients == null ? null : new BuildUniqueKeyBuilder().generateUniqueKey(this);
    }

    /**
     * @return the key of the build from all its ingredients
     */
    public String getUniqueKeyFull() {
        return new BuildUniqueKeyBuilder().generateUniqueKeyFull(this);
    }

    public String getUniqueKeyGenerationMethod() {
        return UNIQUE_KEY_GENERATION_METHOD;
    }

    /**
     * @return the unique key components as a JSON array
     */
    public String getUniqueKeyComponentsString() {
        // A fresh Gson with default settings renders the list as a JSON array, so components ifwi
        // and bios give the text ["ifwi","bios"].
        return uniqueKeyComponents == null ? null : new Gson().toJson(uniqueKeyComponents);
    }

    @Override
    public List<String> getUniqueKeyComponentsList() {
        // Never returns null, so callers can iterate without a check; when present the stored list
        // itself is returned, otherwise an immutable empty list.
        return uniqueKeyComponents == null ? Collections.<String>emptyList() : uniqueKeyComponents;
    }

    @Override
    public IngredientsKey getIngredientsKey() {
        // Exposes the Ingredients field through its IngredientsKey interface; null until
        // setIngredients is called.
        return ingredients;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getBuildId() {
        return buildId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String getFingerPrint() {
        return fingerPrint;
    }

    @Override
    public String getKernelVersion() {
        return kernelVersion;
    }

    @Override
    public String getBuildUserHostname() {
        return buildUserHostname;
    }

    /**
     * No setter exists for modemVersion; only the ten-argument constructor assigns it.
     */
    public String getModemVersion() {
        return modemVersion;
    }

    public String getIfwiVersion() {
        return ifwiVersion;
    }

    public void setIfwiVersion(String ifwiVersion) {
        this.ifwiVersion = ifwiVersion;
    }

    public String getIafwVersion() {
        return iafwVersion;
    }

    public void setIafwVersion(String iafwVersion) {
        this.iafwVersion = iafwVersion;
    }

    public String getScufwVersion() {
        return scufwVersion;
    }

    public void setScufwVersion(String scufwVersion) {
        this.scufwVersion = scufwVersion;
    }

    public String getPunitVersion() {
        return punitVersion;
    }

    public void setPunitVersion(String punitVersion) {
        this.punitVersion = punitVersion;
    }

    public String getValhooksVersion() {
        return valhooksVersion;
    }

    public void setValhooksVersion(String valhooksVersion) {
        this.valhooksVersion = valhooksVersion;
    }

    /**
     * Returns the stored text unchanged; it is not kept in step with getIngredients.
     */
    public String getIngredientsJson() {
        return ingredientsJson;
    }

    public Ingredients getIngredients() {
        return ingredients;
    }

    /**
     * Setting a value makes getUniqueKey produce a key; setting null makes it return null again.
     */
    public void setIngredients(Ingredients ingredients) {
        this.ingredients = ingredients;
    }

    public String getType() {
        return type;
    }

    /**
     * Only the eight-argument constructor sets organization; every other form leaves it null.
     */
    public String getOrganization() {
        return organization;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public String getMainlineStr() {
        return mainlineStr;
    }

    public String getTargetProduct() {
        return targetProduct;
    }

    public String getTargetProductScalability() {
        return targetProductScalability;
    }

    public String getProjectConfigName() {
        return projectConfigName;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Modem getModem() {
        return modem;
    }

    public void setModem(Modem modem) {
        this.modem = modem;
    }

    public Modem getModemExt() {
        return modemExt;
    }

    public void setModemExt(Modem modemExt) {
        this.modemExt = modemExt;
    }
}
