/*
 * Checks that AsyncFileDownloader reports onError when a reply stalls partway through its body. A
 * loopback server thread sends headers that promise 100 bytes, writes only 7, and then holds the
 * connection open. The test passes once the item's onError callback has set the flag.
 */
package com.peltador.pressenginelib.utils;

import com.beltavia.pressengine.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AsyncFileDownloaderTest {

    @Test
    public void aReplyThatStallsInItsBodyEndsInAnError() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single download.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread stalling = new Thread(() -> {
                try (Socket client = server.accept()) {
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npartial"
                            .getBytes(StandardCharsets.US_ASCII));
                    // Keeps the socket open, so the body neither completes nor ends with a closed
                    // connection.
                    Thread.sleep(60000);
                } catch (Exception e) {
                    // interrupted at the end of the test
                }
            });
            stalling.start();
            // A one-element array lets the anonymous callback set a flag that the test thread then
            // reads.
            final boolean[] failed = new boolean[1];
            DownloadItem item = new DownloadItem() {
                @Override
                public void onError() {
                    failed[0] = true;
                }
            };
            item.setFileUrl("http://localhost:" + server.getLocalPort() + "/feed");
            try {
                new AsyncFileDownloader().executeSafe(item);
                TestSupport.waitFor(() -> failed[0]);
            } finally {
                // Interrupting wakes the sleeping server thread, so its socket closes before the
                // ServerSocket does.
                stalling.interrupt();
            }
        }
    }
}
