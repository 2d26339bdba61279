package com.intel.crashtool.crashtoolDb.bean.util;

import com.google.gson.JsonParseException;
import com.intel.crashtool.bean.IngredientsBuilder;
import com.intel.crashtool.bean.LogfileInfo;
import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;
import com.intel.crashtool.util.CtJsonUtils;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.Ingredients;
import com.intel.crashtoolserver.bean.Modem;
import com.intel.crashtoolserver.bean.Uptime;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Prepares the beans of an event before they are stored.
 */
public class BeanUtils {

    private static final Logger logger = Logger.getLogger(BeanUtils.class);

    /** characters of a VARCHAR column */
    private static final int VARCHAR_SIZE = 255;

    /** characters a TEXT column always holds (65535 bytes, up to 4 bytes a character) */
    private static final int TEXT_SIZE = 16383;

    /** String fields stored in TEXT columns */
    private static final List<String> TEXT_FIELDS = Arrays.asList("data0", "data1", "data2", "data3", "data4",
            "data5", "logFileName", "logFileURI", "ingredientsJson");

    private static final String REBOOT = "REBOOT";

    /**
     * Turns the null Strings of the event, its build and its device into "" (so that "= ?" lookups
     * match) and cuts them to the width of their columns.
     */
    public static void clean(Event event) {
        if (event == null) {
            return;
        }
        cleanStrings(event);
        if (event.getBuild() != null) {
            cleanStrings(event.getBuild());
        }
        if (event.getDevice() != null) {
            cleanStrings(event.getDevice());
        }
    }

    private static void cleanStrings(Object bean) {
        for (Field field : bean.getClass().getDeclaredFields()) {
            // Only instance String fields declared by the bean's own class are cleaned.
            // getDeclaredFields skips inherited fields.
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                // Fields in TEXT_FIELDS keep up to 16383 characters and all others 255. For
                // example, a 300-character value in a VARCHAR field keeps its first 255.
                int size = TEXT_FIELDS.contains(field.getName()) ? TEXT_SIZE : VARCHAR_SIZE;
                try {
                    // Needed because the bean fields are private.
                    field.setAccessible(true);
                    // null becomes "" before the cut. An end index past the length keeps the whole
                    // string.
                    String value = StringUtils.defaultString((String) field.get(bean));
                    field.set(bean, StringUtils.substring(value, 0, size));
                } catch (IllegalAccessException e) {
                    logger.error("cannot clean " + field.getName(), e);
                }
            }
        }
    }

    /**
     * @return true if the event has what saving it needs: an eventId, a date, a build and a device
     *         with a deviceId
     */
    public static boolean validate(Event event) {
        // A Date or a non-blank date string is enough. A blank deviceId fails validation.
        return event != null && StringUtils.isNotBlank(event.getEventId())
                && (event.getDate() != null || StringUtils.isNotBlank(event.getDateString()))
                && event.getBuild() != null && event.getDevice() != null
                && StringUtils.isNotBlank(event.getDevice().getDeviceId());
    }

    /**
     * Reads the ingredients from their JSON, and gives the build its modems (named after the modem
     * ingredients, or after the modem version without ingredients).
     */
    public static void fillBuild(Build build) {
        // The JSON is read only when no ingredients are set yet. Unreadable JSON is logged, and
        // the build is then filled as if it had no ingredients.
        if (build.getIngredients() == null && StringUtils.isNotBlank(build.getIngredientsJson())) {
            try {
                build.setIngredients(CtJsonUtils.fromJson(new StringReader(build.getIngredientsJson()), Ingredients.class));
            } catch (JsonParseException e) {
                logger.error("ingredients not readable: " + build.getIngredientsJson(), e);
            }
        }
        Ingredients ingredients = build.getIngredients();
        if (ingredients != null) {
            new IngredientsBuilder().buildIngredients(ingredients);
        }
        // Existing modems are kept; only missing ones are made. Without ingredients the modem
        // takes the modem version (null becomes ""), and modemExt becomes "".
        if (build.getModem() == null) {
            build.setModem(new Modem(ingredients == null ? StringUtils.defaultString(build.getModemVersion())
                    : ingredients.getModem()));
        }
        if (build.getModemExt() == null) {
            build.setModemExt(new Modem(ingredients == null ? "" : ingredients.getModemExt()));
        }
    }

    /**
     * A REBOOT event adds its uptime to the reboot uptime and starts a new run; another event gives
     * the uptime of the current run.
     *
     * @return true if a stored uptime must be updated with these values
     */
    public static boolean fillUptime(Event event, Uptime uptime) {
        // A REBOOT always asks for an update. For example, uptime 3600 sets reboot to 3600 and
        // other to 0.
        if (REBOOT.equals(event.getEvent())) {
            uptime.setUptimeReboot(event.getUptime());
            uptime.setUptimeOther(0);
            return true;
        }
        uptime.setUptimeReboot(0);
        uptime.setUptimeOther(event.getUptime());
        // Other events ask for an update only with a positive uptime, so 0 returns false.
        return event.getUptime() > 0;
    }

    /**
     * The event is stored with the modem of its build.
     */
    public static void setEventModem(Event event) {
        // Call this after fillBuild so the build has a modem. A null build throws
        // NullPointerException.
        event.setModem(event.getBuild().getModem());
    }

    /**
     * @return the first group (or the whole match) of the pattern found in the modem version, or
     *         null
     */
    public static String getRoSwConfInfoTelephonyFromModemVersion(String modemVersion, String pattern) {
        if (StringUtils.isBlank(modemVersion) || StringUtils.isBlank(pattern)) {
            return null;
        }
        // The pattern is compiled on every call, and an invalid one throws PatternSyntaxException.
        // find() matches anywhere, so "_(\d+)" on "XMM_123" gives "123".
        Matcher matcher = Pattern.compile(pattern).matcher(modemVersion);
        if (!matcher.find()) {
            return null;
        }
        // Group 1 can be null when it took no part in the match.
        return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
    }

    /**
     * Places the report zip of the event beside its log file:
     * {@code <file.path>/<yyyy-MM-dd of the event>/<eventId>/<eventId>_report.zip}.
     *
     * @throws IOException if the properties file is missing
     */
    public static void initReportFile(Event event) throws IOException {
        // A null event date throws. The day is taken in the default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(event.getDate());
        String path = PropertiesHelper.getInstance().getProperty("file.path");
        event.setReportFile(new LogfileInfo(event.getEventId() + "_report.zip", path, 0L, date, event.getEventId())
                .getAbsolutePath());
    }

    public static boolean validateImei(String imei) {
        // 14 to 16 hexadecimal digits, so a 15-digit IMEI passes. null fails.
        return imei != null && imei.matches("[0-9A-Fa-f]{14,16}");
    }

    public static boolean validateSsn(Device device) {
        return StringUtils.isNotBlank(device.getSsn());
    }

    public static boolean validateGcmToken(Device device) {
        return StringUtils.isNotBlank(device.getGcmToken());
    }

    public static boolean validateSpid(Device device) {
        return StringUtils.isNotBlank(device.getSpid());
    }

    public static boolean validateOwner(Device device) {
        return StringUtils.isNotBlank(device.getOwner());
    }

    public static boolean validateTag(Device device) {
        return StringUtils.isNotBlank(device.getTag());
    }

    public static boolean validateSku(Device device) {
        return StringUtils.isNotBlank(device.getSku());
    }
}
