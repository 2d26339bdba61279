/*
 * Stores crash events reported by devices in a MySQL schema, and also answers label lookups,
 * insert counts and a health ping. saveEvent drives the main path: it cleans and validates the
 * event, skips it when its eventId is already stored, and resolves the build's variant and
 * mainline from the build and its fingerprint. It then finds or inserts the build, device, uptime
 * and crashtype rows in that order, inserts the event, refreshes the device row, and commits, or
 * rolls back on error. The private helpers share one OperationHelper: each writes its ps and rs
 * fields in turn and registers its statements in its list, so a query's rows must be read before
 * the next helper runs. Lookups return NOT_FOUND_ID (null) on a miss and also store the found or
 * new id on the bean passed in, which later steps read back through getters; missing variants and
 * mainlines fall back to default rows that are loaded once and then cached.
 */
package com.intel.crashtool.crashtoolDb.db;

import com.intel.crashtool.crashtoolDb.bean.FieldUpToDateResult;
import com.intel.crashtool.crashtoolDb.bean.util.BeanUtils;
import com.intel.crashtool.crashtoolDb.bean.util.DateUtils;
import com.intel.crashtool.util.SPIDDecoder;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Crashtype;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.Ingredients;
import com.intel.crashtoolserver.bean.Mainline;
import com.intel.crashtoolserver.bean.Project;
import com.intel.crashtoolserver.bean.Uptime;
import com.intel.crashtoolserver.bean.Variant;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DbWrapper {

    private static final Logger logger = Logger.getLogger(DbWrapper.class);

    /**
     * id to use when the object was not found
     */
    public static final Long NOT_FOUND_ID = null;
    
    /**
     * Label type keys matched against label.labelType by getLabelId; each one has a public wrapper
     * below that passes it along with the caller's label text.
     */
    private static final String LABELTYPE_LOCATION = "location";
    
    private static final String LABELTYPE_HWTYPE = "hwType";
    
    private static final String LABELTYPE_TEAM = "team";
    
    private static final String LABELTYPE_TESTTYPE = "testType";
    
    /**
     * Cache for the default variant and mainline: getDefaultVariant and getDefaultMainline query
     * once, store whatever they get here (even a result with a null id when no default row
     * exists), and return the stored object on every later call without touching the database.
     */
    private static Project defaultProject = new Project();
    /**
     * Only called by saveEvent() Top level function : insert an event in db
     * 
     * @param event
     * @param oh
     * @throws MySQLIntegrityConstraintViolationException
     * @throws CommunicationsException
     * @throws SQLException
     * @throws ParseException
     */
    private static void insertEvent(Event event, OperationHelper oh)
            throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException,
            ParseException {
        // Requires the build, device, uptime and crashtype beans to already carry their database
        // ids, since those are written as foreign keys with setLong; saveEvent resolves or inserts
        // all four before calling this, on the same connection.
        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("INSERT into event (eventId, "
                + "event, type, data0, data1, data2, date, buildId, deviceId, uptimeId, crashtypeId, uptime, "
                + "data3, data4, data5, testId, origin, insertedEventDate, rowId, pdStatus, logFile) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        oh.statements.add(oh.ps);

        // Placeholders are filled in column order by a running counter, and the 21 setters below
        // match the 21 question marks. Adding a column means adding it to both lists and adding a
        // setter at the matching position.
        int pos = 1;
        oh.ps.setString(pos++, event.getEventId());
        oh.ps.setString(pos++, event.getEvent());
        oh.ps.setString(pos++, event.getType());
        oh.ps.setString(pos++, event.getData0());
        oh.ps.setString(pos++, event.getData1());
        oh.ps.setString(pos++, event.getData2());
        Date d = null;
        // A non-blank date string wins over the Date field and is parsed by
        // DateUtils.stringToDate; its ParseException makes saveEvent roll back and return false.
        // With a blank string, the Date field is used as it is.
        if (StringUtils.isBlank(event.getDateString())) {
            d = event.getDate();
        } else {
            d = DateUtils.stringToDate(event.getDateString());
        }
        oh.ps.setTimestamp(pos++, new Timestamp(d.getTime()));
        oh.ps.setLong(pos++, event.getBuild().getId());
        oh.ps.setLong(pos++, event.getDevice().getId());
        oh.ps.setLong(pos++, event.getUptimeObj().getId());
        oh.ps.setLong(pos++, event.getCrashtype().getId());
        oh.ps.setLong(pos++, event.getUptime());
        oh.ps.setString(pos++, event.getData3());
        oh.ps.setString(pos++, event.getData4());
        oh.ps.setString(pos++, event.getData5());
        oh.ps.setString(pos++, event.getTestId());
        oh.ps.setString(pos++, event.getOrigin());
        // insertedEventDate is the server's current time, not the event's own date;
        // countInsertedEvent filters on this column when counting events.
        oh.ps.setTimestamp(pos++, new Timestamp(new Date().getTime()));
        oh.ps.setLong(pos++, event.getRowId());
        oh.ps.setString(pos++, event.getPdStatus());
        oh.ps.setString(pos++, event.getLogFileURI());

        // Any integrity violation raised here propagates to saveEvent, which rolls back the whole
        // save but still reports success.
        oh.ps.executeUpdate();

        logger.debug("Inserted event : " + event);

    }

    /**
     * Only called by saveEvent() Get build id from the build object to use
     * the index We get the id from fields or uniqueKey depending to the
     * available info in ingredients
     * 
     * @param build
     * @param oh
     * @return Build id, or null if not found
     * @throws SQLException
     */
    private static Long getBuildId(Build build, OperationHelper oh) throws SQLException {
        // Picks the match rule from how the build was described: with no Ingredients object, the
        // build is matched on its individual version fields, otherwise on its uniqueKey. Both
        // rules also match mainline id and variant name, and both store the result on the build.
        Long result = null;
        if (build.getIngredients() == null) {
            result = getBuildIdByAllFields(build, oh);
        } else {
            result = getBuildIdByUniqueKey(build, oh);
        }
        return result;
    }

    /**
     * Called by getBuildId Get Build from Db if possible, using the
     * "uniqueKey" of the build
     * 
     * @param build
     * @param oh
     * @return Build id, or null if not found
     * @throws SQLException
     */
    private static Long getBuildIdByUniqueKey(Build build, OperationHelper oh)
            throws SQLException {
        // The key alone does not identify a row: the same uniqueKey under another mainline id or
        // variant name is a different build. Only the first matching row is read.
        Long result = NOT_FOUND_ID;
        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn
                .prepareStatement("SELECT b.id FROM build b WHERE b.uniqueKey = ? AND b.mainlineId = ? "
                		+ "AND b.variant = ? "
                        );
        // Mainline id and variant name come from build.getProject(), so retrieveProject must have
        // run before this lookup.
        int pos = 1;
        oh.ps.setString(pos++, build.getUniqueKey());
        oh.ps.setLong(pos++, build.getProject().getMainline().getId());
        oh.ps.setString(pos++, build.getProject().getVariant().getName());

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            result = oh.rs.getLong("id");
        }

        // The id is written back even on a miss, leaving the build with a null id; saveEvent takes
        // that as the signal to insert it.
        build.setId(result);

        logger.info("getBuildIdByUniqueKey " + build.getId() + " found :"
                + (result != NOT_FOUND_ID));

        return result;
    }

    /**
     * Called by getBuildId Get Build from Db if possible, using the
     * "all fields" of the build
     * 
     * @param build
     * @param oh
     * @return Build id, or null if not found
     * @throws SQLException
     */
    private static Long getBuildIdByAllFields(Build build, OperationHelper oh)
            throws SQLException {
        // Matches on ten version strings plus mainline id and variant name. A difference in any
        // one of them, for example a new modem version, makes it a different build that saveEvent
        // inserts as a new row. temporaryPDPatch runs before this, so the fields it blanks take
        // part in the match.
        Long result = NOT_FOUND_ID;

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn
                .prepareStatement("SELECT b.id FROM build b "
                        + "WHERE b.buildId = ? AND b.fingerPrint = ? AND b.kernelVersion = ? "
                        + "AND b.modemVersion = ? AND b.iafwVersion = ? AND b.scufwVersion = ? "
                        + "AND b.punitVersion = ? AND b.valhooksVersion = ? AND b.buildUserHostname = ? "
                        + "AND b.ifwiVersion = ? AND b.mainlineId = ? "
                        + "AND b.variant = ? "
                        );

        int pos = 1;
        oh.ps.setString(pos++, build.getBuildId());
        oh.ps.setString(pos++, build.getFingerPrint());
        oh.ps.setString(pos++, build.getKernelVersion());
        oh.ps.setString(pos++, build.getModemVersion());
        oh.ps.setString(pos++, build.getIafwVersion());
        oh.ps.setString(pos++, build.getScufwVersion());
        oh.ps.setString(pos++, build.getPunitVersion());
        oh.ps.setString(pos++, build.getValhooksVersion());
        oh.ps.setString(pos++, build.getBuildUserHostname());
        oh.ps.setString(pos++, build.getIfwiVersion());
        oh.ps.setLong(pos++, build.getProject().getMainline().getId());
        oh.ps.setString(pos++, build.getProject().getVariant().getName());

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            result = oh.rs.getLong("id");
        }

        build.setId(result);

        logger.info("getBuildIdByAllFields " + build.getBuildId() + " found :"
                + (result != NOT_FOUND_ID));
        return result;
    }

    /**
     * @param device
     * @param oh
     * @return Existing Device id, or null if not found
     * @throws SQLException
     */
    private static Long getDeviceId(Device device, OperationHelper oh) throws SQLException {
        // Devices are identified only by their deviceId string; the found id, or null, is stored
        // on the device so insertDevice and updateDevice can rely on it.
        Long result = NOT_FOUND_ID;

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT d.id FROM device d where d.deviceId = ?");
        oh.ps.setString(1, device.getDeviceId());

        oh.statements.add(oh.ps);
        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            result = oh.rs.getLong("id");
        }
        device.setId(result);
        logger.debug("getDeviceId " + device.getDeviceId() + " found :" + (result != NOT_FOUND_ID));
        return result;
    }
    
    /**
     * @param uptime
     * @param oh
     * @return Existing Uptime id, or null if not found
     * @throws SQLException
     */
    private static Long getUptimeId(Uptime uptime, OperationHelper oh) throws SQLException {
        // Uptime rows are keyed by the pair of build row id and device row id, so one device
        // accumulates a separate uptime record for each build it ran.
        Long result = NOT_FOUND_ID;

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT u.id FROM uptime u WHERE u.buildId = ? AND u.deviceId = ? "
                );

        int pos = 1;
        // These are the numeric row ids handed to the Uptime constructor in saveEvent, not the
        // string identifiers of the build or device.
        oh.ps.setLong(pos++, uptime.getBuildId());
        oh.ps.setLong(pos++, uptime.getDeviceId());

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            result = oh.rs.getLong("id");
        }

        uptime.setId(result);

        logger.debug("getUptimeId " + uptime + " found :" + (result != NOT_FOUND_ID));

        return result;
    }

    /**
     * @param crashType
     * @param oh
     * @return Existing Crashtype id, or null if not found
     * @throws SQLException
     */
    private static Long getCrashtypeId(Crashtype crashType, OperationHelper oh) throws SQLException {
        // A crashtype is defined by the event name, type, data0 to data2 and variant id. Two
        // events that differ only in data3 to data5, testId or origin share one crashtype row.
        Long result = NOT_FOUND_ID;

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        StringBuilder query = new StringBuilder();
        query.append("SELECT c.id ");
        query.append("FROM crashtype c ");
        query.append("WHERE c.event = ? ");
        query.append("AND c.type = ? ");
        query.append("AND c.data0 = ? ");
        query.append("AND c.data1 = ? ");
        query.append("AND c.data2 = ? ");
        query.append("AND c.variantId = ? ");

        oh.ps = oh.conn.prepareStatement(query.toString());

        int pos = 1;
        oh.ps.setString(pos++, crashType.getEvent());
        oh.ps.setString(pos++, crashType.getType());
        oh.ps.setString(pos++, crashType.getData0());
        oh.ps.setString(pos++, crashType.getData1());
        oh.ps.setString(pos++, crashType.getData2());
        // The variant must already carry a database id; fillCrashType supplies it from the build's
        // project or from getVariantFromEvent.
        oh.ps.setLong(pos++, crashType.getVariant().getId());

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            result = oh.rs.getLong("id");
        }

        crashType.setId(result);
        logger.debug("getCrashtypeId " + crashType + " found :" + (result != NOT_FOUND_ID));

        return result;
    }

    /**
     * Insert this new build in db, and also set its id if the insertion
     * succeeded
     * 
     * @param build
     * @param oh
     * @return new id in db
     * @throws MySQLIntegrityConstraintViolationException
     * @throws CommunicationsException
     * @throws SQLException
     */
    private static Long insertBuild(Build build, OperationHelper oh)
            throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {
        // The build's date and name are overwritten here, so the stored date is the insertion time
        // and the stored name always equals buildId, whatever the caller set.
        build.setDate(new Date()); // this is the insertion date
        build.setName(build.getBuildId()); // we use id as name for now
        Long result=NOT_FOUND_ID;
        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);

        // RETURN_GENERATED_KEYS is what lets getGeneratedKeys be read after executeUpdate to learn
        // the id the database assigned.
        oh.ps = oh.conn
                .prepareStatement("INSERT into build (buildId, name, date, fingerPrint, kernelVersion, "
                                + "buildUserHostname, modemVersion, ifwiVersion, iafwVersion, scufwVersion, punitVersion, "
                                + "valhooksVersion, biosVersion, gopVersion, secVersion, mrcVersion, "
                                + "uCodeVersion, pmcVersion, chaabiVersion, uniqueKey, "
                                + "uniqueKeyGenerationMethod, ingredientsJson, type, mainlineId, variant"
                                + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                Statement.RETURN_GENERATED_KEYS);
        

        oh.statements.add(oh.ps);

        int pos = 1;
        oh.ps.setString(pos++, build.getBuildId());
        oh.ps.setString(pos++, build.getName());
        oh.ps.setTimestamp(pos++, new Timestamp(build.getDate().getTime()));
        oh.ps.setString(pos++, build.getFingerPrint());
        oh.ps.setString(pos++, build.getKernelVersion());
        oh.ps.setString(pos++, build.getBuildUserHostname());
        // Without Ingredients, the six legacy version fields are written, and the seven newer
        // component columns (bios, gop, sec, mrc, uCode, pmc, chaabi) get empty strings, which
        // keeps the bound count at 25.
        if (build.getIngredients() == null) {
            oh.ps.setString(pos++, build.getModemVersion());
            oh.ps.setString(pos++, build.getIfwiVersion());
            oh.ps.setString(pos++, build.getIafwVersion());
            oh.ps.setString(pos++, build.getScufwVersion());
            oh.ps.setString(pos++, build.getPunitVersion());
            oh.ps.setString(pos++, build.getValhooksVersion());
            oh.ps.setString(pos++, "");
            oh.ps.setString(pos++, "");
            oh.ps.setString(pos++, "");
            oh.ps.setString(pos++, "");
            oh.ps.setString(pos++, "");
            oh.ps.setString(pos++, "");
            oh.ps.setString(pos++, "");
        } else {
            Ingredients ingredients = build.getIngredients();
            oh.ps.setString(pos++, ingredients.getModem());
            oh.ps.setString(pos++, ingredients.getIfwi());
            oh.ps.setString(pos++, ingredients.getIafw());
            oh.ps.setString(pos++, ingredients.getScu());
            oh.ps.setString(pos++, ingredients.getPunit());
            oh.ps.setString(pos++, ingredients.getValhooks());
            oh.ps.setString(pos++, ingredients.getBios());
            oh.ps.setString(pos++, ingredients.getGop());
            oh.ps.setString(pos++, ingredients.getSec());
            oh.ps.setString(pos++, ingredients.getMrc());
            oh.ps.setString(pos++, ingredients.getuCode());
            oh.ps.setString(pos++, ingredients.getPmc());
            oh.ps.setString(pos++, ingredients.getChaabi());

        }
        oh.ps.setString(pos++, build.getUniqueKey());
        oh.ps.setString(pos++, build.getUniqueKeyGenerationMethod());
        oh.ps.setString(pos++, build.getIngredientsJson());
        oh.ps.setString(pos++, build.getType());
        oh.ps.setLong(pos++, build.getProject().getMainline().getId());
        oh.ps.setString(pos++, build.getProject().getVariant().getName());
        oh.ps.executeUpdate();

        // The first generated key becomes the id; if none is returned, the build keeps a null id.
        oh.rs = oh.ps.getGeneratedKeys();
        if (oh.rs.next()) {
            result = oh.rs.getLong(1);
        }
                
        build.setId(result);

        logger.info("Inserted build : " + build);
        return result;
    }

    /**
     * Insert this new device in db, and also set its id if the insertion
     * succeeded
     * 
     * @param device
     * @param oh
     * @return new id in db
     * @throws MySQLIntegrityConstraintViolationException
     * @throws CommunicationsException
     * @throws SQLException
     */
    private static Long insertDevice(Device device, OperationHelper oh)
            throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {
        // Only deviceId is written at insert time; imei, ssn, gcmToken, spid and lastUsedBuildId
        // are filled in later in the same save by updateDevice.
        Long result = NOT_FOUND_ID;
        
        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);

        oh.ps = oh.conn.prepareStatement("INSERT into device (deviceId) values (?)",
                                Statement.RETURN_GENERATED_KEYS);

        oh.statements.add(oh.ps);

        oh.ps.setString(1, device.getDeviceId());

        oh.ps.executeUpdate();

        oh.rs = oh.ps.getGeneratedKeys();
        if (oh.rs.next()) {
            result = oh.rs.getLong(1);
        }

        device.setId(result);

        logger.debug("Inserted device : " + device);
        return result;
    }

    /**
     * Insert this new uptime in db, and also set its id if the insertion
     * succeeded
     * 
     * @param uptime
     * @param oh
     * @return new id in db
     * @throws MySQLIntegrityConstraintViolationException
     * @throws CommunicationsException
     * @throws SQLException
     */
    private static Long insertUptime(Uptime uptime, OperationHelper oh)
            throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {
        // The first row for a build and device pair stores the uptime values filled by
        // BeanUtils.fillUptime; later events for the same pair go through updateUptime instead.
        Long result = NOT_FOUND_ID;
        
        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);

        oh.ps = oh.conn.prepareStatement("INSERT into uptime (buildId, deviceId, uptimeReboot, uptimeOther) values (?,?,?,?)",
                                Statement.RETURN_GENERATED_KEYS);

        oh.statements.add(oh.ps);

        int pos = 1;
        oh.ps.setLong(pos++, uptime.getBuildId());
        oh.ps.setLong(pos++, uptime.getDeviceId());
        oh.ps.setLong(pos++, uptime.getUptimeReboot());
        oh.ps.setLong(pos++, uptime.getUptimeOther());

        oh.ps.executeUpdate();

        oh.rs = oh.ps.getGeneratedKeys();
        if (oh.rs.next()) {
            result = oh.rs.getLong(1);
        }

        uptime.setId(result);

        logger.debug("Inserted uptime : " + uptime);
        return result;
    }

    /**
	 * Insert this new crashtype in db, and also set its id if the insertion
	 * succeeded
	 * 
	 * @param crashtype
	 * @param oh
	 * @return new id in db
	 * @throws MySQLIntegrityConstraintViolationException
	 * @throws CommunicationsException
	 * @throws SQLException
	 */
	public static Long insertCrashtype(Crashtype crashtype, OperationHelper oh)
			throws MySQLIntegrityConstraintViolationException,
			CommunicationsException, SQLException {
		// A bugzilla number of zero or below means none: the column and its placeholder are left
		// out of this insert. Example: bugzilla 0 gives six placeholders, while bugzilla 42 gives
		// seven, with 42 bound last.
		boolean insertBugzillaId = crashtype.getBugzilla() > 0;
		Long result = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);
		
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO crashtype ");
        query.append(" (event, type, data0, data1, data2, variantId");
		if (insertBugzillaId) {
			query.append(", bugzillaId ");
		}
		query.append(") ");
        query.append("VALUES (?, ?, ?, ?, ?, ?");
		if (insertBugzillaId) {
			query.append(", ?");
		}
		query.append(") ");

		oh.ps = oh.conn.prepareStatement(query.toString(),
				Statement.RETURN_GENERATED_KEYS);

		oh.statements.add(oh.ps);

		int pos = 1;
		oh.ps.setString(pos++, crashtype.getEvent());
		oh.ps.setString(pos++, crashtype.getType());
		oh.ps.setString(pos++, crashtype.getData0());
		oh.ps.setString(pos++, crashtype.getData1());
		oh.ps.setString(pos++, crashtype.getData2());
		oh.ps.setLong(pos++, crashtype.getVariant().getId());

		if (insertBugzillaId) {
			oh.ps.setLong(pos++, crashtype.getBugzilla());
		}
		oh.ps.executeUpdate();

		oh.rs = oh.ps.getGeneratedKeys();
		if (oh.rs.next()) {
			result = oh.rs.getLong(1);
		}

		crashtype.setId(result);

		logger.debug("Inserted Crashtype : " + crashtype);
		return result;
	}

    /**
     * Sets bugzillaId on one crashtype row chosen by its id. The caller supplies the
     * OperationHelper with an open connection and handles committing and finalizing it. Both Long
     * arguments are unboxed by setLong, so neither may be null.
     */
    public static void updateBugzillaId(Long crashtypeId,
                                        Long bugzillaId,
                                        OperationHelper oh) throws MySQLIntegrityConstraintViolationException,
            CommunicationsException,
            SQLException {

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);

        String query = "UPDATE crashtype SET bugzillaId = ? WHERE id = ? ";
        oh.ps = oh.conn.prepareStatement(query);

        oh.statements.add(oh.ps);

        int pos = 1;
        oh.ps.setLong(pos++, bugzillaId);
        oh.ps.setLong(pos++, crashtypeId);

        oh.ps.executeUpdate();

        logger.debug("Updated Crashtype " + crashtypeId + " bugzillaId : " + bugzillaId);
    }
    
    /**
     * uptimeReboot is added to the stored value, while uptimeOther replaces it. Example: a stored
     * row with 100 and 7, updated from an uptime carrying 20 and 9, becomes 120 and 9. Needs
     * uptime.getId(), which getUptimeId sets.
     */
    private static void updateUptime(Uptime uptime, OperationHelper oh)
            throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);

        oh.ps = oh.conn.prepareStatement("UPDATE uptime SET uptimeReboot = (uptimeReboot + ?), "
        		+ "uptimeOther = ? "
        		+ "WHERE id = ? ");

        oh.statements.add(oh.ps);

        int pos = 1;
        oh.ps.setLong(pos++, uptime.getUptimeReboot());
        oh.ps.setLong(pos++, uptime.getUptimeOther());
        oh.ps.setLong(pos++, uptime.getId());

        oh.ps.executeUpdate();

        logger.debug("Updated uptime : " + uptime);
    }

    /**
     * Compares the stored imei, ssn, gcmToken and spid of the device row with the incoming device.
     * imei counts as up to date whenever any non-blank value is stored, while the other three must
     * match ignoring case; if no row is found, the result keeps its constructor defaults.
     */
    private static FieldUpToDateResult isFieldUpToDate(Device device, OperationHelper oh) throws SQLException {
        FieldUpToDateResult result = new FieldUpToDateResult();

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT imei, ssn, gcmToken, spid FROM device "
                + "where id = ?");
        oh.ps.setLong(1, device.getId());

        oh.statements.add(oh.ps);
        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            result.setImeUpToDate(StringUtils.isNotBlank(oh.rs.getString("imei")));
            result.setSsnUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("ssn"), device.getSsn()));
            result.setGcmTokenUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("gcmToken"), device.getGcmToken()));
            result.setSpidUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("spid"), device.getSpid()));
        }
        return result;
    }

    /**
     * Update the specified id in device: last used build and update date,
     * plus the valid imei, ssn, gcmToken and spid that are not yet up to date in db
     * 
     * @param device
     * @param lastUsedBuild
     * @param oh
     * @throws MySQLIntegrityConstraintViolationException
     * @throws CommunicationsException
     * @throws SQLException
     */
    private static void updateDevice(Device device, Build lastUsedBuild, OperationHelper oh)
            throws MySQLIntegrityConstraintViolationException, CommunicationsException,
            SQLException {

        // spidMap stays null unless the spid is both valid and changed and decoding succeeds.
        Map<String, Integer> spidMap = null;
        device.setLastUpdatedDate(new Date());

        FieldUpToDateResult fieldUpToDate = isFieldUpToDate(device, oh);

        // Each field is written only when the incoming value passes its BeanUtils check and
        // differs from the stored one. So once an imei is stored it is never replaced, and an
        // invalid incoming ssn never overwrites the stored one.
        boolean updateImei = BeanUtils.validateImei(device.getImei()) && !fieldUpToDate.isImeUpToDate();
        boolean updateSsn = BeanUtils.validateSsn(device) && !fieldUpToDate.isSsnUpToDate();
        boolean updateGcmToken = BeanUtils.validateGcmToken(device) && !fieldUpToDate.isGcmTokenUpToDate();
        boolean updateSpid = BeanUtils.validateSpid(device) && !fieldUpToDate.isSpidUpToDate();

        // A spid that throws NumberFormatException, or decodes to anything other than exactly
        // seven entries, is dropped from the update rather than failing the event. The seven keys
        // read below must all be present in the map.
        if(updateSpid) {
            SPIDDecoder spidDecoder = new SPIDDecoder(device.getSpid());
            try {
                spidMap = spidDecoder.decodeSpid();
            } catch (NumberFormatException e) {
                logger.error("spid decoder failed, ", e);
            }
            if(spidMap == null || spidMap.size() != 7) {
                updateSpid = false;
            }
        }
        logger.info("updateSpid spid ? " + updateSpid + ", spidMap=" + (spidMap != null ? spidMap : "null"));

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);

        // Each optional fragment ends with a comma, and the always-present lastUsedBuildId clause
        // follows it. Example: with only updateSsn true, the text is UPDATE device SET ssn=? ,
        // lastUsedBuildId=? , lastUpdatedDate=? WHERE id=? with four parameters; if spid also
        // changed, eight spid placeholders follow ssn.
        oh.ps = oh.conn.prepareStatement("UPDATE device SET "
                        + (updateImei ? "imei=? ," : "")
                        + (updateSsn ? "ssn=? ," : "")
                        + (updateGcmToken ? "gcmToken=? ," : "")
                        + (updateSpid ? "spid=? , spidVendor=? , spidManufacturer=? , spidCustomer=? , spidProductLine=? , spidHardware=? , spidPlatformFamily=? , spidPlatformType=? , " : "")
                        + " lastUsedBuildId=? ,"
                        + " lastUpdatedDate=? "
                        + "WHERE id=? ");

        oh.statements.add(oh.ps);

        // Parameters are bound in the same order the fragments were appended; changing one order
        // without the other shifts every later position.
        int pos = 1;
        if (updateImei) {
            oh.ps.setString(pos++, device.getImei());
        }
        if (updateSsn) {
            oh.ps.setString(pos++, device.getSsn());
        }
        if (updateGcmToken) {
            oh.ps.setString(pos++, device.getGcmToken());
        }
        if(updateSpid) {
            oh.ps.setString(pos++, device.getSpid());
            oh.ps.setInt(pos++, spidMap.get("Vendor"));
            oh.ps.setInt(pos++, spidMap.get("Manufacturer"));
            oh.ps.setInt(pos++, spidMap.get("Customer"));
            oh.ps.setInt(pos++, spidMap.get("Product line"));
            oh.ps.setInt(pos++, spidMap.get("Hardware"));
            oh.ps.setInt(pos++, spidMap.get("Platform family"));
            oh.ps.setInt(pos++, spidMap.get("Platform type"));
        }
        // lastUsedBuild must already have its database id, which saveEvent guarantees by finding
        // or inserting the build first.
        oh.ps.setLong(pos++, lastUsedBuild.getId());
        oh.ps.setTimestamp(pos++, new Timestamp(device.getLastUpdatedDate().getTime()));
        oh.ps.setLong(pos++, device.getId());

        oh.ps.executeUpdate();

        logger.info("Updated device : " + device);
        if (updateImei) {
            logger.info("Updated imei : " + device.getImei());
        }
        if (updateSsn) {
            logger.info("Updated ssn : " + device.getSsn());
        }
        if (updateGcmToken) {
            logger.info("Updated gcmToken : " + device.getGcmToken());
        }
        if (updateSpid) {
            logger.info("Updated spid : " + device.getSpid());
        }

    }

    /**
     * Called in saveEvent Check if the crash type exists in db. Create it if
     * non existing And set the id in both cases
     * 
     * @param event
     * @param oh
     * @throws SQLException
     */
    public static void fillEventCrashType(Event event, OperationHelper oh)
            throws SQLException {

        // A fresh Crashtype is built from the event, so the lookup and the insert share the same
        // key fields. Whichever of getCrashtypeId or insertCrashtype runs last sets its id, and
        // that object is what the event ends up carrying.
        Crashtype crashType = new Crashtype();
        // fill the crashtype from the event, and search it in db
        fillCrashType(event, crashType, oh);
        Long crashTypeId = getCrashtypeId(crashType, oh);

        if (crashTypeId == NOT_FOUND_ID) {
            crashTypeId = insertCrashtype(crashType, oh);
        }
        event.setCrashtype(crashType);
    }

    /**
     * @param build
     * @param oh
     */
    private static Build retrieveProject(Build build, OperationHelper oh) throws SQLException {
        // The fingerprint is split on '/', and StringUtils.split drops empty tokens. Part 1 is the
        // variant candidate, and part 4, cut at its first '-', is the mainline candidate. Example:
        // a/b/c/d/e-f gives variant b and mainline e.
        String[] fingerPrintTab = StringUtils.split(build.getFingerPrint(), "/");

        Project project = new Project();

        String variantInFingerPrint = "unknown";
        String mainlineInFingerPrint = "unknown";
        
        // first we try to find the variant from build.variant field
        if (StringUtils.isNotBlank(build.getVariant())) {
            variantInFingerPrint = build.getVariant();
            logger.debug("variant found into build.variant: " + variantInFingerPrint);
            project.setVariant(getVariantFromName(variantInFingerPrint, oh));
        }

        // then try from finger print if no variant is found to be valid
        if (project.getVariant() == null || project.getVariant().isDefaultVariant()) {
            if (StringUtils.isNotBlank(build.getFingerPrint()) && fingerPrintTab.length >= 2) {
                variantInFingerPrint = StringUtils.trimToEmpty(fingerPrintTab[1]);
                logger.debug("variant found into build.fingerprint: " + variantInFingerPrint);

                project.setVariant(getVariantFromName(variantInFingerPrint, oh));
            }
        }

        // if we can't find variant then give unknown (default one)
        if (project.getVariant() == null) {
            variantInFingerPrint = "unknown";
            project.setVariant(getVariantFromName(variantInFingerPrint, oh));
        }


        // then find the mainline
        if (StringUtils.isNotBlank(build.getFingerPrint()) && fingerPrintTab.length >= 5) {
            mainlineInFingerPrint = StringUtils.trimToEmpty(StringUtils.split(fingerPrintTab[4], "-")[0]);
        }
        project.setMainline(getMainlineFromName(mainlineInFingerPrint, oh));


        // set the project to the build and return it
        build.setProject(project);
        return build;
    }

    /**
     * Check event validity and save it in database.
     * 
     * @param event
     * @return true if the event was correctly inserted in database or if it was already present
     */
    public static boolean saveEvent(Event event) {
        // Returns true when the event is stored, was already stored, hits an integrity violation,
        // or fails validation. It returns false only for date parse errors, other SQL errors, and
        // communication errors where reconnecting fails.
        boolean result = false;

        OperationHelper oh = new OperationHelper();

        // Cleaning runs before validation, so validation sees the cleaned bean.
        BeanUtils.clean(event);

        if (BeanUtils.validate(event)) {

            try {
                // The connection is opened with getConnection(false), unlike the single-query
                // methods, which pass true. On the insert path, the work ends with oh.commit() on
                // success or oh.rollback() in each catch.
                oh.conn = Db.getConnection(false);

                // A duplicate eventId is detected here, before any build or device work, and is
                // reported as success without writing anything.
                if(!exists(event, oh)) {
                    Build build = event.getBuild();
                    
                    // retrieve the project ids before anything else
                    build = retrieveProject(build, oh);
                    build = temporaryPDPatch(build);
                    BeanUtils.fillBuild(build);
                    
                    // search if this build is already in db
                    Long buildBDId = getBuildId(build, oh);

                    // if not in db, we insert it
                    if (buildBDId == NOT_FOUND_ID) {
                        buildBDId = insertBuild(build, oh);
                    }

                    // if not in db, we insert the device
                    logger.debug("saveEvent" + event.getDevice());

                    // The device row id is needed both for the uptime key below and later by
                    // updateDevice.
                    Long deviceBDId = getDeviceId(event.getDevice(), oh);
                    if (deviceBDId == NOT_FOUND_ID) {
                        deviceBDId = insertDevice(event.getDevice(), oh);
                    }

                    Uptime uptime = new Uptime(buildBDId, deviceBDId);
                    
                    // The return value of fillUptime decides whether an existing uptime row is
                    // rewritten; a missing row is inserted regardless of it.
                    boolean mustBeUpdated = BeanUtils.fillUptime(event, uptime);
                    
                    Long uptimeBDId = getUptimeId(uptime, oh);

                    // uptime is not in db, we insert it
                    if (uptimeBDId == NOT_FOUND_ID) {
                        uptimeBDId = insertUptime(uptime, oh);
                        
                    // otherwise update it only when needed
                    } else if(mustBeUpdated) {
                        updateUptime(uptime, oh);
                    }
                    
                    // From here the event carries the resolved uptime and then its crashtype;
                    // insertEvent needs both ids. updateDevice runs last, so the device's
                    // lastUsedBuildId points to the build just resolved.
                    event.setUptimeObj(uptime);

                    // associate a crashtype to this event (this will insert
                    // the crashtype if needed)
                    fillEventCrashType(event, oh);

                    // finally, we can insert the event
                    insertEvent(event, oh);

                    // update the device info
                    updateDevice(event.getDevice(), event.getBuild(), oh);

                    // exit the transaction properly
                    oh.commit();
                    result = true;

                } else {
                	// An already stored eventId counts as success; nothing was written, so no
                	// commit is issued.
                	logger.info("DISCARDED event " + event.getEventId() + " because it already exists");
                	result = true;
                }
            } catch (ParseException e) {
                // A bad date string from insertEvent undoes the build, device, uptime and
                // crashtype rows written so far, and the method returns false.
                oh.rollback();
                logger.info("event " + event.getEventId() + " date not valid : ");
                logger.debug(e);
            } catch (MySQLIntegrityConstraintViolationException e) {
                // An integrity violation rolls back everything but is reported as success, the
                // same way as a duplicate event.
                oh.rollback();
                result = true;
                logger.info("event " + event.getEventId() + " already exists :");
                logger.debug(e);
            } catch (CommunicationsException e) {
                // After a reconnect, the whole save restarts recursively with a fresh
                // OperationHelper, and its result is returned; if reconnecting fails, false is
                // returned.
                oh.rollback();
                logger.error("Communication with database failed, try to reconnect: " + e);
                if (Db.reconnect()) {
                    result = saveEvent(event);
                }
            } catch (SQLException sqle) {
                oh.rollback();
                Db.printSQLException(sqle);
            } finally {

                // Runs on every path inside the valid-event branch, including the retry path,
                // where the failed helper is finalized after the recursive call returns.
                Db.finalizeOperation(oh);

            }
        } else {
            // Invalid events are logged and reported as success, and no connection is opened for
            // them.
            logger.error("Event is not valid");
            result = true;
        }

        return result;
    }

    /**
     * @param event
     * @return boolean success
     */
    public static boolean updateEventLogFile(Event event) {

        // Uses getConnection(true) and issues no commit call; this is a single UPDATE matched by
        // eventId.
        OperationHelper oh = new OperationHelper();
        boolean success = false;

        try {
            oh.conn = Db.getConnection(true);

            oh.s = oh.conn.createStatement();
            oh.statements.add(oh.s);

            String query = "UPDATE event SET logFile=?, insertedFileDate=?, fileOrigin=? WHERE eventId=? ";

            oh.ps = oh.conn.prepareStatement(query);

            oh.statements.add(oh.ps);

            // logFile gets the log file name here, while insertEvent stores getLogFileURI in the
            // same column; insertedFileDate and fileOrigin feed the file mode of
            // countInsertedEvent.
            oh.ps.setString(1, event.getLogFileName());
            oh.ps.setTimestamp(2, new Timestamp(new Date().getTime()));
            oh.ps.setString(3, event.getFileOrigin());
            oh.ps.setString(4, event.getEventId());

            // executeUpdate returns a row count, so an unknown eventId gives 0 and success false.
            int nb = oh.ps.executeUpdate();
            success = nb > 0;
            logger.info("Updated success:" + success + ", event: " + event);

        } catch (CommunicationsException e) {
            logger.error("Communication with database failed, try to reconnect: " + e);
            if (Db.reconnect()) {
                success = updateEventLogFile(event);
            }
        } catch (SQLException sqle) {
            Db.printSQLException(sqle);
        } finally {

            Db.finalizeOperation(oh);

        }

        return success;
    }

    /**
     * Returns 1 when the build table yields at least one row, and 0 when it is empty or an SQL
     * error occurs; a communication failure triggers a reconnect and a recursive retry.
     */
    public static int ping() {
        OperationHelper oh = new OperationHelper();

        int result = 0;
        try {
            oh.conn = Db.getConnection(true);

            oh.s = oh.conn.createStatement();
            oh.statements.add(oh.s);
            oh.ps = oh.conn.prepareStatement("SELECT 1 FROM build limit 1;");

            oh.statements.add(oh.ps);
            oh.rs = oh.ps.executeQuery();

            while (oh.rs.next()) {
                result = oh.rs.getInt(1);
            }

            logger.info("Ping DB : result : " + result);
        } catch (CommunicationsException e) {
            logger.error("Communication with database failed, try to reconnect: " + e);
            if (Db.reconnect()) {
                result = ping();
            }
        } catch (SQLException sqle) {
            Db.printSQLException(sqle);
        } finally {
            Db.finalizeOperation(oh);
        }
        return result;
    }

    /**
     * Search the label id matching the label type 
     * @param label
     * @param labelType
     * @return the label id, or null if not found
     */
    private static Long getLabelId(String label, String labelType) {
        // Opens its own connection rather than taking a helper, and swallows SQL errors: callers
        // get null both when no label matches and when the query fails.
        OperationHelper oh = new OperationHelper();
        Long result = NOT_FOUND_ID;
        try {
            oh.conn = Db.getConnection(true);
            oh.s = oh.conn.createStatement();
            oh.statements.add(oh.s);
            oh.ps = oh.conn
                    .prepareStatement("SELECT l.id FROM label l WHERE l.labelType = ? AND l.label = ? "
                            );
            int pos = 1;
            oh.ps.setString(pos++, labelType);
            oh.ps.setString(pos++, label);
            oh.statements.add(oh.ps);

            oh.rs = oh.ps.executeQuery();

            if (oh.rs.next()) {
                result = oh.rs.getLong("id");
            }

            logger.debug("getLabelId " + label + ", "+labelType+" found :" + (result != NOT_FOUND_ID));
        } catch (SQLException sqle) {
            Db.printSQLException(sqle);
        } finally {

            Db.finalizeOperation(oh);

        }
        return result;        
    }

    /**
     * The four public wrappers differ only in the label type constant they pass.
     */
    public static Long getHwTypeLabelId(String label) {
        return getLabelId(label, LABELTYPE_HWTYPE);
    }
    public static Long getTeamLabelId(String label) {
        return getLabelId(label, LABELTYPE_TEAM);
    }
    public static Long getTestTypeLabelId(String label) {
        return getLabelId(label, LABELTYPE_TESTTYPE);
    }
    
    public static Long getLocationLabelId(String label) {
        return getLabelId(label, LABELTYPE_LOCATION);
    }

    /**
     * Return the number of events (or files) inserted after start for the given origin
     * @param file 
     * @param origin
     * @param start
     * @return
     */
    public static long countInsertedEvent(boolean file, String origin, Date start) {
    	// Counts events when file is false (by insertedEventDate and origin) or attached files
    	// when file is true (by insertedFileDate and fileOrigin); only rows strictly after start
    	// are counted.
    	logger.debug("countInsertedEvent starting origin:" + origin + ", date:" + start);
        OperationHelper oh = new OperationHelper();
        long result = 0l;
        try {
            oh.conn = Db.getConnection(true);
            oh.s = oh.conn.createStatement();
            oh.statements.add(oh.s);
            // Only column names are concatenated, chosen between fixed strings by the boolean;
            // origin and start stay bound parameters.
            oh.ps = oh.conn.prepareStatement("SELECT count(e.id) as nb "
                    + "FROM event e WHERE " + (file ? "e.insertedFileDate" : "e.insertedEventDate") + " > ? "
                    + "AND " + (file ? "e.fileOrigin" : "e.origin") + " = ? ");
            
            int pos = 1;
            oh.ps.setTimestamp(pos++, new Timestamp(start.getTime()));
            // files from MPM are counted with the CLOTA file origin
            if(file && "MPM".equals(origin)) {
            	// Example: file true with origin MPM counts rows whose fileOrigin is CLOTA, while
            	// file false with MPM still matches origin MPM.
            	oh.ps.setString(pos++, "CLOTA");
            }else{
            	oh.ps.setString(pos++, origin);
            }
            
            oh.statements.add(oh.ps);

            oh.rs = oh.ps.executeQuery();

            // Errors leave the count at 0, which looks the same as having no matching rows.
            if (oh.rs.next()) {
                result = oh.rs.getLong("nb");
            }

            logger.debug("countInsertedEvent " + "origin:" + origin + ", date:" + start + ", found :" + result);
       } catch (SQLException sqle) {
            Db.printSQLException(sqle);
        } finally {

            Db.finalizeOperation(oh);

        }
        return result;
    }

    /**
     * Runs on the caller's connection before any insert; any count above zero means the event is
     * already stored.
     */
    private static boolean exists(Event event, OperationHelper oh) throws SQLException {
        boolean exists = false;
        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT count(*) as nb FROM event WHERE eventId = ? ");

        int pos = 1;
        oh.ps.setString(pos++, event.getEventId());

        oh.statements.add(oh.ps);
        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
        	exists = oh.rs.getLong("nb") > 0;
        }
        logger.debug("exists " + event.getEventId() + " found: " + exists);
        return exists;
    }
    
    /**
     * @param variantName
     * @param oh
     * @return
     * @throws SQLException
     */
    private static Variant getVariantFromName(String variantName, OperationHelper oh) throws SQLException {
        // Looks up the variant through variant_in_fingerprint, so several fingerprint names can
        // map to one variant row.
        Variant variant = new Variant();
        // The id stays null, which marks a miss for the check below.
        variant.setId(NOT_FOUND_ID);
        variant.setName("unknown");

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT v.id, v.name, v.defaultVariant "
                        + "FROM variant_in_fingerprint vf INNER JOIN variant v ON vf.variantId = v.id "
                        + "WHERE vf.name = ?");

        int pos = 1;
        oh.ps.setString(pos++, variantName);

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            variant.setId(oh.rs.getLong("id"));
            variant.setName(oh.rs.getString("name"));
            variant.setDefaultVariant(oh.rs.getBoolean("defaultVariant"));
        }

        logger.debug("getVariantFromFingerPrint " + variantName + " found :" + variant);

        // if the variant was not found, we try to find the default variant
        if (variant.getId() == NOT_FOUND_ID) {
            variant = getDefaultVariant(oh);
        }

        return variant;
    }

    /**
     * @param mainlineName
     * @param oh
     * @return
     * @throws SQLException
     */
    private static Mainline getMainlineFromName(String mainlineName, OperationHelper oh) throws SQLException {
        // Resolves a mainline by its buildbotVersion; on a miss the default mainline is returned
        // instead, so the result is never null.
        Mainline mainline = new Mainline();
        mainline.setId(NOT_FOUND_ID);

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT m.id "
                        + "FROM mainline m "
                        + "WHERE m.buildbotVersion = ?");

        int pos = 1;
        oh.ps.setString(pos++, mainlineName);

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            mainline.setId(oh.rs.getLong("id"));
        }

        logger.debug("getMainlineFromFingerPrint " + mainlineName + " found :" + mainline);

        // if the mainline was not found, we try to find the default mainline
        if (mainline.getId() == NOT_FOUND_ID) {
            mainline = getDefaultMainline(oh);
        }

        return mainline;
    }
    
    private static Variant getDefaultVariant(OperationHelper oh) throws SQLException {
    	
    	// The default is cached after the first call whether or not a default row exists, so a
    	// default variant added to the table later is not seen by this class afterwards.
    	if(defaultProject.getVariant() != null) {
    		return defaultProject.getVariant();
    	}
    	
        Variant variant = new Variant();
        variant.setId(NOT_FOUND_ID);
        variant.setName("unknown");

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT v.id, v.name, v.defaultVariant "
                        + "FROM variant v "
                        + "WHERE v.defaultVariant = ?");

        int pos = 1;
        oh.ps.setBoolean(pos++, true);

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            variant.setId(oh.rs.getLong("id"));
            variant.setName(oh.rs.getString("name"));
            variant.setDefaultVariant(oh.rs.getBoolean("defaultVariant"));
        }

        logger.debug("getDefaultVariant found :" + variant);

        defaultProject.setVariant(variant);
        
        return variant;
    }

    /**
     * @param event
     * @param oh
     * @return
     * @throws SQLException
     */
    private static Variant getVariantFromEvent(Event event, OperationHelper oh) throws SQLException {
        // Resolves the variant of an already stored event by joining event to build, and
        // build.variant to variant.name, matching either eventId or numeric id. The first row
        // wins, and a miss falls back to the default variant. event.getId() is unboxed by setLong,
        // so it must be set.
        Variant variant = new Variant();
        variant.setId(NOT_FOUND_ID);
        variant.setName("unknown");

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT v.id, v.name "
                        + "FROM event e INNER JOIN build b ON e.buildId = b.id INNER JOIN variant v ON b.variant = v.name "
                        + "WHERE e.eventId = ? OR e.id = ? ");

        int pos = 1;
        oh.ps.setString(pos++, event.getEventId());
        oh.ps.setLong(pos++, event.getId());

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            variant.setId(oh.rs.getLong("id"));
            variant.setName(oh.rs.getString("name"));
        }

        logger.debug("getVariantFromEvent " + event + " found :" + variant);

        // if the variant was not found, we try to find the default variant
        if (variant.getId() == NOT_FOUND_ID) {
            variant = getDefaultVariant(oh);
        }
        return variant;
    }
    
    private static Mainline getDefaultMainline(OperationHelper oh) throws SQLException {
    	
    	// Same caching as getDefaultVariant: the first result, even one with a null id, is kept in
    	// defaultProject.
    	if(defaultProject.getMainline() != null) {
    		return defaultProject.getMainline();
    	}
    	
        Mainline mainline = new Mainline();
        mainline.setId(NOT_FOUND_ID);

        oh.s = oh.conn.createStatement();
        oh.statements.add(oh.s);
        oh.ps = oh.conn.prepareStatement("SELECT m.id "
                        + "FROM mainline m "
                        + "WHERE m.defaultMainline = ?");

        int pos = 1;
        oh.ps.setBoolean(pos++, true);

        oh.statements.add(oh.ps);

        oh.rs = oh.ps.executeQuery();

        if (oh.rs.next()) {
            mainline.setId(oh.rs.getLong("id"));
        }

        logger.debug("getDefaultMainline found :" + mainline);

        defaultProject.setMainline(mainline);
        
        return mainline;
    }
    
    /**
     * Fill the crashtype fields from the event and its variant
     * 
     * @param event
     * @param crashtype
     * @return
     * @throws SQLException
     */
    private static Crashtype fillCrashType(Event event, Crashtype crashtype, OperationHelper oh) throws SQLException {
        // Copies the five crashtype key fields from the event. The variant comes from the build's
        // resolved project when present, which is always the case in saveEvent, and otherwise from
        // the database through the stored event.
        crashtype.setEvent(event.getEvent());
        crashtype.setType(event.getType());
        crashtype.setData0(event.getData0());
        crashtype.setData1(event.getData1());
        crashtype.setData2(event.getData2());
        Variant variant = null;
        if (event.getBuild().getProject() != null && event.getBuild().getProject().getVariant() != null) {
           variant = event.getBuild().getProject().getVariant();
        } else {
            variant = getVariantFromEvent(event, oh);
        }
        crashtype.setVariant(variant);

        return crashtype;
    }
    
    /*
     * Temporary removal of the ifwi related versions for old main-weekly
     * builds (sequence < 1104) of some variants.
     */
    private static Build temporaryPDPatch(Build build) {
    	// The variant compared is the resolved database variant name, not the raw fingerprint
    	// part, so retrieveProject must have run first. Example: main-weekly-1050 is cleared,
    	// main-weekly-1104 is kept, and main-weekly-12-rc splits into four parts and is kept.
    	boolean eraseEnable = false;
    	String buildId = build.getBuildId();
    			
    	if((StringUtils.equals(build.getProject().getVariant().getName(),"BYT_T_FFRD8_EDK2") 
    			|| StringUtils.equals(build.getProject().getVariant().getName(),"BYT_T_CRV2")) 
    			&& StringUtils.startsWith(buildId,"main-weekly-")){
    		String[] buildIdSplit = StringUtils.split(buildId,"-");
    		
    		if((buildIdSplit != null) && (buildIdSplit.length == 3) && StringUtils.isNumeric(buildIdSplit[2])){
    			Integer seq = Integer.valueOf(buildIdSplit[2]);
    			if(seq < 1104){
    				eraseEnable = true;
    			}
    		}
    	}
    	
    	// The modem version is not among the cleared fields. Only the build's own fields are
    	// cleared, so a build with Ingredients still stores its ingredient values in insertBuild.
    	if(eraseEnable){
    		String erasedValue = "";
    		build.setIfwiVersion(erasedValue);
    		build.setIafwVersion(erasedValue);
    		build.setScufwVersion(erasedValue);
    		build.setPunitVersion(erasedValue);
    		build.setValhooksVersion(erasedValue);
    		logger.info("temporaryPDPatch: ifwi info erazed: "+build);
    	}
    	return build;
    }
}
