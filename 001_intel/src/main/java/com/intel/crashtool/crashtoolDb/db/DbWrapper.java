package com.intel.crashtool.crashtoolDb.db;

import com.intel.crashtool.crashtoolDb.bean.FieldUpToDateResult;
import com.intel.crashtool.crashtoolDb.bean.util.BeanUtils;
import com.intel.crashtool.crashtoolDb.bean.util.DateUtils;
import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;
import com.intel.crashtool.util.SPIDDecoder;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Crashtype;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.Ingredients;
import com.intel.crashtoolserver.bean.Mainline;
import com.intel.crashtoolserver.bean.Modem;
import com.intel.crashtoolserver.bean.Project;
import com.intel.crashtoolserver.bean.Uptime;
import com.intel.crashtoolserver.bean.Variant;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DbWrapper {

	private static final Logger	logger	= Logger.getLogger(DbWrapper.class);

	/**
	 * null marks "not found"; lookups test for it with ==, which is a null check.
	 */
	public static final Long	NOT_FOUND_ID			= null;

	private static final String	LABELTYPE_HWTYPE		= "hwType";
	private static final String	LABELTYPE_LOCATION		= "location";
	private static final String	LABELTYPE_TEAM			= "team";
	private static final String	LABELTYPE_TESTTYPE		= "testType";

	private static Map<String, Project>	defaultProjects = new HashMap<String, Project>();	// map of default project for each known organization.

	private static Long					defaultHWTypeId = null;								// default event's devices hardware type, cached from the db after first use.

	/**
	 * Create SQL query and insert an Event.
	 * @param event the event to be inserted.
	 * @throws MySQLIntegrityConstraintViolationException if event already exists
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 * @throws ParseException will be thrown if date is invalid
	 */
	private static void insertEvent(Event event, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException, ParseException {

		logger.info("event " + event);

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("INSERT into event (eventId, event, type, data0, data1, data2, date, buildId, deviceId, uptimeId, crashtypeId, uptime, data3, data4, data5, testId, origin, insertedEventDate, rowId, pdStatus, logFile, modemId) " + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		oh.statements.add(oh.ps);

		int pos = 1;

		oh.ps.setString(pos++, event.getEventId());
		oh.ps.setString(pos++, event.getEvent());
		oh.ps.setString(pos++, event.getType());
		oh.ps.setString(pos++, event.getData0());
		oh.ps.setString(pos++, event.getData1());
		oh.ps.setString(pos++, event.getData2());
		Date d = null;
		// A non-blank date string takes priority over the Date object; an unparsable string throws
		// ParseException and the event is rolled back.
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
		// insertedEventDate is the insertion time, which countInsertedEvent filters on.
		oh.ps.setTimestamp(pos++, new Timestamp(new Date().getTime()));
		oh.ps.setLong(pos++, event.getRowId());
		oh.ps.setString(pos++, event.getPdStatus());
		oh.ps.setString(pos++, event.getLogFileURI());
		oh.ps.setLong(pos++, event.getModem().getId());

		oh.ps.executeUpdate();

		logger.debug("Inserted event : " + event);
	}

	/**
	 * Retrieve Build.id from database.
	 * @param build
	 * @return Build.id
	 * @throws SQLException
	 */
	private static Long getBuildId(Build build, OperationHelper oh) throws SQLException {
		Long result = null;
		// Builds without ingredients are matched on every version field; builds with ingredients
		// are matched on uniqueKeyFull plus mainline and variant.
		if (build.getIngredients() == null) {// legacy method
			logger.debug("getBuildId by all fields, legacy method");
			result = getBuildIdByAllFields(build, oh);
		} else { // new method
			logger.debug("getBuildId by unique Id, new method");
			result = getBuildIdByUniqueKeyFull(build, oh);
		}
		return result;
	}

	/**
	 * Retrieve Build.id from database using uniqueKeyFull.
	 * @param build
	 * @return Build.id
	 * @throws SQLException
	 */
	private static Long getBuildIdByUniqueKeyFull(Build build, OperationHelper oh) throws SQLException {
		Long result = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT b.id " + "FROM build b " + "WHERE b.uniqueKeyFull = ? " + "AND b.mainlineId = ? " + "AND b.variant = ? ");

		int pos = 1;
		oh.ps.setString(pos++, build.getUniqueKeyFull());
		oh.ps.setLong(pos++, build.getProject().getMainline().getId());
		oh.ps.setString(pos++, build.getProject().getVariant().getName());
		oh.statements.add(oh.ps);

		oh.rs = oh.ps.executeQuery();
		if (oh.rs.next()) {
			result = oh.rs.getLong("id");
		}
		// The id is written back even when it is null, so a build that was not found is left with
		// a null id for insertBuild to fill.
		build.setId(result);
		logger.info("getBuildIdByUniqueKeyFull " + build.getUniqueKeyFull() + " found :" + (result != NOT_FOUND_ID));

		return result;
	}

	/**
	 * Retrieve Build.id from database using all build fields.
	 * @param build
	 * @return Build.id
	 * @throws SQLException
	 */
	private static Long getBuildIdByAllFields(Build build, OperationHelper oh) throws SQLException {

		Long result = NOT_FOUND_ID;
		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		oh.ps = oh.conn
				.prepareStatement("SELECT b.id "
						+ "FROM build b "
						+ "WHERE b.buildId = ? "
						+ "AND b.fingerPrint = ? "
						+ "AND b.kernelVersion = ? "
						+ "AND b.modemVersion = ? "
						+ "AND b.iafwVersion = ? "
						+ "AND b.scufwVersion = ? "
						+ "AND b.punitVersion = ? "
						+ "AND b.valhooksVersion = ? "
						+ "AND b.buildUserHostname = ? "
						+ "AND b.ifwiVersion = ? "
						+ "AND b.mainlineId = ? "
						+ "AND b.variant = ? "
						+ "AND b.targetProduct = ? "
						+ "AND b.targetProductScalability = ? "
						+ "AND b.projectConfigName = ? ");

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
		oh.ps.setString(pos++, build.getTargetProduct());
		oh.ps.setString(pos++, build.getTargetProductScalability());
		oh.ps.setString(pos++, build.getProjectConfigName());

		oh.statements.add(oh.ps);

		oh.rs = oh.ps.executeQuery();
		if (oh.rs.next()) {
			result = oh.rs.getLong("id");
		}
		build.setId(result);
		logger.info("getBuildIdByAllFields " + build.getBuildId() + " found :" + (result != NOT_FOUND_ID));

		return result;
	}

	/**
	 * Retrieve Modem.id from database with modem name and modem variant id.
	 * @param modem
	 * @param oh OperationHelper
	 * @return modemId Modem.id
	 * @throws SQLException
	 */
	private static Long getModemId(Modem modem, Long modemVariantId, OperationHelper oh) throws SQLException {
		// With no OperationHelper a separate auto-commit connection is opened and closed here, so
		// the row is committed on its own outside the caller's transaction. The same applies to
		// insertModem and the other methods that take a nullable helper.
		boolean finalize = (oh == null);
		Long result = NOT_FOUND_ID;
		try {
			// create a new connection if needed
			if (oh == null) {
				Connection conn = Db.getConnection(true);
				oh = new OperationHelper(conn, null, null, null);
			}

			oh.s = oh.conn.createStatement();
			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("SELECT id " + "FROM modem where name = ? " + "AND modemVariantId = ? ");

			int pos = 1;
			oh.ps.setString(pos++, modem.getName());
			oh.ps.setLong(pos++, modemVariantId);
			oh.statements.add(oh.ps);

			oh.rs = oh.ps.executeQuery();
			if (oh.rs.next()) {
				result = oh.rs.getLong("id");
			}

			modem.setId(result);
			logger.info("getModemId " + modem.getName() + " found :" + (result != NOT_FOUND_ID));

		} finally {
			if (finalize) {
				Db.finalizeOperation(oh);
			}
		}

		return result;
	}

	/**
	 * Retrieve Device.id from database.
	 * @param device
	 * @return Device.id
	 * @throws SQLException
	 */
	private static Long getDeviceId(Device device, OperationHelper oh) throws SQLException {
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
	 * Retrieve Uptime.id from database.
	 * @param uptime
	 * @param oh
	 * @return Uptime.id
	 * @throws SQLException
	 */
	private static Long getUptimeId(Uptime uptime, OperationHelper oh) throws SQLException {

		Long result = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT u.id " + "FROM uptime u " + "WHERE u.buildId = ? " + "AND u.deviceId = ? ");

		int pos = 1;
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
	 * Retrieve Crashtype.id from database.
	 * @param crashType
	 * @param oh
	 * @return Crashtype.id
	 * @throws SQLException
	 */
	private static Long getCrashtypeId(Crashtype crashType, OperationHelper oh) throws SQLException {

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
		oh.ps.setLong(pos++, crashType.getVariant().getId());

		oh.statements.add(oh.ps);

		oh.rs = oh.ps.executeQuery();
		if (oh.rs.next()) {
			result = oh.rs.getLong("id");
		}
		crashType.setId(result);
		logger.info("getCrashtypeId " + crashType + " found :" + (result != NOT_FOUND_ID));

		return result;
	}

	/**
	 * create SQL query and  Insert a Build in database.
	 * @param build to be inserted
	 * @return build.id 
	 * @throws MySQLIntegrityConstraintViolationException if build already exist (duplicate key)
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 */
	private static Long insertBuild(Build build, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {

		// The date and the name are overwritten here on every insert, with the name taken from
		// buildId.
		build.setDate(new Date());
		build.setName(build.getBuildId());

		Long result = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement(
				"INSERT INTO build (buildId, name, date, fingerPrint, kernelVersion, buildUserHostname , biosVersion , chaabiVersion , cseVersion , gopVersion , ia32Version , iafwVersion , ifwiVersion , ishVersion , miaVersion , modemVersion , modemExtVersion , mrcVersion , pmcVersion , pmicVersion , pmicNvmVersion , "
						+ "punitVersion , roSwconfInfoBattery , roSwconfInfoTelephony , scubsVersion , scufwVersion , secVersion , uCodeVersion , valhooksVersion , uniqueKey, uniqueKeyComponents, ingredientsJson, type, mainlineId, variant, uniqueKeyFull, modemId, modemExtId) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS);

		oh.statements.add(oh.ps);

		int pos = 1;
		oh.ps.setString(pos++, build.getBuildId());
		oh.ps.setString(pos++, build.getName());
		oh.ps.setTimestamp(pos++, new Timestamp(build.getDate().getTime()));
		oh.ps.setString(pos++, build.getFingerPrint());
		oh.ps.setString(pos++, build.getKernelVersion());
		oh.ps.setString(pos++, build.getBuildUserHostname());

		// Legacy builds store an empty string for every component they do not carry, rather than
		// null.
		if (build.getIngredients() == null) { // legacy method
			logger.debug("insertBuild, legacy method");
			oh.ps.setString(pos++, ""); // biosVersion
			oh.ps.setString(pos++, ""); // chaabiVersion
			oh.ps.setString(pos++, ""); // cseVersion
			oh.ps.setString(pos++, ""); // gopVersion
			oh.ps.setString(pos++, ""); // ia32Version
			oh.ps.setString(pos++, build.getIafwVersion()); // iafwVersion
			oh.ps.setString(pos++, build.getIfwiVersion()); // ifwiVersion
			oh.ps.setString(pos++, ""); // ishVersion
			oh.ps.setString(pos++, ""); // miaVersion
			oh.ps.setString(pos++, build.getModemVersion()); // modemVersion
			oh.ps.setString(pos++, ""); // modemExtVersion
			oh.ps.setString(pos++, ""); // mrcVersion
			oh.ps.setString(pos++, ""); // pmcVersion
			oh.ps.setString(pos++, ""); // pmicVersion
			oh.ps.setString(pos++, ""); // pmicNvmVersion
			oh.ps.setString(pos++, build.getPunitVersion()); // punitVersion
			oh.ps.setString(pos++, ""); // roSwconfInfoBattery
			oh.ps.setString(pos++, ""); // roSwconfInfoTelephony
			oh.ps.setString(pos++, ""); // scubsVersion
			oh.ps.setString(pos++, build.getScufwVersion()); // scufwVersion
			oh.ps.setString(pos++, ""); // secVersion
			oh.ps.setString(pos++, ""); // uCodeVersion
			oh.ps.setString(pos++, build.getValhooksVersion()); // valhooksVersion
		} else {
			logger.debug("insertBuild, new method");
			Ingredients ingredients = build.getIngredients();

			oh.ps.setString(pos++, ingredients.getBios()); // biosVersion
			oh.ps.setString(pos++, ingredients.getChaabi()); // chaabiVersion
			oh.ps.setString(pos++, ingredients.getCse()); // cseVersion
			oh.ps.setString(pos++, ingredients.getGop()); // gopVersion
			oh.ps.setString(pos++, ingredients.getIa32()); // ia32Version
			oh.ps.setString(pos++, ingredients.getIafw()); // iafwVersion
			oh.ps.setString(pos++, ingredients.getIfwi()); // ifwiVersion
			oh.ps.setString(pos++, ingredients.getIsh()); // ishVersion
			oh.ps.setString(pos++, ingredients.getMia()); // miaVersion
			oh.ps.setString(pos++, ingredients.getModem()); // modemVersion
			oh.ps.setString(pos++, ingredients.getModemExt()); // modemExtVersion
			oh.ps.setString(pos++, ingredients.getmRC()); // mrcVersion
			oh.ps.setString(pos++, ingredients.getpMC()); // pmcVersion
			oh.ps.setString(pos++, ingredients.getPmic()); // pmicVersion
			oh.ps.setString(pos++, ingredients.getPmicNvm()); // pmicNvmVersion
			oh.ps.setString(pos++, ingredients.getPunit()); // punitVersion
			oh.ps.setString(pos++, ingredients.getRoSwconfInfoBattery()); // roSwconfInfoBattery

			String roSwconfInfoTelephony = ingredients.getRoSwconfInfoTelephony();
			// When the telephony value is blank, the generic roSwconfInfo value is stored in its
			// place; saveEvent applies the same fallback.
			if (StringUtils.isBlank(roSwconfInfoTelephony)) {
				roSwconfInfoTelephony = ingredients.getRoSwconfInfo();
			}
			oh.ps.setString(pos++, roSwconfInfoTelephony); // roSwconfInfoTelephony
			oh.ps.setString(pos++, ingredients.getScubs()); // scubsVersion
			oh.ps.setString(pos++, ingredients.getScu()); // scufwVersion
			oh.ps.setString(pos++, ingredients.getsEC()); // secVersion
			oh.ps.setString(pos++, ingredients.getuCode()); // uCodeVersion
			oh.ps.setString(pos++, ingredients.getValhooks()); // valhooksVersion
		}

		oh.ps.setString(pos++, build.getUniqueKey());
		oh.ps.setString(pos++, build.getUniqueKeyComponentsString());
		oh.ps.setString(pos++, build.getIngredientsJson());
		oh.ps.setString(pos++, build.getType());
		oh.ps.setLong(pos++, build.getProject().getMainline().getId());
		oh.ps.setString(pos++, build.getProject().getVariant().getName());
		oh.ps.setString(pos++, build.getUniqueKeyFull());
		oh.ps.setLong(pos++, build.getModem().getId());
		oh.ps.setLong(pos++, build.getModemExt().getId());

		oh.ps.executeUpdate();

		oh.rs = oh.ps.getGeneratedKeys();
		if (oh.rs.next()) {
			result = oh.rs.getLong(1);
		}

		build.setId(result);

		logger.info("Inserted build : " + build);

		return result;

	}

	/**
	 * create SQL query and  Insert a Device in database.
	 * @param device to be inserted
	 * @return Device.id 
	 * @throws MySQLIntegrityConstraintViolationException if device already exist (duplicate key)
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 */
	private static Long insertDevice(Device device, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {

		// Every new device gets the "other" hardware type label, which is looked up once and then
		// cached.
		device.setHwTypeId(getDefaultHardwareTypeId(oh));

		Long result = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("INSERT into device (deviceId, hwTypeId) values ( ?, ?)", Statement.RETURN_GENERATED_KEYS);

		oh.statements.add(oh.ps);

		oh.ps.setString(1, device.getDeviceId());
		oh.ps.setLong(2, device.getHwTypeId());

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
	 * create SQL query and  Insert a Modem in database.
	 * @param modem to be inserted
	 * @return Modem.id 
	 * @throws MySQLIntegrityConstraintViolationException if entry already exist (duplicate key)
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 * 
	 */
	private static Long insertModem(Modem modem, Long modemVariantId, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {
		boolean finalize = (oh == null);
		Long result = NOT_FOUND_ID;
		try {
			// create a new connection if needed
			if (oh == null) {
				Connection conn = Db.getConnection(true);
				oh = new OperationHelper(conn, null, null, null);
			}

			oh.s = oh.conn.createStatement();
			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("INSERT into modem (name, releaseDate, releaseType, modemVariantId) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

			oh.statements.add(oh.ps);

			int pos = 1;
			oh.ps.setString(pos++, modem.getName());
			// A missing release date is stored as SQL NULL.
			Timestamp releaseDate = null;
			if (modem.getReleaseDate() != null) {
				releaseDate = new Timestamp(modem.getReleaseDate().getTime());
			}
			oh.ps.setTimestamp(pos++, releaseDate);

			oh.ps.setString(pos++, modem.getReleaseType());

			oh.ps.setLong(pos++, modemVariantId);

			oh.ps.executeUpdate();

			oh.rs = oh.ps.getGeneratedKeys();
			if (oh.rs.next()) {
				result = oh.rs.getLong(1);
			}

			modem.setId(result);

			logger.info("Inserted modem : " + modem);

		} finally {
			if (finalize) {
				Db.finalizeOperation(oh);
			}
		}

		return result;
	}

	/**
	 * create SQL query and  Insert a Uptime in database.
	 * @param uptime to be inserted
	 * @return Uptime.id 
	 * @throws MySQLIntegrityConstraintViolationException if uptime already exist (duplicate key)
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 */
	private static Long insertUptime(Uptime uptime, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {
		Long result = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("INSERT into uptime (buildId, deviceId, uptimeReboot, uptimeOther) values (?,?,?,?)", Statement.RETURN_GENERATED_KEYS);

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
	 * create SQL query and  Insert a Crashtype in database.
	 * @param crashtype to be inserted
	 * @return Crashtype.id 
	 * @throws MySQLIntegrityConstraintViolationException if crashtype already exist (duplicate key)
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 */
	public static Long insertCrashtype(Crashtype crashtype, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {
		// The bugzillaId column and its placeholder are added only for a positive id, so zero or
		// negative values leave the column to its database default.
		boolean insertBugzillaId = crashtype.getBugzilla() > 0;

		Long result = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		StringBuilder query = new StringBuilder();
		query.append("INSERT INTO crashtype ");
		query.append(" (event, type, data0, data1, data2, variantId");
		if (insertBugzillaId)
			query.append(", bugzillaId ");
		query.append(") ");

		query.append("VALUES (?, ?, ?, ?, ?, ?");
		if (insertBugzillaId)
			query.append(", ?");
		query.append(") ");

		oh.ps = oh.conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);

		oh.statements.add(oh.ps);

		int pos = 1;
		oh.ps.setString(pos++, crashtype.getEvent());
		oh.ps.setString(pos++, crashtype.getType());
		oh.ps.setString(pos++, crashtype.getData0());
		oh.ps.setString(pos++, crashtype.getData1());
		oh.ps.setString(pos++, crashtype.getData2());
		oh.ps.setLong(pos++, crashtype.getVariant().getId());
		if (insertBugzillaId)
			oh.ps.setLong(pos++, crashtype.getBugzilla());

		oh.ps.executeUpdate();

		oh.rs = oh.ps.getGeneratedKeys();
		if (oh.rs.next()) {
			result = oh.rs.getLong(1);
		}

		crashtype.setId(result);

		logger.info("Inserted Crashtype : " + crashtype);

		return result;
	}

	/**
	 * Update the bugzillaId of a Crashtype in database.
	 * @param crashtypeId to be updated
	 * @param bugzillaId to be set
	 * @param oh OperationHelper
	 * @throws MySQLIntegrityConstraintViolationException on constraint violation
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 */
	public static void updateBugzillaId(Long crashtypeId, Long bugzillaId, OperationHelper oh)
																								throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {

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
	 * update SQL query and update a Uptime in database.
	 * @param uptime to be updated
	 * @throws MySQLIntegrityConstraintViolationException on constraint violation
	 * @throws CommunicationsException if database is not reachable
	 * @throws SQLException
	 */
	private static void updateUptime(Uptime uptime, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {

		oh.s = oh.conn.createStatement();
		oh.statements.add(oh.s);

		// The reboot uptime is added to the stored value, while the other uptime replaces it.
		oh.ps = oh.conn.prepareStatement("UPDATE uptime SET uptimeReboot = (uptimeReboot + ?), uptimeOther = ? WHERE id = ? ");

		oh.statements.add(oh.ps);

		int pos = 1;
		oh.ps.setLong(pos++, uptime.getUptimeReboot());
		oh.ps.setLong(pos++, uptime.getUptimeOther());
		oh.ps.setLong(pos++, uptime.getId());

		oh.ps.executeUpdate();

		logger.debug("Updated uptime : " + uptime);
	}

	/**
	 * Check if all device fields are up to date 
	 * @param device
	 * @return the up-to-date state of each checked field
	 * @throws SQLException
	 */
	private static FieldUpToDateResult isFieldUpToDate(Device device, OperationHelper oh) throws SQLException {
		FieldUpToDateResult result = new FieldUpToDateResult();
		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT imei, ssn, gcmToken, spid, owner, tag, sku FROM device where id = ?");

		oh.ps.setLong(1, device.getId());

		oh.statements.add(oh.ps);

		oh.rs = oh.ps.executeQuery();

		// When no row matches, every flag keeps the FieldUpToDateResult default.
		if (oh.rs.next()) {
			// The imei counts as up to date whenever one is already stored, so once set it is
			// never overwritten. The other fields are compared case-insensitively with the
			// incoming values.
			result.setImeUpToDate(StringUtils.isNotBlank(oh.rs.getString("imei")));
			result.setSsnUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("ssn"), device.getSsn()));
			result.setGcmTokenUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("gcmToken"), device.getGcmToken()));
			result.setSpidUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("spid"), device.getSpid()));
			result.setOwnerUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("owner"), device.getOwner()));
			result.setTagUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("tag"), device.getTag()));
			result.setSkuUpToDate(StringUtils.equalsIgnoreCase(oh.rs.getString("sku"), device.getSku()));

		}
		return result;
	}

	/**
	 * update Device, only non-empty fields (ime ssn) 
	 * @param device
	 * @throws SQLException 
	 * @throws CommunicationsException 
	 * @throws MySQLIntegrityConstraintViolationException 
	 */
	private static void updateDevice(Device device, Build lastUsedBuild, OperationHelper oh) throws MySQLIntegrityConstraintViolationException, CommunicationsException, SQLException {

		boolean updateImei;
		boolean updateSsn;
		boolean updateGcmToken;
		boolean updateOwner;
		boolean updateTag;
		boolean updateSku;
		boolean updateSpid;

		Map<String, Integer> spidMap = null;

		device.setLastUpdatedDate(new Date());
		FieldUpToDateResult fieldUpToDate = isFieldUpToDate(device, oh);

		// check if fields need to be updated
		updateImei = BeanUtils.validateImei(device.getImei()) && !fieldUpToDate.isImeUpToDate();
		updateSsn = BeanUtils.validateSsn(device) && !fieldUpToDate.isSsnUpToDate();
		updateGcmToken = BeanUtils.validateGcmToken(device) && !fieldUpToDate.isGcmTokenUpToDate();
		updateSpid = BeanUtils.validateSpid(device) && !fieldUpToDate.isSpidUpToDate();
		updateOwner = BeanUtils.validateOwner(device) && !fieldUpToDate.isOwnerUpToDate();
		updateTag = BeanUtils.validateTag(device) && !fieldUpToDate.isTagUpToDate();
		updateSku = BeanUtils.validateSku(device) && !fieldUpToDate.isSkuUpToDate();

		// check if a spid is valid.
		if (updateSpid) {

			SPIDDecoder spidDecoder = new SPIDDecoder(device.getSpid());
			try {
				spidMap = spidDecoder.decodeSpid();
			} catch (NumberFormatException e) {
				logger.error("unable to decode SPID: " + device.getSpid() + " " + e.getMessage());
			}

			// The update needs exactly the seven decoded parts bound below; any other count skips
			// the spid columns rather than writing a partial set.
			if (spidMap == null || spidMap.size() != 7) {
				updateSpid = false;
			}
		}

		logger.info("updateSpid spid ? " + updateSpid + ", spidMap=" + (spidMap != null ? spidMap : "null"));

		// build update query
		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		// Each optional column carries a trailing comma, and lastUsedBuildId and lastUpdatedDate
		// always close the list, so the SET clause is never empty or dangling. The binding order
		// below must follow this column order.
		oh.ps = oh.conn.prepareStatement(
				"UPDATE device SET " + (updateImei ? "imei=? ," : "") + (updateSsn ? "ssn=? ," : "") + (updateGcmToken ? "gcmToken=? ," : "")
						+ (updateSpid ? "spid=? , spidVendor=? , spidManufacturer=? , spidCustomer=? , spidProductLine=? , spidHardware=? , spidPlatformFamily=? , spidPlatformType=? , " : "")
						+ (updateOwner ? "owner=? ," : "") + (updateTag ? "tag=? ," : "") + (updateSku ? "sku=? ," : "") + " lastUsedBuildId=? ,"
						+ " lastUpdatedDate=? " + "WHERE id=? ");

		oh.statements.add(oh.ps);

		int pos = 1;

		// add parameters
		if (updateImei) {
			oh.ps.setString(pos++, device.getImei());
		}

		if (updateSsn) {
			oh.ps.setString(pos++, device.getSsn());
		}

		if (updateGcmToken) {
			oh.ps.setString(pos++, device.getGcmToken());
		}

		if (updateSpid) {
			oh.ps.setString(pos++, device.getSpid());
			// setInt takes a primitive, so each of these seven keys must be present in the decoded
			// map.
			oh.ps.setInt(pos++, spidMap.get("Vendor"));
			oh.ps.setInt(pos++, spidMap.get("Manufacturer"));
			oh.ps.setInt(pos++, spidMap.get("Customer"));
			oh.ps.setInt(pos++, spidMap.get("Product line"));
			oh.ps.setInt(pos++, spidMap.get("Hardware"));
			oh.ps.setInt(pos++, spidMap.get("Platform family"));
			oh.ps.setInt(pos++, spidMap.get("Platform type"));
		}

		if (updateOwner) {
			oh.ps.setString(pos++, device.getOwner());
		}

		if (updateTag) {
			oh.ps.setString(pos++, device.getTag());
		}

		if (updateSku) {
			oh.ps.setString(pos++, device.getSku());
		}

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
			logger.info("Updated gcmToken");
		}
		if (updateSpid) {
			logger.info("Updated spid : " + device.getSpid());
		}
		if (updateOwner) {
			logger.info("Updated owner : " + device.getOwner());
		}
		if (updateTag) {
			logger.info("Updated tag : " + device.getTag());
		}
		if (updateSku) {
			logger.info("Update Sku : " + device.getSku());
		}

	}

	/**
	 * fill event's crashtype object, retrieve it's id from database and set in event object.
	 * @param event
	 * @param oh OperationHelper
	 * @throws SQLException
	 */
	public static void fillEventCrashType(Event event, OperationHelper oh) throws SQLException {

		Crashtype crashType = new Crashtype();

		crashType = fillCrashType(event, crashType, oh);

		Long crashTypeId = getCrashtypeId(crashType, oh);

		if (crashTypeId == NOT_FOUND_ID) {
			crashTypeId = insertCrashtype(crashType, oh);
		}

		event.setCrashtype(crashType);

	}

	/**
	 * Retrieve mainline and variant from finger print and fill build project.
	 * If parameter can't be retrieve, set default value.
	 *  
	 * @param build
	 * @param oh OperationHelper
	 * @return build with filled project.
	 * @throws SQLException
	 */
	private static Build retrieveProject(Build build, OperationHelper oh) throws SQLException {

		String[] fingerPrintTab = StringUtils.split(build.getFingerPrint(), "/");

		Project project = new Project();

		String variantInFingerPrint = "unknown";
		String mainlineInFingerPrint = "unknown";

		if (StringUtils.isNotBlank(build.getTargetProductScalability())) {
			variantInFingerPrint = build.getTargetProductScalability();
			logger.debug("Variant found in build.targetProductScalability: " + variantInFingerPrint);
			project.setVariant(getVariantFromName(variantInFingerPrint, build.getOrganization(), oh));
		}

		// The variant sources are tried in order: targetProductScalability, then build.variant,
		// then the second fingerprint segment. Each later one is used only while the result is
		// still missing or is the default.
		if (project.getVariant() == null || project.getVariant().isDefaultVariant()) {
			if (StringUtils.isNotBlank(build.getVariant())) {
				variantInFingerPrint = build.getVariant();
				logger.debug("variant found into build.variant: " + variantInFingerPrint);
				project.setVariant(getVariantFromName(variantInFingerPrint, build.getOrganization(), oh));
			}
		}

		if (project.getVariant() == null || project.getVariant().isDefaultVariant()) {
			if (StringUtils.isNotBlank(build.getFingerPrint()) && fingerPrintTab.length >= 2) {
				variantInFingerPrint = StringUtils.trimToEmpty(fingerPrintTab[1]);
				logger.debug("variant found into build.fingerprint: " + variantInFingerPrint);
				project.setVariant(getVariantFromName(variantInFingerPrint, build.getOrganization(), oh));
			}
		}

		// getVariantFromName never returns null itself, so this fallback only runs when none of
		// the three sources was present.
		if (project.getVariant() == null) {
			variantInFingerPrint = "unknown";
			project.setVariant(getVariantFromName(variantInFingerPrint, build.getOrganization(), oh));
		}

		mainlineInFingerPrint = build.getMainlineStr();

		if (StringUtils.isBlank(mainlineInFingerPrint)) {
			if (StringUtils.isNotBlank(build.getFingerPrint()) && fingerPrintTab.length >= 2) {
				// The mainline is taken from the second-to-last '/' segment of the fingerprint.
				mainlineInFingerPrint = extractMainlineFromFingerprint(fingerPrintTab[fingerPrintTab.length - 2]);
			}
		}
		// some variants force their mainline regardless of the finger print
		if (StringUtils.containsIgnoreCase(project.getVariant().getName(), "BLACKBURN") || StringUtils.containsIgnoreCase(project.getVariant().getName(), "EAGLESPEAK")) {
			mainlineInFingerPrint = "ICONIC";
		}
		if (StringUtils.containsIgnoreCase(project.getVariant().getName(), "SfLTE_l")) {
			mainlineInFingerPrint = "SfLTE_l";
		}

		project.setMainline(getMainlineFromName(mainlineInFingerPrint, build.getOrganization(), oh));

		build.setProject(project);

		return build;
	}

	/**
	 * Check if event already exists and if not insert build, crashtype, device, uptime and event.
	 * Duplicate entries caused by insertion of an already inserted event will be ignored.
	 * @param event
	 * @return boolean true if process didn't failed
	 */
	public static boolean saveEvent(Event event) {
		boolean result = false;
		OperationHelper oh = new OperationHelper();

		BeanUtils.clean(event);

		if (BeanUtils.validate(event)) {
			try {
				oh.conn = Db.getConnection(false);

				if (!exists(event, oh)) {

					// *************** build ********************
					Build build = event.getBuild();
					BeanUtils.fillBuild(build);

					String roSwConfInfoTelephony = build.getIngredients() == null ? null : build.getIngredients().getRoSwconfInfoTelephony();
					if (StringUtils.isEmpty(roSwConfInfoTelephony) && build.getIngredients() != null) {
						roSwConfInfoTelephony = build.getIngredients().getRoSwconfInfo();
					}
					// The pattern property is looked up before any insert, so a lookup failure
					// surfaces as the IOException branch and rolls back with nothing written.
					String modemVariantFromRoswConfInfo = PropertiesHelper.getInstance().getProperty("roswconfinfotelephony.from.modem.version.pattern");
					Modem modem = build.getModem();
					modem = DbWrapper.fillModem(modem, roSwConfInfoTelephony, modemVariantFromRoswConfInfo, oh);
					build.setModem(modem);
					logger.info("modemId " + modem.getId());
					Modem modemExt = build.getModemExt();
					// The external modem gets no roSwConfInfo, so its variant comes only from its
					// own version string or the default.
					modemExt = DbWrapper.fillModem(modemExt, null, modemVariantFromRoswConfInfo, oh);
					// modemExt is filled in place and not set back on the build. insertBuild later
					// reads the build's modemExt id, so fillModem must fill this same object.
					logger.info("modemExtId " + modemExt.getId());

					// The project must be resolved before getBuildId, because both build lookups
					// bind the mainline id and the variant name from it.
					build = DbWrapper.retrieveProject(build, oh);

					Long buildBDId = DbWrapper.getBuildId(build, oh);

					if (buildBDId == NOT_FOUND_ID) {

						// Insert build
						buildBDId = DbWrapper.insertBuild(build, oh);
					}

					// ***************  device  *****************

					BeanUtils.setEventModem(event);

					logger.debug("saveEvent" + event.getDevice());
					Long deviceBDId = DbWrapper.getDeviceId(event.getDevice(), oh);

					if (deviceBDId == NOT_FOUND_ID) {
						deviceBDId = DbWrapper.insertDevice(event.getDevice(), oh);
					}

					// *************** uptime *****************
					Uptime uptime = new Uptime(buildBDId, deviceBDId);

					// Read before the lookup. An existing uptime row is only updated when
					// fillUptime asks for it, and a new row is inserted either way.
					boolean mustBeUpdated = BeanUtils.fillUptime(event, uptime);

					Long uptimeBDId = DbWrapper.getUptimeId(uptime, oh);
					if (uptimeBDId == NOT_FOUND_ID) {
						uptimeBDId = DbWrapper.insertUptime(uptime, oh);
					} else if (mustBeUpdated) {
						DbWrapper.updateUptime(uptime, oh);
					}

					event.setUptimeObj(uptime);

					// *************** crashType ***************
					fillEventCrashType(event, oh);

					// *************** event ****************
					insertEvent(event, oh);

					// ******************  update device  *********************
					updateDevice(event.getDevice(), event.getBuild(), oh);

					// Everything above shares one connection obtained with getConnection(false),
					// and nothing is persisted until this commit.
					oh.commit();

					result = true;

				} else {
					logger.info("DISCARDED event " + event.getEventId() + " because it already exists");
					// A duplicate event counts as success so the sender does not resend it.
					result = true;
				}

			} catch (IOException e) {
				oh.rollback();
				logger.error("CouldNot insert event, modemVariant from roSwConfInfoTelephony regexp must be defined in conf.properties.");
				logger.error(e);
				return result;
			} catch (ParseException e) {
				oh.rollback();
				logger.info("event " + event.getEventId() + " date not valid : ");
				logger.debug(e);
				return result;
			} catch (MySQLIntegrityConstraintViolationException e) {
				oh.rollback();
				// Only a clash on the event itself means it already exists; a clash on another key,
				// e.g. the same new device saved at once, leaves the event unsaved, to be sent again.
				try {
					result = exists(event, oh);
				} catch (SQLException sqle) {
					Db.printSQLException(sqle);
				}
				logger.info("event " + event.getEventId() + (result ? " already exists :" : " not saved :"));
				logger.debug(e);
				return result;
			} catch (CommunicationsException e) {
				oh.rollback();
				logger.error("Communication with database failed, try to reconnect: " + e);
				if (Db.reconnect()) {
					return saveEvent(event);
				}
				return result;
			} catch (SQLException sqle) {
				oh.rollback();
				Db.printSQLException(sqle);
				return result;
			} finally {
				Db.finalizeOperation(oh);
			}

		} else {
			logger.error("Event is not valid");
			// An invalid event also returns true, so it is dropped rather than retried.
			result = true;
		}

		return result;
	}

	/**
	 * Update logFile, insertedFileDate for an event identified by its eventId.
	 * @param event to update
	 * @return success boolean is true if the update succeed.
	 */
	public static boolean updateEventLogFile(Event event) {

		OperationHelper oh = new OperationHelper();
		boolean success = false;

		try {
			oh.conn = Db.getConnection(true);

			oh.s = oh.conn.createStatement();

			oh.statements.add(oh.s);

			String query = "UPDATE event SET logFile=?, insertedFileDate=?, fileOrigin=? " + "WHERE eventId=? ";

			oh.ps = oh.conn.prepareStatement(query);

			oh.statements.add(oh.ps);

			oh.ps.setString(1, event.getLogFileName());
			oh.ps.setTimestamp(2, new Timestamp(new Date().getTime()));
			oh.ps.setString(3, event.getFileOrigin());
			oh.ps.setString(4, event.getEventId());
			int nb = oh.ps.executeUpdate();

			success = (nb > 0);

			logger.info("Updated success:" + success + ", event: " + event);

		} catch (CommunicationsException e) {
			logger.error("Communication with database failed, try to reconnect: " + e);
			if (Db.reconnect()) {
				return updateEventLogFile(event);
			}
			return success;
		} catch (SQLException sqle) {
			Db.printSQLException(sqle);
			return success;
		} finally {
			Db.finalizeOperation(oh);
		}
		return success;

	}

	/**
	 * Send a ping query to the MySQL server.
	 * @return the result of the ping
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
				return ping();
			}
			return result;
		} catch (SQLException sqle) {
			Db.printSQLException(sqle);
			return result;
		} finally {
			Db.finalizeOperation(oh);
		}

		return result;

	}

	/**
	 * Retrieve the label Id based on the the label string and the label type.
	 * @param label
	 * @param labelType (hwType or location or team or testType)
	 * @return the label id
	 */
	private static Long getLabelId(String label, String labelType) {

		OperationHelper oh = new OperationHelper();

		Long result = NOT_FOUND_ID;

		try {
			oh.conn = Db.getConnection(true);

			oh.s = oh.conn.createStatement();

			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("SELECT l.id " + "FROM label l " + "WHERE l.labelType = ? " + "AND l.label = ? ");

			int pos = 1;

			oh.ps.setString(pos++, labelType);
			oh.ps.setString(pos++, label);

			oh.statements.add(oh.ps);

			oh.rs = oh.ps.executeQuery();

			if (oh.rs.next()) {
				result = oh.rs.getLong("id");
			}
			logger.debug("getLabelId " + label + ", " + labelType + " found :" + (result != NOT_FOUND_ID));
		} catch (SQLException sqle) {
			Db.printSQLException(sqle);
			return result;
		} finally {
			Db.finalizeOperation(oh);
		}
		return result;
	}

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
	 * Count events inserted in Db for origin since start.
	 * 
	 * @param file boolean, true counts by insertedFileDate and fileOrigin, false by insertedEventDate and origin
	 * @param origin
	 * @param start Date
	 * @return result number of found events
	 */
	public static long countInsertedEvent(boolean file, String origin, Date start) {
		logger.debug("countInsertedEvent starting origin:" + origin + ", date:" + start);

		OperationHelper oh = new OperationHelper();
		long result = 0;

		try {
			oh.conn = Db.getConnection(true);

			oh.s = oh.conn.createStatement();

			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("SELECT count(e.id) as nb FROM event e WHERE " + (file ? "e.insertedFileDate" : "e.insertedEventDate") + " > ? " + "AND " + (file ? "e.fileOrigin" : "e.origin") + " = ? ");

			int pos = 1;
			oh.ps.setTimestamp(pos++, new Timestamp(start.getTime()));
			// A file count requested for origin "MPM" is matched against fileOrigin "CLOTA".
			if (file && "MPM".equals(origin)) {
				oh.ps.setString(pos++, "CLOTA");
			} else {
				oh.ps.setString(pos++, origin);
			}
			oh.statements.add(oh.ps);

			oh.rs = oh.ps.executeQuery();

			if (oh.rs.next()) {
				result = oh.rs.getLong("nb");
			}
			logger.debug("countInsertedEvent origin:" + origin + ", date:" + start + ", found :" + result);
		} catch (SQLException sqle) {
			Db.printSQLException(sqle);
			return result;
		} finally {
			Db.finalizeOperation(oh);
		}
		return result;

	}

	/**
	 * Check if event is already present in DB (check is made in using the eventId)
	 * @param event the event to check
	 * @return boolean true if the event already exists in the DB
	 * @throws SQLException
	 */
	public static boolean exists(Event event, OperationHelper oh) throws SQLException {
		boolean exists = false;
		boolean finalize = (oh == null);
		// A missing event or a blank eventId is reported as not existing, without touching the
		// database.
		if ((event == null) || StringUtils.isBlank(event.getEventId())) {
			logger.warn("DbWrapper.exists : parameter event must be defined with an eventId to check if it exists in Db.");
			return exists;
		}

		try {
			// create a new connection if needed
			if (oh == null) {
				Connection conn = Db.getConnection(true);
				oh = new OperationHelper(conn, null, null, null);
			}

			oh.s = oh.conn.createStatement();
			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("SELECT count(id) as nb FROM event WHERE eventId = ? ");

			int pos = 1;
			oh.ps.setString(pos++, event.getEventId());
			oh.statements.add(oh.ps);

			oh.rs = oh.ps.executeQuery();

			if (oh.rs.next()) {
				exists = (oh.rs.getLong("nb") > 0);
			}
			logger.debug("exists " + event.getEventId() + " found: " + exists);
		} finally {
			if (finalize) {
				Db.finalizeOperation(oh);
			}
		}
		return exists;
	}

	/**
	 * Retrieve id, logFile and build variant for an event identified by its eventId.
	 * @param eventId of the event to look up
	 * @return the found Event, or null if not found
	 */
	public static Event getEventLogFileAndVariantFromEventId(String eventId, OperationHelper oh) throws SQLException {

		boolean finalize = (oh == null);

		Event event = null;

		// Check if empty param.
		if (StringUtils.isBlank(eventId)) {
			logger.warn("DbWrapper.getEventLogFileFromEventId : parameter event must be defined with an eventId to recover event information in Db.");
			return null;
		}

		try {
			// create a new connection if needed
			if (oh == null) {
				Connection conn = Db.getConnection(true);
				oh = new OperationHelper(conn, null, null, null);
			}

			oh.s = oh.conn.createStatement();

			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("SELECT e.id, e.logFile, b.variant FROM event e INNER JOIN build b ON e.buildId = b.id WHERE eventId = ? ");

			int pos = 1;
			oh.ps.setString(pos++, eventId);
			oh.statements.add(oh.ps);

			oh.rs = oh.ps.executeQuery();

			if (oh.rs.next()) {
				event = new Event();
				// The columns are read by the table-qualified labels "e.id", "e.logFile" and
				// "b.variant", so the select list must keep those aliases.
				event.setId(oh.rs.getLong("e.id"));
				event.setEventId(eventId);
				String logFileName = oh.rs.getString("e.logFile");
				event.setLogFileName(logFileName);
				Build build = new Build();
				String variant = oh.rs.getString("b.variant");
				build.setVariant(variant);
				event.setBuild(build);
				logger.debug("getEventLogFileAndVariantFromEventId " + eventId + " found : " + event.getLogFileName());
			} else {
				logger.debug("getEventLogFileAndVariantFromEventId not found in db from eventId : " + eventId);
			}
		} finally {
			if (finalize) {
				Db.finalizeOperation(oh);
			}
		}
		return event;
	}

	/**
	 * Connect to Db to recover variant object using variantName.
	 * @param variantName name of the variant in fingerprint
	 * @param oh OperationHelper
	 * @return variant variant object variant retrieved from Db or default variant object with name unknown
	 * @throws SQLException
	 */
	private static Variant getVariantFromName(String variantName, String organizationName, OperationHelper oh) throws SQLException {

		Variant variant = new Variant();
		variant.setId(NOT_FOUND_ID);
		variant.setName("unknown");
		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT v.id, v.name, v.defaultVariant FROM variant_in_fingerprint vf " + "INNER JOIN variant v ON vf.variantId = v.id " + "WHERE vf.name = ?");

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
		// NOT_FOUND_ID is null, so these == tests check for null: no matching row falls back to
		// the default for the organization.
		if (variant.getId() == NOT_FOUND_ID) {
			variant = getDefaultVariant(oh, organizationName);
		}

		return variant;
	}

	/**
	 * Connect to Db to recover mainline object using mainlineName.
	 * @param mainlineName buildbot version of the mainline
	 * @param oh OperationHelper
	 * @return mainline mainline object mainline retrieved from Db or default mainline object
	 * @throws SQLException
	 */
	private static Mainline getMainlineFromName(String mainlineName, String organizationName, OperationHelper oh) throws SQLException {

		Mainline mainline = new Mainline();
		mainline.setId(NOT_FOUND_ID);

		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT  m.id " + " FROM mainline m " + " INNER JOIN organization o on m.organizationId = o.id " + " WHERE m.buildbotVersion = ? " + " AND o.name = ? ");

		int pos = 1;
		oh.ps.setString(pos++, mainlineName);
		oh.ps.setString(pos++, organizationName);

		oh.statements.add(oh.ps);

		oh.rs = oh.ps.executeQuery();

		if (oh.rs.next()) {
			mainline.setId(oh.rs.getLong("id"));
		}
		logger.debug("getMainlineFromFingerPrint " + mainlineName + " found :" + mainline);
		if (mainline.getId() == NOT_FOUND_ID) {
			mainline = getDefaultMainline(organizationName, oh);
		}

		logger.info("getMainlineFromName=" + mainlineName + ", " + organizationName + ", found = " + mainline);
		return mainline;
	}

	/**
	 *  Retrieve default variant from Db, variant with flag defaultVariant setted to true.
	 * @param oh OperationHelper
	 * @param organizationName key of the cached default project
	 * @return variant default variant object from Db or default variant object with name unknown
	 * @throws SQLException
	 */
	private static Variant getDefaultVariant(OperationHelper oh, String organizationName) throws SQLException {

		// Default variants are cached per organization for the life of the process. The query
		// itself ignores the organization, so every organization caches the first variant flagged
		// as default. The map is a plain static HashMap with no synchronization.
		if (defaultProjects.containsKey(organizationName) && defaultProjects.get(organizationName).getVariant() != null) {
			return defaultProjects.get(organizationName).getVariant();
		}

		Variant variant = new Variant();
		variant.setId(NOT_FOUND_ID);
		variant.setName("unknown");

		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT v.id, v.name, v.defaultVariant " + "FROM variant v " + "WHERE v.defaultVariant = ?");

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

		// The miss is cached too: if no default row exists, the "unknown" variant with a null id
		// is kept and the query is never retried.
		if (!defaultProjects.containsKey(organizationName)) {
			defaultProjects.put(organizationName, new Project());
		}
		defaultProjects.get(organizationName).setVariant(variant);

		return variant;
	}

	/**
	 * Query db to recover variant object from event information.
	 * @param event
	 * @param oh OperationHelper
	 * @return variant Variant object
	 * @throws SQLException
	 */
	private static Variant getVariantFromEvent(Event event, OperationHelper oh) throws SQLException {

		Variant variant = new Variant();
		variant.setId(NOT_FOUND_ID);
		variant.setName("unknown");

		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		// Matches either on eventId or on the numeric id; getId() must be non-null because setLong
		// takes a primitive.
		oh.ps = oh.conn.prepareStatement("SELECT v.id, v.name " + "FROM event e " + "INNER JOIN build b ON e.buildId = b.id " + "INNER JOIN variant v ON b.variant = v.name " + "WHERE e.eventId = ? OR e.id = ? ");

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
		if (variant.getId() == NOT_FOUND_ID) {
			variant = getDefaultVariant(oh, event.getBuild().getOrganization());
		}

		return variant;
	}

	/**
	 * Retrieve default mainline from Db, mainline with defaultMainline flag setted to true.
	 * @param organizationName organization of the mainline
	 * @param oh OperationHelper 
	 * @return mainline default mainline from Db if a default mainline exists or a mainline object without id
	 * @throws SQLException
	 */
	private static Mainline getDefaultMainline(String organizationName, OperationHelper oh) throws SQLException {

		// Cached per organization for the life of the process, including a mainline with a null id
		// when no default row is found.
		if (defaultProjects.containsKey(organizationName) && defaultProjects.get(organizationName).getMainline() != null) {
			return defaultProjects.get(organizationName).getMainline();
		}

		Mainline mainline = new Mainline();
		mainline.setId(NOT_FOUND_ID);

		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT m.id FROM mainline m inner join organization o on m.organizationId = o.id WHERE o.name = ?" + " AND m.defaultMainline = ?");

		int pos = 1;
		oh.ps.setString(pos++, organizationName);
		oh.ps.setBoolean(pos++, true);

		oh.statements.add(oh.ps);

		oh.rs = oh.ps.executeQuery();

		if (oh.rs.next()) {
			mainline.setId(oh.rs.getLong("id"));
		}
		logger.debug("getDefaultMainline found :" + mainline);

		if (!defaultProjects.containsKey(organizationName)) {
			defaultProjects.put(organizationName, new Project());
		}
		defaultProjects.get(organizationName).setMainline(mainline);

		return mainline;
	}

	/**
	 * fill crashtype object with event information.
	 * @param event
	 * @param crashtype to fill
	 * @param oh OperationHelper
	 * @return the completed crashtype Object
	 * @throws SQLException
	 */
	private static Crashtype fillCrashType(Event event, Crashtype crashtype, OperationHelper oh) throws SQLException {

		crashtype.setEvent(event.getEvent());
		crashtype.setType(event.getType());
		crashtype.setData0(event.getData0());
		crashtype.setData1(event.getData1());
		crashtype.setData2(event.getData2());
		Variant variant = null;

		// The build project set by retrieveProject takes priority. Without it the variant is read
		// from an event already stored in the database.
		if (event.getBuild().getProject() != null && event.getBuild().getProject().getVariant() != null) {
			variant = event.getBuild().getProject().getVariant();
		} else {
			variant = getVariantFromEvent(event, oh);
		}

		crashtype.setVariant(variant);

		return crashtype;
	}

	/**
	 * Get default hardware type id of the Event devices.
	 * @param oh OperationHelper
	 * @return the default hardware type id
	 * @throws SQLException
	 */
	private static Long getDefaultHardwareTypeId(OperationHelper oh) throws SQLException {

		// NOT_FOUND_ID is null, so a failed lookup leaves the cache empty and the query runs again
		// on the next device insert.
		if (defaultHWTypeId != null) {
			return defaultHWTypeId;
		}

		// Reset before the query so that a missing "other" label returns null.
		defaultHWTypeId = NOT_FOUND_ID;

		oh.s = oh.conn.createStatement();

		oh.statements.add(oh.s);

		oh.ps = oh.conn.prepareStatement("SELECT l.id, l.label " + "FROM label l " + "WHERE l.labelType = ? " + "AND l.label = ? ");

		int pos = 1;

		oh.ps.setString(pos++, LABELTYPE_HWTYPE);
		oh.ps.setString(pos++, "other");

		oh.statements.add(oh.ps);

		oh.rs = oh.ps.executeQuery();

		if (oh.rs.next()) {
			defaultHWTypeId = oh.rs.getLong("id");
		}
		logger.info("getDefaultHardwareType found :" + defaultHWTypeId);

		return defaultHWTypeId;
	}

	/**
	 * Get modemVariant id from its roSwConfInfoTelephony if found in db.
	 * @param roSwConfInfoTelephony
	 * @param oh OperationHelper
	 * @return the matching ModemVariantId Long or null if not found.
	 * @throws SQLException
	 */
	private static Long getModemVariantIdFromRoSwConfInfo(String roSwConfInfoTelephony, OperationHelper oh) throws SQLException {
		boolean finalize = (oh == null);
		Long result = NOT_FOUND_ID;
		try {
			// create a new connection if needed
			if (oh == null) {
				Connection conn = Db.getConnection(true);
				oh = new OperationHelper(conn, null, null, null);
			}

			oh.s = oh.conn.createStatement();

			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("SELECT modemVariantId " + "FROM modem_variant_in_roswconfinfo " + "where name = ?");
			oh.ps.setString(1, roSwConfInfoTelephony);

			oh.statements.add(oh.ps);

			oh.rs = oh.ps.executeQuery();

			if (oh.rs.next()) {
				result = oh.rs.getLong("modemVariantId");
			}
			logger.info("getModemVariantIdFromRoSwConfInfo " + roSwConfInfoTelephony + " found :" + (result != NOT_FOUND_ID) + " : " + result);
		} finally {
			if (finalize) {
				Db.finalizeOperation(oh);
			}
		}
		return result;
	}

	private static Long getDefaultModemVariantId(OperationHelper oh) throws SQLException {

		boolean finalize = (oh == null);
		Long result = NOT_FOUND_ID;
		try {
			// create a new connection if needed
			if (oh == null) {
				Connection conn = Db.getConnection(true);
				oh = new OperationHelper(conn, null, null, null);
			}

			oh.s = oh.conn.createStatement();

			oh.statements.add(oh.s);

			oh.ps = oh.conn.prepareStatement("SELECT id " + "FROM modem_variant " + "where defaultModemVariant = ? " + "ORDER BY id");
			oh.ps.setBoolean(1, true);

			oh.statements.add(oh.ps);

			oh.rs = oh.ps.executeQuery();

			if (oh.rs.next()) {
				result = oh.rs.getLong("id");
			}
			logger.info("getDefaultModemVariantId found :" + (result != NOT_FOUND_ID) + " : " + result);
		} finally {
			if (finalize) {
				Db.finalizeOperation(oh);
			}
		}
		return result;
	}

	/**
	 * Retrieve modem Id from database. If modem not present in db, insert it.
	 * @param modem
	 * @param oh OperationHelper
	 * @return the modem with its id set.
	 * @throws SQLException
	 * @throws IOException 
	 */
	public static Modem fillModem(Modem modem, String roSwConfInfoTelephony, String modemVariantPattern, OperationHelper oh) throws SQLException, IOException {

		String modemVersion = modem.getName();
		logger.info("recoverModemVariant from modem " + modemVersion + ", roSwConfInfoTelephony " + roSwConfInfoTelephony);

		Long modemVariantId = NOT_FOUND_ID;
		// The literal "unknown" is treated like an empty value and skips the direct lookup.
		if (!StringUtils.isEmpty(roSwConfInfoTelephony) && !"unknown".equals(roSwConfInfoTelephony)) {
			modemVariantId = getModemVariantIdFromRoSwConfInfo(roSwConfInfoTelephony, oh);
		}

		if (modemVariantId == NOT_FOUND_ID) {
			logger.info("roSwConfInfoTelephony empty, will try to extract it from modemVersion : " + modemVersion);
			roSwConfInfoTelephony = BeanUtils.getRoSwConfInfoTelephonyFromModemVersion(modemVersion, modemVariantPattern);
			if (StringUtils.isNotBlank(roSwConfInfoTelephony)) {
				logger.info("roSwConfInfoTelephony found from modemVersion : " + roSwConfInfoTelephony);
				modemVariantId = getModemVariantIdFromRoSwConfInfo(roSwConfInfoTelephony, oh);
			} else {
				logger.info("No roSwConfInfoTelephony found from modemVersion : " + modemVersion);
			}
		}

		if (modemVariantId == NOT_FOUND_ID) {
			logger.info("ModemVariant not found from roSwConfInfoTelephony : " + roSwConfInfoTelephony + ". Recover default variant");
			// fall back to the default ModemVariant
			modemVariantId = getDefaultModemVariantId(oh);
			// No default modem variant leaves the id null, and getModemId then fails when it binds
			// that null to setLong.
			if (modemVariantId == null) {
				logger.fatal("No Default modem_variant setted in Db. FIX IT !");
			}
		}

		// check if modem in db and retrieve id
		Long modemId = getModemId(modem, modemVariantId, oh);

		if (modemId == NOT_FOUND_ID) {
			modemId = insertModem(modem, modemVariantId, oh);
		}

		modem.setId(modemId);

		logger.debug("modem " + modem);

		return modem;
	}

	/**
	 * From a FingerPrint extract the buildbot Version (like mainline).
	 * example: MTE2-master09-20181121-eng.intel.:proddebug/none:/bin/make
	 * 			MTE2-master09:20181121_154932:eng.intel.:proddebug/none:/bin/make
	 * 			master-20181121-eng.intel.:proddebug/none:/bin/make
	 * @param src: the string containing buildbot version (mainline followed by "-" or ":")
	 * @return the extracted buildbot version
	 */
	public static String extractMainlineFromFingerprint(String src) {
		// StringUtils.split drops empty tokens, so a src of only "-" characters yields an empty
		// array and [0] throws; a null src yields null and [0] throws a NullPointerException.
		// Example: "MTE2-master09-20181121-eng" gives "MTE2".
		String mainlineInFingerPrint = StringUtils.trimToEmpty(StringUtils.split(src, "-")[0]);
		// it happens a ':' is used to split buildbot version from timestamp
		if (StringUtils.contains(mainlineInFingerPrint, ":")) {
			mainlineInFingerPrint = StringUtils.split(mainlineInFingerPrint, ":")[0];
			// Example: "ab1123456x" matches a letter, two alphanumerics and six digits, and
			// becomes "ab". Anything shorter than two characters cannot match either pattern.
			if (mainlineInFingerPrint != null && mainlineInFingerPrint.matches("([A-Za-z])([A-Za-z0-9]{2})(\\d{6})[A-Za-z0-9]*")) {
				// letter, two alphanumerics and six digits: keep the first two characters
			mainlineInFingerPrint = mainlineInFingerPrint.substring(0, Math.min(mainlineInFingerPrint.length(), 2));
			} else if ( mainlineInFingerPrint != null && mainlineInFingerPrint.matches("([A-Za-z])([A-Za-z0-9])(\\d{5})[A-Za-z0-9]*")) {
				// letter, one alphanumeric and five digits: keep the first two characters
				mainlineInFingerPrint = mainlineInFingerPrint.substring(0, Math.min(mainlineInFingerPrint.length(), 2));
			} else if (mainlineInFingerPrint != null) {
				// generic mainline name: strip digits
				mainlineInFingerPrint = mainlineInFingerPrint.replaceAll("[0-9]", "");
			}
		}
		
		logger.info(src + " -> mainlineInFingerPrint -> " + mainlineInFingerPrint);
		return mainlineInFingerPrint;
	}
}
