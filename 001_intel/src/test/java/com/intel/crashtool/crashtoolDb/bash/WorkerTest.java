package com.intel.crashtool.crashtoolDb.bash;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String awaitContent(File file, String expected) throws Exception {
        String content = null;
        for (int i = 0; i < 100 && !expected.equals(content); i++) {
            Thread.sleep(50);
            content = file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
        }
        return content;
    }

    @Test
    public void collectsExitCodeStdoutAndStderr() throws Exception {
        File out = new File(tmp.getRoot(), "out.txt");
        File err = new File(tmp.getRoot(), "err.txt");
        Process process = new ProcessBuilder("sh", "-c", "echo out; echo err >&2; exit 3").start();

        Worker worker = new Worker(process, out.getPath(), err.getPath());
        worker.start();
        worker.join(10000);

        assertEquals(Integer.valueOf(3), worker.getExit());
        assertEquals("out\n", awaitContent(out, "out\n"));
        assertEquals("err\n", awaitContent(err, "err\n"));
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
