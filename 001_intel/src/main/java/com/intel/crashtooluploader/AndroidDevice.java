/*
 * Wraps one ddmlib device and gathers what the uploader reports about it: system properties,
 * battery level, identifiers read from small files on the device, directory listings, file pulls
 * and crash events. Properties are copied from getProperties into fields the first time a loading
 * getter finds its key field empty, so the getters that only return a field give empty strings
 * until one of the loading getters has run. Device files are found through
 * fileEntryFromAbsolutePath, which walks the path one component at a time, follows symbolic links
 * and caches every entry it resolves. Found files are pulled through one cached SyncService into
 * the temporary directory and read back as text. Crash events come first from
 * CrashinfoCommandHelper and then, if that yields nothing, from HistoryEventHelper, and the array
 * is kept until a forced refresh.
 */
package com.intel.crashtooluploader;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.FileListingService;
import com.android.ddmlib.FileListingService.FileEntry;
import com.android.ddmlib.FileListingService.IListingReceiver;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.MultiLineReceiver;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.SyncException;
import com.android.ddmlib.SyncService;
import com.android.ddmlib.SyncService.ISyncProgressMonitor;
import com.android.ddmlib.TimeoutException;
import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance per connected device; it holds the ddmlib handle, the values read from it and the
 * path and sync caches, and none of its members use locking.
 */
public class AndroidDevice {
    /**
     * Keys looked up in the map from IDevice.getProperties; PROP_SERIAL is read on its own in
     * getSSN.
     */
    private static final String PROP_MANUFACTURER = "ro.product.manufacturer";
    private static final String PROP_BUILD_ID = "ro.build.version.incremental";
    private static final String PROP_IMEI = "persist.radio.device.imei";
    private static final String PROP_FINGERPRINT = "ro.build.fingerprint";
    private static final String PROP_KERNEL = "sys.kernel.version";
    private static final String PROP_BUILDUSER = "ro.build.user";
    private static final String PROP_HOSTNAME = "ro.build.host";
    private static final String PROP_MODEM_VERSION = "gsm.version.baseband";
    private static final String PROP_IFWI = "sys.ifwi.version";
    private static final String PROP_IAFW = "sys.ia32.version";
    private static final String PROP_SCU = "sys.scu.version";
    private static final String PROP_PUNIT = "sys.punit.version";
    private static final String PROP_VALHOOKS = "sys.valhooks.version";
    private static final String PROP_SERIAL = "ro.serialno";
    private static final String PROP_BUILD_VERSION = "ro.build.description";
    private static final String PROP_ANDROID_VERSION = "gsm.version.ril-impl";
    private static final String PROP_OPERATOR = "gsm.sim.operator.alpha";
    private static final String PROP_NETWORK_TYPE = "gsm.network.type";
    private static final String PROP_CHAABI = "sys.chaabi.version";
    private static final String PROP_TARGET_DEVICE = "ro.build.product";

    // member variables
    private final IDevice ddmlibDevice;
    /**
     * Besides its own getter, an empty or null buildId is what makes getBatteryLevel,
     * getFingerPrint, getBuildUser, getHostName, getIaFw, getScu, getPUnit and getValhooks reload
     * every property.
     */
    private String buildId;
    private String imei;
    private String modemVersion;
    private String manufacturer;
    /**
     * -1 means unknown: battery output could not be read, had no level line, or nothing has been
     * loaded yet.
     */
    private int batteryLevel;
    private String IFWIVersion;
    private String androidVersion;
    private String linuxKernelVersion;
    private String operator;
    private String RAT;
    private String buildVersion;
    private String deviceId;
    private String tempDirectory;
    private String SPID;
    private String fingerPrint;
    private String buildUser;
    private String hostName;
    private String iaFw;
    private String scu;
    private String pUnit;
    private String valhooks;
    private String chaabi;
    /**
     * Set by setSSN or filled by getSSN's fallback chain; blank counts as unset.
     */
    private String ssn;
    private String gcmToken;
    private String organization;
    private String targetDevice; // ro.build.product
    private String targetProduct; // from ro.build.fingerprint

    /**
     * Null means not checked yet or the check failed; the matching getter retries on each call
     * while it stays null.
     */
    private Boolean dvcTraceSupported;
    private Boolean dvcTraceCmdLineOk;

    /**
     * Last result of getEvents, returned again until forceRefresh is passed.
     */
    private CrashEvent[] events;

    /**
     * Obtained once by getSyncService and reused for every pull; stays null if obtaining it
     * failed.
     */
    private SyncService syncServ;

    /**
     * Create a new AndroidDevice entity for a given (ddmlib) device
     * @param tempDirectory the working directory
     * @param androidDevice instance of ddmlib IDevice
     */
    protected AndroidDevice(IDevice androidDevice, String tempDirectory) {
        // No device I/O happens here; every string starts empty so the first loading getter
        // triggers initProperties, and targetDevice and targetProduct start null.
        this.ddmlibDevice = androidDevice;
        this.buildId = "";
        this.imei = "";
        this.modemVersion = "";
        this.manufacturer = "";
        this.batteryLevel = -1;
        this.IFWIVersion = "";
        this.androidVersion = "";
        this.linuxKernelVersion = "";
        this.operator = "";
        this.RAT = "";
        this.buildVersion = "";
        this.deviceId = "";
        this.tempDirectory = tempDirectory;
        this.SPID = "";
        this.dvcTraceSupported = null;
        this.dvcTraceCmdLineOk = null;
        this.fingerPrint = "";
        this.buildUser = "";
        this.hostName = "";
        this.iaFw = "";
        this.scu = "";
        this.pUnit = "";
        this.valhooks = "";
        this.chaabi = "";
        this.ssn = "";
        this.gcmToken = "";
        this.organization = "";
        this.targetDevice = null;
        this.targetProduct = null;
    }

