/*
 * Drives boards that keep three registers per cell, using 16-bit address and value fields in each
 * 8-byte frame. The constructor first sends every board its cell count, and once each board has
 * answered or timed out, checkHardware runs and checkBoard reads all cells of a board. Write
 * commands pick their action by register address and carry the cell number as the value. Status
 * replies are checked by CRC, split into six-byte cell records and used to update boardNumberList.
 */
package com.ralnovo.standard.hardware.service;

import android.util.Log;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.ArrayList;
import java.util.List;

public class SerialPortServiceV6 extends SerialPortBaseService {
    private final String TAG = SerialPortServiceV6.class.getName();
    /**
     * Holds cell numbers counted across all boards in boardInfoList order, not board numbers;
     * parseCellStatus adds and removes entries.
     */
    private List<Integer> boardNumberList;

    public SerialPortServiceV6(OnSerialPortReceiveDataListener serialPortReceiveDataListener, String serialPortPath, int baudRate, List<BoardInfo> boardInfoList, boolean needCheckHardware) {
        super(serialPortReceiveDataListener, serialPortPath, baudRate, boardInfoList, needCheckHardware);
        boardNumberList = new ArrayList<>();
        setBoardCellCountCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            // Sends one set-cell-count request per listed board; with an empty list nothing is
            // sent, so this path never reaches checkHardware.
            setCellCount(boardInfo.getBoardNo(), boardInfo.getCellCount());
        }
    }

    @Override
    public boolean checkBoardExist(int boardNo) {
        return true;
    }

    @Override
    protected int getSerialPortDelayTime() {
        return 50;
    }

    @Override
    protected int getSerialPortTimeoutTime() {
        return 500;
    }

    @Override
    public List<Integer> getBoardNumberList() {
        // Returns the field itself, so callers share the list that parseCellStatus keeps changing.
        return boardNumberList;
    }

    @Override
    protected void checkBoard(int boardNo) {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.setBoardNo(boardNo);
        List<BoardInfo> boardInfoList = getBoardInfoList();
        // The lookup works only if BoardInfo equality matches a template that holds just the board
        // number; a board not in the list gets no request.
        if (boardInfoList.contains(boardInfo)) {
            boardInfo = boardInfoList.get(boardInfoList.indexOf(boardInfo));
            // Reads three registers per cell from address 0, so a 10-cell board reads 30
            // registers; the request is filed under cell 1.
            sendSerialPortData(boardNo, true, 1, 0, boardInfo.getCellCount() * 3, SerialPortCommand.COMMAND_CHECK_HARDWARE, "");
        }
    }

    // Frame: board, function code (3 read / 6 write), 16-bit address, 16-bit value, CRC
    private SerialPortRequestData sendSerialPortData(int boardNo, boolean isRead, int cellNo, int address, int dataLength, SerialPortCommand serialPortCommand, String messageId) {
        byte[] sendData = new byte[8];
        sendData[0] = (byte) boardNo;
        byte functionCode = isRead ? (byte) 3 : (byte) 6;
        sendData[1] = functionCode;
        byte[] addressByte = convertIntToByte(address, true);
        sendData[2] = addressByte[0];
        sendData[3] = addressByte[1];
        byte[] dataLengthByte = convertIntToByte(dataLength, true);
        sendData[4] = dataLengthByte[0];
        sendData[5] = dataLengthByte[1];
        byte[] crcByte = convertCrcToBytes(sendData, 6, false);
        sendData[6] = crcByte[0];
        sendData[7] = crcByte[1];
        return sendDataToSerialPort(sendData, boardNo, cellNo, serialPortCommand, messageId);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        // Reads the cell's 3 registers, so cell 4 reads from address 9.
        return sendSerialPortData(boardNo, true, cellNo, (cellNo - 1) * 3, 3, SerialPortCommand.COMMAND_READ_DOOR_STATUS, "");
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int startCellNo, int cellCount) {
        // Starts at the first register of startCellNo; start cell 3 with 4 cells gives address 6
        // and a length of 12 registers.
        return sendSerialPortData(boardNo, true, startCellNo, (startCellNo - 1) * 3, cellCount * 3, SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS, "");
    }

    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen) {
        // The address chooses on or off and the value is the cell number, so heating cell 2 on
        // writes 2 to address 8; light uses 1 and 6, disinfect 2 and 7, and indicator 3 and 4.
        SerialPortRequestData result = sendSerialPortData(boardNo, false, cellNo, isOpen ? 8 : 9, cellNo, SerialPortCommand.COMMAND_CONTROL_HEATING, "");
        result.setOpen(isOpen);
        return result;
    }

    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String UUID) {
        // The door always uses address 5 with the cell number as value, and the UUID becomes the
        // request's message id.
        return sendSerialPortData(boardNo, false, cellNo, 5, cellNo, SerialPortCommand.COMMAND_CONTROL_DOOR, UUID);
    }

    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData result = sendSerialPortData(boardNo, false, cellNo, isOpen ? 1 : 6, cellNo, SerialPortCommand.COMMAND_CONTROL_LIGHT, "");
        result.setOpen(isOpen);
        return result;
    }

    @Override
    public SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData result = sendSerialPortData(boardNo, false, cellNo, isOpen ? 2 : 7, cellNo, SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT, "");
        result.setOpen(isOpen);
        return result;
    }

    @Override
    public SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData result = sendSerialPortData(boardNo, false, cellNo, isOpen ? 3 : 4, cellNo, SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT, "");
        result.setOpen(isOpen);
        return result;
    }

    private int setBoardCellCountCount ;

    private void setCellCount(int boardNo, int cellCount) {
        sendSerialPortData(boardNo, false, cellCount, 10, cellCount, SerialPortCommand.COMMAND_SET_BOARD_CELL_COUNT, "");
    }

    @Override
    public void parseReceivedData(SerialPortRequestData serialPortRequestData) {
        // Success is set first, so commands the switch does not handle, such as light or door
        // writes, keep it true; parseCellStatus may set it back to false.
        serialPortRequestData.setSuccess(true);
        switch (serialPortRequestData.getCommand()) {
            case COMMAND_READ_DOOR_STATUS:
            case COMMAND_READ_ALL_DOOR_STATUS:
                parseCellStatus(serialPortRequestData, false);
                break;
            case COMMAND_CHECK_HARDWARE:
                parseCellStatus(serialPortRequestData, true);
                break;
            case COMMAND_SET_BOARD_CELL_COUNT:
                onSetBoardCellCountResult();
                break;
        }
    }

    private void onSetBoardCellCountResult() {
        setBoardCellCountCount++;
        // Because the test is >=, every increment from the board count onward calls checkHardware,
        // and a timeout counts the same as a reply.
        if (setBoardCellCountCount >= getBoardInfoList().size()) {
            checkHardware();
        }
    }

    @Override
    protected void onSetCellCountCommandTimeout() {
        onSetBoardCellCountResult();
    }

    private void parseCellStatus(SerialPortRequestData serialPortRequestData, boolean isCheckHardware) {
        if (serialPortRequestData.getReceiveDataLength() <= 5) {
            serialPortRequestData.setSuccess(false);
            return;
        }

        // Recomputes the CRC over every byte but the last two and compares it with those two
        // trailing bytes.
        byte[] crcBytes = convertCrcToBytes(serialPortRequestData.getReceiveData(), serialPortRequestData.getReceiveDataLength() - 2, false);
        byte[] receivedBytes = new byte[2];
        receivedBytes[0] = serialPortRequestData.getReceiveData()[serialPortRequestData.getReceiveDataLength() - 2];
        receivedBytes[1] = serialPortRequestData.getReceiveData()[serialPortRequestData.getReceiveDataLength() - 1];

        if (crcBytes[0] == receivedBytes[0] && crcBytes[1] == receivedBytes[1]) {

            // Byte 1 echoes the function code, and anything but 3 or 6 fails.
            if (serialPortRequestData.getReceiveData()[1] != 3 && serialPortRequestData.getReceiveData()[1] != 6) {
                serialPortRequestData.setSuccess(false);
                return;
            } else {
                serialPortRequestData.setSuccess(true);
            }

            // Payload sits between the 3-byte header and the 2-byte CRC
            int length = serialPortRequestData.getReceiveDataLength() - 5;
            byte[] payload = new byte[length];

            for (int i = 0; i < length; i++) {
                payload[i] = serialPortRequestData.getReceiveData()[i + 3];
            }

            List<Integer> cellNoList = new ArrayList<>();
            List<DoorStatus> doorStatusList = new ArrayList<>();

            try {
                // Each record is three two-byte registers: the first holds the presence value, the
                // second the door state (0 means opened, anything else closed), and the third is
                // not read. A 17-byte reply has 12 payload bytes, so records at 0 and 6 give two
                // cells.
                for (int i = 0; i < length; i = i + 6) {
                    int cellNo = calculateIntValue(payload, i, 2, false);
                    cellNoList.add(cellNo);

                    int doorStatus = calculateIntValue(payload, i + 2, 2, false);
                    doorStatusList.add(doorStatus == 0 ? DoorStatus.DOOR_STATUS_OPENED : DoorStatus.DOOR_STATUS_CLOSED);
                }
            } catch (Exception ex) {
                // If calculateIntValue throws, the error is logged and the method returns with
                // success still true, no door statuses stored and the cell list unchanged.
                Log.e(TAG, ex.toString());
                return;
            }

            // First cell number of this board across all boards
            int realCellNo = 1;
            // Sums the cell counts of boards listed before this one, so with board 1 of 10 cells,
            // a reply from board 2 starts at 11.
            for (BoardInfo boardInfo : getBoardInfoList()) {
                if (boardInfo.getBoardNo() == serialPortRequestData.getBoardNo()) {
                    break;
                } else {
                    realCellNo = realCellNo + boardInfo.getCellCount();
                }
            }

            int i = 0;
            // Record i maps to realCellNo + i, counted from the board's first cell whatever start
            // cell the request named; a nonzero presence value adds the number once.
            for (int cellNo : cellNoList) {
                if (cellNo == 0) {
                    // The Integer cast makes remove drop this value rather than the element at
                    // that index.
                    boardNumberList.remove((Integer) (realCellNo + i));
                } else {
                    if (!boardNumberList.contains(realCellNo + i)) {
                        boardNumberList.add(realCellNo + i);
                    }
                }
                i++;
            }

            DoorStatus[] doorStatuses = new DoorStatus[doorStatusList.size()];
            for (int j = 0; j < doorStatusList.size(); j++) {
                doorStatuses[j] = doorStatusList.get(j);
            }
            serialPortRequestData.setDoorStatusCount(doorStatuses.length);
            serialPortRequestData.setDoorStatusList(doorStatuses);
        } else {
            serialPortRequestData.setSuccess(false);
            return;
        }
    }

}
