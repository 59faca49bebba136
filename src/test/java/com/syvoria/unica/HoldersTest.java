/*
 * Covers two small holders: ResultCode's lookup from a numeric code, and QueuedInputStream, which
 * copies another stream on its reader thread. The stream returns -1 while its queue is empty but
 * the source is open, and throws IOException once the source has ended and the queue is drained.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class HoldersTest {

    @Test
    public void resultCodeFromCode() {
        assertEquals(ResultCode.RES_ACCESS_DENIED, ResultCode.fromCode(8));
        // An unknown code gives null rather than throwing.
        assertNull(ResultCode.fromCode(12));
    }

    @Test
    public void queuedInputStreamPassesBytesAndFailsAfterTheEnd() throws Exception {
        PipedOutputStream out = new PipedOutputStream();
        QueuedInputStream queued = new QueuedInputStream(new PipedInputStream(out));
        assertEquals(-1, queued.read());
        out.write(new byte[] {1, (byte) 200, 3});
        out.flush();
        // The reader thread copies bytes in the background, so the test polls for up to 2 s before
        // reading.
        waitForBytes(queued, 3);
        assertEquals(1, queued.read());
        byte[] rest = new byte[4];
        // Only two bytes are queued, so a read of 4 returns 2 and leaves the rest of the array
        // zero.
        assertEquals(2, queued.read(rest, 0, 4));
        assertArrayEquals(new byte[] {(byte) 200, 3, 0, 0}, rest);
        assertEquals(-1, queued.read());

        QueuedInputStream ended = new QueuedInputStream(new ByteArrayInputStream(new byte[] {7}));
        // Waits up to 2 s for the reader to reach the end of the one-byte source.
        ended.reader.join(2000);
        assertEquals(7, ended.read());  // a byte queued before the end is still read
        try {
            ended.read();
            fail("read after the end of the stream");
        } catch (IOException expected) {
        }
    }

    private static void waitForBytes(InputStream in, int count) throws Exception {
        // Gives up after 2 s without failing; the reads that follow then fail the test.
        long end = System.currentTimeMillis() + 2000;
        while (in.available() < count && System.currentTimeMillis() < end) Thread.sleep(10);
    }
}