    /**
     * Runs a shell command on the given device, passing 5000 ms as ddmlib's response timeout.
     * Returns the collected output, or null when ddmlib throws one of the four handled exceptions;
     * null thus means failure while an empty string means the command printed nothing. Failures
     * are logged only when logException is true.
     */
    public static String adbCommandToString(IDevice device, String command, boolean logException) {
        // Final because the anonymous receiver below appends to it.
        final StringBuilder sbOutpout = new StringBuilder();
        MultiLineReceiver outputReceiver = new MultiLineReceiver() {

            @Override
            public boolean isCancelled() {
                // Never cancels, so output is collected until the command ends or times out.
                return false;
            }

            @Override
            public void processNewLines(String[] lines) {
                for (String line : lines) {
                    // Each line gets the host's line separator, not the device's, so callers split
                    // on the host separator.
                    sbOutpout.append(line + System.getProperty("line.separator"));
                }
            }

        };
        try {
            device.executeShellCommand(command, outputReceiver, 5000);
            return sbOutpout.toString();
        } catch (TimeoutException e) {
            if(logException) { LogHelper.getInstance().log(LOG_LEVEL.ERROR, "adbCommandToString failed \"" + command + "\" ", e); }
        } catch (AdbCommandRejectedException e) {
            if(logException) { LogHelper.getInstance().log(LOG_LEVEL.ERROR, "adbCommandToString failed \"" + command + "\" ", e); }
        } catch (ShellCommandUnresponsiveException e) {
            if(logException) { LogHelper.getInstance().log(LOG_LEVEL.ERROR, "adbCommandToString failed \"" + command + "\" ", e); }
        } catch (IOException e) {
            if(logException) { LogHelper.getInstance().log(LOG_LEVEL.ERROR, "adbCommandToString failed \"" + command + "\" ", e); }
        }
        return null;
    }

    /**
     * Same as the static overload, on the wrapped device.
     */
    public String adbCommandToString(String command, boolean logException) {
        return adbCommandToString(this.ddmlibDevice, command, logException);
    }

    /**
     * Copies the cached property map into the fields, then reads the battery level through a shell
     * command. An empty or null map returns at once with every field unchanged, so the calling
     * getter still sees an empty value and the next call tries again. Apart from imei, each field
     * is overwritten on every call, including values given earlier through setTargetDevice.
     */
    private void initProperties() {
        Map<String, String> prop = this.ddmlibDevice.getProperties();
        if(prop == null || prop.isEmpty()) { return; }

        // The IMEI and build ID are stored as read, so they may be null; the getters treat null
        // and empty the same and retry the load. An IMEI already set (from crashinfo) is kept.
        if(imei == null || imei.isEmpty()) { imei = prop.get(PROP_IMEI); }
        // Missing string properties become empty strings rather than null; the manufacturer is
        // also uppercased.
        modemVersion = prop.get(PROP_MODEM_VERSION) == null ? "" : prop.get(PROP_MODEM_VERSION);
        manufacturer = prop.get(PROP_MANUFACTURER) == null ? "" : prop.get(PROP_MANUFACTURER).toUpperCase();
        buildId = prop.get(PROP_BUILD_ID);
        buildVersion = prop.get(PROP_BUILD_VERSION);
        if(buildVersion == null) { buildVersion = ""; }
        IFWIVersion = prop.get(PROP_IFWI);
        if(IFWIVersion == null) { IFWIVersion = ""; }
        androidVersion = prop.get(PROP_ANDROID_VERSION);
        if(androidVersion == null) { androidVersion = ""; }
        linuxKernelVersion = prop.get(PROP_KERNEL);
        if(linuxKernelVersion == null) { linuxKernelVersion = ""; }
        operator = prop.get(PROP_OPERATOR);
        if(operator == null) { operator = ""; }
        RAT = prop.get(PROP_NETWORK_TYPE);
        if(RAT == null) { RAT = ""; }
        fingerPrint = prop.get(PROP_FINGERPRINT);
        if(fingerPrint == null) { fingerPrint = ""; }
        buildUser = prop.get(PROP_BUILDUSER);
        if(buildUser == null) { buildUser = ""; }
        hostName = prop.get(PROP_HOSTNAME);
        if(hostName == null) { hostName = ""; }
        iaFw = prop.get(PROP_IAFW);
        if(iaFw == null) { iaFw = ""; }
        scu = prop.get(PROP_SCU);
        if(scu == null) { scu = ""; }
        pUnit = prop.get(PROP_PUNIT);
        if(pUnit == null) { pUnit = ""; }
        valhooks = prop.get(PROP_VALHOOKS);
        if(valhooks == null) { valhooks = ""; }
        chaabi = prop.get(PROP_CHAABI);
        if(chaabi == null) { chaabi = ""; }
        // Unlike most fields this stays null when the property is absent.
        targetDevice = prop.get(PROP_TARGET_DEVICE);

        // battery level
        String batteryInfo = adbCommandToString("dumpsys battery", false);
        if(batteryInfo == null) {
            batteryLevel = -1;
            return;
        }
        // find takes the first "level:" followed by digits, e.g. output containing "  level: 87"
        // gives 87; a "scale:" line does not match.
        Pattern batteryLevelPattern = Pattern.compile("level:\\s*(\\d+)", Pattern.DOTALL | Pattern.UNICODE_CASE);
        Matcher m = batteryLevelPattern.matcher(batteryInfo);
        if (m.find()) {
            batteryLevel = Integer.parseInt(m.group(1).trim());
        } else {
            batteryLevel = -1;
        }

    }

