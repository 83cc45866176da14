/*
 * Checks the 002 HardwareControlService against boards declared through StandInTest. Each test
 * declares boards with boards(...), starts the service on port, sends commands, and waits with run
 * or await. It then compares the listener's event strings and the list from frames() with what it
 * expects. The listener from @Before records each callback as one short string; here, results hold
 * only the cell and its outcome. @After stops the service only when a start went through.
 */
package com.ralnovo.standard.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.HardwareErrorConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cabinet.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class HardwareControlServiceTest extends StandInTest {
    private HardwareControlService service;
    private boolean started;

    @Before
    public void newService() throws Exception {
        service = HardwareControlService.getInstance();
        service.setOnHardwareEventListener(new HardwareControlService.OnHardwareEventListener() {
            @Override
            public void feedbackDoorClosed(int cellNo) {
                events.add("closed " + cellNo);
            }

            @Override
            public void onException(HardwareErrorCode errorCode) {
                events.add("exception " + errorCode.getErrorCode() + " " + errorCode.getBoardNo() + "-" + errorCode.getCellNo());
            }

            @Override
            public void onCommandResult(int cellNo, boolean success) {
                events.add("result " + cellNo + " " + success);
            }

            @Override
            public void onExceptionRecover(ErrorRecoverModel recoverModel) {
                events.add("recover " + recoverModel.getErrorCode() + " " + recoverModel.getBoardNo() + "-" + recoverModel.getCellNo());
            }
        });
    }

    @After
    public void stop() {
        if (started) {
            service.stop();
        }
    }

    /** A VERSION_2 cabinet of the given boards and cell counts, some of which the stand-in may lack. */
    private HardwareErrorCode startVersion2(boolean hasHeating, int... boardCells) {
        // The ints come in pairs of board number and cell count; hasHeating goes to start as the
        // third argument.
        HardwareErrorCode result = service.start(port, boardInfoList(boardCells), hasHeating);
        started = true;
        return result;
    }

    @Test
    public void version1StartChecksEachCellsBoardAndListsThoseThatAnswer() throws Exception {
        boards("v3", 2, 1, 3, 1);
        // There are three cells, one per board, but only boards 2 and 3 are declared. Board 1 is
        // therefore reported with 2004 and left out of the board list, while board 3 raises no
        // error.
        service.start(port, 3, false);
        started = true;
        await(() -> events.contains("exception 2004 1-1"), 5000);
        assertFalse(events.contains("exception 2004 3-1"));
        assertEquals(List.of(2, 3), service.getExistBoardList());
        assertTrue(frames().containsAll(List.of("01 03 00 00 00 01", "02 03 00 00 00 01", "03 03 00 00 00 01")));
    }

    @Test
    public void turnOverDoorsOpenWithTwoAndCloseWithOne() throws Exception {
        boards("v3", 1, 1, 2, 1);
        service.startTurnOver(port, 2, false);
        started = true;
        // The same request frame carries 02 when cell 2 on board 2 is opened and 01 when cell 1 on
        // board 1 is closed.
        service.openDoor(2);
        service.controlDoor(1, false);
        awaitFrame("01 06 00 05 00 01");
        assertTrue(frames().contains("02 06 00 05 00 02"));
    }

    @Test
    public void version2StartTellsEachBoardItsCellCountAndRefusesASecondStart() throws Exception {
        boards("v6", 1, 8, 2, 6);
        assertEquals(HardwareErrorConstant.ERROR_SUCCESS, startVersion2(false, 1, 8, 2, 6));
        // Each board is told its cell count: board 2 gets 06 and board 1 gets 08.
        awaitFrame("02 06 00 0a 00 06");
        assertTrue(frames().contains("01 06 00 0a 00 08"));
        // A second start while the service is running is refused with ERROR_SERVICE_STARTED.
        assertEquals(HardwareErrorConstant.ERROR_SERVICE_STARTED, startVersion2(false, 1, 8));
    }

    @Test
    public void doorCommandsReachTheirBoardAndReportByContinuousCellNumber() throws Exception {
        // Before any start, a door request gets -1 instead of a request id.
        assertEquals(-1, service.openDoor(1));
        boards("v6", 1, 8, 2, 6);
        // Board 3 is in the start list but not declared. With 8 and 6 cells before it, cell 16 is
        // its second cell and can only fail.
        startVersion2(false, 1, 8, 2, 6, 3, 2);
        run(1500);
        int requestId = service.openDoor(11);
        // Each request gets its own id, so the two ids differ.
        assertNotEquals(service.controlDoor(16, true), requestId);
        await(() -> events.contains("result 16 false"), 3000);
        assertTrue(events.contains("result 11 true"));
        // Board 1 takes cells 1 to 8, so cell 11 is board 2's third cell; the expected frame
        // starts with 02 and ends with 03.
        assertTrue(frames().contains("02 06 00 05 00 03"));
        assertTrue(boards.isDoorOpen(2, 3));
    }

    @Test
    public void openAllDoorSweepsOneCellASecondAndIgnoresASecondCall() throws Exception {
        boards("v6", 1, 2, 2, 2);
        startVersion2(false, 1, 2, 2, 2);
        run(1000);
        service.openAllDoor();
        run(1500);
        // While the sweep runs, both openAllDoor and closeAllDoor return -1. After 1.5 s, only
        // board 1's two cells have been sent, and board 2's are still to come.
        assertEquals(-1, service.openAllDoor());
        assertEquals(-1, service.closeAllDoor());
        assertTrue(frames().containsAll(List.of("01 06 00 05 00 01", "01 06 00 05 00 02")));
        assertFalse(frames().contains("02 06 00 05 00 01"));
        run(3000);
        List<String> doors = new ArrayList<>();
        for (String frame : frames()) {
            // For "01 06 00 05 00 01", substring(3, 11) is "06 00 05", so only frames of that kind
            // are kept.
            if (frame.substring(3, 11).equals("06 00 05")) {
                doors.add(frame);
            }
        }
        // Four door frames, one per cell in cell order, and no extra sweep from the refused calls.
        assertEquals(List.of("01 06 00 05 00 01", "01 06 00 05 00 02", "02 06 00 05 00 01", "02 06 00 05 00 02"), doors);
    }

    @Test
    public void eachSwitchSendsTheFrameOfItsVersion() throws Exception {
        boards("v6", 1, 3, 2, 2);
        startVersion2(false, 1, 3, 2, 2);
        service.controlLight(3, true);
        service.controlLight(3, false);
        service.controlDisinfectLight(3, true);
        service.controlDisinfectLight(3, false);
        service.controlIndicatorLight(3, true);
        service.controlIndicatorLight(3, false);
        service.controlHeating(3, true);
        service.controlHeating(3, false);
        service.controlAllLight(true);
        service.controlAllDisinfectLight(false);
        service.controlAllIndicatorLight(true);
        service.controlAllHeating(false);
        // Waiting for board 2's last frame gives the queued switches time to go out before all
        // frames are compared.
        awaitFrame("02 06 00 09 00 02");
        assertTrue(frames().containsAll(List.of("01 06 00 01 00 03", "01 06 00 06 00 03", "01 06 00 02 00 03",
                "01 06 00 07 00 03", "01 06 00 03 00 03", "01 06 00 04 00 03", "01 06 00 08 00 03", "01 06 00 09 00 03",
                "02 06 00 01 00 02", "02 06 00 07 00 01", "01 06 00 03 00 01", "01 06 00 09 00 01")));
    }

    @Test
    public void version1SwitchesWriteOneRegisterPerBoard() throws Exception {
        boards("v3", 1, 1, 2, 1);
        // Version 1 start with two cells, one per board, and the third argument true.
        service.start(port, 2, true);
        started = true;
        service.controlLight(2, true);
        service.controlDisinfectLight(2, false);
        service.controlIndicatorLight(2, true);
        service.controlHeating(2, true);
        service.controlDoor(2, true);
        service.controlAllLight(false);
        // Board 1 gets only the final all-light-off frame; every single-cell switch for cell 2
        // goes to board 2.
        awaitFrame("02 06 00 01 00 00");
        assertTrue(frames().containsAll(List.of("02 06 00 01 00 01", "02 06 00 02 00 00", "02 06 00 03 00 01",
                "02 06 00 04 00 01", "02 06 00 05 00 01", "01 06 00 01 00 00")));
    }

    @Test
    public void aPolledDoorThatClosesIsReportedOnceAndNotRightAfterItsCommand() throws Exception {
        boards("v6", 1, 8, 2, 6);
        startVersion2(false, 1, 8, 2, 6);
        run(1000);
        long sent = System.currentTimeMillis();
        service.openDoor(11);
        await(() -> events.contains("result 11 true"), 2000);
        assertEquals(1, service.getCellStatus(11).getDoorStatus());
        boards.closeDoor(2, 3);
        await(() -> events.contains("closed 11"), 5000);
        // The closed event comes at least 800 ms after the open command, so a poll right after the
        // command does not report the door.
        assertTrue(System.currentTimeMillis() - sent >= 800);
        run(3500);
        // Over 3.5 s more, exactly one closed event follows the result.
        assertEquals(List.of("result 11 true", "closed 11"), events);
        // The status list is zero-based, so index 10 is cell 11.
        assertEquals(0, service.getCellStatusList().get(10).getDoorStatus());
    }

    @Test
    public void theVersion2PollReadsThreeCellsAtATime() throws Exception {
        boards("v6", 1, 8, 2, 6);
        startVersion2(false, 1, 8, 2, 6);
        run(500);
        boards.clearFrames();
        run(1700);
        // Board 1's eight cells are read in three requests that start at 0x00, 0x09 and 0x12 (18)
        // with counts 9, 9 and 6. Together they cover 24, three per cell, before board 2's reads
        // begin.
        assertEquals(List.of("01 03 00 00 00 09", "01 03 00 09 00 09", "01 03 00 12 00 06", "02 03 00 00 00 09", "02 03 00 09 00 09"),
                frames().subList(0, 5));
    }

    @Test
    public void faultsAndTimeoutsOfALightAreReportedAndTheirRecovery() throws Exception {
        boards("v6", 1, 8, 2, 6);
        startVersion2(false, 1, 8, 2, 6, 3, 2);
        run(2500);
        boards.setFault(1, 1);
        boards.setFault(2, 7);
        service.controlLight(2, true);
        service.controlLight(9, true);
        service.controlLight(16, true);
        // Cell 2 is board 1's second cell, cell 9 is board 2's first, and cell 16 is board 3's
        // second. The faults set on boards 1 and 2 surface as 2002 and 2003, and board 3, which
        // never answers, times out with 2001.
        await(() -> events.containsAll(List.of("exception 2002 1-2", "exception 2003 2-1", "exception 2001 3-2")), 3000);
        boards.setFault(1, null);
        boards.setFault(2, null);
        service.controlLight(2, true);
        service.controlLight(2, true);
        await(() -> events.contains("recover 2002 1-2"), 3000);
        run(300);
        // Two successful commands after the fault cleared raise only one recover event.
        assertEquals(1, events.stream().filter("recover 2002 1-2"::equals).count());
    }

    @Test
    public void aFrameThatTimedOutMoreThanThreeTimesIsHeldUntilTheQueueIsCleared() throws Exception {
        boards("v6", 1, 8);
        // Board 3 is listed but not declared, so cell 9 (its first cell) never answers.
        startVersion2(false, 1, 8, 3, 2);
        run(2500);
        boards.clearFrames();
        for (int i = 0; i < 5; i++) {
            service.controlLight(9, true);
            run(700);
        }
        // Five requests produce four frames; the fifth is held back after the frame has timed out
        // repeatedly.
        assertEquals(4, frames().stream().filter("03 06 00 01 00 01"::equals).count());
        // Clearing the timeout queue lets the same frame go out once more.
        service.clearTimeOutQueue();
        service.controlLight(9, true);
        run(1200);
        assertEquals(5, frames().stream().filter("03 06 00 01 00 01"::equals).count());
    }

    @Test
    public void afterStopNothingMoreReachesTheBoardsUntilItStartsAgain() throws Exception {
        service.stop();
        boards("v6", 1, 8);
        startVersion2(false, 1, 8);
        run(1000);
        service.stop();
        started = false;
        run(300);
        boards.clearFrames();
        service.controlLight(1, true);
        service.openDoor(2);
        run(2000);
        // After stop, neither a light request nor a door request sends a frame over 2 s.
        assertEquals(List.of(), frames());
        // A new start on the same object works again after stop.
        assertEquals(HardwareErrorConstant.ERROR_SUCCESS, startVersion2(false, 1, 8));
        service.openDoor(2);
        awaitEvent("result 2 true");
    }

    @Test
    public void onlyTtySPortsAreSupported() throws Exception {
        port = "/dev/ttyS" + (100 + System.nanoTime() % 100);
        boards("v6", 1, 8);
        List<String> ports = HardwareControlService.getSupportSerialPort();
        assertTrue(ports.contains(port));
        assertTrue(ports.stream().allMatch(name -> name.startsWith("/dev/ttyS")));
        // Names are listed as found under /dev/ttyS, not as the canonical path they resolve to.
        assertFalse(ports.contains(new File(port).getCanonicalPath()));
    }

    @Test
    public void theDeviceNameIsMadeOnceAndReadBack() throws Exception {
        // The first call makes the name and the second returns the same one. It is saved as text
        // in auv/deviceInfo.txt under external storage.
        String name = HardwareControlService.getDeviceName(RuntimeEnvironment.getApplication());
        assertFalse(name.isEmpty());
        assertEquals(name, HardwareControlService.getDeviceName(RuntimeEnvironment.getApplication()));
        File saved = new File(Environment.getExternalStorageDirectory(), "auv/deviceInfo.txt");
        assertEquals(name, new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void autoTestCyclesEveryCellAndSwitchesOffWhenStopped() throws Exception {
        boards("v6", 1, 2);
        startVersion2(true, 1, 2);
        run(1000);
        boards.clearFrames();
        // autoTest is given true to run and false to stop, each time with 60 as its second
        // argument.
        service.autoTest(true, 60);
        await(() -> frames().contains("01 06 00 04 00 02"), 5000);
        service.autoTest(false, 60);
        run(1000);
        List<String> frames = new ArrayList<>();
        for (String frame : frames()) {
            if (frame.startsWith("01 06")) {
                // substring(9) drops the first nine characters, board and kind, so "01 06 00 08 00
                // 01" becomes "08 00 01".
                frames.add(frame.substring(9));
            }
        }
        // Both cells first get one frame each of the same kind. Then each cell in turn runs the
        // same seven-frame cycle.
        assertEquals(List.of("08 00 01", "08 00 02",
                "05 00 01", "01 00 01", "06 00 01", "02 00 01", "07 00 01", "03 00 01", "04 00 01",
                "05 00 02", "01 00 02", "06 00 02", "02 00 02", "07 00 02", "03 00 02", "04 00 02"), frames.subList(0, 16));
        // When the run is stopped, each cell ends with four frames, all of which switch something
        // off.
        assertEquals(List.of("06 00 01", "07 00 01", "04 00 01", "09 00 01", "06 00 02", "07 00 02", "04 00 02", "09 00 02"),
                frames.subList(frames.size() - 8, frames.size()));
    }

    @Test
    public void logLinesAppearOnlyWhileLoggingIsOn() throws Exception {
        boards("v6", 1, 8);
        startVersion2(false, 1, 8, 3, 2);
        run(2500);
        ShadowLog.clear();
        service.controlLight(9, true);
        run(700);
        // With logging still off, a request that times out writes no log line.
        assertTrue(ShadowLog.getLogs().isEmpty());
        service.setLogEnabled(true);
        service.controlLight(10, true);
        run(700);
        service.setLogEnabled(false);
        // Logging is switched off again before the check, so it does not stay on for later tests.
        assertFalse(ShadowLog.getLogs().isEmpty());
    }

    @Test
    public void aPortThatCannotBeOpenedThrowsAndAGoodOneStillStarts() throws Exception {
        try {
            // No boards(...) call has been made yet, so the port cannot be opened and start throws
            // UnknownError before started is set.
            startVersion2(false, 1, 8);
            fail("started without a port");
        } catch (UnknownError expected) {
            started = false;
        }
        run(2000);
        boards("v6", 1, 8);
        // The earlier failed open does not block a later start once the port exists.
        assertEquals(HardwareErrorConstant.ERROR_SUCCESS, startVersion2(false, 1, 8));
        service.openDoor(1);
        await(() -> events.contains("result 1 true"), 3000);
    }

    @Test
    public void aSilentBoardsCellCountTimeoutStillLetsTheBoardCheckFollow() throws Exception {
        boards("v6", 1, 8);
        startVersion2(false, 1, 8, 3, 2);
        run(2500);
        // The count is 0x18, or 24, three per cell for board 1's eight cells in one read. It is
        // sent twice even though board 3 stays silent.
        assertEquals(2, frames().stream().filter("01 03 00 00 00 18"::equals).count());
    }
}
