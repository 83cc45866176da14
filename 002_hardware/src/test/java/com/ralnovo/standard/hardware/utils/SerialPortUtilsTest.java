/*
 * Checks SerialPortUtils on a socat pseudo-terminal pair: the utility opens one end, and the test
 * reads and writes the other through plain file streams. A sent frame must arrive unchanged. Bytes
 * written from the far end must reach the listener through the main Looper, with each separate
 * burst delivered as its own buffer. Opening a path that does not exist must throw UnknownError.
 */
package com.ralnovo.standard.hardware.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnovo.standard.hardware.model.SerialPortCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SerialPortUtilsTest {
    /**
     * nanoTime keeps the link path distinct for each test instance.
     */
    private final String near = "/tmp/utils-" + System.nanoTime();
    private final String far = near + ".far";
    private Process socat;

    @After
    public void closeLine() {
        if (socat != null) {
            socat.destroy();
        }
    }

    @Test
    public void framesGoOutAndRepliesComeBackOnTheLooper() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far).start();
        // socat creates both links asynchronously; this loop has no time limit.
        while (!new File(near).exists() || !new File(far).exists()) {
            Thread.sleep(20);
        }
        List<byte[]> replies = new ArrayList<>();
        SerialPortUtils serialPortUtils = new SerialPortUtils();
        serialPortUtils.setOnDataReceiveListener((buffer, size) -> {
            // The listener contract checked here is that the buffer is exactly size bytes long.
            assertEquals(buffer.length, size);
            replies.add(buffer);
        });
        serialPortUtils.openSerialPort(near, 115200);
        try (FileInputStream in = new FileInputStream(far); FileOutputStream out = new FileOutputStream(far)) {
            byte[] frame = {1, 6, 0, 5, 0, 1, 0x48, 0x0A};
            serialPortUtils.sendSerialPort(frame, SerialPortCommand.COMMAND_CONTROL_DOOR);
            byte[] received = new byte[8];
            int size = 0;
            // A read on a pseudo-terminal can return fewer bytes than asked for, so it loops until
            // all eight arrive.
            while (size < 8) {
                size += in.read(received, size, 8 - size);
            }
            assertArrayEquals(frame, received);

            out.write(new byte[]{1, 3, 2, 0, 7});
            out.flush();
            // The pause keeps the two writes apart, and the assertions below expect them as two
            // buffers rather than one of seven bytes.
            Thread.sleep(100);
            out.write(new byte[]{2, 6});
            out.flush();
            // Replies are posted to the main Looper, so it is idled in small steps for up to about
            // 100 rounds until both replies arrive.
            for (int i = 0; i < 100 && replies.size() < 2; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            }
        } finally {
            // Closed in finally so the port is released even when an assertion fails.
            serialPortUtils.closeSerialPort();
        }
        assertEquals(2, replies.size());
        assertArrayEquals(new byte[]{1, 3, 2, 0, 7}, replies.get(0));
        assertArrayEquals(new byte[]{2, 6}, replies.get(1));
    }

    @Test(expected = UnknownError.class)
    public void aPortThatDoesNotExistThrowsUnknownError() {
        new SerialPortUtils().openSerialPort("/tmp/no-such-port-" + System.nanoTime(), 115200);
    }
}
