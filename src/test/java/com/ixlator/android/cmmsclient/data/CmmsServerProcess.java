package com.ixlator.android.cmmsclient.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the CMMS replacement (stubs/cmms-server) as its own java process on 127.0.0.1 with a free
 * port, the way its start command does, and stops it again.
 */
class CmmsServerProcess {

    private final Process process;
    final String url;

    CmmsServerProcess(String... extraArgs) throws Exception {
        File source = new File(System.getProperty("cmms.server.source", "stubs/cmms-server/CmmsServer.java"));
        // The current JDK's own java launcher runs the source file directly, and port 0 lets the
        // server pick a free port.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(),
                "--host", "127.0.0.1", "--port", "0"));
        cmd.addAll(Arrays.asList(extraArgs));
        // Merging stderr into stdout leaves one stream to read, so the single drain thread below
        // keeps both from filling up.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The first output line must be the listening banner. Anything else, or end of output,
        // means startup failed.
        String first = out.readLine();
        if (first == null || !first.startsWith("CMMS replacement listening on ")) {
            process.destroy();
            throw new IllegalStateException("CMMS replacement did not start: " + first);
        }
        // The URL is the last space-separated word of the banner.
        url = first.substring(first.lastIndexOf(' ') + 1);
        // Keep reading its log so the process never blocks on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waits at most ten seconds, then returns even if the process is still running.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