    public IDevice getDevice() {
        return ddmlibDevice;
    }

    public void setSSN(String value) {
        ssn = value;
    }

    /**
     * Resolution order is the value set by setSSN, then the ro.serialno property, then ddmlib's
     * serial number; blank counts as missing and the result is kept for later calls.
     */
    public String getSSN()
    {
        if(ssn == null || ssn.trim().isEmpty()) {
            ssn = ddmlibDevice.getProperties().get(PROP_SERIAL);
            if(ssn == null || ssn.trim().isEmpty()) {
                ssn = ddmlibDevice.getSerialNumber();
            }
        }
        return ssn;
    }

    public boolean isOnline() {
        return ddmlibDevice.isOnline();
    }

    /**
     * A device that never reports the build id reloads every property, and runs dumpsys battery
     * again, on each call.
     */
    public String getBuildId() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return buildId;
    }

    public void setImei(String value) {
        imei = value;
    }

    /**
     * An IMEI set through setImei survives this reload because initProperties only fills imei when
     * it is empty.
     */
    public String getImei() {
        if(imei == null || imei.equals("")) { initProperties(); }
        return imei;
    }

    /**
     * Tries the baseband property first, then modemid.txt from the device; an exception from the
     * file read is swallowed and keeps the property value, which is empty at that point.
     */
    public String getModemVersion() {
        if(modemVersion == null || modemVersion.equals("")) { initProperties(); }
        if(modemVersion == null || modemVersion.trim().isEmpty()) {
            // fall back to the modemid.txt file
            try {
                modemVersion = extractModemIdFromMODEMIDFile();
            } catch (Exception e) {
            }
        }
        return modemVersion;
    }

    public RawImage getScreenshot() throws TimeoutException, AdbCommandRejectedException, IOException {
        return ddmlibDevice.getScreenshot();
    }

    public String getManufacturer() {
        if(manufacturer == null || manufacturer.equals("")) { initProperties(); }
        return manufacturer;
    }

    /**
     * The reload is keyed on buildId, not on the level, so a level of -1 is returned as is once
     * the build id is known.
     */
    public int getBatteryLevel() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return batteryLevel;
    }

    /**
     * These five return the stored value without loading it.
     */
    public String getIFWVersion() { return IFWIVersion; }
    public String getAndroidVersion() { return androidVersion; }
    public String getLinuxKernelVersion() { return linuxKernelVersion; }
    public String getOperator() { return operator; }
    public String getRAT() { return RAT; }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setDeviceId(String value) {
        deviceId = value;
    }

    /**
     * A serial starting with "Medfield" is used as the device id directly; any other device reads
     * uuid.txt. On failure the error is logged and the field keeps its previous value, so a later
     * call retries.
     */
    public String getDeviceId() {
        if(deviceId == null || deviceId.isEmpty()) {
            String serial = getSSN();
            if(serial.startsWith("Medfield"))
            {
                deviceId = serial;
            } else {
                try {
                    deviceId = extractDeviceIdFromUUIDFile();
                }
                catch (Exception e) {
                    LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get the device ID:", e);
                }
            }
            
        }
        return deviceId;
    }

    public void setSPID(String value) {
        SPID = value;
    }

    /**
     * Reads spid.txt from the device only while no SPID is known; any failure is ignored and the
     * current value returned.
     */
    public String getSPID() {
        if(SPID == null || SPID.isEmpty()) {
            try {
                SPID = extractDeviceSPIDFromFile();
            }
            catch (Exception e) {  }
        }
        return SPID;
    }

    /**
     * True only when debug_feature was read and mentions PTI; false when absent, unreadable or
     * failing, and those cases pull the file again on the next call.
     */
    public boolean getdvcTraceSupported() {
        if(dvcTraceSupported == null) {
            try {
                dvcTraceSupported = extractDvcSupportFromFile();
            }
            catch (Exception e) {  }
        }
        if(dvcTraceSupported == null) { return false; }
        return dvcTraceSupported;
    }

    /**
     * Same caching as getdvcTraceSupported, based on the boot command line file.
     */
    public boolean getdvcTraceCmdLineOk() {
        if(dvcTraceCmdLineOk == null) {
            try {
                dvcTraceCmdLineOk = extractDvcSupportFromCmdLine();
            }
            catch (Exception e) {  }
        }
        if(dvcTraceCmdLineOk == null) { return false; }
        return dvcTraceCmdLineOk;
    }

    /**
     * Keys are paths without the leading slash, e.g. "data/logs" and "data/logs/uuid.txt"; the
     * root is stored under "". Entries are kept for the object's lifetime unless a caller removes
     * them, so later lookups reuse earlier listings.
     */
    public HashMap<String, FileEntry> fileEntryCache = new HashMap<String, FileEntry>();
    /**
     * Resolves a device path to a ddmlib FileEntry, returning null when the device is absent or a
     * component is missing. For a null from or an absolute path it first tries the cache for the
     * whole path, then for its parent. With "/data/logs/uuid.txt" and "data/logs" cached, the walk
     * starts at that entry with only "uuid.txt" left; otherwise it starts at the root. With a
     * non-null from and a relative path, cache keys are built from the relative path alone.
     */
    public FileEntry fileEntryFromAbsolutePath(FileEntry from, String phoneDirectory) {
        IDevice device = getDevice();
        if(device == null) { return null; }

        String currentFolder = "";
        FileListingService fls = device.getFileListingService();
        if(from == null || phoneDirectory.startsWith("/")) {
            if(phoneDirectory.startsWith("/")) {
                phoneDirectory = phoneDirectory.substring(1);
            }
            FileEntry cachedFileEntry = fileEntryCache.get(phoneDirectory);
            if(cachedFileEntry != null) {
                return cachedFileEntry;
            }
            int indexOfSeparator = phoneDirectory.lastIndexOf('/');
            if(indexOfSeparator >= 0) {
                String parentDir = phoneDirectory.substring(0, indexOfSeparator);
                cachedFileEntry = fileEntryCache.get(parentDir);
                if(cachedFileEntry != null) {
                    from = cachedFileEntry;
                    currentFolder = parentDir;
                    phoneDirectory = phoneDirectory.substring(indexOfSeparator+1);
                } else {
                    from = fls.getRoot();
                }
            } else { from = fls.getRoot(); }
        }
        if(phoneDirectory.startsWith("/")) {
            phoneDirectory = phoneDirectory.substring(1);
        }
        phoneDirectory = phoneDirectory.trim();
        IListingReceiver r = null;
        if(phoneDirectory != null && !phoneDirectory.isEmpty()) {
            String[] elements = phoneDirectory.split("/");
            for(String element : elements) {
                if(currentFolder.length() > 0) { currentFolder += "/"; }
                currentFolder += element;
                // With the cache flag set and a null receiver, ddmlib lists synchronously, so
                // findChild below sees the children on return.
                fls.getChildren(from, true, r);
                // Links are followed at every step through resolveSymLink, which restarts a full
                // lookup from the root at the link's target.
                from = resolveSymLink(from.findChild(element));
                if(from == null) { return null; }
                // Every prefix is cached, e.g. "data" then "data/logs", so sibling lookups can
                // start from the parent.
                fileEntryCache.put(currentFolder, from);
            }
        }
        // Lists the final entry itself so a link reached as a directory can be detected below.
        fls.getChildren(from, true, r);
        FileEntry[] phoneDirectoryFiles = from.getCachedChildren();
        // If the listing yields exactly one child and it is a link, the lookup restarts at that
        // link's target.
        if(phoneDirectoryFiles != null && phoneDirectoryFiles.length == 1) {
            FileEntry phoneDirectoryFile = phoneDirectoryFiles[0];
            if(phoneDirectoryFile.getType() == FileListingService.TYPE_LINK) {
                String target = phoneDirectoryFile.getInfo();
                if(target != null && !target.isEmpty() && target.contains("-> ")) {
                    // The info text is expected to begin with "-> "; "-> /data/logs" becomes
                    // "/data/logs" after dropping three characters and trimming.
                    target = target.substring(3).trim();
                    return fileEntryFromAbsolutePath(null, target);
                }
            }
        }
        // The resolved entry is cached under its full path, so a repeated lookup of the same path
        // returns without listing the device again.
        fileEntryCache.put(currentFolder, from);
        return from;
    }

    /**
     * Non-link entries, and links whose info lacks "-> ", are returned unchanged; a link with a
     * target is resolved from the root, so the result may be null when the target does not exist.
     */
    public FileEntry resolveSymLink(FileEntry symlink) {
        IDevice device = getDevice();
        if(device == null) { return null; }

        if(symlink == null) { return null; }
        if(symlink.getType() == FileListingService.TYPE_LINK) {
            String target = symlink.getInfo();
            if(target != null && !target.isEmpty() && target.contains("-> ")) {
                target = target.substring(3).trim();
                return fileEntryFromAbsolutePath(null, target);
            }
        }
        return symlink;
    }

    /**
     * Looks for spid.txt under /logs, then /data/logs, pulls it into the temporary directory and
     * returns its trimmed text, or null when the file is missing on the device or could not be
     * read.
     */
    private String extractDeviceSPIDFromFile() throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {

        FileEntry phoneFileEntry = fileEntryFromAbsolutePath(null, "/logs/spid.txt");
        if(phoneFileEntry == null) {
            phoneFileEntry = fileEntryFromAbsolutePath(null, "/data/logs/spid.txt");
        }
        if(phoneFileEntry != null) {
            File f = new File(tempDirectory, "spid.txt");
            // Removing an older copy first means the exists check after the pull only sees a file
            // this pull wrote.
            if(f.exists()) {
                f.delete();
            }
            try {
                getSyncService().pullFile(phoneFileEntry, f.getAbsolutePath(), new ISyncProgressMonitor() {
                    public void stop() { }
                    public void startSubTask(String name) { }
                    public void start(int totalWork) { }
                    public boolean isCanceled() { return false; }
                    public void advance(int work) { }
                });
            } catch(NullPointerException e) {
                throw new IOException("Unable to get spid.txt file from ADB Sync Service");
            }

            if(f.exists()){
                String deviceSpidTmp = AndroidDevice.readTextFile(f);
                if(deviceSpidTmp != null) {
                    deviceSpidTmp = deviceSpidTmp.trim();
                }
                // The copy stays until the JVM exits; the next call deletes it before pulling
                // again.
                f.deleteOnExit();
                return deviceSpidTmp;
            }
            
        }
        return null;
    }

    /**
     * Same steps as extractDeviceSPIDFromFile for uuid.txt, feeding getDeviceId.
     */
    private String extractDeviceIdFromUUIDFile() throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {
        SyncService syncServ = getSyncService();

        FileEntry phoneFileEntry = fileEntryFromAbsolutePath(null, "/logs/uuid.txt");
        if(phoneFileEntry == null) {
            phoneFileEntry = fileEntryFromAbsolutePath(null, "/data/logs/uuid.txt");
        }
        if(phoneFileEntry != null) {
            
            File f = new File(tempDirectory, "uuid.txt");
            if(f.exists()) {
                f.delete();
            }
            try {
                syncServ.pullFile(phoneFileEntry, f.getAbsolutePath(), new ISyncProgressMonitor() {
                    public void stop() { }
                    public void startSubTask(String name) { }
                    public void start(int totalWork) { }
                    public boolean isCanceled() { return false; }
                    public void advance(int work) { }
                });
            } catch(NullPointerException e) {
                throw new IOException("Unable to get uuid.txt file from ADB Sync Service");
            }

            if(f.exists()){
                String deviceIdTmp = AndroidDevice.readTextFile(f);
                if(deviceIdTmp != null) {
                    deviceIdTmp = deviceIdTmp.trim();
                }
                f.deleteOnExit();
                return deviceIdTmp;
            }
            
        }
        return null;
    }

    /**
     * Returns true when the pulled debug_feature text contains "PTI", false when it does not, and
     * null when the file is missing or could not be read.
     */
    private Boolean extractDvcSupportFromFile() throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {
        SyncService syncServ = getSyncService();

        FileEntry phoneFileEntry = fileEntryFromAbsolutePath(null, "/sys/kernel/debug/debug_feature");
        if(phoneFileEntry != null) {

            File f = new File(tempDirectory, "debug_feature.txt");
            if(f.exists()) {
                f.delete();
            }
            try {
                syncServ.pullFile(phoneFileEntry, f.getAbsolutePath(), new ISyncProgressMonitor() {
                    public void stop() { }
                    public void startSubTask(String name) { }
                    public void start(int totalWork) { }
                    public boolean isCanceled() { return false; }
                    public void advance(int work) { }
                });
            } catch(NullPointerException e) {
                throw new IOException("Unable to get /sys/kernel/debug/debug_feature file from ADB Sync Service");
            }

            if(f.exists()){
                String fileContent = AndroidDevice.readTextFile(f);
                if(fileContent != null) {
                    return fileContent.contains("PTI");
                }
                f.deleteOnExit();
            }

        }
        return null;
    }

    /**
     * Returns true when the pulled boot command line contains "pti.stm_enabled=1", false when it
     * does not, and null when the file is missing or could not be read.
     */
    private Boolean extractDvcSupportFromCmdLine() throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {
        SyncService syncServ = getSyncService();

        FileEntry phoneFileEntry = fileEntryFromAbsolutePath(null, "/d/osip/cmdline");
        if(phoneFileEntry != null) {

            File f = new File(tempDirectory, "cmdline");
            if(f.exists()) {
                f.delete();
            }
            try {
                syncServ.pullFile(phoneFileEntry, f.getAbsolutePath(), new ISyncProgressMonitor() {
                    public void stop() { }
                    public void startSubTask(String name) { }
                    public void start(int totalWork) { }
                    public boolean isCanceled() { return false; }
                    public void advance(int work) { }
                });
            } catch(NullPointerException e) {
                throw new IOException("Unable to get /d/osip/cmdline file from ADB Sync Service");
            }

            if(f.exists()){
                String fileContent = AndroidDevice.readTextFile(f);
                if(fileContent != null) {
                    return fileContent.contains("pti.stm_enabled=1");
                }
                f.deleteOnExit();
            }

        }
        return null;
    }

    /**
     * Same steps as extractDeviceSPIDFromFile for modemid.txt, feeding getModemVersion.
     */
    private String extractModemIdFromMODEMIDFile() throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {
        SyncService syncServ = getSyncService();

        FileEntry phoneFileEntry = fileEntryFromAbsolutePath(null, "/logs/modemid.txt");
        if(phoneFileEntry == null) {
            phoneFileEntry = fileEntryFromAbsolutePath(null, "/data/logs/modemid.txt");
        }
        if(phoneFileEntry != null) {

            File f = new File(tempDirectory, "modemid.txt");
            if(f.exists()) {
                f.delete();
            }
            try {
                syncServ.pullFile(phoneFileEntry, f.getAbsolutePath(), new ISyncProgressMonitor() {
                    public void stop() { }
                    public void startSubTask(String name) { }
                    public void start(int totalWork) { }
                    public boolean isCanceled() { return false; }
                    public void advance(int work) { }
                });
            } catch(NullPointerException e) {
                throw new IOException("Unable to get modemid.txt file from ADB Sync Service");
            }

            if(f.exists()){
                String modemIdTmp = AndroidDevice.readTextFile(f);
                if(modemIdTmp != null) {
                    modemIdTmp = modemIdTmp.trim();
                }
                f.deleteOnExit();
                return modemIdTmp;
            }

        }
        return null;
    }

    /**
     * Returns the whole dynamic debug control file as pulled, untrimmed, or null when it is
     * missing or unreadable.
     */
    public String extractKernelLogConfig() throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {
        SyncService syncServ = getSyncService();

        FileEntry kernelFile = fileEntryFromAbsolutePath(null, "/d/dynamic_debug/control");
        if(kernelFile != null) {

            File f = new File(tempDirectory, "control.txt");
            if(f.exists()) {
                f.delete();
            }
            try {
                syncServ.pullFile(kernelFile, f.getAbsolutePath(), new ISyncProgressMonitor() {
                    public void stop() { }
                    public void startSubTask(String name) { }
                    public void start(int totalWork) { }
                    public boolean isCanceled() { return false; }
                    public void advance(int work) { }
                });
            } catch(NullPointerException e) {
                throw new IOException("Unable to get /d/dynamic_debug/control file from ADB Sync Service");
            }

            if(f.exists()){
                String fileContent = AndroidDevice.readTextFile(f);
                f.deleteOnExit();
                return fileContent;
            }

        }
        return null;
    }

    /**
     * Reads the whole file in 4096-char chunks with the platform default charset; an empty file
     * gives "", and any exception gives null. The reader is closed in finally even when a read
     * fails.
     */
    private static String readTextFile(File file)
    {
         try {
             char[] chr = new char[4096];
             StringBuffer buffer = new StringBuffer();
             FileReader reader = new FileReader(file);

             try {
                 int len;
                 while ((len = reader.read(chr)) > 0) {
                     buffer.append(chr, 0, len);
                 }
             } finally {
                 reader.close();
             }

             return buffer.toString();
         } catch(Exception e) {
             return null;
         }
    }

    /**
     * Any entry that resolves counts, directories included, and the lookup fills the path cache.
     */
    public boolean isFileExists(String deviceFilePath)
    {
        FileEntry phoneFileEntry = fileEntryFromAbsolutePath(null, deviceFilePath);
        return phoneFileEntry != null;
    }

    /**
     * Pulls one device file to a host path, reporting progress to the optional listener. It
     * returns true whenever no exception escapes, including when the device path does not resolve,
     * in which case nothing is deleted or written.
     */
    public boolean pullFile(String deviceFilePath, String destinationFilePath, final IProgressListener listener) throws TimeoutException, AdbCommandRejectedException, IOException, SyncException {
        SyncService syncServ = getSyncService();

        FileEntry phoneFileEntry = fileEntryFromAbsolutePath(null, deviceFilePath);
        if(phoneFileEntry != null) {
            File f = new File(destinationFilePath);
            if(f.exists()) {
                f.delete();
            }

            try {
                syncServ.pullFile(phoneFileEntry, f.getAbsolutePath(), new ISyncProgressMonitor() {
                    protected int totalWork = 0;
                    protected int workDone = 0;
                    protected boolean cancelPending = false;
                    public void stop() { }
                    public void startSubTask(String name) { }
                    public void start(int totalWork) {
                        this.totalWork = totalWork;
                    }
                    public boolean isCanceled() { return cancelPending; }
                    public void advance(int work) {
                        workDone += work;
                        // Progress is cumulative: with totalWork 2000 and 500 bytes done the
                        // listener gets 25, plus the size of the latest chunk.
                        int percentage = Math.round((100f*workDone)/totalWork);
                        if(listener != null) {
                            // A listener returning true sets cancelPending, which isCanceled
                            // reports to the sync service on its next check.
                            cancelPending = listener.onProgress(percentage, work);
                        }
                    }
                });
            } catch(NullPointerException e) {
                throw new IOException("Unable to get " + deviceFilePath + " file from ADB Sync Service");
            }

        }
        return true;
    }

    /**
     * Inner class describing one device file: its resolved path, size, "date time" text and, when
     * it was reached through a link, the link's own path.
     */
    public class AndroidFile {
        protected String filePath;
        protected long fileSize;
        protected String fileDate;
        protected String symlink;
        public AndroidFile(String filePath, long fileSize, String fileDate) {
            this.filePath = filePath;
            this.fileSize = fileSize;
            this.fileDate = fileDate;
        }
        /**
         * Only the last path segment, taken with host File rules.
         */
        public String getFilename() { return new File(filePath).getName(); }
        public String getFilePath() { return filePath; }
        public String getFileDate() { return fileDate; }
        public long getFileSize() {
            return fileSize;
        }
        public boolean isIstpCoreDump() {

            // Matches on the file name only, ignoring case, e.g. "CoreDump_12.ISTP" matches while
            // "coredump.istp.gz" does not.
            Pattern filenamePattern = Pattern.compile("^coredump.*\\.istp$", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            Matcher m = filenamePattern.matcher(getFilename());
            return m.matches();
        }

        public String getSymlink() { return symlink; }
        public void setSymlink(String symlink) { this.symlink = symlink; }
        public boolean isSymlink() { return symlink != null && !symlink.isEmpty(); }
    }

    /**
     * Receives a percentage and the size of the latest chunk; returning true asks for the transfer
     * to be cancelled.
     */
    public interface IProgressListener {
        public boolean onProgress(int percentage, int work);
    }

    /**
     * Returns only the metadata of history_event, looked for under /logs then /data/logs; nothing
     * is pulled, and null means neither path resolved.
     */
    public AndroidFile extractHistoryEventFile() {
        FileEntry historyFile = fileEntryFromAbsolutePath(null, "/logs/history_event");
        if(historyFile == null) {
            historyFile = fileEntryFromAbsolutePath(null, "/data/logs/history_event");
        }
        if(historyFile != null) {
            return new AndroidFile(historyFile.getFullPath() , historyFile.getSizeValue(), historyFile.getDate()+" "+historyFile.getTime());
        }
        return null;
    }

    /**
     * For a file path returns one entry, with links resolved, or none; for a directory returns its
     * non-directory children with links resolved. Null means the path did not resolve.
     */
    public AndroidFile[] extractPhoneFileList(String phoneDirectory) {
        // When device is null the lookup below returns null, so the method returns before device
        // is used.
        IDevice device = getDevice();
        FileEntry phoneDirectoryEntry = fileEntryFromAbsolutePath(null, phoneDirectory);
        if(phoneDirectoryEntry == null) { return null; }

        List<AndroidFile> files = new ArrayList<AndroidFile>();
        IListingReceiver r = null;
        FileListingService fls = device.getFileListingService();
        if(!phoneDirectoryEntry.isDirectory()) {
            phoneDirectoryEntry = resolveSymLink(phoneDirectoryEntry);
            if(phoneDirectoryEntry != null) {
                files.add(new AndroidFile(phoneDirectoryEntry.getFullPath() , phoneDirectoryEntry.getSizeValue(), phoneDirectoryEntry.getDate()+" "+phoneDirectoryEntry.getTime()));
            }
            return files.toArray(new AndroidFile[files.size()]);
        }
        // Lists the directory again so the children reflect the device, not only the path cache.
        fls.getChildren(phoneDirectoryEntry, true, r);
        FileEntry[] phoneDirectoryFiles = phoneDirectoryEntry.getCachedChildren();
        for(FileEntry phoneDirectoryFile : phoneDirectoryFiles) {
            if(phoneDirectoryFile.getType() == FileListingService.TYPE_DIRECTORY) { continue; } // symlink to directory with a trailing / will be included to this list

            FileEntry phoneDirectoryFileResolved = resolveSymLink(phoneDirectoryFile);
            if(phoneDirectoryFileResolved != null) {
                AndroidFile af = new AndroidFile(phoneDirectoryFileResolved.getFullPath() , phoneDirectoryFileResolved.getSizeValue(), phoneDirectoryFileResolved.getDate()+" "+phoneDirectoryFileResolved.getTime());
                // The link path is recorded only when resolving changed the path, so plain files
                // keep a null symlink.
                if(!phoneDirectoryFile.getFullPath().equals(phoneDirectoryFileResolved.getFullPath())) {
                    af.setSymlink(phoneDirectoryFile.getFullPath());
                }
                files.add(af);
            }
        }
        return files.toArray(new AndroidFile[files.size()]);
    }

    /**
     * Splits nanoseconds into years, months, days, hours, minutes and seconds using 30-day months
     * and 12-month years. For example 3,723,004,005,006 ns with all three flags gives "01h02mn 03s
     * 4ms 5us 6ns", and 0 gives "00h00mn".
     */
    public static String formatTimeDifference(long diffInNano, boolean displayMilliSeconds, boolean displayMicroSeconds, boolean displayNanoSeconds)
    {
        long diffInMicroS = diffInNano / 1000;
        long diffInMs = diffInMicroS / 1000;
        long diffInSeconds = diffInMs / 1000;

        long nano = diffInNano - diffInMicroS*1000;
        long micros = diffInMicroS - diffInMs*1000;
        long ms = diffInMs - diffInSeconds*1000;
        long sec = diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds;
        // Each /= in a condition divides diffInSeconds in place before the remainder is taken, so
        // these lines must stay in this order: seconds become minutes, then hours, days and
        // months.
        long min = (diffInSeconds/= 60) >= 60 ? diffInSeconds % 60 : diffInSeconds;
        long hrs = (diffInSeconds /= 60) >= 24 ? diffInSeconds % 24 : diffInSeconds;
        long days = (diffInSeconds /= 24) >= 30 ? diffInSeconds % 30 : diffInSeconds;
        long months = (diffInSeconds /= 30) >= 12 ? diffInSeconds % 12 : diffInSeconds;
        // Years are whatever remains after months, without an upper bound.
        long years = (diffInSeconds /= 12);

        StringBuilder sb = new StringBuilder();

        if (years > 0)
        {
            if(sb.length()>0) { sb.append(" "); }
            sb.append(years > 1 ? String.format("%d years", years) : "1 year");
        }
        if (months > 0)
        {
            if(sb.length()>0) { sb.append(" "); }
            sb.append(months > 1 ? String.format("%d months", months) : "1 month");
        }
        if (days > 0)
        {
            if(sb.length()>0) { sb.append(" "); }
            sb.append(days > 1 ? String.format("%d days", days) : "1 day");
        }
        // Hours and minutes are always written, two digits each; every other unit appears only
        // when non-zero and, for sub-second units, enabled.
        if(sb.length()>0) { sb.append(" "); }
        sb.append(String.format("%02dh%02dmn", hrs, min));
        if (sec > 0)
        {
            if(sb.length()>0) { sb.append(" "); }
            sb.append(String.format("%02ds", sec));
        }
        if(ms > 0 && displayMilliSeconds) {
            if(sb.length()>0) { sb.append(" "); }
            sb.append(String.format("%dms", ms));
        }
        if(micros > 0 && displayMicroSeconds) {
            if(sb.length()>0) { sb.append(" "); }
            sb.append(String.format("%dus", micros));
        }
        if(nano > 0 && displayNanoSeconds) {
            if(sb.length()>0) { sb.append(" "); }
            sb.append(String.format("%dns", nano));
        }
        return sb.toString();

    }

    public String getFingerPrint() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return fingerPrint;
    }

    public String getBuildUser() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return buildUser;
    }

    public String getHostName() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return hostName;
    }

    public String getIaFw() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return iaFw;
    }

    public String getScu() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return scu;
    }

    public String getPUnit() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return pUnit;
    }

    public String getValhooks() {
        if(buildId == null || buildId.equals("")) { initProperties(); }
        return valhooks;
    }

    /**
     * Unlike its neighbours the reload here is keyed on chaabi itself.
     */
    public String getChaabi() {
        if(chaabi == null || chaabi.equals("")) { initProperties(); }
        return chaabi;
    }

    public void setGcmToken(String value) {
        gcmToken = value;
    }

    /**
     * Only what setGcmToken stored; nothing here reads it from the device.
     */
    public String getGcmToken() {
        return gcmToken;
    }

    /**
     * Fetches the sync service once and caches it; on failure the error is logged, null is
     * returned and the next call tries again. A null device also gives null.
     */
    public SyncService getSyncService()
    {
        if(syncServ == null && ddmlibDevice != null) {
            try {
                syncServ = ddmlibDevice.getSyncService();
            } catch (TimeoutException e) {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get SyncService: ", e);
            } catch (AdbCommandRejectedException e) {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get SyncService: ", e);
            } catch (IOException e) {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to get SyncService: ", e);
            }
        }
        return syncServ;
    }

    /**
     * Runs ps through grep on the device and reports true when the output mentions root anywhere;
     * a failed command counts as not root.
     */
    public boolean isRoot()
    {
        String processInfo = adbCommandToString("ps | grep /sbin/adbd", false);
        return processInfo != null && processInfo.contains("root");
    }

    /**
     * Returns the cached array unless forceRefresh is set. The crashinfo shell helper is tried
     * first and the history_event helper only when it returns null. An exception leaves whatever
     * value events held at that point, so a failed refresh can return the previous array. Command
     * rejections for an offline or missing device are not logged.
     */
    public CrashEvent[] getEvents(boolean forceRefresh)
    {
        if(events != null && !forceRefresh) { return events; }

        try {
            // trying the crashinfo shell command first
            CrashinfoCommandHelper ciHelper = new CrashinfoCommandHelper(this);
            events = ciHelper.extractEventsFromShellCommand();
            if(events == null) {
                // trying history_event
                HistoryEventHelper heHelper = new HistoryEventHelper(this, tempDirectory);
                events = heHelper.extractEventsFromHistoryEventFile();
            }
        }
        catch (Exception e) {
            if(e instanceof AdbCommandRejectedException) {
                AdbCommandRejectedException e2 = (AdbCommandRejectedException) e;
                if(!e2.isDeviceOffline() && !e2.getMessage().equals("device not found")) {
                    LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Error on ADB command", e);
                }
            }
            else if(e instanceof IOException && e.getMessage().equals("Unable to get history_event file from ADB Sync Service") ) {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR, "", e);
            }
            else {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR, "", e);
            }
        }
        return events;
    }

    public String getOrganization() {
        return organization;
    }
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTargetDevice() {
        return targetDevice;
    }
    public void setTargetDevice(String targetDevice) {
        this.targetDevice = targetDevice;
    }

    /**
     * Lowercases and trims, then keeps the text before the first colon, e.g. " Prod:9/x " gives
     * "prod"; an empty string or one starting with a colon gives null.
     */
    private String cleanTarget(String text) {
        if(text == null) { return null; }
        text = text.trim().toLowerCase();
        Pattern targetPattern = Pattern.compile("^([^:]+)(?:.+)?$", Pattern.DOTALL | Pattern.UNICODE_CASE);
        Matcher m = targetPattern.matcher(text);
        if(m.matches()) {
            return m.group(1).trim();
        }
        return null;
    }

    /**
     * Derives the product from the fingerprint once and keeps it: the second "/" segment if there
     * is one, e.g. "brand/prod/dev:9/x" gives "prod", else the part before the first "-". It does
     * not load properties, so it returns null until the fingerprint has been read, and
     * setTargetProduct overrides it.
     */
    public String getTargetProduct() {
        if(targetProduct == null && fingerPrint != null && !fingerPrint.isEmpty())
        {
            String[] fingerPrintChunks = fingerPrint.split("/");
            if(fingerPrintChunks.length>1) {
                targetProduct = cleanTarget(fingerPrintChunks[1]);
            } else {
                fingerPrintChunks = fingerPrint.split("-");
                if(fingerPrintChunks.length>0) {
                    targetProduct = cleanTarget(fingerPrintChunks[0]);
                }
            }
        }
        return targetProduct;
    }
    public void setTargetProduct(String targetProduct) {
        this.targetProduct = targetProduct;
    }


}
