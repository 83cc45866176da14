/*
 * Keeps the V3 frame layout and registers but always turns hardware checking on and treats every
 * board as present. It reads two registers for door status and drives the door register with 2 to
 * open, 1 to close and 0 to stop.
 */
package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

public class SerialPortServiceV5 extends SerialPortServiceV3 {

    public SerialPortServiceV5(OnSerialPortReceiveDataListener serialPortReceiveDataListener, String serialPortPath, int baudRate, List<BoardInfo> boardInfoList) {
        super(serialPortReceiveDataListener, serialPortPath, baudRate, boardInfoList,true);
    }

    @Override
    public boolean checkBoardExist(int boardNo) {
        return true;
    }


    @Override
    public SerialPortRequestData readDoorStatus(int boardNo, int cellNo) {
        return sendDataToSerialPort(boardNo, true, (byte) 1, (byte) 2, SerialPortCommand.COMMAND_READ_DOOR_STATUS);
    }

    /**
     * This three-argument overload sets no message id, while the inherited four-argument
     * controlFrontDoor still writes 1 or 0.
     */
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen) {
        return sendDataToSerialPort(boardNo, false, (byte) 5, (byte) (isOpen ? 2 : 1), SerialPortCommand.COMMAND_CONTROL_DOOR);
    }

    public void stopTurnOverDoor(int boardNo, int cellNo) {
        sendDataToSerialPort(boardNo, false, (byte) 5, (byte) 0, SerialPortCommand.COMMAND_CONTROL_DOOR);
    }
}
