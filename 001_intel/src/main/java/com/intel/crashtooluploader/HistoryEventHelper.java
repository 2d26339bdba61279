/*
 * Pulls the history_event file from a connected Android device over the ddmlib sync service into a
 * local temporary file, reads it into memory and turns each line into a CrashEvent. The public
 * method finds the file under /logs or /data/logs, reads the local copy and deletes it, then hands
 * the lines to the private parser. The parser accepts only files whose first line declares version
 * V1.0. For CRASH lines that name a device directory, it also pulls that directory's crashfile and
 * copies its DATA0 to DATA5 and UPTIME values into the event. Both steps use the device and
 * temporary directory given to the constructor.
 */
package com.intel.crashtooluploader;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.FileListingService;
import com.android.ddmlib.SyncException;
import com.android.ddmlib.SyncService;
import com.android.ddmlib.TimeoutException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains the logs events parsing functions.
 */
public class HistoryEventHelper {

    /**
     * Ref to device used to get crash files or events.
     */
    private AndroidDevice device;

    /**
     * Local directory handed to Utilities.getTemporaryFile for every copy pulled from the device:
     * the history_event file and each crashfile.
     */
    private String tempDirectory;

    /**
     * Keeps both references; no device access happens until extractEventsFromHistoryEventFile is
     * called.
     */
    public HistoryEventHelper(AndroidDevice device, String tempDirectory) {
        this.device = device;
        this.tempDirectory = tempDirectory;
    }

