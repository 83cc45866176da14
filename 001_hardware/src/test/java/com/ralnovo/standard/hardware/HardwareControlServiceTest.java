/*
 * Drives the 001 HardwareControlService end to end against boards declared through StandInTest.
 * Each test declares boards with boards(...), starts the service on port, sends commands, and lets
 * time pass with run or await. It then compares the events list and the strings returned by
 * frames() with what it expects. The listener installed in @Before turns every callback into one
 * line of text, so the assertions compare plain strings. @After empties the static read queue and
 * stops the service only when a start went through.
 */
package com.ralnovo.standard.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.HardwareErrorConstant;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.service.SerialPortBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            public void onCommandResult(int cellNo, boolean isSuccess, SerialPortCommand command, String UUID) {
                events.add("result " + cellNo + " " + isSuccess + " " + command + " " + UUID);
            }

            @Override
            public void onExceptionRecover(ErrorRecoverModel recoverModel) {
                events.add("recover " + recoverModel.getErrorCode() + " " + recoverModel.getBoardNo() + "-" + recoverModel.getCellNo());
            }
        });
    }

    @After
    public void stop() {
        // readQueue is static, so entries one test pushed in would still be there in the next test
        // unless they are cleared here.
        SerialPortBaseService.readQueue.clear();
        if (started) {
            service.stop();
        }
    }

    /** A VERSION_2 cabinet of the given boards and cell counts, some of which the stand-in may lack. */
    private HardwareErrorCode startVersion2(int... boardCells) {
        // The ints come in pairs of board number and cell count, so (1, 8, 2, 6) means board 1
        // with 8 cells and board 2 with 6.
        HardwareErrorCode result = service.start(port, boardInfoList(boardCells));
        started = true;
        return result;
    }

    @Test
    public void version2DoorResultsCarryTheBusinessId() throws Exception {
        // Before any start, openDoor hands back an empty request id.
        assertEquals("", service.openDoor(1, "order-1"));
        boards("v6", 1, 8, 2, 6);
        assertEquals(HardwareErrorConstant.ERROR_SUCCESS, startVersion2(1, 8, 2, 6));
        // A second start while the service is running is refused. The first cabinet stays in
        // force, which is why cells 11 to 13 on board 2 still work below.
        assertEquals(HardwareErrorConstant.ERROR_SERVICE_STARTED, startVersion2(1, 8));
        run(1000);
        // Cell 11 is the third cell of board 2 here, because board 1 takes cells 1 to 8. That is
        // why the frame checked at the end starts with 02 and ends with 03.
        String requestId = service.openDoor(11, "order-1");
        String otherId = service.controlDoor(12, false, "order-2");
        // With no business id given, the returned request id itself comes back in the result, and
        // that is what awaitEvent waits for.
        String ownId = service.openDoor(13);
        assertFalse(requestId.equals(otherId));
        awaitEvent("result 13 true COMMAND_CONTROL_DOOR " + ownId);
        // An explicit business id takes the place of the request id in the result, both for an
        // open and for a close.
        assertTrue(events.containsAll(List.of("result 11 true COMMAND_CONTROL_DOOR order-1", "result 12 true COMMAND_CONTROL_DOOR order-2")));
        assertTrue(frames().contains("02 06 00 05 00 03"));
    }

    @Test
    public void version1ResultsCarryTheBusinessIdAndListTheBoardsThatAnswer() throws Exception {
        assertEquals("", service.controlDoor(1, true));
        boards("v3", 1, 1, 2, 1);
        // The version 1 start takes a total cell count, here 3, rather than a board list. The
        // board list is then awaited until it reads exactly 1 and 2.
        service.start(port, 3);
        started = true;
        await(() -> service.getExistBoardList().equals(List.of(1, 2)), 5000);
        service.openDoor(2, "order-1");
        awaitEvent("result 2 true COMMAND_CONTROL_DOOR order-1");
        assertTrue(frames().contains("02 06 00 05 00 01"));
    }

    @Test
    public void turnOverDoorsAnswerToo() throws Exception {
        boards("v3", 1, 1, 2, 1);
        // The turn-over start also takes a cell count. Its door results carry the request id just
        // as in version 2.
        service.startTurnOver(port, 2);
        started = true;
        String requestId = service.openDoor(2);
        awaitEvent("result 2 true COMMAND_CONTROL_DOOR " + requestId);
    }

    @Test
    public void openAllDoorSweepsOneCellASecond() throws Exception {
        boards("v6", 1, 2, 2, 1);
        startVersion2(1, 2, 2, 1);
        run(1000);
        service.closeAllDoor();
        // After 1.5 s of the closing sweep, two of the three cells have reported, which fits one
        // cell per second.
        run(1500);
        assertEquals("", service.openAllDoor());
        assertEquals(2, events.stream().filter(event -> event.contains("COMMAND_CONTROL_DOOR")).count());
        run(2000);
        // The list holds exactly three door results, one per cell, so the openAllDoor call made
        // mid-sweep added no results. Stripping trailing digits makes the comparison ignore any
        // number that ends an event.
        assertEquals(List.of("result 1 true COMMAND_CONTROL_DOOR ", "result 2 true COMMAND_CONTROL_DOOR ", "result 3 true COMMAND_CONTROL_DOOR "),
                events.stream().map(event -> event.replaceAll("\\d+$", "")).toList());
        assertTrue(frames().containsAll(List.of("01 06 00 05 00 01", "01 06 00 05 00 02", "02 06 00 05 00 01")));
    }

    @Test
    public void eachSwitchReachesItsBoardAndLightDisinfectAndHeatingReportTheirCommand() throws Exception {
        boards("v6", 1, 2, 2, 1);
        startVersion2(1, 2, 2, 1);
        run(1000);
        // Board 1 has two cells, so cell 3 is the only cell of board 2. Every single-cell frame
        // below therefore starts with 02 and ends with 01.
        String light = service.controlLight(3, true);
        String disinfect = service.controlDisinfectLight(3, true);
        String heating = service.controlHeating(3, false);
        service.controlIndicatorLight(3, true);
        service.controlAllLight(false);
        service.controlAllDisinfectLight(false);
        service.controlAllHeating(true);
        service.controlAllIndicatorLight(false);
        // Waiting for this board-2 frame gives the queued switches time to go out before all the
        // frames are compared.
        await(() -> frames().contains("02 06 00 04 00 01"), 3000);
        assertTrue(frames().containsAll(List.of("02 06 00 01 00 01", "02 06 00 02 00 01", "02 06 00 09 00 01", "02 06 00 03 00 01",
                "01 06 00 06 00 02", "01 06 00 07 00 01", "01 06 00 08 00 02", "01 06 00 04 00 01")));
        assertTrue(events.containsAll(List.of("result 3 true COMMAND_CONTROL_LIGHT " + light,
                "result 3 true COMMAND_CONTROL_DISINFECT_LIGHT " + disinfect, "result 3 true COMMAND_CONTROL_HEATING " + heating)));
        // Indicator switches send frames but never raise a result event.
        assertFalse(events.stream().anyMatch(event -> event.contains("INDICATOR")));
    }

    @Test
    public void aPolledDoorThatClosesIsReportedAndALightIsNoDoor() throws Exception {
        boards("v6", 1, 8, 2, 6);
        startVersion2(1, 8, 2, 6);
        run(1000);
        service.controlLight(4, true);
        service.openDoor(11, "order-1");
        awaitEvent("result 11 true COMMAND_CONTROL_DOOR order-1");
        assertEquals(1, service.getCellStatus(11).getDoorStatus());
        // closeDoor acts on board 2, cell 3. The service picks the change up by itself and reports
        // it as cell 11.
        boards.closeDoor(2, 3);
        awaitEvent("closed 11");
        run(1600);
        // The status list is zero-based, so index 10 is cell 11.
        assertEquals(0, service.getCellStatusList().get(10).getDoorStatus());
        // Cell 4 had only its light switched, so it must never get a closed event.
        assertFalse(events.contains("closed 4"));
    }

    @Test
    public void failuresOfEachCommandAreReportedAndThenTheirRecovery() throws Exception {
        boards("v6", 1, 8);
        startVersion2(1, 8);
        run(1000);
        // setFault(1, 1) makes board 1 fail, so the commands to cells 1 to 4 all report 2002 with
        // board 1 and their cell. setFault(1, null) below clears it.
        boards.setFault(1, 1);
        service.controlLight(1, true);
        service.controlDisinfectLight(2, true);
        service.controlHeating(3, true);
        service.openDoor(4, "order-1");
        awaitEvent("result 4 false COMMAND_CONTROL_DOOR order-1");
        assertTrue(events.containsAll(List.of("exception 2002 1-1", "exception 2002 1-2", "exception 2002 1-3", "exception 2002 1-4")));
        boards.setFault(1, null);
        service.controlLight(1, true);
        service.controlDisinfectLight(2, true);
        service.controlHeating(3, true);
        service.openDoor(4, "order-2");
        awaitEvent("result 4 true COMMAND_CONTROL_DOOR order-2");
        // Once the same commands succeed again, each cell gets a recover event with the same code.
        assertTrue(events.containsAll(List.of("recover 2002 1-1", "recover 2002 1-2", "recover 2002 1-3", "recover 2002 1-4")));
    }

    @Test
    public void timedOutFramesAreHeldUntilClearedAndStopEndsTheLine() throws Exception {
        boards("v6", 1, 8);
        // Board 3 with two cells is in the start list but not among the declared boards, so cell 9
        // (board 3, cell 1) never answers.
        startVersion2(1, 8, 3, 2);
        run(2500);
        boards.clearFrames();
        for (int i = 0; i < 5; i++) {
            service.controlLight(9, true);
            run(700);
        }
        // Five requests produce only four frames, so the fifth repeat of a frame that keeps timing
        // out is held back.
        assertEquals(4, frames().stream().filter("03 06 00 01 00 01"::equals).count());
        // Clearing the timeout queue lets the same frame go out once more.
        service.clearTimeOutQueue();
        service.controlLight(9, true);
        run(1200);
        assertEquals(5, frames().stream().filter("03 06 00 01 00 01"::equals).count());
        service.stop();
        started = false;
        run(300);
        boards.clearFrames();
        service.controlLight(1, true);
        run(1600);
        // After stop, a new request sends nothing, even over 1.6 s.
        assertEquals(List.of(), frames());
    }

    @Test
    public void aStoppedServiceSendsNothingAndStartsAgain() throws Exception {
        // Calling stop on a service that may not be running is expected not to throw.
        service.stop();
        boards("v6", 1, 8);
        startVersion2(1, 8);
        run(1500);
        service.stop();
        // A request to a stopped service returns an empty id.
        assertEquals("", service.controlLight(1, true));
        run(2500);
        assertEquals(0, SerialPortBaseService.readQueue.size());
        // Once stopped, nothing is queued and nothing is reported.
        assertEquals(List.of(), events);
        assertEquals(HardwareErrorConstant.ERROR_SUCCESS, startVersion2(1, 8));
        awaitEvent("result 1 true COMMAND_CONTROL_DOOR " + service.openDoor(1));
    }

    @Test
    public void supportedPortsAreTtySNames() throws Exception {
        // The name under /dev/ttyS is set on port before boards(...) runs, and the list of
        // supported ports must then contain it.
        port = "/dev/ttyS" + (100 + System.nanoTime() % 100);
        boards("v6", 1, 8);
        List<String> ports = HardwareControlService.getSupportSerialPort();
        assertTrue(ports.contains(port));
        assertTrue(ports.stream().allMatch(name -> name.startsWith("/dev/ttyS")));
    }

    @Test
    public void thePollSkipsItsRoundWhileTheReadQueueIsFull() throws Exception {
        boards("v6", 1, 8);
        startVersion2(1, 8);
        run(1500);
        // While these 501 entries sit in the shared read queue, no poll frame goes out. After the
        // queue is cleared, the next poll of board 1 appears within about a second.
        for (int i = 0; i < 501; i++) {
            SerialPortBaseService.readQueue.add(new SerialPortRequestData(SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS));
        }
        boards.clearFrames();
        run(2100);
        assertEquals(List.of(), frames());
        SerialPortBaseService.readQueue.clear();
        run(1100);
        assertTrue(frames().contains("01 03 00 00 00 09"));
    }

    @Test
    public void aPortThatCannotBeOpenedThrowsAndAGoodOneStillStarts() throws Exception {
        try {
            // No boards(...) call has been made yet, so the port cannot be opened and start throws
            // UnknownError before started is set.
            startVersion2(1, 8);
            fail("started without a port");
        } catch (UnknownError expected) {
            started = false;
        }
        run(1500);
        boards("v6", 1, 8);
        assertEquals(HardwareErrorConstant.ERROR_SUCCESS, startVersion2(1, 8));
        // replace swaps the placeholder text for the id that openDoor returns, so the awaited
        // event is the result for that request.
        awaitEvent("result 1 true COMMAND_CONTROL_DOOR order-1".replace("order-1", service.openDoor(1)));
    }
}
