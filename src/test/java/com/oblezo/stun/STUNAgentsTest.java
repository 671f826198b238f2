package com.oblezo.stun;

import static org.junit.Assert.assertTrue;

import com.oblezo.stun.agent.STUNServer;
import com.oblezo.stun.agent.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The two STUN programs as started from their mains: the server on 127.0.0.1 and
 * 127.0.0.2, the client pointed at it by its settings, printing the mapped address.
 */
public class STUNAgentsTest
{
    @org.junit.Test(timeout = 30000)
    public void clientMainGetsMappedAddressFromServerMain() throws Exception
    {
        STUNServer.main(new String[] { "127.0.0.1", "127.0.0.2" });

        // Set before the client thread starts, because the client finds its server through these
        // settings.
        System.setProperty("stun.local", "127.0.0.1");
        System.setProperty("stun.server", "127.0.0.1");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        System.setOut(new PrintStream(out, true));
        // Runs in a daemon thread so a client that never returns can't hold up the test or the
        // JVM. Its errors are dropped, and only the printed output is judged.
        Thread client = new Thread(() -> {
            try { Test.main(new String[0]); } catch(Throwable t) { }
        });
        client.setDaemon(true);
        try
        {
            client.start();
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 s, inside the 30 s test timeout.
            while(!out.toString().contains("response") && System.currentTimeMillis() < end)
                Thread.sleep(50);
        }
        finally
        {
            client.interrupt();
            // Restored in finally, so a failure can't leave System.out captured for later tests.
            System.setOut(oldOut);
        }

        String printed = out.toString();
        assertTrue(printed, printed.contains("response BINDING-RESPONSE"));
        assertTrue(printed, printed.contains("MAPPED-ADDRESS 127.0.0.1:10000"));
        assertTrue(printed, printed.contains("CHANGED-ADDRESS 127.0.0.2:3479"));
    }
}
