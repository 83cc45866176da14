/*
 * Drives a single serial port so that only one request waits for a reply at any time. A new
 * request is sent at once when the port is idle. Otherwise read-status requests join readQueue and
 * all other requests join sendQueue. Sending starts a timeout. A matching reply or a timeout then
 * schedules checkNextCommand, which always drains sendQueue before readQueue and clears
 * isCommunicating when both are empty. isCommunicating and currentRequestData are shared by the
 * send path, the reply listener and the Handler callbacks, and they describe the request in
 * flight. The same cycle also probes each configured board in turn through the subclass's
 * checkBoard, records the boards that answer, reports the missing ones and repeats the probe after
 * getCheckBoardDuration. The class also provides CRC and byte-to-int helpers for subclasses that
 * build and parse frames.
 */
package com.ralnovo.standard.hardware.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.ErrorConstant;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.utils.LogUtils;
import com.ralnovo.standard.hardware.utils.SerialPortUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * 串口命令处理接口协议抽象类，串口命令的发送，接收，发出数据请求后在超时时间内是否收到返回数据，
 */
public abstract class SerialPortBaseService implements SerialPortService {

    private final String TAG = SerialPortBaseService.class.getName();
    /**
     * 串口请求超时标识
     */
    private final int SERIAL_PORT_TIMEOUT_MESSAGE = 1;
    /**
     * 串口超时时间
     */
    public final int SERIAL_PORT_TIMEOUT_TIME = 1000;
    /**
     * 串口相应间隔时间标志
     */
    private final int SERIAL_PORT_MESSAGE_DELAY_MESSAGE = 1;
    /**
     * 串口相应间隔时间
     */
    private final int SERIAL_PORT_MESSAGE_DELAY_TIME = 10;
    /**
     * 同一指令超时次数达到这个次数就不再发送了
     */
    private final int READ_COMMAND_TIMEOUT_COUNT = 3;
    /**
     * 发命令的队列，每次只能发一个，当上次的发送完毕或者超时
     */
    private List<SerialPortRequestData> sendQueue;
    /**
     * 读数据的队列，每次只能发一个，当上次的发送完毕或者超时
     */
    public static List<SerialPortRequestData> readQueue = new ArrayList<>();
    /**
     * 是否正在通讯
     */
    private boolean isCommunicating;
    /**
     * requestId
     */
    protected int requestId;
    /**
     * 超时的请求（连续3次超时的指令不再继续发送）
     */
    private List<SerialPortRequestData> timeOutCommandQueue;
    /**
     * 串口接口监听
     */
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener;
    /**
     * 当前请求
     */
    protected SerialPortRequestData currentRequestData;
    /**
     * When a frame matches, the listener cancels both timers, stores the frame and then sorts it.
     * A frame whose second byte is 0x09 becomes an error: ERROR_SERIAL_PORT_COMM_BREAK if its
     * sixth byte is 0x01, otherwise ERROR_SERIAL_PORT_OFFLINE. Any other frame goes to
     * parseReceivedData.
     */
    private SerialPortUtils.OnDataReceiveListener onDataReceiveListener = new SerialPortUtils.OnDataReceiveListener() {
        @Override
        public void onDataReceive(byte[] buffer, int size) {
            // A frame that no sent request awaits (none pending, already answered or timed out, or
            // from another board than the pending one) is dropped and changes nothing.
            if (!isCommunicating || currentRequestData == null || currentRequestData.getReceiveData() != null
                    || buffer[0] != currentRequestData.getSendData()[0]) {
                return;
            }
            // Cancelling the timeout stops the timeout handler from also counting this answered
            // request as timed out. It also stops that handler from moving to a second next
            // command.
            cancelSendDataTimeOutTimer();
            cancelCheckNextCommandTimer();
            if (currentRequestData != null) {
                // Once receiveData is not null, the guard above drops any further frames for this
                // same request.
                currentRequestData.setReceiveData(buffer);
                currentRequestData.setReceiveDataLength(size);
                if (currentRequestData.getReceiveData()[1] == (byte) 0x09) {
                    ErrorCode errorCode;
                    if (currentRequestData.getReceiveData()[5] == (byte) 0x01) {
                        errorCode = ErrorConstant.ERROR_SERIAL_PORT_COMM_BREAK;
                    } else {
                        errorCode = ErrorConstant.ERROR_SERIAL_PORT_OFFLINE;
                    }
                    onSerialPortReceiveDataListener.onSerialPortError(currentRequestData, errorCode);
                } else {
                    parseReceivedData(currentRequestData);
                    // A probe reply is never passed to the listener. The contains check keeps each
                    // board number in the online list only once, even when a board answers several
                    // probes.
                    if (currentRequestData.isCheckHardwareCommand()) {
                        if (!boardNumberList.contains(currentRequestData.getBoardNo()))
                            boardNumberList.add(currentRequestData.getBoardNo());
                    } else {
                        if (onSerialPortReceiveDataListener != null)
                            onSerialPortReceiveDataListener.onSerialPortReceiveData(currentRequestData);
                    }
                }
            }
            // The next command is scheduled after getSerialPortDelayTime().
            startCheckNextCommandTimer();
        }
    };
    /**
     * 两次发消息的时间间隔。
     */
    @SuppressLint("HandlerLeak")
    private Handler checkNextCommandHandler = new Handler() {
        // This runs after the short gap that follows a reply and starts the next queued command.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkNextCommand();
        }
    };
    /**
     * 串口超时
     */
    @SuppressLint("HandlerLeak")
    private Handler sendDataTimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.d(TAG, "串口请求超时，command = " + currentRequestData.getCommand() + ", boardNo = " + currentRequestData.getBoardNo() + ", cellNo = " + currentRequestData.getCellNo());
            // For ordinary commands, timeouts are tracked by frame content (Arrays.equals), not by
            // request id. The first timeout adds the request with count 0, and each later timeout
            // of equal bytes raises that count. After four timeouts the count is 3, and
            // sendNextDataToSerialPort then skips equal frames taken from the queues.
            if (!currentRequestData.isCheckHardwareCommand() && !currentRequestData.isSetCellCountCommand()) {
                boolean isHave = false;
                if (timeOutCommandQueue != null && timeOutCommandQueue.size() > 0) {
                    ListIterator<SerialPortRequestData> iterator = timeOutCommandQueue.listIterator();
                    while (iterator.hasNext()) {
                        SerialPortRequestData serialPortRequestData = iterator.next();
                        if (Arrays.equals(currentRequestData.getSendData(), serialPortRequestData.getSendData())) {
                            serialPortRequestData.addTimeOutCount();
                            isHave = true;
                        }
                    }
                    if (!isHave) {
                        // The loop has already moved the iterator to the end, so this add appends
                        // the request to the list.
                        iterator.add(currentRequestData);
                    }
                } else {
                    timeOutCommandQueue.add(currentRequestData);
                }
                if (onSerialPortReceiveDataListener != null) {
                    ErrorCode errorCode = ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT;
                    // The board and cell of the failed request are written into the error code
                    // before it is passed to the listener.
                    errorCode.setBoardNo(currentRequestData.getBoardNo());
                    errorCode.setCellNo(currentRequestData.getCellNo());
                    onSerialPortReceiveDataListener.onSerialPortError(currentRequestData, errorCode);
                }
            } else {
                if (currentRequestData.isSetCellCountCommand()) {
                    onSetCellCountCommandTimeout();
                } else {
                    // The Integer cast picks List.remove(Object), so the board number is removed
                    // by value and not used as an index.
                    boardNumberList.remove((Integer) currentRequestData.getBoardNo());
                }
            }
            // Every timeout moves on to the next command. For a probe, this also moves board
            // probing to the next board.
            checkNextCommand();
        }
    };
    private SerialPortUtils serialPortUtils;
    private List<BoardInfo> boardInfoList;
    private List<Integer> boardNumberList;
    private int currentBoardCheckIndex;

    /**
     * 5 × 60 × 1000 = 300000 ms, so the boards are probed again five minutes after a full probe
     * pass ends.
     */
    private final int CHECK_BOARD_DURATION = 5 * 60 * 1000;
    /**
     * 定期检测控制板通讯是否正常
     */
    private Handler checkBoardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkHardware();
        }
    };

    protected List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    /**
     * 是否需要在收到的数据长度达到最大长度的时候就上报
     *
     * @return 默认为false
     */
    protected boolean needReportWhenReceivedMaxLength() {
        return false;
    }

    @Override
    public boolean checkBoardExist(int boardNo) {
        // This is true only for boards that answered a probe and have not timed out since. The
        // list is empty until the first probe gets a reply.
        return boardNumberList.contains(boardNo);
    }

    /**
     * 检测板的间隔时间
     *
     * @return 单位为毫秒
     */
    protected int getCheckBoardDuration() {
        return CHECK_BOARD_DURATION;
    }

    /**
     * 是否需要上传没有链接的主板
     *
     * @return 默认为true
     */
    protected boolean needUploadBoardUnExist() {
        return true;
    }

    @Override
    public List<Integer> getBoardNumberList() {
        // This returns the live list that probing changes, not a copy.
        return boardNumberList;
    }

    /**
     * 串口上一次交互和下一次发命令之间的间隔时间
     *
     * @return 单位为毫秒
     */
    protected int getSerialPortDelayTime() {
        return SERIAL_PORT_MESSAGE_DELAY_TIME;
    }

    /**
     * 串口命令超时时间
     *
     * @return 单位为毫秒
     */
    protected int getSerialPortTimeoutTime() {
        return SERIAL_PORT_TIMEOUT_TIME;
    }

    /**
     * 停止串口服务
     */
    @Override
    public void stop() {
        // Stop closes the port and cancels all three timers. The queues, the timeout list and
        // isCommunicating keep their current values.
        serialPortUtils.closeSerialPort();
        cancelSendDataTimeOutTimer();
        cancelCheckBoardTimer();
        cancelCheckNextCommandTimer();
    }

    /**
     * 重新检测所有主板
     */
    @Override
    public void checkHardware() {
        // With no configured boards nothing is probed. Otherwise the index is reset and the first
        // board is probed. checkNextCommand then calls checkNextBoard for each later board.
        // Earlier entries in boardNumberList are not cleared, so they stay until a probe for that
        // board times out.
        if (boardInfoList.size() == 0) {
            return;
        }
        currentBoardCheckIndex = 0;
        checkBoard(boardInfoList.get(currentBoardCheckIndex).getBoardNo());
    }

    /**
     * 通过串口发送数据,先判断当前串口传输状态，可以发送则发送数据
     *
     * @param sendData             数据详细
     * @param boardNo              第几号主板
     * @param cellNo               第几号柜子
     * @param serialPortCommand    命令枚举
     * @param messageId            业务请求编号
     * @return SerialPortRequestData 串口请求相关数据bean
     */
    protected SerialPortRequestData sendDataToSerialPort(byte[] sendData, int boardNo, int cellNo, SerialPortCommand serialPortCommand, String messageId) {
        // The request takes the current requestId before the counter moves on, so the caller gets
        // the id under which a reply or error will be reported.
        SerialPortRequestData serialPortRequestData = new SerialPortRequestData(serialPortCommand);
        serialPortRequestData.setRequestId(requestId);
        serialPortRequestData.setMessageId(messageId);
        serialPortRequestData.setSendData(sendData);
        serialPortRequestData.setBoardNo(boardNo);
        serialPortRequestData.setCellNo(cellNo);
        if (!isCommunicating) {
            isCommunicating = true;
            currentRequestData = serialPortRequestData;
            serialPortUtils.sendSerialPort(sendData, serialPortCommand);
            startSendDataTimeOutTimer();
        } else {
            // Read-status requests wait in their own queue, so control commands queued later are
            // still sent before them.
            if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS
                    || serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                readQueue.add(serialPortRequestData);
            } else {
                sendQueue.add(serialPortRequestData);
            }
        }
        requestId++;
        // Ids run from 0 to 20000 inclusive. After 20000 the next request gets 0.
        if (requestId > 20000) {
            requestId = 0;
        }
        return serialPortRequestData;
    }

    @Override
    public SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen) {
        // This overload passes an empty message id to the four-argument version.
        return controlFrontDoor(boardNo, cellNo, isOpen, "");
    }

    /**
     * 计算发送内容的CRC并转为两位的byte
     *
     * @param sendData             发送命令内容
     * @param sendDataLen          发送命令长度
     * @param isSerialFirstInCrc   是否高位在前
     * @return 返回
     */
    protected byte[] convertCrcToBytes(byte[] sendData, int sendDataLen, boolean isSerialFirstInCrc) {
        // The CRC covers only the first sendDataLen bytes. The two-byte result is usually appended
        // to the frame by the caller.
        int crc = calculateCrc(sendData, sendDataLen);
        return convertIntToByte(crc, isSerialFirstInCrc);
    }

    /**
     * int转为两位的byte
     *
     * @param crc            crc
     * @param order          是否高位在前
     * @return 返回
     */
    protected byte[] convertIntToByte(int crc, boolean order) {
        byte[] crcData = new byte[2];
        int firstIndex = order ? 0 : 1;
        int secondIndex = order ? 1 : 0;

        // crc/256 is the high byte and crc%256 is the low byte. Subtracting 256 when a value is
        // above 127 gives the same bits as a plain byte cast. For example, 46111 (0xB41F) gives
        // 180 and 31, which are stored as -76 and 31. order=true yields [0xB4,0x1F] and false
        // yields [0x1F,0xB4]. The input is assumed to be at most 0xFFFF.
        crcData[firstIndex] = (crc / 256 > 127) ? (byte) (crc / 256 - 256) : (byte) (crc / 256);
        crcData[secondIndex] = (crc % 256 > 127) ? (byte) (crc % 256 - 256) : (byte) (crc % 256);
        return crcData;
    }

    /**
     * 计算发送指令的内容的CRC值
     *
     * @param sendData             发送命令内容
     * @param sendDataLen          发送命令长度
     * @return 返回
     */
    protected int calculateCrc(byte[] sendData, int sendDataLen) {
        // This uses the usual Modbus CRC-16 settings: the start value is 0xFFFF, each byte is
        // XORed into the low bits, and then there are 8 right shifts, XORing 0xA001 whenever the
        // bit shifted out was 1. A length of 0 returns 0xFFFF.
        int wcrc = 0XFFFF;
        int cur;
        int crc;
        for (int i = 0; i < sendDataLen; i++) {
            // Java bytes are signed, so adding 256 turns -128..-1 into 128..255 before the XOR.
            if (sendData[i] < 0) {
                cur = sendData[i] + 256;
            } else {
                cur = sendData[i];
            }
            crc = wcrc ^ cur;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) > 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
            wcrc = crc;
        }
        return wcrc;
    }

    /**
     * readQueue is static, and this constructor replaces it, so a new instance drops read requests
     * still queued by an earlier one. If opening the port throws UnknownError, the listener gets
     * ERROR_SERIAL_PORT_DESTROY with a null request, and a new error is thrown, so no instance is
     * returned.
     */
    public SerialPortBaseService(OnSerialPortReceiveDataListener onSerialPortReceiveDataListener, String serialPortPath, int baudRate, List<BoardInfo> boardInfoList, boolean checkBoard) {
        this.onSerialPortReceiveDataListener = onSerialPortReceiveDataListener;
        this.boardInfoList = boardInfoList;
        serialPortUtils = new SerialPortUtils();
        // Both needReportWhenReceivedMaxLength here and checkBoard at the end of the constructor
        // run before the subclass constructor body. Overrides therefore cannot rely on fields that
        // the subclass has not yet set.
        serialPortUtils.setNeedReportWhenReceivedMaxLength(needReportWhenReceivedMaxLength());
        // The receive listener is attached before the port is opened, so the first incoming frame
        // already reaches it.
        serialPortUtils.setOnDataReceiveListener(onDataReceiveListener);

        sendQueue = new ArrayList<>();
        readQueue = new ArrayList<>();
        timeOutCommandQueue = new ArrayList<>();
        try {
            serialPortUtils.openSerialPort(serialPortPath, baudRate);
        } catch (UnknownError e) {
            onSerialPortReceiveDataListener.onSerialPortError(null, ErrorConstant.ERROR_SERIAL_PORT_DESTROY);
            throw new UnknownError("串口打开失败");
        }
        boardNumberList = new ArrayList<>();
        if (checkBoard) {
            checkHardware();
        }
    }

    /**
     * 上个命令完成后间隔一段时间再发送下一个命令
     */
    private void startCheckNextCommandTimer() {
        // Cancelling first keeps at most one next-command message pending.
        cancelCheckNextCommandTimer();
        checkNextCommandHandler.sendEmptyMessageDelayed(SERIAL_PORT_MESSAGE_DELAY_MESSAGE, getSerialPortDelayTime());
    }

    private long commandControlDoorTime = 0;

    /**
     * 取消checkNextCommandTimer
     */
    private void cancelCheckNextCommandTimer() {
        checkNextCommandHandler.removeMessages(SERIAL_PORT_MESSAGE_DELAY_MESSAGE);
    }

    /**
     * 发送串口命令
     *
     * @param serialPortRequestData 串口请求相关数据bean
     */
    private void sendNextDataToSerialPort(SerialPortRequestData serialPortRequestData) {
        // The request becomes current and the port is marked busy even if the request is skipped
        // below. A skipped request gets no callback at all. Only requests taken from the queues
        // pass this check, and a request sent at once by sendDataToSerialPort never does.
        isCommunicating = true;
        currentRequestData = serialPortRequestData;
        boolean isSend = true;
        if (timeOutCommandQueue != null && timeOutCommandQueue.size() > 0) {
            for (SerialPortRequestData sData : timeOutCommandQueue) {
                if (Arrays.equals(serialPortRequestData.getSendData(), sData.getSendData())) {
                    if (sData.getTimeOutCount() >= READ_COMMAND_TIMEOUT_COUNT) {
                        isSend = false;
                    }
                }
            }
        }
        if (isSend) {
            serialPortUtils.sendSerialPort(serialPortRequestData.getSendData(), serialPortRequestData.getCommand());
            startSendDataTimeOutTimer();
        } else {
            //如果不发送的话就检测下一个
            checkNextCommand();
        }
    }

    /**
     * 间隔一段时间后重新检测一下所有主板
     */
    private void startCheckBoardTimer() {
        // This timer restarts the board probe. Cancelling first keeps the timer from being
        // scheduled twice.
        cancelCheckBoardTimer();
        checkBoardHandler.sendEmptyMessageDelayed(0, getCheckBoardDuration());
    }

    @Override
    public void clearTimeOutQueue() {
        // Clearing the list resets every timeout count, so frames that were blocked are sent again
        // the next time they are queued.
        if (timeOutCommandQueue != null) {
            timeOutCommandQueue.clear();
        }
    }

    /**
     * 检测并完成下一个命令
     */
    private void checkNextCommand() {
        // If the request that just finished was a probe, board probing moves on before anything
        // else is picked. Both queues are then served oldest first, through get(0) and remove(0).
        if (currentRequestData != null && currentRequestData.isCheckHardwareCommand()) {
            checkNextBoard();
        }
        if (sendQueue.size() > 0) {
            SerialPortRequestData serialPortRequestData = sendQueue.get(0);
            sendQueue.remove(0);
            sendNextDataToSerialPort(serialPortRequestData);
        } else if (readQueue.size() > 0) {
            SerialPortRequestData serialPortRequestData = readQueue.get(0);
            readQueue.remove(0);
            sendNextDataToSerialPort(serialPortRequestData);
        } else {
            // With nothing queued the port counts as idle, so the next sendDataToSerialPort sends
            // at once instead of queuing.
            isCommunicating = false;
        }
    }

    /**
     * 检测下一块控制板，全部检测完后上报不在线的控制板
     */
    private void checkNextBoard() {
        // The index runs past the last configured board only after every board has been probed
        // once. For example, if boards 1, 2 and 3 are configured and only 1 and 3 answered, the
        // sizes 2 and 3 differ. Board 2 is then reported with ERROR_SERIAL_PORT_INIT and a made-up
        // probe request for cell 1, and afterwards onBoardChecked receives the list [1, 3].
        currentBoardCheckIndex++;
        if (currentBoardCheckIndex >= boardInfoList.size()) {
            if (boardNumberList.size() != (boardInfoList.size())) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < boardInfoList.size(); i++) {
                    if (!checkBoardExist(boardInfoList.get(i).getBoardNo())) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(",");
                        }
                        stringBuilder.append(boardInfoList.get(i).getBoardNo());
                        stringBuilder.append("号");
                        stringBuilder.append("控制板");
                        if (onSerialPortReceiveDataListener != null) {
                            ErrorCode errorCode = ErrorConstant.ERROR_SERIAL_PORT_INIT;
                            errorCode.setBoardNo(boardInfoList.get(i).getBoardNo());
                            SerialPortRequestData boardRequestData = new SerialPortRequestData(SerialPortCommand.COMMAND_CHECK_HARDWARE);
                            boardRequestData.setBoardNo(boardInfoList.get(i).getBoardNo());
                            boardRequestData.setCellNo(1);
                            onSerialPortReceiveDataListener.onSerialPortError(boardRequestData, errorCode);
                        }
                    }
                }
                stringBuilder.append("不在线");
            }
            // The next full probe is scheduled only here, so a probe pass that never ends
            // schedules no new pass.
            startCheckBoardTimer();
            if (onSerialPortReceiveDataListener != null) {
                onSerialPortReceiveDataListener.onBoardChecked(boardNumberList);
            }
        } else {
            checkBoard(boardInfoList.get(currentBoardCheckIndex).getBoardNo());
        }
    }

    /**
     * 开始通讯超时定时器,超时时间内还没有收到回复，会收到回调onSerialPortError
     */
    private void startSendDataTimeOutTimer() {
        cancelSendDataTimeOutTimer();
        // Timeouts use message code 0 on their own Handler, so they cannot clash with the
        // next-command or board-probe messages.
        sendDataTimeOutHandler.sendEmptyMessageDelayed(0, getSerialPortTimeoutTime());
    }

    /**
     * 取消sendDataTimeOutHandler
     */
    private void cancelSendDataTimeOutTimer() {
        sendDataTimeOutHandler.removeMessages(0);
    }

    /**
     * 取消checkBoardTimer
     */
    private void cancelCheckBoardTimer() {
        checkBoardHandler.removeMessages(0);
    }

    /**
     * 获取串口数据计算int内容
     *
     * @param receiveData 收到串口内容
     * @param offset      偏移内容
     * @param intLen      int长度
     * @param order       是否倒序读取
     * @return 返回
     */
    protected int calculateIntValue(byte[] receiveData, int offset, int intLen, boolean order) {
        // This reads intLen bytes from offset as an unsigned number with the high byte first. With
        // order=true it reads them in reverse, so the low byte comes first. For example, bytes
        // 0x01,0x02 give 258 with order=false and 513 with order=true. A 4-byte value whose top
        // byte is 0x80 or more overflows to a negative int.
        byte[] intData = new byte[intLen];
        if (order) {
            for (int i = 0; i < intLen; i++) {
                intData[i] = receiveData[offset + intLen - i - 1];
            }
        } else {
            for (int i = 0; i < intLen; i++) {
                intData[i] = receiveData[i + offset];
            }
        }
        int cur;
        int value = 0;
        for (int i = 0; i < intLen; i++) {
            if (intData[i] < 0) {
                cur = intData[i] + 256;
            } else {
                cur = intData[i];
            }
            value = value * 256 + cur;
        }
        return value;
    }

    /**
     * 检测指定控制板
     *
     * @param boardNo 控制板编号
     */
    protected abstract void checkBoard(int boardNo);

    /**
     * 设置柜子数量命令超时时的回调
     */
    protected void onSetCellCountCommandTimeout() {
    }
}