    /**
     * Pull file "/logs/history_event" or "/data/logs/history_event" from device and parse it.
     *
     * @return An array of CrashEvent object reflecting the crash events. Null if no event file on the phone or if the extraction failed.
     * @throws com.android.ddmlib.TimeoutException
     * @throws com.android.ddmlib.AdbCommandRejectedException
     * @throws java.io.IOException
     * @throws com.android.ddmlib.SyncException
     */
    public CrashEvent[] extractEventsFromHistoryEventFile() throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {
        // Without a sync service nothing can be pulled, so the method returns null at once and
        // logs nothing; the parser reads the service again before it pulls crashfiles.
        if (device.getSyncService() == null) {
            return null;
        }
        // pull the history_event file
        FileListingService.FileEntry phoneFileEntry = device.fileEntryFromAbsolutePath(null, "/logs/history_event"); //$NON-NLS-1$
        // The /logs location is tried first, and /data/logs is looked up only when
        // /logs/history_event has no entry. If neither exists, phoneFileEntry stays null and the
        // method falls through to return null.
        if (phoneFileEntry == null) {
            phoneFileEntry = device.fileEntryFromAbsolutePath(null, "/data/logs/history_event"); //$NON-NLS-1$
            LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Getting /data/logs/history_events");
        } else {
            LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Getting /logs/history_events");
        }
        if (phoneFileEntry != null) {
            File f = Utilities.getTemporaryFile(tempDirectory);
            try {
                // The progress monitor does nothing and never reports cancellation, so the pull
                // either runs to completion or fails with one of the declared exceptions.
                device.getSyncService().pullFile(phoneFileEntry, f.getAbsolutePath(), new SyncService.ISyncProgressMonitor() {

                    @Override
                    public void stop() {
                    }

                    @Override
                    public void startSubTask(String arg0) {
                    }

                    @Override
                    public void start(int arg0) {
                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }

                    @Override
                    public void advance(int arg0) {
                    }
                });
            } catch (NullPointerException e) {
                // A NullPointerException during the pull is logged with its stack trace and turned
                // into a null result instead of propagating.
                LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to get history_event file from ADB Sync Service ", e);
                return null;
            }

            // If no local copy exists after the pull, the error is logged and the method ends with
            // null below.
            if (f.exists()) {
                LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "history successfully get from device.");
                // All lines are read into memory first so the local copy can be deleted before
                // parsing starts.
                Scanner scanner = new Scanner(new FileReader(f));
                List<String> lines = new ArrayList<String>();
                while (scanner.hasNextLine()) {
                    String currentLine = scanner.nextLine();
                    lines.add(currentLine);
                }
                scanner.close();
                // clean local temp copy of history_event file.
                if (!f.delete()) {
                    f.deleteOnExit();
                }
                // Parsing is delegated to the private overload, which still needs the device for
                // the build ID and for pulling crashfiles.
                return extractEventsFromHistoryEventFile(lines);
            } else {
                LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "history_event file not found.");
            }
        }
        return null;
    }

    /**
     * Parses the lines of a history_event file into CrashEvent objects. Only a first line of the
     * form "#V1.0 ..." is accepted; any other header gives null. An empty file gives no events.
     */
    private CrashEvent[] extractEventsFromHistoryEventFile(List<String> lines) {
        // An empty file yields an empty array, not null, and is returned before the header check
        // that would otherwise reject it.
        if (lines.isEmpty()) {
            return new CrashEvent[0];
        }

        // Every event from this file gets the same build ID, and phoneID is passed as null to each
        // one.
        String buildID = device.getBuildId();
        String phoneID = null;
        ArrayList<CrashEvent> events_list = new ArrayList<CrashEvent>();

        String version = "";
        String version_line = lines.get(0);

        // Header rule: a first line starting with # gives the text up to the first space, so
        // "#V1.0 rest" gives "V1.0"; a first line without # is marked "old". Only "V1.0" is parsed
        // below, and "old" or any other value reaches the else branch, which logs and returns
        // null.
        if (version_line.startsWith("#")) {
            Pattern p = Pattern.compile("^#([^ ]+).*$");
            Matcher m = p.matcher(version_line);

            if (m.find()) {
                if (m.groupCount() > 0) {
                    version = m.group(1);
                } else {
                    version = "error";
                }
            } else {
                version = "error";
            }
        } else {
            version = "old";
        }

        // The sync service is read again here; if it is gone, null is returned before any line is
        // parsed.
        SyncService syncService = device.getSyncService();
        if (syncService == null) {
            LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to retrieve SyncService.");
            return null;
        }
        if (version.equals("V1.0")) {
            LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Parsing event_history following 'History V1.0' spec");

            // The header line is also visited by this loop, but its first token starts with #, so
            // none of the branches below turn it into an event.
            for (String event : lines) {
                // These values are reset for each line, so crashfile data read for one CRASH line
                // never reaches the next event.
                String data0 = "",
                        data1 = "",
                        data2 = "",
                        data3 = "",
                        data4 = "",
                        data5 = "",
                        uptime = "";
                boolean isValid = true;

                // Tokens are split on runs of whitespace: name, ID, date, then an optional type
                // and an optional fifth token whose meaning depends on the name. Lines with fewer
                // than three tokens, such as blank lines, are skipped.
                String[] elements = event.split("\\s+");
                if (elements.length > 2) {
                    String eventName = elements[0];
                    String eventID = elements[1];
                    String eventDate = elements[2];

                    if (eventName.equals("CRASH")) {
                        // A CRASH line with at most four tokens names no crash directory, so no
                        // crashfile is pulled and the event gets an empty crashdir, an empty
                        // uptime and empty data fields.
                        if (elements.length <= 4) {
                            String type = "";
                            if (elements.length > 3) {
                                type = elements[3];
                            }
                            CrashEvent evt = new CrashEvent(eventID, eventName, eventDate, type, data0, data1, data2, data3, data4, data5, buildID, phoneID, "", uptime);
                            evt.setOnPhone(true);
                            evt.setRawEventHistory(event);
                            events_list.add(evt);
                        } else {
                            // The fifth token is taken as a directory on the device, and its
                            // crashfile supplies the DATA and UPTIME values.
                            String crashpath = elements[4];

                            try {
                                File f = Utilities.getTemporaryFile(tempDirectory);
                                // A missing remote crashfile comes back from this pull as a
                                // SyncException, which the catch below still records as an event.
                                syncService.pullFile(crashpath + "/crashfile", f.getAbsolutePath(), new SyncService.ISyncProgressMonitor() {

                                    @Override
                                    public void stop() {
                                    }

                                    @Override
                                    public void startSubTask(String arg0) {
                                    }

                                    @Override
                                    public void start(int arg0) {
                                    }

                                    @Override
                                    public boolean isCanceled() {
                                        return false;
                                    }

                                    @Override
                                    public void advance(int arg0) {
                                    }
                                });

                                if (f.exists()) {
                                    // Each crashfile line is matched by its prefix, and lines with
                                    // any other prefix are ignored.
                                    Scanner scanner = new Scanner(new FileReader(f));
                                    while (scanner.hasNextLine()) {
                                        String line = scanner.nextLine();
                                        if (line.startsWith("ID")) {
                                            isValid = line.contains(eventID);
                                        } else if (line.startsWith("DATA0")) {
                                            // The DATA0 value is everything after the first =,
                                            // with later = signs put back: "DATA0=a=b" splits into
                                            // DATA0, a, b and yields "a=b". "DATA0=" splits to one
                                            // element because split drops trailing empty strings,
                                            // so the value stays empty. DATA1 to DATA5 below
                                            // follow the same rule.
                                            String[] data0_elts = line.split("=");
                                            if (data0_elts.length >= 2) {
                                                for (int i = 1; i < data0_elts.length; i++) {
                                                    if (i == 1) {
                                                        data0 += data0_elts[i];
                                                    } else {
                                                        data0 += ("=" + data0_elts[i]);
                                                    }
                                                }
                                            } else {
                                                data0 = "";
                                            }
                                        } else if (line.startsWith("DATA1")) {
                                            String[] data1_elts = line.split("=");
                                            if (data1_elts.length >= 2) {
                                                for (int i = 1; i < data1_elts.length; i++) {
                                                    if (i == 1) {
                                                        data1 += data1_elts[i];
                                                    } else {
                                                        data1 += ("=" + data1_elts[i]);
                                                    }
                                                }
                                            } else {
                                                data1 = "";
                                            }
                                        } else if (line.startsWith("DATA2")) {
                                            String[] data2_elts = line.split("=");
                                            if (data2_elts.length >= 2) {
                                                for (int i = 1; i < data2_elts.length; i++) {
                                                    if (i == 1) {
                                                        data2 += data2_elts[i];
                                                    } else {
                                                        data2 += ("=" + data2_elts[i]);
                                                    }
                                                }
                                            } else {
                                                data2 = "";
                                            }
                                        } else if (line.startsWith("DATA3")) {
                                            String[] data3_elts = line.split("=");
                                            if (data3_elts.length >= 2) {
                                                for (int i = 1; i < data3_elts.length; i++) {
                                                    if (i == 1) {
                                                        data3 += data3_elts[i];
                                                    } else {
                                                        data3 += ("=" + data3_elts[i]);
                                                    }
                                                }
                                            } else {
                                                data3 = "";
                                            }
                                        } else if (line.startsWith("DATA4")) {
                                            String[] data4_elts = line.split("=");
                                            if (data4_elts.length >= 2) {
                                                for (int i = 1; i < data4_elts.length; i++) {
                                                    if (i == 1) {
                                                        data4 += data4_elts[i];
                                                    } else {
                                                        data4 += ("=" + data4_elts[i]);
                                                    }
                                                }
                                            } else {
                                                data4 = "";
                                            }
                                        } else if (line.startsWith("DATA5")) {
                                            String[] data5_elts = line.split("=");
                                            if (data5_elts.length >= 2) {
                                                for (int i = 1; i < data5_elts.length; i++) {
                                                    if (i == 1) {
                                                        data5 += data5_elts[i];
                                                    } else {
                                                        data5 += ("=" + data5_elts[i]);
                                                    }
                                                }
                                            } else {
                                                data5 = "";
                                            }
                                        } else if (line.startsWith("UPTIME")) {
                                            // UPTIME needs exactly one =: "UPTIME=1:02:03" gives
                                            // "1:02:03", while "UPTIME=" or a value containing
                                            // another = sets isValid to false and leaves uptime
                                            // unchanged.
                                            String[] uptime_elts = line.split("=");
                                            if (uptime_elts.length == 2) {
                                                uptime = uptime_elts[1];
                                            } else {
                                                isValid = false;
                                            }
                                        }
                                    }
                                    scanner.close();
                                    f.delete();
                                }

                                // elements[3] exists here because this branch runs only with more
                                // than four tokens. The event is added even when no local
                                // crashfile copy appeared, and then its data fields and uptime
                                // stay empty.
                                CrashEvent evt = new CrashEvent(eventID, eventName, eventDate, elements[3], data0, data1, data2, data3, data4, data5, buildID, phoneID, crashpath, uptime);
                                evt.setOnPhone(true);
                                evt.setRawEventHistory(event);
                                events_list.add(evt);
                            } catch (FileNotFoundException e) {
                                // A FileNotFoundException, TimeoutException or IOException, or any
                                // SyncException other than a missing crashfile, drops this event
                                // after logging, and parsing continues with the next line.
                                LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to get " + crashpath + "/crashfile ", e);
                            } catch (SyncException e) {
                                // A crashfile that is missing on the device still records the
                                // event, with a null crash directory. Any other SyncException
                                // drops the event and is logged like the other failures.
                                if (String.valueOf(e.getMessage()).contains("Remote object doesn't exist!")) { //$NON-NLS-1$
                                    CrashEvent evt = new CrashEvent(eventID, eventName, eventDate, elements[3], data0, data1, data2, data3, data4, data5, buildID, phoneID, null, uptime);
                                    evt.setOnPhone(true);
                                    evt.setRawEventHistory(event);
                                    events_list.add(evt);
                                } else {
                                    LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to get " + crashpath + "/crashfile ", e);
                                }
                            } catch (TimeoutException e) {
                                LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to get " + crashpath + "/crashfile ", e);
                            } catch (IOException e) {
                                LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to get " + crashpath + "/crashfile ", e);
                            }

                        }
                    } else if (eventName.equals("UPTIME")) {
                        if (eventID.equals("00000000000000000000")) {
                            continue;
                        }
                        // For UPTIME lines the fourth token, if present, is the uptime, and the
                        // event type stays empty.
                        if (elements.length > 3) {
                            uptime = elements[3];
                        }

                        CrashEvent evt = new CrashEvent(eventID, eventName, eventDate, "", data0, data1, data2, data3, data4, data5, buildID, phoneID, "", uptime);
                        evt.setOnPhone(true);
                        evt.setRawEventHistory(event);
                        events_list.add(evt);
                    } else if (eventName.equals("REBOOT")) {
                        // REBOOT lines carry the type as the fourth token and the uptime as the
                        // fifth; either may be missing and then stays empty.
                        String type = "";
                        if (elements.length > 3) {
                            type = elements[3];
                        }
                        if (elements.length > 4) {
                            uptime = elements[4];
                        }

                        CrashEvent evt = new CrashEvent(eventID, eventName, eventDate, type, data0, data1, data2, data3, data4, data5, buildID, phoneID, "", uptime);
                        evt.setOnPhone(true);
                        evt.setRawEventHistory(event);
                        events_list.add(evt);
                    } else if (!eventName.startsWith("#")) {
                        uptime = "";
                        // Any other name not starting with # becomes an event. Its fifth token is
                        // kept as crashdir only if it begins with /mnt, /data, /logs, /storage or
                        // /system, or contains sdcard. For example "X id d T /data/logs/s1" keeps
                        // /data/logs/s1, while "X id d T 42" passes a null crashdir.
                        String statPath = null;
                        if (elements.length > 4) {
                            if (elements[4].startsWith("/mnt") || elements[4].startsWith("/data") || elements[4].startsWith("/logs") || elements[4].startsWith("/storage") || elements[4].startsWith("/system") || elements[4].contains("sdcard")) {
                                statPath = elements[4];
                            }
                        }

                        String type = "";
                        if (elements.length > 3) {
                            type = elements[3];
                        }
                        CrashEvent evt = new CrashEvent(eventID, eventName, eventDate, type, data0, data1, data2, data3, data4, data5, buildID, phoneID, statPath, uptime);
                        evt.setOnPhone(true);
                        evt.setRawEventHistory(event);
                        events_list.add(evt);
                    }
                }

            }
            // Events come out in the same order as their lines in the file.
            return events_list.toArray(new CrashEvent[0]);
        } else {
            LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "'history_event' file is not well formatted on your device." +
                    "Pushing events on CrashTool server is forbidden." +
                    "Please update device software.");
            return null;
        }
    }


}
