/*
 * Builds 8-byte request frames and passes each one to the base service's sendDataToSerialPort.
 * Each frame holds the board number, function code 3 to read or 6 to write, a one-byte register, a
 * one-byte value and a CRC over the first six bytes. Each method works through one register: 0
 * checks the board, 1 covers door status, light and the exception check, 2 the disinfect light, 3
 * the indicator, 4 heating and 5 the door. A reply is accepted on its buffer length alone, and its
 * command is copied from the base's currentRequestData.
 */
package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

public class SerialPortServiceV3 extends SerialPortBaseService {
    /**
     * Both delays are 5, so getSerialPortDelayTime returns 5 for every command; the door and
     * normal split matters only if one of the values changes.
     */
    private final int DOOR_COMMAND_DELAY = 5;
    private final int NORMAL_COMMAND_DELAY = 5;

    public SerialPortServiceV3(OnSerialPortReceiveDataListener serialPortReceiveDataListener, String serialPortPath, int baudRate, List<BoardInfo> boardInfoList, boolean needCheckHardware) {
        super(serialPortReceiveDataListener, serialPortPath, baudRate, boardInfoList, needCheckHardware);
    }

    @Override
    protected boolean needReportWhenReceivedMaxLength() {
        return true;
    }

    @Override
    protected int getSerialPortDelayTime() {
        // currentRequestData is inherited state, and when it is null the normal delay applies.
        return null == currentRequestData || currentRequestData.getCommand() != SerialPortCommand.COMMAND_CONTROL_DOOR ? NORMAL_COMMAND_DELAY : DOOR_COMMAND_DELAY;
    }

    // Frame: board, function code (3 read / 6 write), register, value, CRC
    protected SerialPortRequestData sendDataToSerialPort(int boardNo, boolean isRead, byte serialPortDataAddress, byte serialPortDataLength, SerialPortCommand command) {
        // Bytes 2 and 4 stay zero, so register and value must each fit in one byte; checkBoard on
        // board 2 gives 02 03 00 00 00 01 followed by the two CRC bytes.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) boardNo;
        byte functionCode = isRead ? (byte) 3 : (byte) 6;
        sendData[1] = functionCode;
        sendData[2] = 0;
        sendData[3] = serialPortDataAddress;
        sendData[4] = 0;
        sendData[5] = serialPortDataLength;
        byte[] crcBytes = convertCrcToBytes(sendData, 6, false);
        sendData[6] = crcBytes[0];
        sendData[7] = crcBytes[1];
        // Every request is filed under cell 1 with no message id, whatever cell the caller named;
        // the door command then sets its message id.
        return sendDataToSerialPort(sendData, boardNo, 1, command, "");
    }

    @Override
    protected void checkBoard(int boardNo) {
        // Reads one register from register 0 to probe the board.
        sendDataToSerialPort(boardNo, true, (byte) 0, (byte) 1, SerialPortCommand.COMMAND_CHECK_HARDWARE);
    }

    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        return sendDataToSerialPort(boardNo, true, (byte) 1, (byte) 1, SerialPortCommand.COMMAND_READ_DOOR_STATUS);
    }

    @Override
    public SerialPortRequestData readAllDoorStatus(int boardNo, int startCellNo, int cellCount) {
        return null;
    }

    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String messageId) {
        // Writes 1 to register 5 to open and 0 to close.
        SerialPortRequestData result = sendDataToSerialPort(boardNo, false, (byte) 5, (byte) (isOpen ? 1 : 0), SerialPortCommand.COMMAND_CONTROL_DOOR);
        result.setMessageId(messageId);
        return result;
    }

    @Override
    public SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData result = sendDataToSerialPort(boardNo, false, (byte) 1, (byte) (isOpen ? 1 : 0), SerialPortCommand.COMMAND_CONTROL_LIGHT);
        result.setOpen(isOpen);
        return result;
    }

    public SerialPortRequestData checkException(int boardNo, int cellNo, boolean isOpen) {
        // Sends the same register 1 frame as controlLight but files the request under a separate
        // open or close exception-check command.
        SerialPortRequestData result = sendDataToSerialPort(boardNo, false, (byte) 1, (byte) (isOpen ? 1 : 0), isOpen ? SerialPortCommand.COMMAND_CHECK_EXCEPTION_OPEN : SerialPortCommand.COMMAND_CHECK_EXCEPTION_CLOSE);
        result.setOpen(isOpen);
        return result;
    }

    @Override
    public SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean isOpen) {
        return sendDataToSerialPort(boardNo, false, (byte) 3, (byte) (isOpen ? 1 : 0), SerialPortCommand.COMMAND_CONTROL_INDICATOR_LIGHT);
    }

    @Override
    public SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean isOpen) {
        SerialPortRequestData result = sendDataToSerialPort(boardNo, false, (byte) 2, (byte) (isOpen ? 1 : 0), SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT);
        result.setOpen(isOpen);
        return result;
    }

    @Override
    public void parseReceivedData(SerialPortRequestData serialPortRequestData) {
        // Only the raw buffer's length is checked, and it must be at least 7 bytes; a null request
        // or a shorter reply leaves success unset.
        if (null == serialPortRequestData || serialPortRequestData.getReceiveData().length < 7) {
            return;
        }
        serialPortRequestData.setSuccess(true);
        // The command comes from currentRequestData, so this must run while the request that
        // produced the reply is still current.
        serialPortRequestData.setCommand(currentRequestData.getCommand());
    }


    @Override
    public SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen) {
        return sendDataToSerialPort(boardNo, false, (byte) 4, (byte) (isOpen ? 1 : 0), SerialPortCommand.COMMAND_CONTROL_HEATING);
    }
}
