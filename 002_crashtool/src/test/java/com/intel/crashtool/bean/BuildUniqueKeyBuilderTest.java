/*
 * Tests how a build's signature string is formed and hashed with SHA-1 into the short and full
 * unique keys, and how key building cleans the ingredients in place.
 */
package com.intel.crashtool.bean;

import static org.junit.Assert.assertEquals;

import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Ingredients;
import com.intel.crashtoolserver.bean.RoSwconfInfoBulk;

import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

public class BuildUniqueKeyBuilderTest {

    /**
     * Fixes buildId B1, fingerprint fp, kernel k1 and user@host, which frame every expected
     * signature; the components list picks which ingredients the short key signs.
     */
    private static Build build(Ingredients ingredients, String... components) {
        Build build = new Build(Arrays.asList(components), "B1", "fp", "k1", "user@host", null, "user");
        build.setIngredients(ingredients);
        return build;
    }

    /**
     * Builds ingredients with a padded IAFW1 value; roSwconfInfo is set after construction so a
     * test can supply either the legacy field or the bulk.
     */
    private static Ingredients ingredients(String roSwconfInfo, RoSwconfInfoBulk bulk) {
        Ingredients i = new Ingredients(" IAFW1 ", null, "ifwi1", "old", "scu1", null, "punit1", "vh1", null, null,
                null, null, null, null, null, null, null, "modem1", null, bulk, null, null);
        i.setRoSwconfInfo(roSwconfInfo);
        return i;
    }

    @Test
    public void buildsUniqueKeysFromIngredients() {
        Ingredients ingredients = ingredients(null, new RoSwconfInfoBulk("tel1", null));
        Build build = build(ingredients, "punit", "scu", "ifwi", "valhooks", "modem", "ia32");

        // The short key signs only the six listed components, in alphabetical order and with
        // trimmed values; the full key adds iafw and the bulk, and the bulk's null battery is left
        // out of its text.
        String head = "Build [buildId=B1, buildUserHostname=user@host, fingerPrint=fp, ingredients=Ingredients [ia32=IAFW1, ";
        assertEquals(DigestUtils.sha1Hex(head + "ifwi=ifwi1, modem=modem1, punit=punit1, scu=scu1, valhooks=vh1], "
                + "kernelVersion=k1]"), build.getUniqueKey());
        assertEquals(DigestUtils.sha1Hex(head + "iafw=IAFW1, ifwi=ifwi1, modem=modem1, punit=punit1, "
                + "roSwconfInfoBulk=RoSwconfInfoBulk [roSwconfInfoTelephony=tel1], scu=scu1, valhooks=vh1], "
                + "kernelVersion=k1]"), build.getUniqueKeyFull());
        // Key building writes back into the bean: ia32 now holds the trimmed IAFW1.
        assertEquals("IAFW1", ingredients.getIa32());
    }

    @Test
    public void buildWithoutIngredientsHasAUniqueKey() {
        // With no ingredients, the ingredients= part is dropped entirely instead of being printed
        // as null.
        assertEquals(DigestUtils.sha1Hex("Build [buildId=B1, buildUserHostname=user@host, fingerPrint=fp, kernelVersion=k1]"),
                new BuildUniqueKeyBuilder().generateUniqueKey(build(null, "punit")));
    }

    @Test
    public void legacyRoSwconfInfoSignsLikeBulkTelephony() {
        // A legacy roSwconfInfo of tel1 must sign exactly like a bulk with telephony tel1 and an
        // empty battery.
        assertEquals(build(ingredients(null, new RoSwconfInfoBulk("tel1", ""))).getUniqueKeyFull(),
                build(ingredients("tel1", null)).getUniqueKeyFull());
    }

    @Test
    public void componentsMatchFieldNamesIgnoringCaseAndUnknownOnesDrop() {
        // PUNIT matches the punit field ignoring case and keeps its own spelling in the text;
        // nosuch matches no field and is dropped.
        assertEquals("Build [buildId=B1, buildUserHostname=user@host, fingerPrint=fp, "
                + "ingredients=Ingredients [PUNIT=punit1], kernelVersion=k1]",
                new BuildUniqueKeyBuilder().generateSignature(build(ingredients(null, null), "PUNIT", "nosuch")));
    }

    @Test
    public void ingredientsAreTrimmedAndCutTo92Characters() {
        Ingredients ingredients = new Ingredients();
        ingredients.setIa32("ia");
        // This value is 102 characters with the padding: trimming leaves 100 b's and the cut
        // leaves 92, while the null cse becomes empty and iafw is filled from ia32.
        ingredients.setBios(" " + StringUtils.repeat('b', 100) + " ");
        new IngredientsBuilder().buildIngredients(ingredients);
        assertEquals("ia", ingredients.getIafw());
        assertEquals(StringUtils.repeat('b', 92), ingredients.getBios());
        assertEquals("", ingredients.getCse());
    }
}
