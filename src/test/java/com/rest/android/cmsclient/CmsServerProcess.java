package com.rest.android.cmsclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the CMS replacement (stubs/cms-server) as its own java process on 127.0.0.1 with a free
 * port, the way its start command does, and stops it again.
 */
public class CmsServerProcess {

    private static final String READY = "CMS server replacement listening on ";

    private final Process process;
    public final String url;

    /** options: further options of the start command, e.g. "--keep-alive", "1" */
    public CmsServerProcess(String... options) throws Exception {
        // The cms.server.source property overrides the source path; the default is relative to the
        // working directory. The java launcher runs the single .java file directly, and port 0
        // lets the server pick a free port.
        File source = new File(System.getProperty("cms.server.source", "stubs/cms-server/CmsServer.java"));
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                source.getPath(), "--port", "0"));
        command.addAll(Arrays.asList(options));
        // stderr is merged so one reader sees all output, including the ready line.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // Checks at most 21 lines (the first plus 20 more) for the ready line.
        for (int i = 0; line != null && !line.startsWith(READY) && i < 20; i++) {
            line = out.readLine();
        }
        if (line == null || !line.startsWith(READY)) {
            // Destroyed so a failed start leaves no stray process.
            process.destroy();
            throw new IllegalStateException("CMS replacement did not start: " + line);
        }
        // The ready line ends with the server's base URL.
        url = line.substring(READY.length());
        // Keep reading its log so the process never blocks on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so the drain thread never keeps the test JVM alive.
        drain.setDaemon(true);
        drain.start();
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waits at most 10 s and does not throw if the process is still running.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
