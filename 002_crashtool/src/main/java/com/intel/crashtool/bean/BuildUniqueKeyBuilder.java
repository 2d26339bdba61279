/*
 * Turns a build description into a SHA-1 hex key by rendering it as a canonical text signature and
 * hashing that text. generateSignatureFull uses fixed build fields plus every known ingredient.
 * generateSignature keeps the same build fields but includes only the ingredients the build lists
 * as unique key components, read by reflection. Both paths first pass ingredients through
 * IngredientsBuilder, which rewrites the given IngredientsKey in place. Both format groups with
 * the same helpers, which drop blank fields and produce text such as Name [a=1, b=2], so identical
 * signature strings always give the same key.
 */
package com.intel.crashtool.bean;

import com.intel.crashtoolserver.bean.BuildKey;
import com.intel.crashtoolserver.bean.IngredientsKey;
import com.intel.crashtoolserver.bean.RoSwconfInfoBulkKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BuildUniqueKeyBuilder {

    private static final Logger logger = Logger.getLogger(BuildUniqueKeyBuilder.class);

    IngredientsBuilder ingredientBuilder = new IngredientsBuilder();

    public String generateUniqueKeyFull(BuildKey buildKey) {
        String keyElements = this.generateSignatureFull(buildKey);

        String key = DigestUtils.sha1Hex(keyElements);

        logger.info("getUniqueKeyFull " + key + " from " + keyElements);
        return key;
    }

    public String generateUniqueKey(BuildKey buildKey) {
        String keyElements = this.generateSignature(buildKey);

        String key = DigestUtils.sha1Hex(keyElements);

        logger.info("getWeeklyUniqueKey " + key + " from " + keyElements);
        return key;
    }

    /**
     * @return a signature to identify uniquely the buildKey. Used to get the SHA
     */
    public String generateSignatureFull(BuildKey build) {
        // A null build yields an empty signature, so all such builds hash the same input and share
        // one key.
        if (build == null) {
            return "";
        }

        List<String> bFields = new ArrayList<String>();
        bFields.add(getFieldSignature("buildId", build.getBuildId()));
        bFields.add(getFieldSignature("buildUserHostname", build.getBuildUserHostname()));
        bFields.add(getFieldSignature("fingerPrint", build.getFingerPrint()));

        // The ingredients signature is nested as one field value; buildId "B1" with bios "X" gives
        // "Build [buildId=B1, ingredients=Ingredients [bios=X]]".
        String ingredientsSignature = this.generateSignature(build.getIngredientsKey());
        bFields.add(getFieldSignature("ingredients", ingredientsSignature));

        bFields.add(getFieldSignature("kernelVersion", build.getKernelVersion()));

        return this.generateSignature("Build", bFields);
    }

    /**
     * @return a raw signature for the buildKey. Used to generate the SHA (which is different depending on the fields used)
     */
    public String generateSignature(BuildKey build) {
        // Ingredients left out of the build's component list do not affect this signature, so
        // builds that differ only in those share a key.
        String ingredientsSignature = this.generateSignature(build.getUniqueKeyComponentsList(), build.getIngredientsKey());

        List<String> bFields = new ArrayList<String>();
        bFields.add(getFieldSignature("buildId", build.getBuildId()));
        bFields.add(getFieldSignature("buildUserHostname", build.getBuildUserHostname()));
        bFields.add(getFieldSignature("fingerPrint", build.getFingerPrint()));
        bFields.add(getFieldSignature("ingredients", ingredientsSignature));
        bFields.add(getFieldSignature("kernelVersion", build.getKernelVersion()));

        return this.generateSignature("Build", bFields);
    }

    private String generateSignature(IngredientsKey ingredients) {
        if (ingredients == null) {
            return "";
        }

        // buildIngredients returns the same object after modifying it, so the caller's
        // IngredientsKey is left trimmed and with iafw and ia32 aligned.
        ingredients = ingredientBuilder.buildIngredients(ingredients);

        // The order of these entries is part of the signature, so reordering or adding one changes
        // every key produced.
        List<String> iFields = new ArrayList<String>();
        iFields.add(getFieldSignature("bios", ingredients.getBios()));
        iFields.add(getFieldSignature("chaabi", ingredients.getChaabi()));
        iFields.add(getFieldSignature("cse", ingredients.getCse()));
        iFields.add(getFieldSignature("gop", ingredients.getGop()));
        iFields.add(getFieldSignature("ia32", ingredients.getIa32()));
        iFields.add(getFieldSignature("iafw", ingredients.getIafw()));
        iFields.add(getFieldSignature("ifwi", ingredients.getIfwi()));
        iFields.add(getFieldSignature("ish", ingredients.getIsh()));
        iFields.add(getFieldSignature("mia", ingredients.getMia()));
        iFields.add(getFieldSignature("modem", ingredients.getModem()));
        iFields.add(getFieldSignature("modemExt", ingredients.getModemExt()));
        iFields.add(getFieldSignature("mRC", ingredients.getmRC()));
        iFields.add(getFieldSignature("pMC", ingredients.getpMC()));
        iFields.add(getFieldSignature("pmic", ingredients.getPmic()));
        iFields.add(getFieldSignature("pmicNvm", ingredients.getPmicNvm()));
        iFields.add(getFieldSignature("punit", ingredients.getPunit()));
        iFields.add(getFieldSignature("roSwconfInfoBulk", generateRoSwconfInfoBulkSignature(ingredients)));
        iFields.add(getFieldSignature("scu", ingredients.getScu()));
        iFields.add(getFieldSignature("scubs", ingredients.getScubs()));
        iFields.add(getFieldSignature("sEC", ingredients.getsEC()));
        iFields.add(getFieldSignature("uCode", ingredients.getuCode()));
        iFields.add(getFieldSignature("valhooks", ingredients.getValhooks()));

        return this.generateSignature("Ingredients", iFields);
    }

    private String generateSignature(List<String> requestedFields, IngredientsKey ingredients) {
        if (ingredients == null) {
            return "";
        }
        ingredients = ingredientBuilder.buildIngredients(ingredients);

        // sort the requested fields
        Collection<String> requestedFieldsSortedList = new TreeSet<String>(requestedFields);

        // generate the signature of each field
        Field[] fields = ingredients.getClass().getDeclaredFields();
        List<String> iFields = new ArrayList<String>();
        // TreeSet sorting is case-sensitive and removes exact duplicates, so ["modem", "Bios",
        // "modem"] is visited as "Bios", "modem", whatever order the build lists them in.
        for (String requested : requestedFieldsSortedList) {
            try {
                Field field = null;
                // getDeclaredFields sees only fields declared on the runtime class itself, not
                // inherited ones; names match ignoring case, and the first match wins.
                for (Field cField : fields) {
                    if (requested.equalsIgnoreCase(cField.getName())) {
                        field = cField;
                        break;
                    }
                }
                if (field != null) {
                    // Needed to read non-public fields. The value is rendered with toString and
                    // labelled with the requested spelling, so "BIOS" gives "BIOS=X".
                    field.setAccessible(true);

                    Object fieldValue = field.get(ingredients);
                    String fieldValueStr = "";
                    if (fieldValue != null)
                        fieldValueStr = fieldValue.toString();
                    iFields.add(getFieldSignature(requested, fieldValueStr));
                } else {
                    // Unknown names add nothing to the signature and do not stop the remaining
                    // fields.
                    logger.warn("Field " + requested + " not found in ingredients.");
                }
            } catch (IllegalArgumentException e) {
                logger.error(requested + " doesn't exists into Ingredient. " + e);
            } catch (SecurityException e) {
                logger.error("Error reading " + requested + " into Ingredient. " + e);
            } catch (IllegalAccessException e) {
                logger.error("Error reading " + requested + " into Ingredient. " + e);
            }
        }

        return this.generateSignature("Ingredients", iFields);
    }

    private String generateRoSwconfInfoBulkSignature(IngredientsKey ingredients) {
        if (ingredients == null) {
            return "";
        }

        String roSwconfInfo = ingredients.getRoSwconfInfo();
        RoSwconfInfoBulkKey bulkKey = ingredients.getRoSwconfInfoBulk();

        // Empty only when both bulk values and the plain roSwconfInfo are empty.
        if (isEmpty(bulkKey) && StringUtils.isBlank(roSwconfInfo)) {
            return "";
        }

        String roSwconfInfoTelephony = bulkKey != null ? bulkKey.getRoSwconfInfoTelephony() : null;

        // Plain roSwconfInfo stands in for a missing telephony value; no bulk key and roSwconfInfo
        // "X" give "RoSwconfInfoBulk [roSwconfInfoTelephony=X]".
        if (StringUtils.isEmpty(roSwconfInfoTelephony)) {
            roSwconfInfoTelephony = roSwconfInfo;
        }
        List<String> bulkFields = new ArrayList<String>();
        bulkFields.add(getFieldSignature("roSwconfInfoBattery", bulkKey != null ? bulkKey.getRoSwconfInfoBattery() : null));
        bulkFields.add(getFieldSignature("roSwconfInfoTelephony", roSwconfInfoTelephony));

        return generateSignature("RoSwconfInfoBulk", bulkFields);
    }

    private boolean isEmpty(RoSwconfInfoBulkKey bulkKey) {
        if (bulkKey == null) {
            return true;
        }

        String telephony = bulkKey.getRoSwconfInfoTelephony();
        String battery = bulkKey.getRoSwconfInfoBattery();

        return ((telephony == null || telephony.isEmpty()) && (battery == null || battery.isEmpty()));
    }

    private String generateSignature(String name, List<String> signatures) {
        if (signatures == null) {
            return "";
        }
        // Drops the nulls produced for blank fields, modifying the caller's list.
        signatures.removeAll(Collections.singleton(null));

        // A group whose fields were all blank yields "" rather than "Name []", and the enclosing
        // level then drops it as blank.
        if (signatures.isEmpty()) {
            return "";
        }

        String signature = StringUtils.join(signatures, ", ");
        return name + " [" + signature + "]";
    }

    private String getFieldSignature(String fieldName, String fieldValue) {
        // Null marks the field as absent so the join skips it instead of writing a label with no
        // value.
        if (StringUtils.isBlank(fieldName) || StringUtils.isBlank(fieldValue)) {
            return null;
        }
        return fieldName + "=" + fieldValue;
    }
}
