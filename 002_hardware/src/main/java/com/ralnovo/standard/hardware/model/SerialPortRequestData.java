/*
 * Holds the state of one serial-port request from the time it is built until its reply or timeout
 * is handled. It carries the outgoing frame, the raw reply and its length, the command, the board
 * and cell numbers, and result fields such as success, open state and error text. The service
 * fills the identity fields when it sends the request. The reply fields stay null or zero until a
 * reply is stored. Equality uses only the request id, and a separate counter records how often a
 * frame with these bytes has timed out.
 */
package com.ralnovo.standard.hardware.model;

public class SerialPortRequestData {
    /**
     * 本次请求id
     */
    private int requestId;
    /**
     * 发往串口数据
     */
    private byte[] sendData;
    /**
     * 收到数据
     */
    private byte[] receiveData;
    /**
     * 收到数据长度
     */
    private int receiveDataLength;
    /**
     * 该请求对应的命令
     */
    private SerialPortCommand command;
    /**
     * 柜门状态列表
     */
    private DoorStatus[] doorStatusList;
    /**
     * 实际柜门数量
     */
    private int doorStatusCount;
    /**
     * 该请求对应的控制板
     */
    private int boardNo;
    /**
     * 该请求对应的柜子编号
     */
    private int cellNo;
    /**
     * 是否是本地的读取请求
     */
    private boolean localRead;
    /**
     * 服务端的请求id
     */
    private String serverRequestId;
    /**
     * 业务请求编号
     */
    private String messageId;
    /**
     * 当前柜锁 是否打开 true 打开 false 关闭
     */
    private boolean isOpen;
    /**
     * 该设备控制是否成功
     */
    private boolean success;
    /**
     * 错误信息
     */
    private String errorMessage;
    /**
     * 查询的起始编号
     */
    private int cellNoStartIndex;
    /**
     * 查询的长度
     */
    private int cellNoLength;

    /**
     * Counts how often this request's frame has timed out. It starts at 0 and grows only through
     * addTimeOutCount or the setter. The service keeps one entry per distinct frame in its timeout
     * list, and once an entry reaches 3 it stops sending queued requests whose bytes are equal.
     */
    private int timeOutCount;

    /**
     * The door status array always starts with 24 null slots, whatever the board reports.
     * doorStatusCount stays 0 until a parser sets it, and it tells how many leading slots are
     * real.
     */
    public SerialPortRequestData(SerialPortCommand serialPortCommand) {
        this.command = serialPortCommand;
        doorStatusList = new DoorStatus[24];
    }


    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public byte[] getSendData() {
        return sendData;
    }

    public void setSendData(byte[] sendData) {
        this.sendData = sendData;
    }

    public byte[] getReceiveData() {
        return receiveData;
    }

    public void setReceiveData(byte[] receiveData) {
        this.receiveData = receiveData;
    }

    public void setReceiveDataLength(int receiveDataLength) {
        this.receiveDataLength = receiveDataLength;
    }

    public int getReceiveDataLength() {
        return receiveDataLength;
    }

    public SerialPortCommand getCommand() {
        return command;
    }

    public void setCommand(SerialPortCommand command) {
        this.command = command;
    }

    public DoorStatus[] getDoorStatusList() {
        return doorStatusList;
    }

    public void setDoorStatusList(DoorStatus[] doorStatusList) {
        this.doorStatusList = doorStatusList;
    }

    public void setDoorStatusCount(int doorStatusCount) {
        this.doorStatusCount = doorStatusCount;
    }

    public int getDoorStatusCount() {
        return doorStatusCount;
    }


    public int getBoardNo() {
        return this.boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    /**
     * The service routes requests with this test. A probe reply adds the board to the online list
     * instead of going to the listener, and a probe timeout removes the board again.
     */
    public boolean isCheckHardwareCommand() {
        return getCommand() == SerialPortCommand.COMMAND_CHECK_HARDWARE;
    }

    /**
     * When a cell-count request times out, the service calls the onSetCellCountCommandTimeout
     * hook. The request is not counted in the timeout list and no timeout error is reported.
     */
    public boolean isSetCellCountCommand() {
        return getCommand() == SerialPortCommand.COMMAND_SET_BOARD_CELL_COUNT;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public boolean isLocalRead() {
        return localRead;
    }

    public void setLocalRead(boolean localRead) {
        this.localRead = localRead;
    }

    public String getServerRequestId() {
        return serverRequestId;
    }

    public void setServerRequestId(String serverRequestId) {
        this.serverRequestId = serverRequestId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setCellNoStartIndex(int cellNoStartIndex) {
        this.cellNoStartIndex = cellNoStartIndex;
    }

    public int getCellNoStartIndex() {
        return cellNoStartIndex;
    }

    public void setCellNoLength(int cellNoLength) {
        this.cellNoLength = cellNoLength;
    }

    public int getCellNoLength() {
        return cellNoLength;
    }

    /**
     * Two requests are equal when their request ids match, even if their frames, commands or
     * boards differ. The service wraps the id from 20000 back to 0, so an old request and a new
     * one can end up equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SerialPortRequestData))
            return false;
        SerialPortRequestData serialPortRequestData = (SerialPortRequestData) obj;
        return serialPortRequestData.getRequestId() == getRequestId();
    }

    public int getTimeOutCount() {
        return timeOutCount;
    }

    public void setTimeOutCount(int timeOutCount) {
        this.timeOutCount = timeOutCount;
    }

    /**
     * This is called only on the entry kept in the service's timeout list. That entry stands for
     * every request with the same frame bytes, so all of them share this count.
     */
    public void addTimeOutCount() {
        this.timeOutCount++;
    }
}
