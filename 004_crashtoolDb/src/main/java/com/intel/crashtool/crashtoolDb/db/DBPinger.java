package com.intel.crashtool.crashtoolDb.db;

import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Ping the database at the frequency (in minutes) set in the properties.
 * 
 */
public class DBPinger {
	
	private static final Logger logger = Logger.getLogger(DBPinger.class);
	
	/**
	 * Constructor
	 */
	public DBPinger () {
		int min;
		try {
			// The property is read as minutes, and the schedule needs milliseconds, so 5 gives
			// 300000 ms.
			min = PropertiesHelper.getInstance().getIntProperty("db.dbping.period");
			/**
			 * A period of 0 or less disables the ping
			 */
			if ( min > 0){
				// A non-daemon Timer thread keeps the JVM alive and runs its first ping at once,
				// with a delay of 0.
				Timer timer = new Timer(); 
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						DbWrapper.ping();
					}
				}, 0, 60000 * min);
				logger.info("DBPinger launched at " + min + " min frequency");
			} else {
				logger.info("DBPinger is disabled");
			}
		} catch (IOException e) {
			// A missing properties file only logs here, so no pinging happens and nothing is
			// thrown.
			logger.error(e);
		}
	}

}
