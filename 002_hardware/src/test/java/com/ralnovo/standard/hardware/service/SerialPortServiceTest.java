/*
 * Tests SerialPortServiceV6 against BoardStandIn boards on a pseudo-terminal, with board 1 holding
 * 8 cells and board 2 holding 6. The listener turns each callback into a string in the shared
 * events list, so tests can compare order and content. CRC and byte-order helpers are called
 * directly. parseReceivedData is fed replies built by reply() with a valid CRC. The queue tests
 * let the service drive the line and then read back the frames the boards received.
 */
package com.ralnovo.standard.hardware.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import boards.BoardStandIn;
import cabinet.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class SerialPortServiceTest extends StandInTest {
    private SerialPortServiceV6 service;

    @Before
    public void startOnTwoBoards() throws Exception {
        // The boards must start first, because BoardStandIn.start creates the pseudo-terminal link
        // at port that the service then opens.
        boards("v6", 1, 8, 2, 6);
        service = new SerialPortServiceV6(new OnSerialPortReceiveDataListener() {
            @Override
            public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
                // Recorded as "data <board> <command>" so tests can match whole strings in events.
                events.add("data " + serialPortRequestData.getBoardNo() + " " + serialPortRequestData.getCommand());
            }

            @Override
            public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
                // The numeric code lets a test expect, for example, "error 3 2001" for a timed-out
                // read.
                events.add("error " + serialPortRequestData.getBoardNo() + " " + errorCode.getErrorCode());
            }

            @Override
            public void onBoardChecked(List<Integer> existBoardNumberList) {
                events.add("checked");
            }
        }, port, 115200, boardInfoList(1, 8, 2, 6), true);
    }

    @After
    public void stop() {
        // JUnit runs this subclass @After before StandInTest.closeBoards, so the service stops
        // while the boards still exist.
        service.stop();
    }

    @Test
    public void crcIsModbus() {
        // 0x4B37 is the published CRC-16/MODBUS check value for "123456789"; the second assertion
        // shows that false puts the low byte first on the wire.
        assertEquals(0x4B37, service.calculateCrc("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        assertArrayEquals(new byte[]{0x37, 0x4B}, service.convertCrcToBytes("123456789".getBytes(StandardCharsets.US_ASCII), 9, false));
    }

    @Test
    public void byteOrders() {
        // true gives high byte first (0x4B, 0x37); false gives low byte first (0xA1, 0x4B).
        assertArrayEquals(new byte[]{0x4B, 0x37}, service.convertIntToByte(0x4B37, true));
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x4B}, service.convertIntToByte(0x4BA1, false));
        byte[] data = {9, 0x01, (byte) 0x82};
        // Bytes 1 and 2 are 0x01 and 0x82; false reads them high first as 0x0182, and the result
        // is not negative even though 0x82 is a negative Java byte.
        assertEquals(0x0182, service.calculateIntValue(data, 1, 2, false));
        assertEquals(0x8201, service.calculateIntValue(data, 1, 2, true));
    }

    /**
     * Appends CRC low byte then high byte, as the boards send it; boardNo sets the request's board
     * independently of data[0].
     */
    private SerialPortRequestData reply(int boardNo, int... bytes) {
        byte[] data = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        int crc = BoardStandIn.crc(data, bytes.length);
        data[bytes.length] = (byte) crc;
        data[bytes.length + 1] = (byte) (crc >> 8);
        SerialPortRequestData request = new SerialPortRequestData(SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS);
        request.setBoardNo(boardNo);
        request.setReceiveData(data);
        request.setReceiveDataLength(data.length);
        return request;
    }

    @Test
    public void doorRepliesAreParsedPerCellWithTheBoardsOffset() {
        // Emptied first so the assertion below sees only the cell numbers found in this one reply.
        service.getBoardNumberList().clear();
        // The nine registers after the header form three cells of three: (1,0,0), (0,0,0),
        // (3,1,0); door value 0 reads as opened and 1 as closed.
        SerialPortRequestData request = reply(2, 2, 3, 12, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 0, 0);
        service.parseReceivedData(request);
        assertTrue(request.isSuccess());
        assertEquals(3, request.getDoorStatusCount());
        assertArrayEquals(new DoorStatus[]{DoorStatus.DOOR_STATUS_OPENED, DoorStatus.DOOR_STATUS_OPENED, DoorStatus.DOOR_STATUS_CLOSED},
                request.getDoorStatusList());
        // Board 2 follows board 1's eight cells; its second cell reports number 0, so it is absent.
        assertEquals(List.of(9, 11), service.getBoardNumberList());

        SerialPortRequestData badCrc = reply(1, 1, 3, 6, 0, 1, 0, 1, 0, 0);
        // Index 9 is the CRC low byte of this nine-byte frame, so incrementing it makes the check
        // fail.
        badCrc.getReceiveData()[9]++;
        service.parseReceivedData(badCrc);
        assertFalse(badCrc.isSuccess());

        // Function 4 instead of 3 is rejected, and no door statuses are filled in.
        SerialPortRequestData wrongFunction = reply(1, 1, 4, 6, 0, 1, 0, 1, 0, 0);
        service.parseReceivedData(wrongFunction);
        assertFalse(wrongFunction.isSuccess());
        assertEquals(0, wrongFunction.getDoorStatusCount());
    }

    @Test
    public void controlCommandsGoAheadOfQueuedReads() throws Exception {
        // Lets the startup board check finish, so its frames are cleared and not counted below.
        run(1000);
        boards.clearFrames();
        // Cell 1 starts at register (1-1)*3 = 0, and three cells take 9 registers, giving
        // 1,3,0,0,0,9; the next read starts at (4-1)*3 = 9.
        service.readAllDoorStatus(1, 1, 3);
        service.readAllDoorStatus(1, 4, 3);
        // In a v6 write the address is the action (1 = light) and the value is the cell (5).
        service.controlLight(2, 5, true);
        await(() -> boards.frames().size() >= 3, 1000);
        List<byte[]> frames = boards.frames();
        // The first read goes out at once; the light passes the second read that waits in the queue.
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 9}, Arrays.copyOf(frames.get(0), 6));
        assertArrayEquals(new byte[]{2, 6, 0, 1, 0, 5}, Arrays.copyOf(frames.get(1), 6));
        assertArrayEquals(new byte[]{1, 3, 0, 9, 0, 9}, Arrays.copyOf(frames.get(2), 6));
    }

    @Test
    public void aSingleDoorReadTakesItsCellsThreeRegisters() throws Exception {
        run(1000);
        boards.clearFrames();
        // Cell 4 starts at register (4-1)*3 = 9, and one cell takes 3 registers.
        service.readDoorStatus(2, 4);
        await(() -> boards.frames().size() >= 1, 1000);
        assertArrayEquals(new byte[]{2, 3, 0, 9, 0, 3}, Arrays.copyOf(boards.frames().get(0), 6));
    }

    @Test
    public void aFrameThatNoPendingRequestAwaitsIsDropped() throws Exception {
        // Waits out the board check and its aftermath so that events holds only what happens next.
        await(() -> events.contains("checked"), 5000);
        run(200);
        events.clear();
        // A correctly framed reply from board 2, written straight onto the boards' end of the line
        // without any request asking for it.
        byte[] boardTwosReply = reply(2, 2, 3, 6, 0, 1, 0, 1, 0, 0).getReceiveData();
        try (FileOutputStream boardEnd = new FileOutputStream(port + ".boards")) {
            boardEnd.write(boardTwosReply);
            run(300);
            service.readAllDoorStatus(3, 1, 1);
            run(100);
            // The same frame arrives again while board 3's read is pending; the final assertion
            // shows it neither completes that read nor raises a data event.
            boardEnd.write(boardTwosReply);
            // Long enough for board 3's read to time out and report its error.
            run(1300);
        }
        // Board 3 is silent: its read times out instead of taking board 2's frame.
        assertEquals(List.of("error 3 2001"), events);
    }
}
