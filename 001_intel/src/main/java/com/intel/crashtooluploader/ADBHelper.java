/*
 * Gets an adb binary ready and drives ddmlib's AndroidDebugBridge through the instance handed out
 * by getInstance. initialize either checks a caller-given adb path or copies the platform's adb
 * files out of the jar into a unique temporary directory, then starts the bridge and polls until
 * it has its first device list. terminate stops the bridge and, when files were copied, kills the
 * adb server and deletes that directory; finalize calls terminate too. The adbPath set during
 * initialize is reused by restartAbdRoot and stopAdbServer to run adb directly as a separate
 * process.
 */
package com.intel.crashtooluploader;

import com.android.ddmlib.AndroidDebugBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ADBHelper{
	//Usefulness: this class permits to extract the adb binaries files from the jar and to store it into a temporary directory. The only parameter to get adb to work is then just setting the adbPath private String variable
	private static ADBHelper currentInstance = null;
	/**
	 * Absolute path of the adb executable, used both to create the bridge and to run adb commands;
	 * null until initialize sets it.
	 */
	private String adbPath = null;
	/**
	 * Set only by install; uninstall deletes this directory and resets the field to null, so a
	 * second uninstall does nothing.
	 */
	private String installDir = null;
	
	protected ADBHelper(){}
	
	/**
	 * Calls terminate when the instance is garbage-collected, in case no caller did.
	 */
	@Override
	protected void finalize() throws Throwable {
		terminate();
		super.finalize();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ADBHelper getInstance(){
		if (currentInstance == null){
			currentInstance = new ADBHelper();
		}
		return currentInstance;
	}
	
	
	/**
	 * Because ret is combined with &&, the first failed copy skips the remaining ones, yet adbPath
	 * is still set; the result is false if any copy failed.
	 */
	private boolean install(String temporaryDirectory){	
		//create a unique name to create a temporary directory that won't conflict with another running instance of the crash tool uploader
		installDir = Utilities.getUniqueTemporaryDirectory(temporaryDirectory);
        
        //get the adb binaries depending the platform
        boolean ret = true;
        // On Windows the two DLLs are copied into the same directory as adb.exe.
        if (Utilities.isWindowsOS()){
			ret = ret && Utilities.retreiveBinaryFileFromJar("win/adb.exe", installDir);
			adbPath = new File(installDir, "adb.exe").getAbsolutePath();
			ret = ret && Utilities.retreiveBinaryFileFromJar("win/AdbWinApi.dll", installDir);
			ret = ret && Utilities.retreiveBinaryFileFromJar("win/AdbWinUsbApi.dll", installDir);
		}
		else {
			ret = ret && Utilities.retreiveBinaryFileFromJar("linux/adb", installDir);
			File adbFile = new File(installDir, "adb");
			adbPath = adbFile.getAbsolutePath();
			// Marks the copied file executable so it can be launched.
			adbFile.setExecutable(true);
		}
		return ret;
	}
	
	/**
	 * The adb server is stopped before the directory is deleted, since that server runs from the
	 * copied binary.
	 */
	private void uninstall() {
		//uninstall temporary directory
		if (installDir != null && !installDir.isEmpty() && (new File(installDir)).exists()) {
			//stop adb server
			stopAdbServer();
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Removing dir on exit "+installDir);
			// on exit cleanup
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Deleting folder: "+installDir);
			System.gc();
			Utilities.deleteDir(new File(installDir));
			installDir = null;
		}
	}
	
	/**
	 * A non-null adbPath must name an existing regular file and skips install; a null one copies
	 * adb under temporaryDirectory. Returns true only when a bridge exists and has its initial
	 * device list.
	 */
	public boolean initialize(String temporaryDirectory, String adbPath) {
		if (adbPath != null){ // if the path to ADB is already set, then no need to install ADB
			if (!(new File(adbPath)).exists() || !(new File(adbPath)).isFile()){
				LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, String.format("The ADB path '%s' is not valid.", adbPath));
				return false;
			}
			this.adbPath = adbPath;
		}
		else {
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Installing ADB");
			if(!install(temporaryDirectory)){
				LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to install ADB.");
				return false;
			}
		}
		try {
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Initializing AndroidDebugBridge.init");
			// false asks ddmlib not to track client processes on devices; an IllegalStateException
			// from init is reported as failure.
			AndroidDebugBridge.init(false);
	    } catch (IllegalStateException e){
	    	LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "AndroidDebugBridge.init failed: ", e);
	    	return false;
	    }

        //Create the bridge
        if (AndroidDebugBridge.getBridge() == null){
					LogHelper.getInstance().log(LogHelper.LOG_LEVEL.INFO, String.format("Starting ADB from \"%s\"", this.adbPath));
					// Only runs when no bridge exists yet; an existing bridge is reused as is.
					AndroidDebugBridge.createBridge(this.adbPath, true);
        }
        if (AndroidDebugBridge.getBridge() == null) {
            LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to start Adb from " + this.adbPath);
            return false;
        }
         // wait maximum 10 seconds until ADB is ready
		int retry = 50;
		// Checks every 200 ms for at most 50 rounds; an interrupt only cuts one sleep short and
		// the loop carries on.
		while (retry-- > 0 && !AndroidDebugBridge.getBridge().hasInitialDeviceList()){
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.INFO, "Wait until ADB is ready to detect devices until maximum 1 second..." + AndroidDebugBridge.getBridge().getDevices().length);
			try {Thread.sleep(200);} catch (InterruptedException ie) {}
		}
		// Checked again because the loop may also end by running out of retries.
		if (!AndroidDebugBridge.getBridge().hasInitialDeviceList()) {
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "AndroidDebugBridge.getBridge().hasInitialDeviceList() not ready");
			return false;
		}
		else{
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.INFO, "Adb is now Ready");
			return true;
		}
	}
	
	/**
	 * Stops the bridge first; uninstall then acts only if installDir is set, so an adb supplied by
	 * the caller is neither killed nor deleted here.
	 */
	public void terminate(){
		AndroidDebugBridge.terminate();
		uninstall();
	}
	
	public AndroidDebugBridge getBridge(){
		return AndroidDebugBridge.getBridge();
	}
	
	/**
	 * Runs adb -s SSN root with the stored adbPath, waits for the process to end, then sleeps 3 s
	 * more; any exception from starting or waiting gives false.
	 */
	public boolean restartAbdRoot(String SSN) {
		try{
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, String.format("Start ADB in Root for device %s", SSN));
			String[] arguments = new String[3+1];		        
			arguments[0] = adbPath;
			arguments[1] = "-s";
			arguments[2] = SSN;
			arguments[3] = "root";
			// The array form passes SSN as a single argument, with no shell splitting.
			Process p = Runtime.getRuntime().exec(arguments);
			p.waitFor();
			// wait before returning
			Thread.sleep(3000);
			return true;
		} catch (Exception e){
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, String.format("Unable to start ADB in Root for device %s ", SSN), e);
			return false;			
		}
	}
	
	
	/**
	 * true means adb kill-server was launched and ended; an exception gives false.
	 */
	public boolean stopAdbServer() {
		try{
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.DEBUG, "Stop ADB server");
			String[] arguments = new String[1+1];		        
			arguments[0] = adbPath;
			arguments[1] = "kill-server";
			Process p = Runtime.getRuntime().exec(arguments);
			p.waitFor();
			return true;
		} catch (Exception e){
			LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, "Unable to stop ADB", e);
			return false;			
		}
	}

	
	
	/**
	 * Reads standard output to its end before waiting for exit, then returns the lines only on
	 * exit code 0; another exit code, an IOException or an interrupt gives null. A command that
	 * prints nothing and exits 0 gives an empty array, not null.
	 */
	public static String[] executeCommandLine(String[] command){
		List<String> lines = new ArrayList<String>();
	    try {
	        final Process proc = Runtime.getRuntime().exec(command);
	        BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	        String line = null;
	        while ((line = input.readLine()) != null) {
	        	lines.add(line);
	        }
	        input.close();
	        if (0 != proc.waitFor()){
	        	// error
	        	return null;
	        }
	        else{
	        	return lines.toArray(new String[lines.size()]);
	        }
	    } catch (final IOException e) {
	    	LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, String.format("Unable to run batch command "), e);
	        return null;
	    } catch (InterruptedException e) {
	    	LogHelper.getInstance().log(LogHelper.LOG_LEVEL.ERROR, String.format("Unable to run batch command "), e);
	        return null;
		}
	}	
	
	/**
	 * Splits PATH with the platform separator and returns the absolute path of the first adb,
	 * adb.exe or adb.pft found, with names compared in lower case; null if none.
	 */
	public String getAdbPathFromTheOSPath() {
		String systemPath = System.getenv("PATH");
		String[] paths;
		if(Utilities.isWindowsOS()){
			paths = systemPath.split(";");
		}
		else{
			paths = systemPath.split(":");
		}
		File adbFile = null;
		for (String path : paths){
			File pathFile = new File(path);
			// listFiles gives null for entries that are not readable directories, such as missing
			// folders, and those are skipped.
			File[] results = pathFile.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().equals("adb.exe") 
							|| name.toLowerCase().equals("adb")
							|| name.toLowerCase().equals("adb.pft");
				}	
			});
			if (results != null && results.length > 0) {
				// With several matches in one directory, whichever listFiles returns first is
				// taken.
				adbFile = results[0];
				break; // stop as soon as we found the adb file
			}
		}
		if (adbFile != null){
			return adbFile.getAbsolutePath();
		}
		else{
			return null;
		}
	}
}
