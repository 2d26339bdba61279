/*
 * Normalizes an IngredientsKey in place so that signatures built from it are stable. It first
 * makes the iafw and ia32 values agree, then trims and truncates every ingredient field, and
 * returns the same object it was given.
 */
package com.intel.crashtool.bean;

import com.intel.crashtoolserver.bean.IngredientsKey;

import org.apache.commons.lang3.StringUtils;

public class IngredientsBuilder {

    public IngredientsKey buildIngredients(IngredientsKey ingredients) {
        if (ingredients != null) {
            // A non-blank iafw wins and overwrites ia32; ia32 is copied into iafw only when iafw
            // is blank. The copy happens before cleaning, so both fields end up with the same
            // cleaned text.
            if (StringUtils.isNotBlank(ingredients.getIafw())) {
                ingredients.setIa32(ingredients.getIafw());
            } else if (StringUtils.isNotBlank(ingredients.getIa32())) {
                ingredients.setIafw(ingredients.getIa32());
            }
        }
        // Sits outside the null check, which does no harm because clean ignores a null key.
        clean(ingredients);
        return ingredients;
    }

    /*
     * Trims each ingredient value and truncates it to 92 characters
     */
    public void clean(IngredientsKey ingredients) {
        if (ingredients != null) {
            ingredients.setBios(clean(ingredients.getBios()));
            ingredients.setChaabi(clean(ingredients.getChaabi()));
            ingredients.setCse(clean(ingredients.getCse()));
            ingredients.setGop(clean(ingredients.getGop()));
            ingredients.setIa32(clean(ingredients.getIa32()));
            ingredients.setIafw(clean(ingredients.getIafw()));
            ingredients.setIfwi(clean(ingredients.getIfwi()));
            ingredients.setIsh(clean(ingredients.getIsh()));
            ingredients.setMia(clean(ingredients.getMia()));
            ingredients.setModem(clean(ingredients.getModem()));
            ingredients.setModemExt(clean(ingredients.getModemExt()));
            ingredients.setmRC(clean(ingredients.getmRC()));
            ingredients.setpMC(clean(ingredients.getpMC()));
            ingredients.setPmic(clean(ingredients.getPmic()));
            ingredients.setPmicNvm(clean(ingredients.getPmicNvm()));
            ingredients.setPunit(clean(ingredients.getPunit()));
            ingredients.setRoSwconfInfo(clean(ingredients.getRoSwconfInfo()));
            ingredients.setRoSwconfInfoTelephony(clean(ingredients.getRoSwconfInfoTelephony()));
            ingredients.setRoSwconfInfoBattery(clean(ingredients.getRoSwconfInfoBattery()));
            ingredients.setScu(clean(ingredients.getScu()));
            ingredients.setScubs(clean(ingredients.getScubs()));
            ingredients.setsEC(clean(ingredients.getsEC()));
            ingredients.setuCode(clean(ingredients.getuCode()));
            ingredients.setValhooks(clean(ingredients.getValhooks()));
        }
    }

    /**
     * Null becomes "", so no ingredient field is null afterwards. For example, "  abc  " becomes
     * "abc", and a 100-character value keeps only its first 92 characters.
     */
    private static String clean(String ingredient) {
        return StringUtils.substring(StringUtils.trimToEmpty(ingredient), 0, 92);
    }
}
