package com.ralnovo.standard.hardware.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import boards.BoardStandIn;

@RunWith(RobolectricTestRunner.class)
public class SerialPortServiceTest {
    private final String port = "/tmp/service-" + System.nanoTime();
    private BoardStandIn boards;
    private SerialPortServiceV6 service;

    @Before
    public void startOnTwoBoards() throws Exception {
        boards = BoardStandIn.start(port, "v6", Map.of(1, 8, 2, 6));
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int boardNo = 1; boardNo <= 2; boardNo++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(boardNo);
            boardInfo.setCellCount(10 - 2 * boardNo);
            boardInfoList.add(boardInfo);
        }
        service = new SerialPortServiceV6(new OnSerialPortReceiveDataListener() {
            @Override
            public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
            }

            @Override
            public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
            }

            @Override
            public void onBoardChecked(List<Integer> existBoardNumberList) {
            }
        }, port, 115200, boardInfoList, true);
    }

    @After
    public void stop() {
        service.stop();
        boards.close();
    }

    @Test
    public void crcIsModbus() {
        assertEquals(0x4B37, service.calculateCrc("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        assertArrayEquals(new byte[]{0x37, 0x4B}, service.convertCrcToBytes("123456789".getBytes(StandardCharsets.US_ASCII), 9, false));
    }

    @Test
    public void byteOrders() {
        assertArrayEquals(new byte[]{0x4B, 0x37}, service.convertIntToByte(0x4B37, true));
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x4B}, service.convertIntToByte(0x4BA1, false));
        byte[] data = {9, 0x01, (byte) 0x82};
        assertEquals(0x0182, service.calculateIntValue(data, 1, 2, false));
        assertEquals(0x8201, service.calculateIntValue(data, 1, 2, true));
    }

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
        service.getBoardNumberList().clear();
        SerialPortRequestData request = reply(2, 2, 3, 12, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 0, 0);
        service.parseReceivedData(request);
        assertTrue(request.isSuccess());
        assertEquals(3, request.getDoorStatusCount());
        assertArrayEquals(new DoorStatus[]{DoorStatus.DOOR_STATUS_OPENED, DoorStatus.DOOR_STATUS_OPENED, DoorStatus.DOOR_STATUS_CLOSED},
                request.getDoorStatusList());
        // Board 2 follows board 1's eight cells; its second cell reports number 0, so it is absent.
        assertEquals(List.of(9, 11), service.getBoardNumberList());

        SerialPortRequestData badCrc = reply(1, 1, 3, 6, 0, 1, 0, 1, 0, 0);
        badCrc.getReceiveData()[9]++;
        service.parseReceivedData(badCrc);
        assertFalse(badCrc.isSuccess());

        SerialPortRequestData wrongFunction = reply(1, 1, 4, 6, 0, 1, 0, 1, 0, 0);
        service.parseReceivedData(wrongFunction);
        assertFalse(wrongFunction.isSuccess());
        assertEquals(0, wrongFunction.getDoorStatusCount());
    }

    @Test
    public void controlCommandsGoAheadOfQueuedReads() throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        boards.clearFrames();
        service.readAllDoorStatus(1, 1, 3);
        service.readAllDoorStatus(1, 4, 3);
        service.controlLight(2, 5, true);
        for (int i = 0; i < 100 && boards.frames().size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        List<byte[]> frames = boards.frames();
        // The first read goes out at once; the light passes the second read that waits in the queue.
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 9}, Arrays.copyOf(frames.get(0), 6));
        assertArrayEquals(new byte[]{2, 6, 0, 1, 0, 5}, Arrays.copyOf(frames.get(1), 6));
        assertArrayEquals(new byte[]{1, 3, 0, 9, 0, 9}, Arrays.copyOf(frames.get(2), 6));
    }
}
