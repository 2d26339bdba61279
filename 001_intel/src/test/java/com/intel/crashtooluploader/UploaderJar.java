package com.intel.crashtooluploader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the built uploader jar as a user does, under a time limit, with the fixed host names of
 * the code unresolvable and the tests' own adb server port.
 */
public class UploaderJar {

    /** Port of the adb server the tests start (ANDROID_ADB_SERVER_PORT), apart from a developer's 5037. */
    public static final String ADB_PORT = "6637";

    public int exitCode;
    public String out;
    public String err;

    public static UploaderJar run(File workDir, String... args) throws Exception {
        // The file maps only localhost, so in the child JVM every other host name fails to
        // resolve.
        File hosts = File.createTempFile("hosts", ".txt");
        Files.writeString(hosts.toPath(), "127.0.0.1 localhost\n");
        // The uploader.jar system property must be set. A null command element makes
        // ProcessBuilder.start throw.
        List<String> command = new ArrayList<String>(Arrays.asList("java",
                "-Djdk.net.hosts.file=" + hosts.getAbsolutePath(), "-jar", System.getProperty("uploader.jar")));
        command.addAll(Arrays.asList(args));
        File outFile = new File(workDir, "stdout.txt");
        File errFile = new File(workDir, "stderr.txt");
        // Output goes to files, not pipes, so a chatty process cannot block on a full pipe. Each
        // run in the same workDir truncates the previous files.
        ProcessBuilder pb = new ProcessBuilder(command).directory(workDir).redirectOutput(outFile).redirectError(errFile);
        pb.environment().put("ANDROID_ADB_SERVER_PORT", ADB_PORT);
        Process p = pb.start();
        UploaderJar result = new UploaderJar();
        // After 60 seconds the process is killed and exitCode is -1. out and err still hold
        // whatever was written before that.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            result.exitCode = -1;
        } else {
            result.exitCode = p.exitValue();
        }
        result.out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        result.err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        return result;
    }
}
