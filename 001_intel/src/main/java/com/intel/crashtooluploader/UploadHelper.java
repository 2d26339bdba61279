package com.intel.crashtooluploader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.intel.crashtooluploader.AndroidDevice.AndroidFile;
import com.intel.crashtooluploader.AndroidDevice.IProgressListener;
import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for transferring events to the crashtool web interface. Gets a list of events from the
 * device via crashinfo, pulls files via ADB and sends events to the crashtool web server.
 */
public class UploadHelper
{
	public enum UploadMode
	{
		// this mode will not check if the event has already been uploaded locally on the device (with
		// pdStatus)
		IGNORE_PD_STATUS_AND_UPLOAD_ALL,
		// this mode will use pdStatus, unless the event is not on the crashtool web server
		IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL,
		// with this mode, won't check crashtool web server and only use the pdStatus
		RELY_ON_PD_STATUS
	}

	private UploadMode uploadMode = UploadMode.IGNORE_PD_STATUS_AND_UPLOAD_ALL;

	// current device to upload from, can be null if the uploads comes from offline file
	private AndroidDevice currentDevice;

	// Events to be uploaded
	private CrashEvent[] events;

	// The temporary directory used to pull logs from the device
	private String tempFolder;

	private long amountBytes = 0;
	private long currentAmountBytes = 0;

	private long amountBytesForCurrentEvent = 0;
	private long currentAmountBytesForCurrentEvent = 0;

	// Current device properties
	// Will be filled with events.xml in offline mode
	HashMap<String, String> currentDeviceProp = new HashMap<String, String>();

