/*
 * Tests of the command line alone: version and help output and usage errors, with no device or
 * rig. Each run gets a new temporary directory, since the jar runner writes stdout.txt and
 * stderr.txt there.
 */
package com.intel.crashtooluploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MainCLIIT {

    /**
     * The uploader and its three libraries must each print the version 1.0.0.
     */
    @Test
    public void versionIsReadFromTheManifest() throws Exception {
        UploaderJar r = UploaderJar.run(Files.createTempDirectory("a1").toFile(), "-version");
        assertEquals(0, r.exitCode);
        assertTrue(r.out, r.out.contains("CrashToolUploader version: 1.0.0"));
        assertTrue(r.out, r.out.contains("CrashtoolClient version: 1.0.0"));
        assertTrue(r.out, r.out.contains("CrashtoolDb version: 1.0.0"));
        assertTrue(r.out, r.out.contains("CrashtoolUtil version: 1.0.0"));
    }

    @Test
    public void helpListsTheOptions() throws Exception {
        UploaderJar r = UploaderJar.run(Files.createTempDirectory("a1").toFile(), "-help");
        assertEquals(0, r.exitCode);
        assertTrue(r.out, r.out.contains("-crashServerPushUrl"));
    }

    @Test
    public void usageErrorsExitWithOne() throws Exception {
        File work = Files.createTempDirectory("a1").toFile();
        // A -mode with no value and a push URL without a port must both exit with 1, unlike an
        // unreachable port, which gives 8 in the push tests.
        assertEquals(1, UploaderJar.run(work, "-mode").exitCode);
        assertEquals(1, UploaderJar.run(work, "-crashServerPushUrl", "127.0.0.1").exitCode);
    }
}
