/*
 * Parses the uploader's command line into the shared Options singleton and the CrashToolHelper
 * server addresses. It then checks this client against a remote version list, prints a header and
 * runs one main action. Parsing, the version check and the action always run in that order, so
 * every flag, the proxy flag included, is in effect before any network or device access. The
 * action either pushes offline files from a directory, or initializes ADB, walks the connected
 * devices and hands each selected one to an UploadHelper. Every run ends in System.exit with a
 * code from Constants, except the single-argument version and help paths, which simply return.
 */
package com.intel.crashtooluploader;

import com.android.ddmlib.IDevice;
import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;
import com.intel.crashtooluploader.UploadHelper.UploadMode;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Command-line entry point of the CrashTool uploader.
 *
 * This class parses the arguments into the Options and then runs the selected action.
 * The core methods are defined in a different class ( @see UploadHelper )
 */
public class MainCLI {

    /**
     * Flags are compared after toLowerCase, so -eventLogDir, -EVENTLOGDIR and -eventlogdir are all
     * the same flag. Most flags accept a single-dash form, a double-dash form and a short alias.
     */
    public static void main(String[] args) {
        int ret;

        //Display the version of this JAR
        if (args.length == 1
                && (args[0].toLowerCase().equals("-version")
                || args[0].toLowerCase().equals("--version")
                || args[0].toLowerCase().equals("-v"))) {
            // Version and help are honored only when they are the sole argument. Mixed with other
            // flags, they match no branch of the loop below and are ignored.
            displayVersion();
            return;
        }

        //Displays the available options
        if (args.length == 1
                && (args[0].toLowerCase().equals("-help")
                || args[0].toLowerCase().equals("--help")
                || args[0].toLowerCase().equals("-h"))) {
            displayHelp();
            return;
        }

        //Parse parameters
        for (int i = 0; i < args.length; i++) {
            //Checking of temporary directory
            if (args[i].toLowerCase().equals("-tmpdir") || args[i].toLowerCase().equals("--tmpdir") || args[i].toLowerCase().equals("-t")) {
                // Each flag that takes a value first checks that another argument follows, and
                // otherwise exits with the invalid-arguments code. The value is then read with
                // ++i, so the loop does not visit it again as a flag.
                if (i + 1 >= args.length) {
                    System.err.println("Missing temporary directory!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                String tempDirectory = args[++i];
                // The value must name an existing directory. A regular file or a missing path
                // exits before Options is changed.
                if (!(new File(tempDirectory).isDirectory()) || !new File(tempDirectory).exists()) {
                    System.err.println("Invalid temporary directory : " + tempDirectory);
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                Options.getInstance().setTemporaryDirectory(tempDirectory);
            }

            //Optional folder where to keep the event folders
            if (args[i].toLowerCase().equals("-eventlogdir") || args[i].toLowerCase().equals("--eventlogdir") || args[i].toLowerCase().equals("-eld")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing log directory!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                String logDirectory = args[++i];
                // Only the directory's existence is checked here. Whether it is required at all is
                // decided later in doMainAction, which demands it only for the FETCH action.
                if (!(new File(logDirectory).isDirectory()) || !new File(logDirectory).exists()) {
                    System.err.println("Invalid log directory or the directory does not exist: " + logDirectory);
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                Options.getInstance().setEventLogDirectory(logDirectory);
            }

            //Checking of appname
            if (args[i].toLowerCase().equals("-appname") || args[i].toLowerCase().equals("--appname") || args[i].toLowerCase().equals("-a")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing application name!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                // Any string is accepted. Its presence is enforced only after the loop, and only
                // for the two push actions.
                Options.getInstance().setCallingApplicationName(args[++i]);
            }

            //Checking of adb path
            if (args[i].toLowerCase().equals("-adbpath") || args[i].toLowerCase().equals("--adbpath") || args[i].toLowerCase().equals("-ap")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing ADB path!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                String abdPath = args[++i];
                // Unlike the directory flags, this value must be an existing regular file, because
                // it names the adb executable itself.
                if (!(new File(abdPath).isFile()) || !new File(abdPath).exists()) {
                    System.err.println("Invalid ADB path : " + abdPath);
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                Options.getInstance().setAdbPath(abdPath);
            }

            //Retrieves the ADB from the OS path
            if (args[i].toLowerCase().equals("-adbfromos") || args[i].toLowerCase().equals("--adbfromos") || args[i].toLowerCase().equals("-aos")) {
                // Takes no value, so nothing is consumed. If both this and -adbpath are given,
                // whichever comes later calls setAdbPath last.
                String abdPath = ADBHelper.getInstance().getAdbPathFromTheOSPath();
                if (abdPath == null || abdPath.isEmpty() || !new File(abdPath).exists()) {
                    System.err.println("Unable to find ADB from the OS path");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                Options.getInstance().setAdbPath(abdPath);
            }

            //Checking of serial number to push 
            if (args[i].toLowerCase().equals("-ssn") || args[i].toLowerCase().equals("--ssn") || args[i].toLowerCase().equals("-s")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing serial number!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                // The serial is stored as given. doMainAction compares it with each device's
                // serial using equals, so a device is selected only on an exact, case-sensitive
                // match.
                Options.getInstance().setSSN(args[++i]);
            }

            //Checking of upload mode
            if (args[i].toLowerCase().equals("-mode") || args[i].toLowerCase().equals("--mode") || args[i].toLowerCase().equals("-m")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing mode!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                try {
                    // valueOf needs the exact enum constant name, case included, for example
                    // RELY_ON_PD_STATUS. Any other text throws, and the message names the rejected
                    // value, since i already points at it.
                    UploadMode mode = UploadMode.valueOf(args[++i]);
                    Options.getInstance().setUploadMode(mode);
                } catch (Exception e) {
                    System.err.println("Invalid upload mode: " + args[i] + LogHelper.getExeptionString(e));
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

            }

            if (args[i].toLowerCase().equals("-debug") || args[i].toLowerCase().equals("--debug") || args[i].toLowerCase().equals("-d")) {
                // Raises the log level for the whole run, including the header lines logged at
                // DEBUG level further down.
                Options.getInstance().setCurrentLogLevel(LOG_LEVEL.DEBUG);
            }
            if (args[i].toLowerCase().equals("-fiddler") || args[i].toLowerCase().equals("--fiddler") || args[i].toLowerCase().equals("-f")) {
                // Sets system properties that point at a proxy on the local machine, port 8888.
                // Because the version check runs only after the loop, its HTTP request is already
                // made with these properties set.
                System.setProperty("java.net.useSystemProxies", "true");
                System.setProperty("proxySet", "true");
                System.setProperty("proxyHost", "127.0.0.1");
                System.setProperty("proxyPort", "8888");
            }

            if (args[i].toLowerCase().equals("-pe") || args[i].toLowerCase().equals("--pe")) {
                // The progress flags are independent switches, so -pe, -po and -sp can be combined
                // in one run.
                Options.getInstance().setReportProgressOnStdErr(true);
            }

            if (args[i].toLowerCase().equals("-po") || args[i].toLowerCase().equals("--po")) {
                Options.getInstance().setReportProgressOnStdOut(true);
            }

            if (args[i].toLowerCase().equals("-sp") || args[i].toLowerCase().equals("--sp")) {
                Options.getInstance().setSubProgressEnabled(true);
            }

            //URL of web server to be used. Set in the CrashToolHelper
            if (args[i].toLowerCase().equals("-crashserverweburl") || args[i].toLowerCase().equals("--crashserverweburl")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing crashServerWebUrl");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }
                String[] urlFragments = args[++i].split(":");
                if (urlFragments.length != 2) {
                    System.err.println("Invalid crashServerWebUrl");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }
                CrashToolHelper.SetWebUrl(urlFragments[0].trim(), urlFragments[1].trim());
            }

            //URL of push server to be used. Set in the CrashToolHelper
            if (args[i].toLowerCase().equals("-crashserverpushurl") || args[i].toLowerCase().equals("--crashserverpushurl")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing crashServerPushUrl");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }
                // Uses the same two-part split as the web URL, but here the port must parse as an
                // int. For example, host:4002 passes, while host:abc exits with the
                // invalid-arguments code.
                String[] urlFragments = args[++i].split(":");
                if (urlFragments.length != 2) {
                    // URL fragment is : [push ip]:[push port]
                    System.err.println("Invalid crashServerPushUrl");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                int port = 0;
                try {
                    port = Integer.parseInt(urlFragments[1].trim());
                } catch (NumberFormatException aE) {
                    System.err.println("Invalid port defined for crashServerPushUrl");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                CrashToolHelper.SetPushUrl(urlFragments[0].trim(), port);
            }

            if (args[i].toLowerCase().equals("-apcoredump") || args[i].toLowerCase().equals("--apcoredump")
                    || args[i].toLowerCase().equals("-apcd")) {
                // AP core dumps stay ignored unless this flag clears the ignore setting in
                // Options.
                Options.getInstance().setIgnoreAPCoreDump(false);
            }

            if (args[i].toLowerCase().equals("-cleanistpafterpush") || args[i].toLowerCase().equals("--cleanistpafterpush")) {
                // Only records the request. Deleting the files on the target is left to the upload
                // code.
                Options.getInstance().setDeleteIstpFiles(true);
            }

            if (args[i].toLowerCase().equals("-cleanafterpush") || args[i].toLowerCase().equals("--cleanafterpush")) {
                Options.getInstance().setCrashInfoClean(true);
            }

            if (args[i].toLowerCase().equals("-noheader") || args[i].toLowerCase().equals("--noheader")) {
                // Suppresses the whole header block in main, including the DEBUG lines about
                // versions and disk space.
                Options.getInstance().setDisplayCliHeader(false);
            }

            if (args[i].toLowerCase().equals("-maxperlogfile") || args[i].toLowerCase().equals("--maxperlogfile") || args[i].toLowerCase().equals("-mpe")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing size in MB");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }
                int sizeMB = 0;
                try {
                    // The size is read from args[i + 1] without advancing i. On the next pass that
                    // number is visited as its own argument and matches no flag, so it is skipped.
                    sizeMB = Integer.parseInt(args[i + 1].trim());
                } catch (NumberFormatException aE) {
                    System.err.println("Invalid size defined for maxperlogfile");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }
                Options.getInstance().setMaxFileSizeMBPerLogFile(sizeMB);
            }

            if (args[i].toLowerCase().equals("-geteventcount") || args[i].toLowerCase().equals("--geteventcount") || args[i].toLowerCase().equals("-gec")) {
                // Each action flag overwrites the main action. No flag in this loop selects PUSH,
                // so PUSH can only be the value Options already holds when none of these flags is
                // given.
                Options.getInstance().setMainAction(Options.MainAction.GET_EVENT_COUNT);
            }

            if (args[i].toLowerCase().equals("-fetchonly") || args[i].toLowerCase().equals("--fetchonly") || args[i].toLowerCase().equals("-fo")) {
                Options.getInstance().setMainAction(Options.MainAction.FETCH);
            }

            if (args[i].toLowerCase().equals("-getdeviceinfo") || args[i].toLowerCase().equals("--getdeviceinfo") || args[i].toLowerCase().equals("-gdi")) {
                Options.getInstance().setMainAction(Options.MainAction.GET_DEVICE_INFO);
            }

            if (args[i].toLowerCase().equals("-getevents") || args[i].toLowerCase().equals("--getevents") || args[i].toLowerCase().equals("-ge")) {
                Options.getInstance().setMainAction(Options.MainAction.GET_EVENTS);
                // Check if Json path was defined or not.
                if (i + 1 < args.length && !args[i + 1].trim().startsWith("-")) {
                    // The JSON path is optional and is taken only when the next argument does not
                    // start with a dash. It is not consumed, but on the next pass it matches no
                    // flag, because every flag starts with a dash.
                    Options.getInstance().setJSONFilepath(args[i + 1].trim());
                }
            }

            if (args[i].toLowerCase().equals("-createofflinefiles") || args[i].toLowerCase().equals("--createofflinefiles") || args[i].toLowerCase().equals("-off")) {
                // The action is set before its directory is validated. Every failure below exits,
                // so this partly applied state is never acted on.
                Options.getInstance().setMainAction(Options.MainAction.CREATE_OFFLINE_FILES);
                if (i + 1 >= args.length) {
                    System.err.println("Missing offline file directory!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                String logDirectory = args[++i];
                if (!(new File(logDirectory).isDirectory()) || !new File(logDirectory).exists()) {
                    System.err.println("Invalid offline file directory or the directory does not exist: " + logDirectory);
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                Options.getInstance().setOfflineDirectory(logDirectory);
            }

            if (args[i].toLowerCase().equals("-pushofflinefiles") || args[i].toLowerCase().equals("--pushofflinefiles") || args[i].toLowerCase().equals("-poff")) {
                // The validated directory is scanned later in doMainAction for files whose names
                // contain .crashtool.
                Options.getInstance().setMainAction(Options.MainAction.PUSH_OFFLINE_FILES);
                if (i + 1 >= args.length) {
                    System.err.println("Missing offline file directory!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                String logDirectory = args[++i];
                if (!(new File(logDirectory).isDirectory()) || !new File(logDirectory).exists()) {
                    System.err.println("Invalid offline file directory or the directory does not exist: " + logDirectory);
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                Options.getInstance().setOfflineDirectory(logDirectory);
            }

            if (args[i].toLowerCase().equals("-events") || args[i].toLowerCase().equals("--events") || args[i].toLowerCase().equals("-eid")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing event ids!");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                // The ids are stored as one raw string. No splitting or validation happens here,
                // even though the help text describes a semicolon-separated list.
                Options.getInstance().setEventIds(args[++i]);
            }

            if (args[i].toLowerCase().equals("-wait") || args[i].toLowerCase().equals("--wait") || args[i].toLowerCase().equals("-w")) {
                if (i + 1 >= args.length) {
                    System.err.println("Missing wait parameter in seconds");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }

                long timeInSeconds = 0;

                try {
                    // Like -maxperlogfile, the value is read with i + 1 and then skipped on the
                    // next pass, because a number matches no flag.
                    timeInSeconds = Long.parseLong(args[i + 1].trim());
                } catch (NumberFormatException aE) {
                    System.err.println("Invalid value defined for wait");
                    System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
                    return;
                }
                Options.getInstance().setEventDataReadyTimeOutSeconds(timeInSeconds);
            }
        }

        //Check if version of the client is ok
        if (!checkVersion()) {
            // Runs after all flags are applied, so a debug level or proxy chosen on the command
            // line already affects the version request.
            System.err.println("CrashToolUploader needs to be updated.");
            System.exit(Constants.EXIT_CODE_ERR_DEPRECATED_VERSION);
            return;
        }

        // The calling application name is mandatory only for the two push actions. The read-only
        // actions, such as the event count or device info, run without it.
        if (Options.getInstance().isCallingApplicationNameEmpty() && (Options.getInstance().getMainAction() == Options.MainAction.PUSH
                || Options.getInstance().getMainAction() == Options.MainAction.PUSH_OFFLINE_FILES)) {
            System.err.println("Missing 'appname' parameter. 'appname' is the name of the calling application. Used for traceability on Crashtool server.");
            System.exit(Constants.EXIT_CODE_ERR_INVALID_ARGS);
        }

        //Retrieve the version of the subcomponents
        String currentVersion = "unknown";
        String CrashtoolClientVersion = "unknown";
        String CrashtoolDbVersion = "unknown";
        String CrashtoolUtilVersion = "unknown";
        try {
            // Reads the first META-INF/MANIFEST.MF visible to this class's loader. If an attribute
            // is absent, getValue returns null, and the header shows null. The unknown defaults
            // remain only when reading the manifest throws.
            InputStream manifestStream = MainCLI.class.getProtectionDomain().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(manifestStream);
            currentVersion = manifest.getMainAttributes().getValue("Implementation-Version");
            CrashtoolClientVersion = manifest.getMainAttributes().getValue("crashtoolclient");
            CrashtoolDbVersion = manifest.getMainAttributes().getValue("crashtooldb");
            CrashtoolUtilVersion = manifest.getMainAttributes().getValue("crashtoolutil");
        } catch (Exception e) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to retrieve version.", e);
        }

        // The header is logged through LogHelper. The DEBUG lines among these appear only when the
        // debug flag lowered the log level.
        if (Options.getInstance().isDisplayCliHeader()) {
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "******************************************");
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "ACME CrashToolUploader version: " + currentVersion);
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Contact: crashtool-support@mail.example");
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "website: http://tools.example/crashtooluploader");
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "******************************************");

            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Crashtool Push URL: " + CrashToolHelper.getPushUrl());
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Crashtool Web URL: " + CrashToolHelper.getWebUrl());
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Main action: " + Options.getInstance().getMainAction().toString());
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Upload mode: " + Options.getInstance().getUploadMode().toString());
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Calling application name: " + Options.getInstance().getCallingApplicationName());

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "CrashtoolClient version: " + CrashtoolClientVersion);
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "CrashtoolDb version: " + CrashtoolDbVersion);
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "CrashtoolUtil version: " + CrashtoolUtilVersion);
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "ADB version: " + Constants.AdbVersion);

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Starting main ");

            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Temporary directory: " + Options.getInstance().getTemporaryDirectory());
            // Reports the usable space of the temporary directory, where device files are handled,
            // formatted by Utilities.
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Free disk space: "
                    + Utilities.formatSizeWithZero(new File(Options.getInstance().getTemporaryDirectory()).getUsableSpace()));
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Application directory: " + Utilities.getApplicationDirectory());
        }

        // A return of 0 is the success code here, and the same value is passed straight to
        // System.exit as the process exit status.
        ret = doMainAction();
        if (ret == 0) {
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Done successfully");
        } else {
            LogHelper.getInstance().log(LOG_LEVEL.INFO, "Done with error(s)");
        }
        System.exit(ret);

        LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "Exit");
    }

    /**
     * Returns true to continue and false to make main exit with the deprecated-version code. It
     * returns true when the list cannot be fetched, or when Utilities.higherVersion(current,
     * latest) is false. It returns false when the list is fetched but cannot be read, or when it
     * names a higher mandatory version.
     */
    private static boolean checkVersion() {
        String currentVersion = null;

        try {
            // If the manifest cannot be read, currentVersion stays null and is still passed to
            // higherVersion below.
            InputStream manifestStream = MainCLI.class.getProtectionDomain().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(manifestStream);
            currentVersion = manifest.getMainAttributes().getValue("Implementation-Version");
        } catch (Exception e) {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to retrieve version.", e);
        }

        // A null or empty result is treated as an unreachable server, which leads to the
        // permissive branch at the end.
        String xmlString = Utilities.getHtmlPageContent("https://artifacts.example/tools/crashtooluploader/versions.xml");

        if (xmlString != null && !xmlString.isEmpty()) {

            try {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The document comes from the network: do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xmlString));

                Document doc = builder.parse(is);
                // Only the first latestversion element is used: its version and downloadurl
                // attributes, plus its text body. A missing element or attribute throws, and the
                // catch below then refuses to continue.
                Node node = doc.getElementsByTagName("latestversion").item(0);
                NamedNodeMap attributes = node.getAttributes();
                String latestVersion = attributes.getNamedItem("version").getTextContent();
                String latestDownloadUrl = attributes.getNamedItem("downloadurl").getTextContent();
                // Any <br/> markers in the body text become platform line breaks, so the
                // description prints as separate lines in the warning.
                String latestVersionDescription = node.getTextContent().replaceAll("<br/>", System.getProperty("line.separator")).trim();

                if (!Utilities.higherVersion(currentVersion, latestVersion)) {
                    //Check is done.
                    return true;
                }

                //Build appropriate message
                String title = "A new version : " + latestVersion + " is now mandatory";
                // The description part is added only when the body text is non-empty. The download
                // URL line is always appended.
                if (latestVersionDescription != null && !latestVersionDescription.isEmpty()) {
                    title = title + " and contains the following updates:"
                            + System.getProperty("line.separator")
                            + latestVersionDescription;
                }
                //Add URL to download
                title = title + System.getProperty("line.separator")
                        + "URL for download: " + latestDownloadUrl;

                // Logged at WARNING level so the notice is visible. Returning false makes main
                // exit without running any action.
                LogHelper.getInstance().log(LOG_LEVEL.WARNING, title);
                return false;

            } catch (Exception e) {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Error while reading file from https://artifacts.example/tools/crashtooluploader/versions.xml ", e);
                // A list that was downloaded but could not be read blocks the run, while an
                // unreachable server lets it proceed.
                return false;
            }
        } else {
            // Reaching this branch means the content came back null or empty, so the check cannot
            // be made either way.
            LogHelper.getInstance().log(LOG_LEVEL.WARNING, "Unable to check version. Unable to connect to "
                    + "https://artifacts.example/tools/crashtooluploader/versions.xml");
            // We cannot check, so we assume we can continue.
            return true;
        }
    }

    /**
     * Main core method to drive either local upload or offline upload If local
     * log upload is to be done, call UploadHelper.upload If offline upload is
     * to be done, call UploadHelper.uploadOfflineFile()
     *
     * @return 0 on success, otherwise an error code
     */
    private static int doMainAction() {
        int ret;

        //Upload offline files
        if (Options.getInstance().getMainAction() == Options.MainAction.PUSH_OFFLINE_FILES) {
            // One helper, built without a device, serves every offline file. It is disposed on
            // each path out of this branch.
            UploadHelper uh = new UploadHelper(Options.getInstance().getTemporaryDirectory());

            //Take all files in the target directory
            File pathFile = new File(Options.getInstance().getOfflineDirectory());
            // Accepts entries of any kind, directories included, whose name contains .crashtool
            // anywhere, in any case. For example, both a.CRASHTOOL and a.crashtool.bak match.
            // listFiles gives no guaranteed order.
            File[] results = pathFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().contains(".crashtool");
                }
            });

            //Push them one by one
            for (File offlineFile : results) {
                // Stops at the first file that returns a non-zero code and returns that code.
                // Files pushed before it are not rolled back.
                ret = uh.uploadOfflineFile(offlineFile);
                if (ret != 0) {
                    uh.dispose();
                    return ret;
                }
            }
            uh.dispose();
            return Constants.EXIT_CODE_SUCCEEDED;
        } else {
            // FETCH needs the event log directory, and checking it here means flag order on the
            // command line does not matter. This returns before ADB is initialized, so no
            // terminate call is needed.
            if (Options.getInstance().getMainAction() == Options.MainAction.FETCH
                    && (Options.getInstance().getEventLogDirectory() == null || Options.getInstance().getEventLogDirectory().isEmpty())) {
                System.err.println("Missing -eventLogDir parameter");
                return Constants.EXIT_CODE_ERR_INVALID_ARGS;
            }

            //variables for main action
            ret = Constants.EXIT_CODE_SUCCEEDED;
            // Set only for a device that is both online and matches the SSN filter, and used after
            // the loop to choose the no-device code.
            boolean deviceFound = false;

            if (ADBHelper.getInstance().initialize(Options.getInstance().getTemporaryDirectory(), Options.getInstance().getAdbPath())) {

                // Takes the device list once, so devices attached after this point are not
                // processed in this run.
                IDevice[] devices = ADBHelper.getInstance().getBridge().getDevices();

                LogHelper.getInstance().log(LOG_LEVEL.INFO, String.format("%d connected device(s)", devices.length));

                for (int i = 0; i < devices.length; i++) {
                    IDevice device = devices[i];

                    AndroidDevice ad = new AndroidDevice(device, Options.getInstance().getTemporaryDirectory());
                    // Offline devices are skipped without setting deviceFound. A run where every
                    // device is offline therefore ends with the no-device code.
                    if (!ad.isOnline()) {
                        LogHelper.getInstance().log(LOG_LEVEL.WARNING, String.format("SSN = %s is OFFLINE", ad.getSSN()));
                        continue;
                    }

                    // With no SSN given, every online device is processed in turn. With one given,
                    // only an exact match is.
                    if (Options.getInstance().getSSN() == null || Options.getInstance().getSSN().isEmpty()
                            || Options.getInstance().getSSN().equals(ad.getSSN())) {
                        deviceFound = true;
                    } else {
                        continue;
                    }

                    // adb is restarted as root for any device that is not already root, before the
                    // helper starts reading from it.
                    if (!ad.isRoot()) {
                        ADBHelper.getInstance().restartAbdRoot(ad.getSSN());
                    }

                    // A fresh helper is created per device, carrying the upload mode from Options,
                    // and it is disposed before moving to the next device.
                    UploadHelper uh = new UploadHelper(ad, Options.getInstance().getTemporaryDirectory(), Options.getInstance().getUploadMode());

                    switch (Options.getInstance().getMainAction()) {
                        // These three actions all go through upload(). This switch does not tell
                        // them apart.
                        case CREATE_OFFLINE_FILES:
                        case FETCH:
                        case PUSH: {
                            ret = uh.upload();
                            break;
                        }

                        case GET_EVENT_COUNT: {
                            ret = uh.getEventCountFromDevice();
                            break;
                        }

                        case GET_EVENTS: {
                            ret = uh.getEventsInJSON();
                            break;
                        }

                        case GET_DEVICE_INFO: {
                            ret = uh.getDeviceInfoInJSON();
                            break;
                        }

                        // Any other action leaves ret unchanged. PUSH_OFFLINE_FILES never reaches
                        // this point, because it is handled in the first branch.
                        default:
                            break;
                    }

                    // The first failing device ends the loop, so later devices are not processed.
                    if (ret != 0) {
                        // Abort the whole process
                        uh.dispose();
                        break;
                    }

                    // Disposes the helper of a device that succeeded, before the next device gets
                    // its own helper.
                    uh.dispose();
                }

                //No device found
                if (!deviceFound) {
                    // Overrides ret whenever no device was selected. Example: two online devices
                    // and an SSN matching neither leave ret at the success code after the loop,
                    // and this line replaces it with the no-device code.
                    ret = Constants.EXIT_CODE_ERR_NO_DEVICE;
                    if (Options.getInstance().getSSN() != null && !Options.getInstance().getSSN().isEmpty()) {
                        LogHelper.getInstance().log(LOG_LEVEL.ERROR, String.format("No device detected with SSN '%s'.", Options.getInstance().getSSN()));
                    } else {
                        LogHelper.getInstance().log(LOG_LEVEL.ERROR, "No device detected.");
                    }
                }
            } else {
                // No device is examined in this case. ADB is still terminated below, as it is on
                // every path through this branch.
                ret = Constants.EXIT_CODE_ERR_ADB_INIT_FAILED;
            }

            //Release ADB before leaving
            ADBHelper.getInstance().terminate();

            return ret;
        }
    }

    /**
     * Prints directly to stdout rather than through LogHelper, so the output does not depend on
     * the log level or the header flag. A missing attribute prints as null.
     */
    private static void displayVersion() {
        InputStream manifestStream;
        try {
            manifestStream = MainCLI.class.getProtectionDomain().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");

            Manifest manifest = new Manifest(manifestStream);
            System.out.println("CrashToolUploader version: " + manifest.getMainAttributes().getValue("Implementation-Version"));
            System.out.println("CrashtoolClient version: " + manifest.getMainAttributes().getValue("crashtoolclient"));
            System.out.println("CrashtoolDb version: " + manifest.getMainAttributes().getValue("crashtooldb"));
            System.out.println("CrashtoolUtil version: " + manifest.getMainAttributes().getValue("crashtoolutil"));
            System.out.println("ADB version: " + Constants.AdbVersion);

        } catch (IOException e) {
            // Only an IOException from reading the manifest is caught here.
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Options are listed in their long forms, which match in any case because parsing lowercases
     * each argument. The defaults quoted in the text are plain strings and are not read from
     * Options or Constants.
     */
    private static void displayHelp() {
        System.out.println("[-help]\t\t\t\t\t: Displays the available options (-h)");
        System.out.println("[-version]\t\t\t\t: Displays the version of all embedded components (-v)");
        System.out.println("[-tmpdir <absolute directory path>]\t: Defines the temporary directory. By default, the OS temporary dir is used (-t)");
        System.out.println("[-eventLogDir <abs directory>]\t\t: Defines a directory where to keep event files copies(-eld)");
        System.out.println("[-ssn <device serial number>]\t\t: Pushes crashes on specified device only. By default, pushes all connected devices (-s)");
        System.out.println("[-mode <filter mode>]\t\t\t: Defines how events are selected to be uploaded, one of this option "
                + "IGNORE_PD_STATUS_AND_UPLOAD_ALL, IGNORE_PD_STATUS_IF_NOT_ON_CRASHTOOL, RELY_ON_PD_STATUS (default) (-m)");
        System.out.println("[-d]\t\t\t\t\t: Debug mode, provides additional traces");
        System.out.println("[-fiddler]\t\t\t\t: Enables web traffic inspection (-f)");
        System.out.println("[-pe]\t\t\t\t\t: Provides progression in % on stderr");
        System.out.println("[-po]\t\t\t\t\t: Provides progression in % on stdout");
        System.out.println("[-sp]\t\t\t\t\t: Provides sub-progression in %");
        System.out.println("[-crashServerWebUrl <url:port>]\t\t: Defines the web url, by default http://crashtool.example:80");
        System.out.println("[-crashServerPushUrl <url:port>]\t: Defines the push url, by default crashtool.example:4002");
        System.out.println("[-appname <name>]\t\t\t: Defines the name of the calling application for traceability on Crashtool server (-a)");
        System.out.println("[-adbpath <path>]\t\t\t: Defines the absolute path of adb executable, if not set, the embedded ADB in JAR is used (-ap)");
        System.out.println("[-adbfromOS]\t\t\t\t: Gets ADB from the OS path (-aos)");
        System.out.println("[-apcoredump]\t\t\t\t: Enables pushing of AP core dump. Disabled by default (-apcd)");
        System.out.println("[-maxperlogfile <sizeinMB>]\t\t: Defines the maximum size of a file to pull per event (default: 1024) (-mpe)");
        System.out.println("[-getEventCount]\t\t\t: Gets the number of events that need to be push on crash server [Total, All to be sent, Crash to be sent] (-gec)");
        System.out.println("[-getEvents <JSON File, optional>]\t: Gets the event list in JSON from the device (-ge)");
        System.out.println("[-createOfflineFiles <abs directory>]\t: Gets the events in offline files (-off)");
        System.out.println("[-pushOfflineFiles <abs directory>]\t: Push the events from offline files (-poff)");
        System.out.println("[-events <eventIDs>]\t\t\t: Specifies the eventID to push separated with semi-colon, by default all events (-eid)");
        System.out.println("[-wait <timeout in seconds]\t\t: Defines the maximum time to wait in seconds until DataReady flag is true on event (default: 120s). (-w)");
        System.out.println("[-fetchOnly]\t\t\t\t: Gets the event log files in -eventLogdir directory (-fo)");
        System.out.println("[-getDeviceInfo]\t\t\t: Gets the device details in JSON (-gdi)");
        System.out.println("[-cleanIstpAfterPush]\t\t\t: Deletes the istp files (coredump*.istp) on the target once the files have been pushed.");
        System.out.println("[-cleanAfterPush]\t\t\t: Calls crashinfo clean on each event (inc. log) pushed to CT.");
        System.out.println("[-noHeader]\t\t\t\t: Does not display the cli header.");

    }

}