	/**
	 * Constructor
	 * 
	 * @param device
	 *            Device object
	 * @param temporaryFolder
	 *            Folder where the logs will be stored temporarily
	 * @param uploadMode
	 *            mode that determines whether events will rely on the crashtool web server to check if
	 *            the event has already been sent to server
	 */
	public UploadHelper(AndroidDevice device, String temporaryFolder, UploadMode uploadMode)
	{
		this.currentDevice = device;
		this.tempFolder = Utilities.getUniqueTemporaryDirectory(temporaryFolder);
		LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
			"Creating a subdir in temp folder: " + tempFolder);
		this.uploadMode = uploadMode;
	}

	/**
	 * Constructor for use with offline files
	 * 
	 * @param temporaryFolder
	 *            Folder where the logs will be stored temporarily
	 */
	public UploadHelper(String temporaryFolder)
	{
		this.tempFolder = Utilities.getUniqueTemporaryDirectory(temporaryFolder);
		LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
			"Creating a subdir in temp folder: " + tempFolder);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// call instance destructor
		dispose();
		super.finalize();
	}

	/**
	 * Instance destructor. Deletes the temporary folder containing the logs if necessary
	 */
	public void dispose()
	{
		// Running dispose a second time does nothing, because tempFolder is set to null after the
		// first deletion. finalize calls it as well.
		if (tempFolder != null)
		{
			System.gc();

			// Need to check explicitly if file has been deleted (remaining file handle...)
			LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Deleting folder: " + tempFolder);
			boolean ret = Utilities.deleteDir(new File(tempFolder));
			if (!ret)
			{
				LogHelper.getInstance().log(LOG_LEVEL.WARNING,
					"Unable to delete directory : " + tempFolder);
			}
			tempFolder = null;
		}
	}

	/**
	 * Upload the event from the offline file
	 * 
	 * @return Exit code of the application
	 */
	public int uploadOfflineFile(File offlineFile)
	{
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "Uploading file " + offlineFile.getAbsolutePath());

		// Offline uploads run without a device, so upload skips querying the device and uses the
		// properties and events read from events.xml.
		currentDevice = null;

		// Unzip the zip file
		LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Unzipping file " + offlineFile.getAbsolutePath());
		ZipHelper.unzipFile(offlineFile, tempFolder);

		// Read the events.xml file
		File dataFile = new File(tempFolder, "events.xml");
		if (!dataFile.exists())
		{
			LogHelper.getInstance().log(LOG_LEVEL.ERROR,
				"Missing events.xml in " + offlineFile.getAbsolutePath());
			return Constants.EXIT_CODE_ERR_UNKNOWN;
		}

		String xml = Utilities.readTextFile(dataFile);
		// The temp folder is shared by all offline files, so a later file must not find this events.xml
		dataFile.delete();

		// Extract the event metadata
		List<CrashEvent> eventList = new ArrayList<>();
		currentDeviceProp.clear();

		if (!CrashEventSerializer.getEvents(xml, eventList, currentDeviceProp))
		{
			LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Invalid events.xml file format");
			return Constants.EXIT_CODE_ERR_UNKNOWN;
		}

		// pushOffline makes upload expect an EVENT<id>.zip in the temp folder for each event that
		// sends logs, and to stop with code 5 if one is missing.
		events = eventList.toArray(new CrashEvent[eventList.size()]);

		// Upload from the offline file
		pushOffline = true;

		return upload();
	}

	/**
	 * Extracts device properties using 'crashinfo device'.
	 */
	public int getDeviceProperties()
	{
		return getDeviceProperties(true);
	}

	/**
	 * Extracts device properties. If useCrashInfo is true, extract properties with 'crashinfo device'
	 * else try to guess by other means
	 */
	public int getDeviceProperties(boolean useCrashInfo)
	{
		// Returns exit code 5 when there is no device. Any crashinfo failure is only logged, and
		// the getter values are still collected.
		if (currentDevice == null)
			return Constants.EXIT_CODE_ERR_UNKNOWN;

		currentDeviceProp.clear();

		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"Getting device properties on " + currentDevice.getSSN());

		if (useCrashInfo)
		{
			CrashinfoCommandHelper crashInfoHelper = new CrashinfoCommandHelper(currentDevice);
			if (crashInfoHelper.fillDeviceInfoFromCrashInfo() == false)
			{
				LogHelper.getInstance().log(LOG_LEVEL.ERROR,
					"Unable to get device properties using 'CrashInfo device' on "
						+ currentDevice.getSSN());
			}
		}

		String IMEI = currentDevice.getImei();
		String FINGERPRINT = currentDevice.getFingerPrint();
		String KERNEL = currentDevice.getLinuxKernelVersion();
		String BUILDUSER = currentDevice.getBuildUser();
		String HOSTNAME = currentDevice.getHostName();
		String MODEM = currentDevice.getModemVersion();
		String IFWI = currentDevice.getIFWVersion();
		String IAFW = currentDevice.getIaFw();
		String SCU = currentDevice.getScu();
		String PUNIT = currentDevice.getPUnit();
		String VALHOOKS = currentDevice.getValhooks();
		String serialID = currentDevice.getSSN();
		String deviceId = currentDevice.getDeviceId();
		String Spid = currentDevice.getSPID();
		String buildId = currentDevice.getBuildId();
		String gcmToken = currentDevice.getGcmToken();

		String organization = currentDevice.getOrganization();

		String targetDevice = currentDevice.getTargetDevice();
		String targetProduct = currentDevice.getTargetProduct();

		// Saving device properties
		currentDeviceProp.put("imei", IMEI);
		currentDeviceProp.put("fingerprint", FINGERPRINT);
		currentDeviceProp.put("kernel", KERNEL);
		currentDeviceProp.put("builduser", BUILDUSER);
		currentDeviceProp.put("hostname", HOSTNAME);
		currentDeviceProp.put("modem", MODEM);
		currentDeviceProp.put("ifwi", IFWI);
		currentDeviceProp.put("iafw", IAFW);
		currentDeviceProp.put("scu", SCU);
		currentDeviceProp.put("punit", PUNIT);
		currentDeviceProp.put("valhooks", VALHOOKS);
		currentDeviceProp.put("ssn", serialID);
		currentDeviceProp.put("deviceid", deviceId);
		currentDeviceProp.put("spid", Spid);
		currentDeviceProp.put("buildid", buildId);
		currentDeviceProp.put("gcmtoken", gcmToken);
		currentDeviceProp.put("organisation", organization);
		// The "chaabi" key is never filled in here, so later reads of it return null unless
		// events.xml supplied it.
		currentDeviceProp.put("crashtoolurl", CrashToolHelper.getDeviceUrl(deviceId));
		currentDeviceProp.put("targetdevice", targetDevice);
		currentDeviceProp.put("targetproduct", targetProduct);

		return Constants.EXIT_CODE_SUCCEEDED;
	}

	/**
	 * Upload the events to the server
	 * 
	 * @return Exit code of the application
	 */
	public int upload()
	{
		if (currentDevice != null)
		{
			// Extract the list of files from the phone to be transferred (events + logs)
			int ret = getEventCountFromDevice();
			if (ret != 0)
			{
				return ret;
			}

			// Extract device information
			ret = getDeviceProperties();
			if (ret != 0)
			{
				return ret;
			}
		}

		// Display info
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "	->IMEI=" + currentDeviceProp.get("imei"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->FINGERPRINT=" + currentDeviceProp.get("fingerprint"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "	->KERNEL=" + currentDeviceProp.get("kernel"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->BUILDUSER=" + currentDeviceProp.get("builduser"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->HOSTNAME=" + currentDeviceProp.get("hostname"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "	->MODEM=" + currentDeviceProp.get("modem"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "	->IFWI=" + currentDeviceProp.get("ifwi"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "	->IAFW=" + currentDeviceProp.get("iafw"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "	->SCU=" + currentDeviceProp.get("scu"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "	->PUNIT=" + currentDeviceProp.get("punit"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->VALHOOKS=" + currentDeviceProp.get("valhooks"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->serialID=" + currentDeviceProp.get("ssn"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->deviceId=" + currentDeviceProp.get("deviceid"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->Spid=" + currentDeviceProp.get("spid"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->buildId=" + currentDeviceProp.get("buildid"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->gcmToken=" + currentDeviceProp.get("gcmtoken"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->Organization=" + currentDeviceProp.get("organisation"));
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"	->Device URL=" + currentDeviceProp.get("crashtoolurl"));

		File tempFolderFile = new File(this.tempFolder);
		long freeSpace = tempFolderFile.getUsableSpace();
		// twice the amount of logs, as the zip file needs room as well
		if (amountBytes * 2 > freeSpace)
		{
			LogHelper.getInstance().log(LOG_LEVEL.ERROR,
				"Not enough free disk space in temporary folder. At least "
					+ Utilities.formatSizeWithZero(amountBytes * 2) + " are requested in " + tempFolder);
			return Constants.EXIT_CODE_ERR_NOT_ENOUGH_DISK_SPACE;
		}

		// Initialize connection to crashtool
		if (Options.getInstance().getMainAction() == Options.MainAction.CREATE_OFFLINE_FILES)
		{
			LogHelper.getInstance().log(LOG_LEVEL.INFO, "Creating the offline file");
		}
		else
		{
			if (Options.getInstance().getMainAction() == Options.MainAction.FETCH)
				LogHelper.getInstance().log(LOG_LEVEL.INFO, "Beginning fetch");
			else
				LogHelper.getInstance().log(LOG_LEVEL.INFO, "Beginning upload");
			LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
				"Try to connect to CrashTool server for uploading");
			if (CrashToolHelper.getConnection(true) == null)
			{
				LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to connect to CrashTool server");
				return Constants.EXIT_CODE_ERR_CRASHTOOL_CONNECTION_ERROR;
			}
			LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Succeeded");
		}

		// Upload each event
		currentAmountBytes = 0;
		int eventIndex = 0;
		// Progress is reported for every event, including skipped ones, so the event percentage
		// always reaches 100 % at the last event.
		for (CrashEvent event : events)
		{
			eventIndex++;
			List<AndroidFile> filesToDelete = new ArrayList<AndroidFile>();

			// Check if the event must be sent
			if (Options.getInstance().isEventToBeSent(event.eventID))
			{
				if (event.getEventToBeSent() == false)
				{
					if (event.getCrashtoolUrl() != null && !event.getCrashtoolUrl().isEmpty())
					{
						LogHelper.getInstance().log(
							LOG_LEVEL.INFO,
							String.format("EVENT %d/%d #%s %s %s already sent : %s", eventIndex,
								events.length, event.getId(), event.getEventID(), event.getEvent(),
								event.getCrashtoolUrl()));
					}
					else
					{
						LogHelper.getInstance().log(
							LOG_LEVEL.INFO,
							String.format("EVENT %d/%d #%s %s %s already sent.", eventIndex,
								events.length, event.getId(), event.getEventID(), event.getEvent()));
					}
				}
				else
				{
					LogHelper.getInstance()
						.log(LOG_LEVEL.INFO,
							String.format("EVENT %d/%d #%s %s %s", eventIndex, events.length,
								event.getId(), event.getEventID(), event.getEvent()));

					// Create if necessary the event directory in user defined log folder
					if (Options.getInstance().getEventLogDirectory() != null)
					{
						File eventTmpDirFile = new File(Options.getInstance().getEventLogDirectory(),
							"EVENT" + event.getEventID());
						eventTmpDirFile.mkdirs();
					}

					File zipFile = null;

					if (event.getLogFilesToBeSent())
					{
						// Waiting only happens for live device uploads outside
						// IGNORE_PD_STATUS_AND_UPLOAD_ALL, and only when the data-ready flag is
						// explicitly false. A null flag skips the wait. This check reads the mode
						// from Options, not from the uploadMode field that getEventCountFromDevice
						// uses.
						if (pushOffline == false
							&& Options.getInstance().getUploadMode() != UploadMode.IGNORE_PD_STATUS_AND_UPLOAD_ALL
							&& event.isDataReady() != null && event.isDataReady() == false)
						{
							if (waitEvent(event) == false)
							{
								LogHelper.getInstance().log(LOG_LEVEL.INFO,
									"Still not ready, send it anyway");
							}

							// check the server connection again after waiting
							if ((Options.getInstance().getMainAction() == Options.MainAction.PUSH || Options
								.getInstance().getMainAction() == Options.MainAction.PUSH_OFFLINE_FILES)
								&& CrashToolHelper.getConnection(true) == null)
							{
								LogHelper.getInstance().log(LOG_LEVEL.ERROR,
									"Unable to connect to CrashTool server");
								return Constants.EXIT_CODE_ERR_CRASHTOOL_CONNECTION_ERROR;
							}
						}

						if (pushOffline == true)
						{
							zipFile = new File(tempFolder, "EVENT" + event.getEventID() + ".zip");

							// Check if file is missing
							if (zipFile.exists() == false)
							{
								LogHelper.getInstance().log(LOG_LEVEL.ERROR,
									"Missing log file: " + zipFile.getAbsolutePath());
								return Constants.EXIT_CODE_ERR_UNKNOWN;
							}
						}
						else
						{
							if (event.getEmptyCrashfilePath() == false)
							{
								// List of files to be pushed from the phone; a folder that cannot be
								// listed counts as empty, as the empty-path flag is computed for PUSH
								// and FETCH only
								AndroidFile[] files = currentDevice.extractPhoneFileList(event
									.getCrashfilePath());
								if (files == null)
								{
									files = new AndroidFile[0];
								}

								String eventTmpDir = null;

								if (Options.getInstance().getEventLogDirectory() != null)
								{
									File eventTmpDirFile = new File(
										Options.getInstance().getEventLogDirectory(), "EVENT"
											+ event.getEventID());
									eventTmpDirFile.mkdirs();
									eventTmpDir = eventTmpDirFile.getAbsolutePath();
								}
								else
								{
									// Create a temp folder for the event files
									eventTmpDir = Utilities.getUniqueTemporaryDirectory(tempFolder);
								}

								File eventTmpDirFile = new File(eventTmpDir);

								currentAmountBytesForCurrentEvent = 0;

								amountBytesForCurrentEvent = 0;
								for (AndroidFile f : files)
								{
									// Only files within the per-file limit count toward the event
									// total, matching the skip in the pull loop below; otherwise
									// the sub-progress would never reach 100 %. The limit is
									// compared in whole MiB using integer division, so with a
									// limit of 1 a file of 2,097,151 bytes (1 MiB after
									// truncation) is still kept.
									if ((f.getFileSize() / 1024 / 1024) <= Options.getInstance()
										.getMaxFileSizeMBPerLogFile())
									{
										amountBytesForCurrentEvent += f.getFileSize();
									}
								}

								for (AndroidFile af : files)
								{
									if ((af.getFileSize() / 1024 / 1024) > Options.getInstance()
										.getMaxFileSizeMBPerLogFile())
									{
										String debugInfo = String
											.format(
												"Log file '%s' (%s) of EVENT %s will be ignored as they exceed maxPerFile size limit %s",
												af.getFilePath(),
												Utilities.formatSizeWithZero(af.getFileSize()),
												event.getEventID(),
												Utilities.formatSizeWithZero(Options.getInstance()
													.getMaxFileSizeMBPerLogFile() * 1024 * 1024));
										LogHelper.getInstance().log(LOG_LEVEL.WARNING, debugInfo);
										continue;
									}

									try
									{
										String logFilePath = new File(eventTmpDir, af.getFilename())
											.getAbsolutePath();
										final String deviceFilePath = af.getFilePath();
										LogHelper.getInstance().log(
											LOG_LEVEL.DEBUG,
											String.format("Getting file from device %s (%s) to %s",
												deviceFilePath,
												Utilities.formatSizeWithZero(af.getFileSize()),
												logFilePath));
										currentDevice.pullFile(af.getFilePath(), logFilePath,
											new IProgressListener()
											{
												@Override
												public boolean onProgress(int percentage, int byteAmount)
												{
													// These counters are updated from inside the
													// listener, which is why they are fields and not
													// locals. currentAmountBytes adds up across every
													// event and drives the overall data percentage.
													currentAmountBytes += byteAmount;
													currentAmountBytesForCurrentEvent += byteAmount;

													// display the subprogress
													if (Options.getInstance().getSubProgressEnabled())
													{
														// compute progress for current event
														double percentageEvent = ((double) currentAmountBytesForCurrentEvent
															/ (double) amountBytesForCurrentEvent * 100.0);

														// display progression on pull: ##.# %
														String text = String.format(
															"[SUBPROGRESS] ADB pull: %.1f %% (%s)",
															percentageEvent, deviceFilePath);

														// report the sub progression
														LogHelper.getInstance().reportSubProgress(text,
															percentageEvent);
													}
													// Returns false on every progress callback, so the
													// pull always carries on.
													return false;
												}
											});
									}
									catch (Exception e)
									{
										LogHelper.getInstance().log(LOG_LEVEL.ERROR,
											"Unable to retrieve file " + af.getFilePath() + " ", e);
										// Any failed pull stops the whole upload with code 10, so
										// later events are not processed either.
										return Constants.EXIT_CODE_ERR_ADB_PULL_ERROR;
									}

									// This file shall be deleted ?
									if (Options.getInstance().isDeleteIstpFiles() && af.isIstpCoreDump())
									{
										filesToDelete.add(af);
									}
								}

								// Everything in the event directory is zipped, not just the files
								// pulled on this pass. When a user log directory is set and
								// reused, files left from earlier runs end up in the zip as well.
								File[] fileToZip = eventTmpDirFile.listFiles();

								// Zip the files
								zipFile = new File(tempFolder, "EVENT" + event.getEventID() + ".zip");
								ZipHelper.writeZipFile(zipFile, eventTmpDirFile, fileToZip);

								LogHelper.getInstance()
									.log(LOG_LEVEL.DEBUG, "Zip file created : " + zipFile);

								// Cleaning the temporary event folder
								if (Options.getInstance().getEventLogDirectory() == null)
								{
									// A collection is requested first so that unreachable streams
									// may release their file handles before the delete runs.
									// Deletion can still fail, so the result is checked.
									System.gc();
									// Need to check explicitly if file has been deleted (remaining file
									// handle...)
									boolean delResult = Utilities.deleteDir(eventTmpDirFile);
									if (delResult == false)
									{
										LogHelper.getInstance().log(
											LOG_LEVEL.WARNING,
											"Unable to delete directory : "
												+ eventTmpDirFile.getAbsolutePath());
									}
									eventTmpDirFile = null;
								}
							}
						}
					}
					// Push the event to the online server
					if (Options.getInstance().getMainAction() == Options.MainAction.PUSH
						|| Options.getInstance().getMainAction() == Options.MainAction.PUSH_OFFLINE_FILES)
					{
						Boolean pushSucceeded = CrashToolHelper.push(event, zipFile,
							currentDeviceProp.get("deviceid"), currentDeviceProp.get("fingerprint"),
							currentDeviceProp.get("kernel"), currentDeviceProp.get("builduser"),
							currentDeviceProp.get("hostname"), currentDeviceProp.get("modem"),
							currentDeviceProp.get("ifwi"), currentDeviceProp.get("iafw"),
							currentDeviceProp.get("scu"), currentDeviceProp.get("punit"),
							currentDeviceProp.get("valhooks"), currentDeviceProp.get("imei"),
							currentDeviceProp.get("ssn"), currentDeviceProp.get("gcmtoken"),
							currentDeviceProp.get("spid"), currentDeviceProp.get("chaabi"),
							currentDeviceProp.get("organisation"));
						if (pushSucceeded)
						{
							LogHelper.getInstance().log(LOG_LEVEL.INFO, "=>Successfully sent");

							// On-device status is updated only for a live PUSH with a non-empty
							// event id. When pushing offline files there is no device to update.
							if (Options.getInstance().getMainAction() == Options.MainAction.PUSH
								&& event.getId() != null && !event.getId().isEmpty())
							{
								if (currentDevice == null)
								{
									LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Device not connected");
									return Constants.EXIT_CODE_ERR_UNKNOWN;
								}

								LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
									"Change event 'uploaded state'");
								// The event is marked as uploaded first. The logs are marked as
								// uploaded only if a zip was sent or the event had no log files.
								// Any output left after removing warnings counts as failure and
								// stops the run with code 11.
								String adbCommand = "crashinfo uploadstate --filter-id "
									+ shellQuote(event.getId());
								LogHelper.getInstance().log(LOG_LEVEL.DEBUG, adbCommand);
								String res = currentDevice.adbCommandToString(adbCommand, true);
								res = CrashinfoCommandHelper.removeWarnings(res);
								if (res != null && res.trim().isEmpty() == false)
								{
									LogHelper.getInstance().log(LOG_LEVEL.ERROR, res);
									return Constants.EXIT_CODE_ERR_CRASHINFO_ERROR;
								}

								// Check logs are also uploaded
								if (zipFile != null || event.getEmptyCrashfilePath())
								{
									// Change uploadlog state
									LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
										"Change event 'logsuploaded state'");
									adbCommand = "crashinfo uploadstate --filter-id "
										+ shellQuote(event.getId()) + " --log";
									LogHelper.getInstance().log(LOG_LEVEL.DEBUG, adbCommand);
									res = currentDevice.adbCommandToString(adbCommand, true);
									res = CrashinfoCommandHelper.removeWarnings(res);
									if (res != null && res.trim().isEmpty() == false)
									{
										LogHelper.getInstance().log(LOG_LEVEL.ERROR, res);
										return Constants.EXIT_CODE_ERR_CRASHINFO_ERROR;
									}

								}

								// Need to delete some files
								for (AndroidFile af : filesToDelete)
								{
									if (deleteAndroidFile(event, af) == false)
									{
										return Constants.EXIT_CODE_ERR_CRASHINFO_ERROR;
									}
								}
								filesToDelete.clear();

								// Try to clean the phone
								if ((zipFile != null || event.getEmptyCrashfilePath())
									&& Options.getInstance().isCrashInfoClean())
								{
									LogHelper.getInstance().log(LOG_LEVEL.INFO, "Clean the event");
									adbCommand = "crashinfo clean --filter-id " + shellQuote(event.getId());
									LogHelper.getInstance().log(LOG_LEVEL.DEBUG, adbCommand);
									res = currentDevice.adbCommandToString(adbCommand, true);
									res = CrashinfoCommandHelper.removeWarnings(res);
									// Clean is best effort. Output without "Clean : OK" is only
									// logged, and the upload continues.
									if (res != null && !res.contains("Clean : OK"))
									{
										LogHelper.getInstance().log(LOG_LEVEL.WARNING, res);
									}
								}

							}
						}
						else
						{
							// A failed push stops processing of all remaining events.
							return Constants.EXIT_CODE_ERR_CRASHTOOL_PUSH_ERROR;
						}
					}

					// Delete zip file if requested
					if (zipFile != null
						&& (Options.getInstance().getMainAction() == Options.MainAction.PUSH))
					{
						System.gc();
						// Need to check explicitly if file has been deleted (remaining file handle...)
						boolean delResult = zipFile.delete();
						if (delResult == false)
						{
							LogHelper.getInstance().log(LOG_LEVEL.WARNING,
								"Unable to delete file: " + zipFile.getAbsolutePath());
						}
						zipFile = null;
					}
				}
			}

			// ##.#% processed events | ##.#% processed data

			double percentageEvents = 100.0;
			// The guard avoids dividing by zero here. However, the reportProgress call below
			// divides by events.length without a guard, and with no events the loop body never
			// runs.
			if (events.length != 0)
			{
				// prevent NaN
				percentageEvents = ((double) eventIndex / (double) events.length) * 100.0;
			}

			double percentageData = 100.0;
			if (amountBytes != 0)
			{
				// prevent NaN
				percentageData = ((double) currentAmountBytes / (double) amountBytes) * 100.0;
			}

			String progressText;

			if (pushOffline == true)
			{
				progressText = String.format("[PROGRESS] Processed events: %.1f %%", percentageEvents);
			}
			else
			{
				progressText = String.format(
					"[PROGRESS] Processed events: %.1f %% | Processed data: %.1f %%", percentageEvents,
					percentageData);
			}

			// report the progression
			LogHelper.getInstance().reportProgress(progressText,
				((double) eventIndex / (double) events.length) * 100.0);

		} // End of each event

		if (Options.getInstance().getMainAction() == Options.MainAction.CREATE_OFFLINE_FILES)
		{
			// Create the offline zip file

			File offlineFile = new File(Options.getInstance().getOfflineDirectory(),
				currentDeviceProp.get("ssn") + ".crashtool");
			offlineFile = Utilities.makeFilenameUnique(offlineFile);

			// Add all collected logs to the offlineFile
			List<File> fileList = new ArrayList<File>();
			// The offline archive gathers everything under the temp folder, including the
			// per-event zips created above.
			Utilities.getAllFiles(tempFolderFile, fileList);

			boolean retCreation = CrashEventSerializer.createOfflineFile(events, currentDeviceProp,
				offlineFile.getAbsolutePath(), fileList.toArray(new File[fileList.size()]), tempFolder);
			if (retCreation)
			{

				LogHelper.getInstance().log(LOG_LEVEL.INFO,
					"File creation succeeded: " + offlineFile.getAbsolutePath());
			}
			else
			{
				LogHelper.getInstance().log(LOG_LEVEL.ERROR,
					"File creation failed: " + offlineFile.getAbsolutePath());
				return Constants.EXIT_CODE_ERR_UNKNOWN;
			}
		}
		else
		{
			LogHelper.getInstance().log(LOG_LEVEL.INFO, "Transfert succeeded.");
		}
		return Constants.EXIT_CODE_SUCCEEDED;
	}

	/**
	 * Deletes a file on the device and leaves an empty marker file in its place
	 * 
	 * @return true on success
	 */
	private boolean deleteAndroidFile(CrashEvent event, AndroidFile af)
	{
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"Deletion of on file : " + af.getFilePath() + " on target.");

		if (currentDevice == null)
		{
			LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Device not connected");
			return false;
		}

		// Delete file
		String command = "rm " + shellQuote(af.getFilePath());
		LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Sending ADB command : " + command);
		String resTmp = currentDevice.adbCommandToString(command, true);
		if (resTmp != null && resTmp.trim().isEmpty() == false)
		{
			LogHelper.getInstance().log(LOG_LEVEL.ERROR, resTmp);
			return false;
		}

		// Add an empty file indicating the file has been deleted
		final String targetFilepath = af.getFilePath() + "_DELETED_BY_CT";
		command = "touch " + shellQuote(targetFilepath);
		LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
			"Add an empty file for indicating the file has been deleted : " + command);
		resTmp = currentDevice.adbCommandToString(command, true);
		if (resTmp != null && resTmp.trim().isEmpty() == false)
		{
			LogHelper.getInstance().log(LOG_LEVEL.ERROR, resTmp);
			return false;
		}

		// File is a symlink?
		// Recreate symlink
		if (af.isSymlink())
		{
			// delete the symlink
			command = "rm " + shellQuote(af.getSymlink());
			LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Delete the symlink : " + command);
			resTmp = currentDevice.adbCommandToString(command, true);
			if (resTmp != null && resTmp.trim().isEmpty() == false)
			{
				LogHelper.getInstance().log(LOG_LEVEL.ERROR, resTmp);
				return false;
			}

			// create a new symlink pointing to the new created file
			command = "ln -sf " + shellQuote(targetFilepath) + " "
				+ shellQuote(event.getCrashfilePath());
			LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
				"Create a new symlink as well : " + command);

			resTmp = currentDevice.adbCommandToString(command, true);
			if (resTmp != null && resTmp.trim().isEmpty() == false)
			{
				LogHelper.getInstance().log(LOG_LEVEL.ERROR, resTmp);
				return false;
			}
		}
		return true;
	}

	/**
	 * Quotes a value as a single argument for the device shell
	 */
	private static String shellQuote(String value)
	{
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so a value like a'b becomes 'a'\''b' and reaches the device shell as one
		// literal argument. String.valueOf turns a null value into the text null rather than
		// throwing.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	private boolean waitEvent(CrashEvent event)
	{
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"Wait until logs are ready on the phone" + " for the event " + event.getEventID());

		Long startTime = System.currentTimeMillis();
		boolean ready = (event.isDataReady() != null && event.isDataReady() == true);
		// The loop polls every 5 seconds until the flag turns true or the timeout elapses. Since
		// the check runs before each sleep, the last poll can end up to 5 seconds past the
		// timeout, and a timeout of 0 skips polling entirely.
		while (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime) < Options
			.getInstance().getEventDataReadyTimeOutSeconds() && ready == false)
		{
			LogHelper.getInstance().log(LOG_LEVEL.INFO, "wait 5 seconds...");
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
			}
			LogHelper.getInstance().log(LOG_LEVEL.INFO,
				"Get again the DataReady flag of event " + event.getEventID());

			// get again the events of the device
			CrashinfoCommandHelper ciHelper = new CrashinfoCommandHelper(currentDevice);
			CrashEvent updatedEvent = ciHelper.extractOneEventFromShellCommand(event.getId(),
				event.getEventID());

			// When the event can no longer be read back from the device, the wait ends at once and
			// the caller sends the event anyway.
			if (updatedEvent == null)
			{
				return false;
			}

			// update the logs state
			event.setDataReady(updatedEvent.isDataReady());

			ready = (event.isDataReady() != null && event.isDataReady() == true);

			// This second assignment overrides the one above. It tests updatedEvent's flag for
			// null but event's flag for true; both hold the same value after setDataReady, so the
			// outcome matches the line above.
			ready = (updatedEvent.isDataReady() != null && event.isDataReady() == true);

			if (ready)
			{
				LogHelper.getInstance().log(LOG_LEVEL.INFO, event.getEventID() + " is now ready");
				return true;
			}
			else
			{
				LogHelper.getInstance().log(LOG_LEVEL.INFO,
					event.getEventID() + " is still NOT ready");
			}
		}
		return false;
	}

	/**
	 * True when the events are uploaded from an offline file
	 */
	private boolean pushOffline = false;

	/**
	 * Get a list of events from the phone via crashinfo
	 * 
	 * @return Exit code of the application
	 */
	public int getEventCountFromDevice()
	{
		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			"Getting device events on " + currentDevice.getSSN());

		// Generating list of events
		events = currentDevice.getEvents(true);
		if (events == null)
		{
			LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to retrieve events");
			return Constants.EXIT_CODE_ERR_UNABLE_TO_RETRIEVE_EVENTS;
		}

		LogHelper.getInstance().log(LOG_LEVEL.INFO,
			String.format("%d event(s) found on device", events.length));

		// Transform the crashIDS list into a map
		Map<String, Boolean> crashToolEvents = new HashMap<String, Boolean>();

		// Get list of event ids on crashtool if required
		if (uploadMode == UploadMode.IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL)
		{
			LogHelper
				.getInstance()
				.log(LOG_LEVEL.INFO,
					"Getting event Ids from crashtool on deviceId="
						+ currentDevice.getDeviceId() + " and buildId=" + currentDevice.getBuildId());
			String[] crashToolEventIds = CrashToolHelper.getEventIDsFromCrashServer(
				currentDevice.getDeviceId(), currentDevice.getBuildId());

			if (crashToolEventIds == null)
			{
				LogHelper.getInstance().log(LOG_LEVEL.ERROR,
					"Unable to connect to crashtool web URL " + CrashToolHelper.getWebUrl());
				return Constants.EXIT_CODE_ERR_CRASHTOOL_CONNECTION_ERROR;
			}
			else if (crashToolEventIds.length > 0)
			{
				for (String crashToolEvent : crashToolEventIds)
				{
					crashToolEvents.put(crashToolEvent, true);
				}
				LogHelper.getInstance().log(
					LOG_LEVEL.INFO,
					String.format("%d event ids found for this device on crashtool server",
						crashToolEventIds.length));
			}
			else
			{
				LogHelper.getInstance().log(LOG_LEVEL.INFO,
					"0 event id found for this device on crashtool server");
			}
		}

		// Check for events that need to be sent
		LogHelper.getInstance().log(LOG_LEVEL.INFO, "Compute list of events that need to be sent");

		// Compute amount of bytes that will need to be copied from the phone
		amountBytes = 0;
		// Count number of events to send
		int numberOfEventsToSend = 0;
		// Count number of crash to send
		int numberOfCrashEventsToSend = 0;
		// Flags are cleared in a fixed order: filtered-out events, events without a log folder,
		// and ignored AP core dumps are handled first, then the pdStatus rules below. Each step
		// can only clear flags, never set them again.
		for (CrashEvent event : events)
		{
			// Check if will be sent
			if (Options.getInstance().isEventToBeSent(event.eventID) == false)
			{
				event.setLogFilesToBeSent(false);
				event.setEventToBeSent(false);
			}

			// no folder available on the phone
			if (event.getCrashfilePath() == null || event.getCrashfilePath().trim().isEmpty())
			{
				event.setLogFilesToBeSent(false);
			}

			// no need to pull the logs of an apcoredump
			if (event.isApCoreDump() && Options.getInstance().getIgnoreAPCoreDump())
			{
				event.setLogFilesToBeSent(false);
			}

			if (crashToolEvents.containsKey(event.getEventID()))
			{
				event.setCrashtoolUrl(CrashToolHelper.getEventUrl(event.getEventID()));
			}

			// handle upload modes
			if (event.getUploadedStatus() != null && event.getUploadedStatusBoolean() == true
				&& Options.getInstance().getMainAction() != Options.MainAction.FETCH)
			{
				if (event.getLogFilesToBeSent())
				{
					// When logs are expected, the event is skipped only when both the event and
					// its logs are recorded as uploaded. If only the event is recorded, it is sent
					// again to deliver the logs.
					if (uploadMode == UploadMode.RELY_ON_PD_STATUS
						|| (uploadMode == UploadMode.IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL && crashToolEvents
							.containsKey(event.getEventID())))
					{
						// also for the logs
						if (event.getLogsUploadedStatus() != null
							&& event.getLogsUploadedStatusBoolean() == true)
						{
							// All files have already been uploaded, no need to send
							// it to server
							event.setLogFilesToBeSent(false);
							event.setEventToBeSent(false);
						}
					}
				}
				else
				{
					if (uploadMode == UploadMode.RELY_ON_PD_STATUS
						|| (uploadMode == UploadMode.IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL && crashToolEvents
							.containsKey(event.getEventID())))
					{
						event.setEventToBeSent(false);
					}
				}
			}

			// Check for file size to transfer
			if (Options.getInstance().getMainAction() == Options.MainAction.PUSH
				|| Options.getInstance().getMainAction() == Options.MainAction.FETCH)
			{
				long amountOfBytesOnEvent = 0;

				if (event.getEventToBeSent() && event.getLogFilesToBeSent())
				{
					// List of files to be pushed from the phone
					AndroidFile[] files = currentDevice.extractPhoneFileList(event.getCrashfilePath());

					// An empty or unreadable log directory is flagged. The upload then skips
					// pulling for this event but can still mark its logs as uploaded.
					if (files == null || files.length == 0)
					{
						event.setEmptyCrashfilePath(true);
						LogHelper.getInstance().log(
							LOG_LEVEL.DEBUG,
							"Invalid log directory on device or empty directory: "
								+ event.getCrashfilePath());
					}
					else
					{
						for (AndroidFile f : files)
						{
							if ((f.getFileSize() / 1024 / 1024) > Options.getInstance()
								.getMaxFileSizeMBPerLogFile())
							{
								String debugInfo = String
									.format(
										"Log file '%s' (%s) of EVENT %s will be ignored as they exceed maxPerFile size limit %s",
										f.getFilePath(), Utilities.formatSizeWithZero(f.getFileSize()),
										event.getEventID(),
										Utilities.formatSizeWithZero(Options.getInstance()
											.getMaxFileSizeMBPerLogFile() * 1024 * 1024));
								LogHelper.getInstance().log(LOG_LEVEL.WARNING, debugInfo);
							}
							else
							{
								amountOfBytesOnEvent += f.getFileSize();
							}
						}
					}
				}

				// all bytes needed from the device
				amountBytes += amountOfBytesOnEvent;
			}

			if (event.getEventToBeSent())
			{
				numberOfEventsToSend++;
				if (event.isCrash())
					numberOfCrashEventsToSend++;
			}
		}

		// Display final state
		LogHelper.getInstance().log(
			LOG_LEVEL.INFO,
			String.format("%d event(s) / %d need to be sent (included %d crashes)", events.length,
				numberOfEventsToSend, numberOfCrashEventsToSend));
		if (Options.getInstance().getMainAction() == Options.MainAction.PUSH)
		{
			LogHelper.getInstance().log(LOG_LEVEL.INFO,
				Utilities.formatSizeWithZero(amountBytes) + " to pull from the device via ADB");
		}

		// Display event count
		if (Options.getInstance().getMainAction() == Options.MainAction.GET_EVENT_COUNT)
		{
			// Prints a single CSV line to stdout: total events, events to send, and crash events
			// to send.
			System.out.println(String.format("%d,%d,%d", events.length, numberOfEventsToSend,
				numberOfCrashEventsToSend));
		}

		return Constants.EXIT_CODE_SUCCEEDED;
	}

	/**
	 * Get the list of events of the device and print them in stdout or write it in a file
	 * 
	 * @return Exit code of the application
	 */
	public int getEventsInJSON()
	{
		// Extract the list of files from the phone to be transferred (events + logs)
		int ret = getEventCountFromDevice();
		if (ret != 0)
		{
			return ret;
		}

		List<JsonEvent> eventsToJson = new ArrayList<JsonEvent>();

		for (CrashEvent event : events)
		{
			if (event.getEventToBeSent())
			{
				eventsToJson.add(new JsonEvent(event.getId(), event.getEventID(), event.getEvent(), event
					.getDatetimeAsDate(), event.getType(), event.getCrashfilePath(),
					CrashToolHelper.getEventUrl(event.getEventID())));
			}
		}

		GsonBuilder gb = new GsonBuilder();
		gb.registerTypeAdapter(Date.class, new JsonDateConverter());
		Gson gson = gb.setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();

		// Json of the events
		String json = gson.toJson(eventsToJson);

		if (Options.getInstance().getJSONFilepath() == null)
		{
			System.out.println(json);
		}
		else
		{
			try
			{
				File destFile = new File(Options.getInstance().getJSONFilepath());

				if (destFile.getParentFile() != null)
				{
					// Create dest folder if necessary
					destFile.getParentFile().mkdirs();
				}
				LogHelper.getInstance().log(LOG_LEVEL.INFO,
					String.format("Writing JSON file \"%s\"", destFile.getAbsolutePath()));
				try (BufferedWriter out = new BufferedWriter(new FileWriter(Options.getInstance()
					.getJSONFilepath())))
				{
					out.write(json);
				}
			}
			catch (IOException e)
			{
				LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to write the JSON file ", e);
				return Constants.EXIT_CODE_ERR_UNKNOWN;
			}
		}

		return Constants.EXIT_CODE_SUCCEEDED;
	}

	/**
	 * Extract the device info from the device and print it as JSON in stdout
	 * 
	 * @return Exit code of the application
	 */
	public int getDeviceInfoInJSON()
	{
		CrashEvent ev = null;

		if (currentDevice == null)
		{
			return Constants.EXIT_CODE_ERR_NO_DEVICE;
		}

		CrashinfoCommandHelper crashInfoHelper = new CrashinfoCommandHelper(currentDevice);
		boolean crashInfoAvailable = (crashInfoHelper.getCrashInfoVersion() >= 0);

		int ret = -1;

		if (crashInfoAvailable)
		{
			// Extract some informations from crashinfo command
			ret = getEventCountFromDevice();
			if (ret != 0)
				return ret;

			// The build and ingredient fields are taken from the first event, so at least one
			// event is required.
			if (events == null || events.length == 0)
			{
				LogHelper.getInstance()
					.log(LOG_LEVEL.ERROR, "At least one event is required to extract device info");
				return Constants.EXIT_CODE_ERR_UNABLE_TO_RETRIEVE_EVENTS;
			}

			// take the first event
			ev = events[0];
		}
		else
		{
			// fake event to store build info
			ev = new CrashEvent(currentDevice.getBuildId());
		}

		// Extract device properties
		ret = getDeviceProperties(crashInfoAvailable);
		if (ret != 0)
		{
			return ret;
		}

		String json = formatDeviceAndBuildJSON(crashInfoAvailable, ev,
			currentDeviceProp.get("deviceid"), currentDeviceProp.get("fingerprint"),
			currentDeviceProp.get("kernel"), currentDeviceProp.get("builduser"),
			currentDeviceProp.get("hostname"), currentDeviceProp.get("modem"),
			currentDeviceProp.get("ifwi"), currentDeviceProp.get("iafw"),
			currentDeviceProp.get("scu"), currentDeviceProp.get("punit"),
			currentDeviceProp.get("valhooks"), currentDeviceProp.get("imei"),
			currentDeviceProp.get("ssn"), currentDeviceProp.get("gcmtoken"),
			currentDeviceProp.get("spid"), currentDeviceProp.get("chaabi"),
			currentDeviceProp.get("organisation"), currentDeviceProp.get("targetdevice"),
			currentDeviceProp.get("targetproduct"));

		System.out.println(json);

		return Constants.EXIT_CODE_SUCCEEDED;
	}

	/**
	 * A dotted path such as "a.b" descends through nested objects. A missing key, or a non-object
	 * in the middle of the path, returns null. A final array is joined from the "name" field of
	 * each element, for example "x, y".
	 */
	private static String getValueFromJSON(JsonObject obj, String path)
	{
		if (obj == null)
		{
			return null;
		}

		int index = path.indexOf(".");

		if (index >= 0)
		{
			String current = path.substring(0, index);
			String remain = path.substring(index + 1);

			JsonElement jsonElement = obj.get(current);
			if (jsonElement == null)
			{
				return null;
			}

			if (jsonElement.isJsonObject())
			{
				return getValueFromJSON(jsonElement.getAsJsonObject(), remain);
			}
		}
		else
		{
			String result = null;

			JsonElement jsonElement = obj.get(path);
			if (jsonElement != null)
			{
				if (jsonElement.isJsonArray())
				{
					JsonArray jsonArray = jsonElement.getAsJsonArray();

					Iterator<JsonElement> jsonArrayElements = jsonArray.iterator();
					result = "";
					while (jsonArrayElements.hasNext())
					{
						JsonElement arrayJsonElement = jsonArrayElements.next();
						String name = arrayJsonElement.getAsJsonObject().get("name").getAsString();
						if (result != null && result.isEmpty() == false)
						{
							result += ", ";
						}
						result += name;
					}
				}
				else
				{
					result = jsonElement.getAsString();
				}

			}
			else
			{
				return null;
			}

			return result;
		}

		return null;
	}

	public static String formatDeviceAndBuildJSON(boolean fromCrashInfo, CrashEvent event,
		String deviceId, String FINGERPRINT, String KERNEL, String BUILDUSER, String HOSTNAME,
		String MODEM, String IFWI, String IAFW, String SCU, String PUNIT, String VALHOOKS,
		String IMEI, String serialID, String gcmToken, String Spid, String CHAABI,
		String organization, String targetDevice, String targetProduct)
	{
		JsonDevice jdevice = new JsonDevice();
		jdevice.setSource(fromCrashInfo ? Constants.TOOL_NAME_CRASHINFO
			: Constants.TOOL_NAME_GETPROP);

		jdevice.setSsn(serialID);

		jdevice.setDeviceId(deviceId);

		jdevice.setImei(IMEI);

		jdevice.setTargetDevice(targetDevice);
		jdevice.setSpid(Spid);

		JsonBuild jbuild = new JsonBuild();
		jbuild.setSource(fromCrashInfo ? Constants.TOOL_NAME_CRASHINFO
			: Constants.TOOL_NAME_GETPROP);

		jbuild.setBuildId(event.getBuildID());

		jbuild.setFingerPrint(FINGERPRINT);

		jbuild.setKernel(KERNEL);

		jbuild.setBuildUserHostname(BUILDUSER + '@' + HOSTNAME);

		// This target product is overwritten further down by the targetProduct argument.
		jbuild.setTargetProduct(event.getVariant());

		jbuild.setTargetDevice(targetDevice);

		jbuild.setOs("ANDROID");

		jbuild.setOrganization(organization);

		jbuild.setIngredientsJson(event.getIngredients());

		// The helper is created without a device and is used only to parse the unique key.
		CrashinfoCommandHelper cich = new CrashinfoCommandHelper(null);
		jbuild.setUniqueKeyComponents(cich.extractUniqueKeys(event.getUniqueKey()));

		jbuild.setModem(MODEM);

		jbuild.setIfwi(IFWI);

		jbuild.setIafw(IAFW);

		jbuild.setScu(SCU);

		jbuild.setPunit(PUNIT);

		jbuild.setTargetProduct(targetProduct);

		// override the ingredient values with those found in the ingredients JSON
		String ingredientsString = event.getIngredients();

		if (ingredientsString != null && ingredientsString.isEmpty() == false)
		{
			try
			{
				JsonElement ingredientJsonElement = new JsonParser().parse(ingredientsString);
				JsonObject ingredientJsonObject = ingredientJsonElement.getAsJsonObject();

				jbuild.setIafw(getValueFromJSON(ingredientJsonObject, "iafw"));
				jbuild.setMia(getValueFromJSON(ingredientJsonObject, "mia"));
				jbuild.setIfwi(getValueFromJSON(ingredientJsonObject, "ifwi"));
				jbuild.setIa32(getValueFromJSON(ingredientJsonObject, "ia32"));
				jbuild.setScu(getValueFromJSON(ingredientJsonObject, "scu"));
				jbuild.setScubs(getValueFromJSON(ingredientJsonObject, "scubs"));
				jbuild.setPunit(getValueFromJSON(ingredientJsonObject, "punit"));
				jbuild.setValhooks(getValueFromJSON(ingredientJsonObject, "valhooks"));
				jbuild.setChaabi(getValueFromJSON(ingredientJsonObject, "chaabi"));
				jbuild.setPmicNvm(getValueFromJSON(ingredientJsonObject, "pmicNvm"));
				jbuild.setuCode(getValueFromJSON(ingredientJsonObject, "uCode"));
				jbuild.setPmic(getValueFromJSON(ingredientJsonObject, "pmic"));
				jbuild.setBios(getValueFromJSON(ingredientJsonObject, "bios"));
				jbuild.setGop(getValueFromJSON(ingredientJsonObject, "gop"));
				jbuild.setsEC(getValueFromJSON(ingredientJsonObject, "sEC"));
				jbuild.setmRC(getValueFromJSON(ingredientJsonObject, "mRC"));
				jbuild.setPmc(getValueFromJSON(ingredientJsonObject, "pmc"));
				jbuild.setModem(getValueFromJSON(ingredientJsonObject, "modem"));
				jbuild.setModemExt(getValueFromJSON(ingredientJsonObject, "modemExt"));
				jbuild.setRoSwconfInfo(getValueFromJSON(ingredientJsonObject, "roSwconfInfo"));

				JsonroSwconfInfoBulk roSwconfInfoBulk = new JsonroSwconfInfoBulk();
				roSwconfInfoBulk.setRoSwconfInfoTelephony(getValueFromJSON(ingredientJsonObject,
					"roSwconfInfoBulk.roSwconfInfoTelephony"));
				roSwconfInfoBulk.setRoSwconfInfoBattery(getValueFromJSON(ingredientJsonObject,
					"roSwconfInfoBulk.roSwconfInfoBattery"));
				jbuild.setRoSwconfInfoBulk(roSwconfInfoBulk);

			}
			catch (JsonSyntaxException je)
			{
				LogHelper
					.getInstance()
					.log(LOG_LEVEL.ERROR,
						String.format("Unable to parse JSON ingredient ==>%s<==",
							ingredientsString), je);
			}
		}

		// disable HTML escaping
		GsonBuilder gb = new GsonBuilder();
		gb.registerTypeAdapter(String.class, new JsonStringConverter());
		Gson gson = gb.setPrettyPrinting().disableHtmlEscaping().create();

		JsonObject deviceJson = gson.toJsonTree(jdevice).getAsJsonObject();
		JsonObject buildJson = gson.toJsonTree(jbuild).getAsJsonObject();

		JsonObject ret = new JsonObject();
		ret.add("device", deviceJson);
		ret.add("build", buildJson);

		return gson.toJson(ret);
	}
}
