/*
 * A subclass calls boards() in its own @Before to put boards on port, records listener callbacks
 * into events, and waits with await, awaitFrame or awaitEvent. All of these step the main Looper
 * while wall-clock time passes, so callbacks posted to it are delivered.
 */
package cabinet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnovo.standard.hardware.model.BoardInfo;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import boards.BoardStandIn;

/**
 * What the tests of both jars share: a new HardwareControlService singleton, the board stand-in on a
 * pseudo-terminal, the main Looper run in real time, and the frames the boards got.
 */
public abstract class StandInTest {
    /**
     * The boards' own end of the line is port + ".boards"; the nanoTime suffix keeps each test on
     * its own path.
     */
    protected String port = "/tmp/cabinet-" + System.nanoTime();
    protected BoardStandIn boards;
    protected final List<String> events = new ArrayList<>();

    @Before
    public void forgetTheSingleton() throws Exception {
        // JUnit runs this superclass @Before ahead of the subclass's, so the static instance is
        // cleared before any test builds its service.
        Field instance = Class.forName("com.ralnovo.standard.hardware.HardwareControlService").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeBoards() {
        if (boards != null) {
            boards.close();
        }
    }

    /** Stand-in boards of the given protocol, board number then cell count. */
    protected void boards(String protocol, int... boardCells) throws Exception {
        Map<Integer, Integer> map = new LinkedHashMap<>();
        // Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        // LinkedHashMap keeps the boards in the order given.
        for (int i = 0; i < boardCells.length; i += 2) {
            map.put(boardCells[i], boardCells[i + 1]);
        }
        boards = BoardStandIn.start(port, protocol, map);
    }

    /** Board number then cell count, for a VERSION_2 start. */
    protected static List<BoardInfo> boardInfoList(int... boardCells) {
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int i = 0; i < boardCells.length; i += 2) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(boardCells[i]);
            boardInfo.setCellCount(boardCells[i + 1]);
            boardInfoList.add(boardInfo);
        }
        return boardInfoList;
    }

    /** Runs the main Looper while real time passes. */
    protected static void run(long ms) {
        // Each round sleeps 5 ms and then advances the Looper by 5 ms, so messages posted from the
        // serial thread run roughly on time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MILLISECONDS);
        }
    }

    protected static void await(BooleanSupplier condition, long ms) {
        // The condition is checked before each 20 ms step, so one that already holds returns
        // without running the Looper; the test fails once the deadline passes with the condition
        // still false.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); run(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** The first six bytes of each frame the boards got, in hex. */
    protected List<String> frames() {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : boards.frames()) {
            // %02x on a byte prints its unsigned value, so a byte of -1 appears as ff; only the
            // first six bytes are kept, leaving out the CRC.
            frames.add(String.format("%02x %02x %02x %02x %02x %02x", frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]));
        }
        return frames;
    }

    protected void awaitFrame(String frame) {
        // Waits up to 3 s for a frame whose first six bytes match, in the "01 03 00 00 00 09"
        // form.
        await(() -> frames().contains(frame), 3000);
    }

    protected void awaitEvent(String event) {
        await(() -> events.contains(event), 3000);
    }
}
