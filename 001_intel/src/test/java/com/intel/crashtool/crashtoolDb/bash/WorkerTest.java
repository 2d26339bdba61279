/*
 * Runs sh child processes through Worker, checking the recorded exit code, the stdout and stderr
 * files it writes, and that it reads both streams so a noisy child can finish.
 */
package com.intel.crashtool.crashtoolDb.bash;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void collectsExitCodeStdoutAndStderr() throws Exception {
        String line = StringUtils.repeat("x", 99) + "\n";
        // Forty rounds make a race between process exit and stream draining likely to show. Each
        // round expects 7 lines of 99 x plus a newline, 700 bytes, on stdout, err on stderr, and
        // exit 3.
        for (int i = 0; i < 40; i++) {
            File out = new File(tmp.getRoot(), "out" + i + ".txt");
            File err = new File(tmp.getRoot(), "err" + i + ".txt");
            Process process = new ProcessBuilder("sh", "-c",
                    "for i in 1 2 3 4 5 6 7; do echo " + line.trim() + "; done; echo err >&2; exit 3").start();

            Worker worker = new Worker(process, out.getPath(), err.getPath());
            worker.start();
            worker.join(10000);

            assertEquals(Integer.valueOf(3), worker.getExit());
            assertEquals(StringUtils.repeat(line, 7), FileUtils.readFileToString(out, StandardCharsets.UTF_8));
            assertEquals("err\n", FileUtils.readFileToString(err, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void drainsLargeOutputSoTheChildFinishes() throws Exception {
        Process process = new ProcessBuilder("sh", "-c",
                "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2").start();

        Worker worker = new Worker(process);
        worker.start();
        worker.join(10000);

        assertEquals(Integer.valueOf(0), worker.getExit());
    }
}
