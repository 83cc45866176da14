/*
 * Drives a serial-port cabinet controller through one process-wide instance, turning global
 * 1-based cell numbers into (board number, cell on board) pairs by walking the board list in order
 * and summing each board's cell count. start picks a SerialPortService implementation from the
 * version, builds one CellStatus per cell and schedules a door-status poll that repeats every 1000
 * ms until stop. Replies and errors come back through the OnSerialPortReceiveDataListener built in
 * the constructor. That listener updates the shared cellStatuses array and forwards door-closed
 * events, command results, errors and recoveries to the OnHardwareEventListener. Door commands add
 * entries to openDoorTimeQueue so that door readings arriving within 800 ms of a command are
 * ignored. Expected order is getInstance, setOnHardwareEventListener, one start overload, then
 * commands; most command methods return an empty string or -1 until started.
 */
package com.ralnovo.standard.hardware;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovo.standard.hardware.model.BoardCellNo;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.CellStatus;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.HardwareErrorConstant;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.model.SerialPortServiceVersion;
import com.ralnovo.standard.hardware.service.OnSerialPortReceiveDataListener;
import com.ralnovo.standard.hardware.service.SerialPortBaseService;
import com.ralnovo.standard.hardware.service.SerialPortService;
import com.ralnovo.standard.hardware.service.SerialPortServiceV3;
import com.ralnovo.standard.hardware.service.SerialPortServiceV5;
import com.ralnovo.standard.hardware.service.SerialPortServiceV6;
import com.ralnovo.standard.hardware.utils.SerialPortUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * 硬件控制服务
 */
public class HardwareControlService {

    /**
     * Log tag is the fully qualified class name, shared by all log calls here except the
     * "openDoor" tag in controlDoor.
     */
    private final String TAG = HardwareControlService.class.getName();

    //类单例
    private static HardwareControlService instance;

    //串口服务
    private SerialPortService serialPortService;
    //版本号
    private SerialPortServiceVersion serialPortServiceVersion;

    //读取单个Board状态的间隔时间 单位毫秒
    private static final int READ_BOARD_STATUS_DELAY_INTERVAL = 1000;

    //读取格子状体的延迟
    private Handler readCellStatusHandler;

    //门状态
    private DoorStatus doorStatus;

    //电池仓位
    private CellStatus[] cellStatuses;

    //板子信息Id
    private List<BoardInfo> boardInfoList;

    //开门记录队列，用于开门后的冷却时间
    private CopyOnWriteArrayList<BoardCellNo> openDoorTimeQueue = new CopyOnWriteArrayList<>();

    //格子总数
    private int cellCount;

    //硬件事件监听器
    private OnHardwareEventListener onHardwareEventListener;

    //一键开关门时每个门之间的间隔时间
    private static final int TEST_CLOSE_DOOR_DELAY_TIME = 1000;

    /**
     * Static map of outstanding hardware errors keyed "boardNo-cellNo-command"; checkException
     * adds entries and checkExceptionRecover removes them once the same command on the same cell
     * succeeds.
     */
    private static Map<String, HardwareErrorCode> exceptionMap;
    //一键开关门的 handler
    private Handler doorHandler;

    //是否正在一键开关门中
    private boolean isControlAllDoor;
    //正在开关门的格子数
    private int currentDoorIndex;
    //正在进行的开门操作还是关门操作
    private boolean isOpenDoor;

    //启动
    private boolean started;

    //串口信息监听
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener;

    //获取单例
    public static HardwareControlService getInstance() {
        // Lazily creates the instance on first call. The constructor creates no-argument Handlers,
        // which bind to the calling thread's Looper, so the first call must come from a thread
        // that has one.
        if (instance == null) {
            instance = new HardwareControlService();
        }
        return instance;
    }

    /**
     * 获取板子信息列表
     *
     * @return 板子信息列表
     */
    public List<BoardInfo> getBoardInfoList() {
        // Returns the same list object that was passed to start, not a copy; null until the first
        // start.
        return boardInfoList;
    }

    //获取串口
    @NotNull
    public static List<String> getSupportSerialPort() {
        // Keeps only device paths beginning with "/dev/ttyS", so for example "/dev/ttyUSB0" is
        // dropped; returns an empty list if none match.
        String[] allSerialPorts = SerialPortUtils.getAllDevices();
        List<String> serialPortList = new ArrayList<>();
        for (String serialPort : allSerialPorts) {
            if (serialPort.startsWith("/dev/ttyS")) {
                serialPortList.add(serialPort);
            }
        }
        return serialPortList;
    }

    /**
     * 启动服务 默认版本3
     *
     * @param serialPort 串口 串口名称，可通过getSupportSerialPort获取
     * @param cellCount  格子数量 每个主板控制一个格子，从1开始
     */
    public void start(String serialPort, int cellCount) {
        // Models each cell as its own board: boards numbered 1..cellCount, each holding one cell,
        // so cell n maps to board n, cell 1. The private start maps VERSION_1 to
        // SerialPortServiceV3, and its error code is discarded here.
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int i = 0; i < cellCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        start(serialPort, SerialPortServiceVersion.VERSION_1, boardInfoList);
    }

    /**
     * 启动服务 默认版本3
     *
     * @param serialPort 串口 串口名称，可通过getSupportSerialPort获取
     * @param cellCount  格子数量 每个主板控制一个格子，从1开始
     */
    public void startTurnOver(String serialPort, int cellCount) {
        // Builds the same one-cell-per-board list but passes VERSION_3, which the private start
        // maps to SerialPortServiceV5; the returned error code is discarded.
        List<BoardInfo> boardInfoList = new ArrayList<>();
        for (int i = 0; i < cellCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        start(serialPort, SerialPortServiceVersion.VERSION_3, boardInfoList);
    }

    /**
     * 启动服务，版本6
     *
     * @param serialPort    串口 串口名称，可通过getSupportSerialPort获取
     * @param boardInfoList 板子信息列表 每个板子控制多个格子，从1开始
     * @return 错误码
     */
    public HardwareErrorCode start(String serialPort, List<BoardInfo> boardInfoList) {
        // VERSION_2 selects SerialPortServiceV6 and the batched door-read path in readCellStatus;
        // boards may hold several cells each.
        return start(serialPort, SerialPortServiceVersion.VERSION_2, boardInfoList);
    }

    //计算电池格子数量
    private void calculateCellCount() {
        // Reset before summing so that a start after stop does not add to the old total; for
        // example boards with 12 and 8 cells give 20.
        cellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            cellCount += boardInfo.getCellCount();
        }
    }

    /**
     * 启动服务
     *
     * @param serialPort           串口 串口名称，可通过getSupportSerialPort获取
     * @param serialPortVersion    版本号 串口版本号，可从枚举SerialPortServiceVersion中获取
     * @param serialPortBoardInfos 板子信息列表 每个板子控制多个格子，从1开始
     * @return 错误码
     */
    private HardwareErrorCode start(String serialPort, SerialPortServiceVersion serialPortVersion, List<BoardInfo> serialPortBoardInfos) {
        // A second start is refused without changing state until stop clears started.
        if (started) {
            return HardwareErrorConstant.ERROR_SERVICE_STARTED;
        }
        // Keeps the caller's list by reference, so later changes to it shift every cell-number
        // conversion.
        boardInfoList = serialPortBoardInfos;
        calculateCellCount();
        //保存电池仓信息
        cellStatuses = new CellStatus[cellCount];
        // Index i always holds cell number i + 1; readCellStatus, testDoor and the controlAll
        // methods depend on this when they read getCellNo from the array.
        for (int i = 0; i < cellCount; i++) {
            CellStatus cellStatus = new CellStatus();
            cellStatus.setCellNo(i + 1);
            cellStatuses[i] = cellStatus;
        }
        //串口服务
        if (serialPortVersion == SerialPortServiceVersion.VERSION_1) {
            // All three service variants share the constructor-built listener and a 115200 baud
            // rate.
            serialPortService = new SerialPortServiceV3(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList, true);
        } else if (serialPortVersion == SerialPortServiceVersion.VERSION_2) {
            serialPortService = new SerialPortServiceV6(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList, true);
        } else if (serialPortVersion == SerialPortServiceVersion.VERSION_3) {
            serialPortService = new SerialPortServiceV5(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList);
        } else {
            // The board list and status array are already replaced when this error is
            // returned, but started stays false.
            return HardwareErrorConstant.ERROR_HARDWARE_VERSION;
        }
        // Set only once the service exists: the poll reads the service for a known version.
        serialPortServiceVersion = serialPortVersion;
        // started is set before the poll is rescheduled, so command methods accept calls as soon
        // as this returns.
        started = true;
        // Replaces the poll chain the constructor queued with a fresh one whose first tick comes
        // 500 ms from now.
        startReadCellStatus();
        return HardwareErrorConstant.ERROR_SUCCESS;
    }

    /**
     * 计算控制板中cell的索引
     *
     * @param boardInfoList 板子信息列表
     * @param boardNo       板子id
     * @param cellNo        cell的编号从1开始
     * @return 计算控制板中cell的索引，从0开始，如果在板子列表中找不到对应的编号，返回-1
     */
    private int calculateCellIndexInBoardList(List<BoardInfo> boardInfoList, int boardNo, int cellNo) {
        // Adds up the cell counts of boards listed before the matching board, then adds the
        // 0-based cell offset. With boards [1:12, 2:8], board 2 cell 3 gives 12 + 3 - 1 = 14.
        // cellNo is not checked against the board's own count, so callers bound-check the result
        // against cellCount.
        int cellIndex = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            if (boardInfo.getBoardNo() == boardNo) {
                cellIndex += cellNo;
                cellIndex -= 1;
                return cellIndex;
            } else {
                cellIndex += boardInfo.getCellCount();
            }
        }
        // Reached only when no listed board has this number.
        return -1;
    }

    //计算电池仓位索引带入参数
    private int calculateCellIndex(int boardNo, int cellNo) {
        // A board that is not in the list gives -1, which callers reject.
        return calculateCellIndexInBoardList(boardInfoList, boardNo, cellNo);
    }

    /**
     * 获取开门成功的数据
     *
     * @param cellNo 电池格子号，从1开始
     * @return 对应格子的开门记录，没有时返回null
     */
    private BoardCellNo getOpenDoorSuccessData(int cellNo) {
        // Returns the first queued record whose pair converts to the given global cell number, or
        // null when none matches.
        BoardCellNo boardCellNoRes = null;
        // The lock covers only this search; the remove calls in the listener do not take it. The
        // CopyOnWriteArrayList iterator works on a snapshot, so concurrent adds do not disturb it.
        synchronized (openDoorTimeQueue) {
            ListIterator<BoardCellNo> iterator = openDoorTimeQueue.listIterator();
            while (iterator.hasNext()) {
                //临时变量，用来保存当前迭代到的集合元素
                BoardCellNo boardCellNo = iterator.next();
                // Converts the stored board pair back to a 0-based index, and the next line makes
                // it 1-based to match the argument.
                int cellNum = calculateCellIndex(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
                cellNum += 1;
                if (cellNum == cellNo) {
                    boardCellNoRes = boardCellNo;
                    break;
                }
            }
            return boardCellNoRes;
        }
    }

    private HardwareControlService() {
        // The map is static, so it is created once and kept for the process.
        if (exceptionMap == null) {
            exceptionMap = new ConcurrentHashMap<>();
        }
        onSerialPortReceiveDataListener = new OnSerialPortReceiveDataListener() {
            @Override
            public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
                // Single-cell reads and batched reads both land here; everything else goes to the
                // command-result branch.
                if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS || serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                    // A count of one is treated as a single reply and located with getCellNo.
                    // Larger counts are located from the cellNoStartIndex that readCellStatus set
                    // on the request.
                    if (serialPortRequestData.getDoorStatusCount() == 1) {
                        //读单个
                        doorStatus = serialPortRequestData.getDoorStatusList()[0];
                        int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo());
                        // Replies from a board not in the list (index -1) or beyond the array are
                        // dropped without touching any state.
                        if (cellIndex < 0 || cellIndex >= cellCount) {
                            return;
                        }
                        int oldDoorStatus = cellStatuses[cellIndex].getDoorStatus();
                        // Stored door status is 1 for open and 0 for every other reported status.
                        int newDoorStatus = doorStatus == DoorStatus.DOOR_STATUS_OPENED ? 1 : 0;
                        //查看开门冷却时间
                        BoardCellNo boardCellNo = getOpenDoorSuccessData(cellIndex + 1);
                        if (boardCellNo != null) {
                            // A reading within 800 ms of a door command is discarded without
                            // updating the stored status. The first reading after that window
                            // removes the record, so later readings are processed normally.
                            if (System.currentTimeMillis() - boardCellNo.getOpenTime() < 800L) {
                                return;
                            } else {
                                openDoorTimeQueue.remove(boardCellNo);
                            }
                        }

                        // Only a change from 1 to 0 fires feedbackDoorClosed. For example, stored
                        // 1 and reading 0 fires it for cellIndex + 1, while stored 0 and reading 0
                        // fires nothing.
                        if (oldDoorStatus != newDoorStatus) {
                            //如果上次是开门，本次是关门，向指令执行者返回门关闭的信息
                            if (newDoorStatus == 0) {
                                if (onHardwareEventListener != null) {
                                    onHardwareEventListener.feedbackDoorClosed(cellIndex + 1);
                                }
                            }
                        }
                        // Runs for every reading that gets past the cooldown, whether or not the
                        // status changed.
                        cellStatuses[cellIndex].setDoorStatus(newDoorStatus);
                    } else {
                        // Entry i belongs to cell cellNoStartIndex + i on the reply's board; with
                        // a start of 4, entry 2 is cell 6.
                        for (int i = 0; i < serialPortRequestData.getDoorStatusCount(); i++) {
                            int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNoStartIndex() + i);
                            if (cellIndex >= 0 && cellIndex < cellCount) {
                                int oldDoorStatus = cellStatuses[cellIndex].getDoorStatus();
                                doorStatus = serialPortRequestData.getDoorStatusList()[i];
                                int newDoorStatus = doorStatus == DoorStatus.DOOR_STATUS_OPENED ? 1 : 0;
                                //查看开门冷却时间
                                BoardCellNo boardCellNo = getOpenDoorSuccessData(cellIndex + 1);
                                if (boardCellNo != null) {
                                    if (System.currentTimeMillis() - boardCellNo.getOpenTime() < 800L) {
                                        // continue skips only the cell still in cooldown; the
                                        // other cells in the batch are still handled.
                                        continue;
                                    } else {
                                        openDoorTimeQueue.remove(boardCellNo);
                                    }
                                }
                                if (oldDoorStatus != newDoorStatus) {
                                    //如果上次是开门，本次是关门，向指令执行者返回门关闭的信息
                                    if (newDoorStatus == 0) {
                                        if (onHardwareEventListener != null) {
                                            onHardwareEventListener.feedbackDoorClosed(cellIndex + 1);
                                        }
                                    }
                                }
                                cellStatuses[cellIndex].setDoorStatus(newDoorStatus);
                            } else {
                                // Logged and skipped when the board is unknown or the computed
                                // index exceeds cellCount.
                                Log.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，" +
                                        "cellIndex = " + cellIndex);
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "ec= " + serialPortRequestData.getCommand() + ",cellNo:" + serialPortRequestData.getCellNo() + ", success = " + serialPortRequestData.isSuccess());
                    if (onHardwareEventListener != null) {
                        // With no listener set, command replies are logged above and nothing else
                        // happens; commands other than these four are ignored.
                        switch (serialPortRequestData.getCommand()) {
                            case COMMAND_CONTROL_HEATING:
                            case COMMAND_CONTROL_LIGHT:
                            case COMMAND_CONTROL_DISINFECT_LIGHT:
                            case COMMAND_CONTROL_DOOR:
                                int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo());
                                if (cellIndex >= 0 && cellIndex < cellCount) {
                                    // Only a door command opens the door.
                                    if (serialPortRequestData.isSuccess() && serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                                        // The stored status goes back to 0 only through a later
                                        // door read.
                                        cellStatuses[cellIndex].setDoorStatus(1);
                                    }
                                } else {
                                    Log.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，" +
                                            "cellIndex = " + cellIndex);
                                }
                                // An empty or null message id falls back to the numeric request id
                                // as text, the same string the control methods return.
                                String messageId = serialPortRequestData.getMessageId();
                                if (TextUtils.isEmpty(messageId)) {
                                    messageId = String.valueOf(serialPortRequestData.getRequestId());
                                }
                                // The reply's board pair is converted back to the global cell
                                // number the caller used when sending.
                                onHardwareEventListener.onCommandResult(convertBoardCellNoToCellNo(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo()).getCellNo(),
                                        serialPortRequestData.isSuccess(), serialPortRequestData.getCommand(), messageId);
                                // Runs after the result is reported, so a success on a cell with a
                                // stored error also produces onExceptionRecover.
                                checkExceptionRecover(serialPortRequestData);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
                // 串口打开失败时请求为null，由start抛出UnknownError
                if (serialPortRequestData == null) {
                    return;
                }
                // Failures of any command are logged, including door reads, but only the four
                // control commands below reach the listener.
                Log.e(TAG, "onSerialPortError error message = " + errorCode.getErrorMessage() + ",command:" + serialPortRequestData.getCommand());
                if (onHardwareEventListener != null) {
                    switch (serialPortRequestData.getCommand()) {
                        case COMMAND_CONTROL_HEATING:
                        case COMMAND_CONTROL_LIGHT:
                        case COMMAND_CONTROL_DISINFECT_LIGHT:
                        case COMMAND_CONTROL_DOOR:
                            String messageId = serialPortRequestData.getMessageId();
                            if (TextUtils.isEmpty(messageId)) {
                                messageId = String.valueOf(serialPortRequestData.getRequestId());
                            }
                            // Always reported as unsuccessful, and the id falls back to the
                            // request id the same way as on success.
                            onHardwareEventListener.onCommandResult(convertBoardCellNoToCellNo(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo()).getCellNo(),
                                    false, serialPortRequestData.getCommand(), messageId);
                            // Stores the error under its board-cell-command key so a later success
                            // can report the recovery.
                            checkException(serialPortRequestData, errorCode);
                            break;
                    }
                }
            }

            @Override
            public void onBoardChecked(List<Integer> existBoardNumberList) {

            }
        };

        // Each message runs one step of the open-all or close-all sequence; testDoor queues the
        // next step itself.
        doorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                testDoor();
            }
        };
        readCellStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The poll runs readCellStatus and then queues its own next tick.
                super.handleMessage(msg);
                //读取电池格子状态
                readCellStatus();
                // Reschedules itself every 1000 ms until stop. Before start the version is null and
                // cellCount is 0, so a tick sends nothing.
                readCellStatusHandler.sendEmptyMessageDelayed(0, READ_BOARD_STATUS_DELAY_INTERVAL);
            }
        };
        //读取电池格子状态
        startReadCellStatus();
    }

    //检查是否需要恢复错误
    private void checkExceptionRecover(@NotNull SerialPortRequestData serialPortRequestData) {
        // Same key format as checkException, for example "2-3-" followed by the command's string
        // form, so only the same command on the same cell clears an error.
        String exception = serialPortRequestData.getBoardNo() + "-" + serialPortRequestData.getCellNo() + "-" + serialPortRequestData.getCommand();
        HardwareErrorCode errorCode = exceptionMap.get(exception);
        // Needs both a stored error and a successful reply; a failed reply leaves the stored error
        // in place.
        if (errorCode != null && serialPortRequestData.isSuccess()) {
            //清除异常
            ErrorRecoverModel recoverModel = new ErrorRecoverModel();
            recoverModel.setBoardNo(errorCode.getBoardNo());
            recoverModel.setCellNo(errorCode.getCellNo());
            recoverModel.setErrorCode(errorCode.getErrorCode());
            recoverModel.setErrorMessage(errorCode.getErrorMessage());
            // onHardwareEventListener is non-null here because the only caller runs inside a null
            // check.
            onHardwareEventListener.onExceptionRecover(recoverModel);
            // Both branches leave the key absent; with one entry, clearing the map is the same as
            // removing that key.
            if (exceptionMap.size() > 1) {
                exceptionMap.remove(exception);
            } else {
                exceptionMap.clear();
            }
        }
    }

    //检查并存储故障
    private void checkException(@NotNull SerialPortRequestData serialPortRequestData, @NotNull ErrorCode errorCode) {
        // Takes code and message from the serial error and adds the board and on-board cell
        // numbers, not the global cell number.
        HardwareErrorCode hardwareErrorCode = new HardwareErrorCode(errorCode.getErrorCode(), errorCode.getErrorMessage());
        hardwareErrorCode.setBoardNo(serialPortRequestData.getBoardNo());
        hardwareErrorCode.setCellNo(serialPortRequestData.getCellNo());
        onHardwareEventListener.onException(hardwareErrorCode);
        //保存故障
        String exception = serialPortRequestData.getBoardNo() + "-" + serialPortRequestData.getCellNo() + "-" + serialPortRequestData.getCommand();
        // A repeat failure overwrites the earlier record for the same key.
        exceptionMap.put(exception, hardwareErrorCode);
    }

    public void stop() {
        // The service reference is kept after stop, and cellStatuses and openDoorTimeQueue are
        // left as they are.
        if (serialPortService != null) {
            serialPortService.stop();
        }
        // Removing the pending tick ends the self-rescheduling poll chain.
        readCellStatusHandler.removeMessages(0);
        // Clearing started lets the next start call go through.
        started = false;
    }

    /**
     * 清空超时队列
     */
    public void clearTimeOutQueue() {
        // Does nothing before the first start, because serialPortService is still null.
        if (serialPortService != null) {
            serialPortService.clearTimeOutQueue();
        }
    }

    /**
     * 获取板子在线情况
     *
     * @return 板子列表，从1开始
     */
    public List<Integer> getExistBoardList() {
        // Returns a copy, so the caller can change it without touching the service's list. Needs a
        // prior start, since serialPortService is null until then.
        List<Integer> boardNumberList = new ArrayList<>();
        boardNumberList.addAll(serialPortService.getBoardNumberList());
        return boardNumberList;
    }

    //转换板子id为电池id
    @NotNull
    private BoardCellNo convertBoardCellNoToCellNo(int boardNo, int cellNo) {
        // Expects boards sorted by ascending number: it sums the cell counts of lower-numbered
        // boards and stops at the first higher one. With [1:12, 2:8], board 2 cell 3 gives 15. For
        // an unlisted board the returned object is left unset.
        BoardCellNo boardCellNo = new BoardCellNo();
        int index = 0;
        for (int i = 0; i < boardInfoList.size(); i++) {
            BoardInfo boardInfo = boardInfoList.get(i);
            if (boardNo > boardInfo.getBoardNo()) {
                index += boardInfo.getCellCount();
            } else if (boardNo == boardInfo.getBoardNo()) {
                boardCellNo.setBoardNo(boardNo);
                boardCellNo.setCellNo(index + cellNo);
                break;
            } else {
                // A higher-numbered board ends the search, so boards listed after it are never
                // reached.
                break;
            }
        }
        return boardCellNo;
    }

    //转换电池id为板子id
    private BoardCellNo convertCellNoToBoardCellNo(int cellNo) {
        // Works on a 0-based number and finds the board whose cumulative range contains it. With
        // [1:12, 2:8], cell 15 becomes 14, which is not below 12, so it falls in board 2 as cell
        // 14 - 12 + 1 = 3.
        cellNo -= 1;
        int index = 0;
        BoardCellNo boardCellNo = new BoardCellNo();
        for (BoardInfo boardInfo : boardInfoList) {
            int oldIndex = index;
            index += boardInfo.getCellCount();
            if (cellNo < index) {
                boardCellNo.setBoardNo(boardInfo.getBoardNo());
                boardCellNo.setCellNo(cellNo - oldIndex + 1);
                break;
            }
        }
        // A number past the total cell count leaves the returned pair unset.
        return boardCellNo;
    }

    /**
     * 打开电池仓门
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @return requestId
     */
    public String openDoor(int cellNo) {
        // Same as controlDoor(cellNo, true) with no business id.
        return controlDoor(cellNo, true);
    }

    /**
     * 打开电池仓门
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @param UUID   业务请求编号
     * @return requestId
     */
    public String openDoor(int cellNo, String UUID) {
        return controlDoor(cellNo, true, UUID);
    }

    /**
     * 控制仓门开关
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @param isOpen 是否打开
     * @param UUID   业务请求编号
     * @return requestId，未启动时返回空字符串
     */
    public String controlDoor(int cellNo, boolean isOpen, String UUID) {
        // Nothing is queued or sent before start; the empty string marks that case.
        if (!started) {
            return "";
        }
        Log.d("openDoor", "cellNo : " + cellNo);
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // The time is recorded before sending, for close commands as well as opens, so the
        // listener ignores door readings for this cell during the next 800 ms.
        boardCellNo.setOpenTime(System.currentTimeMillis());
        openDoorTimeQueue.add(boardCellNo);
        // The UUID travels with the request and comes back as the message id in onCommandResult.
        SerialPortRequestData serialPortRequestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen, UUID);
        return String.valueOf(serialPortRequestData.getRequestId());
    }

    /**
     * 控制仓门开关
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @param isOpen 是否打开？
     * @return requestId，未启动时返回空字符串
     */
    public String controlDoor(int cellNo, boolean isOpen) {
        // An empty UUID makes the listener report the request id instead.
        return controlDoor(cellNo, isOpen, "");
    }

    /**
     * 一键打开所有柜门
     *
     * @return 空字符串
     */
    public String openAllDoor() {
        // Returns "" in every case; while a sequence is running, further open-all or close-all
        // calls are ignored.
        if (isControlAllDoor) {
            return "";
        }
        Log.d(TAG, "openAllDoor");
        isControlAllDoor = true;
        //从0开始
        currentDoorIndex = 0;
        isOpenDoor = true;
        // The first door is handled at once; each later door follows 1000 ms after the one before.
        testDoor();
        return "";
    }

    /**
     * 一键关闭所有柜门
     */
    public String closeAllDoor() {
        if (isControlAllDoor) {
            return "";
        }
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = false;
        // Same sequence as openAllDoor but sends close commands; neither method checks started.
        testDoor();
        return "";
    }

    //一键开关门时逐个控制格子门，每次间隔后处理下一个
    private void testDoor() {
        // Clears any pending step so that only one step is queued at a time.
        doorHandler.removeMessages(0);
        // With cellCount 0, which includes before start, the sequence ends at once without
        // touching the service.
        if (currentDoorIndex < cellCount) {
            int cellNo = cellStatuses[currentDoorIndex].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            // An offline board is skipped, but the index still advances and the 1000 ms wait still
            // applies.
            if (serialPortService.checkBoardExist(boardCellNo.getBoardNo())) {
                boardCellNo.setOpenTime(System.currentTimeMillis());
                openDoorTimeQueue.add(boardCellNo);
                SerialPortRequestData serialPortRequestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpenDoor, "");
                // The request is flagged as a local read; the listener still reports its result
                // like any door command.
                serialPortRequestData.setLocalRead(true);
            } else {
                Log.d(TAG, "open all door No." + cellNo + "号控制板不在线");
            }
            // One extra tick after the last cell clears the flag. With 3 cells, commands go out at
            // 0, 1000 and 2000 ms and the flag clears at 3000 ms.
            doorHandler.sendEmptyMessageDelayed(0, TEST_CLOSE_DOOR_DELAY_TIME);
            currentDoorIndex++;
        } else {
            isControlAllDoor = false;
        }
    }

    /**
     * 打开电池仓照明
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @param isOpen 是否打开？
     * @return requestId，未启动时返回空字符串
     */
    public String controlLight(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // The request id is returned as text and matches the id used in onCommandResult when no
        // message id is set.
        SerialPortRequestData serialPortRequestData = serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return String.valueOf(serialPortRequestData.getRequestId());
    }

    /**
     * 打开所有电池仓照明
     *
     * @param isOpen 是否打开？
     * @return 空字符串
     */
    public String controlAllLight(boolean isOpen) {
        if (!started) {
            return "";
        }
        // Sends one command per cell with no delay and no board-online check, unlike the door
        // sequence.
        for (int i = 0; i < cellCount; i++) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return "";
    }

    /**
     * 打开格子柜里的消毒灯
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @param isOpen 是否打开？
     * @return requestId，未启动时返回空字符串
     */
    public String controlDisinfectLight(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return String.valueOf(serialPortRequestData.getRequestId());
    }

    /**
     * 打开所有电池仓消毒灯
     *
     * @param isOpen 是否打开？
     * @return -1
     */
    public int controlAllDisinfectLight(boolean isOpen) {
        // Returns -1 whether or not commands were sent.
        if (!started) {
            return -1;
        }
        for (int i = 0; i < cellCount; i++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
            serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    /**
     * 打开格子柜里的加热
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @param isOpen 是否打开？
     * @return requestId，未启动时返回空字符串
     */
    public String controlHeating(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // Heating results come back through onCommandResult with the same cell-number conversion
        // as door commands.
        SerialPortRequestData serialPortRequestData = serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return String.valueOf(serialPortRequestData.getRequestId());
    }

    /**
     * 打开所有电池仓加热
     *
     * @param isOpen 是否打开？
     * @return -1
     */
    public int controlAllHeating(boolean isOpen) {
        if (!started) {
            return -1;
        }
        for (int i = 0; i < cellCount; i++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
            serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    /**
     * 打开格子柜里的指示灯
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @param isOpen 是否打开？
     * @return requestId，未启动时返回空字符串
     */
    public String controlIndicatorLight(int cellNo, boolean isOpen) {
        if (!started) {
            return "";
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // Indicator replies are not among the four command types the listener reports, so no
        // result event follows.
        SerialPortRequestData serialPortRequestData = serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return String.valueOf(serialPortRequestData.getRequestId());
    }

    /**
     * 打开所有电池仓指示灯
     *
     * @param isOpen 是否打开？
     * @return -1
     */
    public int controlAllIndicatorLight(boolean isOpen) {
        if (!started) {
            return -1;
        }
        for (int i = 0; i < cellCount; i++) {
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
            serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    /**
     * 获取所有电池仓状态
     *
     * @return 电池仓列表
     */
    public List<CellStatus> getCellStatusList() {
        // The list is new, but it holds the same CellStatus objects that the listener keeps
        // updating.
        if (!started) {
            return null;
        }
        List<CellStatus> cellStatuses = new ArrayList<>();
        for (CellStatus cellStatus : this.cellStatuses) {
            cellStatuses.add(cellStatus);
        }
        return cellStatuses;
    }

    /**
     * 获取单个电池仓状态
     *
     * @param cellNo 电池格子号：从1开始，顺序依然对应板子先后顺序
     * @return 电池仓状态，未启动或索引无效时返回null
     */
    public CellStatus getCellStatus(int cellNo) {
        if (!started) {
            return null;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // For a listed cell the round trip through board numbering gives cellNo - 1; the bounds
        // check covers any other result.
        int cellIndex = calculateCellIndex(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
        if (cellIndex >= 0 && cellIndex < cellStatuses.length) {
            return cellStatuses[cellIndex];
        }
        return null;
    }

    /**
     * 申明事件监听
     *
     * @param onHardwareEventListener 事件监听
     */
    public void setOnHardwareEventListener(OnHardwareEventListener onHardwareEventListener) {
        // May be set before or after start; every callback site checks it for null, except the
        // recovery path, which is reached only through such a check.
        this.onHardwareEventListener = onHardwareEventListener;
    }

    /**
     * 不同硬件返回事件进行监听
     */
    public interface OnHardwareEventListener {

        /**
         * 电池仓门关闭
         *
         * @param cellNo 电池仓号，从1开始
         */
        void feedbackDoorClosed(int cellNo);

        /**
         * 硬件返回故障
         *
         * @param errorCode 故障
         */
        void onException(HardwareErrorCode errorCode);

        /**
         * 指令执行结果
         *
         * @param cellNo    电池仓号，从1开始
         * @param isSuccess 执行是否成功
         * @param command   指令类型
         * @param UUID      业务请求编号，请求的时候带进去的
         */
        void onCommandResult(int cellNo, boolean isSuccess, SerialPortCommand command, String UUID);

        /**
         * 故障后恢复事件
         *
         * @param recoverModel 需要恢复的故障
         */
        void onExceptionRecover(ErrorRecoverModel recoverModel);
    }

    //读取格子状态
    private void readCellStatus() {
        // Skips the whole tick while the shared static read queue holds more than 500 entries; the
        // next tick tries again.
        if (SerialPortBaseService.readQueue.size() > 500) {
            return;
        }
        // One read per cell. Cell 1 is always requested because these versions are started with
        // one cell per board.
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            for (int i = 0; i < cellCount; i++) {
                int cellNo = cellStatuses[i].getCellNo();
                BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
                if (serialPortService.checkBoardExist(boardCellNo.getBoardNo())) {
                    serialPortService.readDoorStatus(boardCellNo.getBoardNo(), 1);
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {

            // Six cells per batch read, or three when the Android SDK level is above 22.
            int readDoorCount = 6;
            if (Build.VERSION.SDK_INT > 22) {
                readDoorCount = 3;
            }
            for (BoardInfo boardInfo : boardInfoList) {
                int startCellNoIndex = 1;
                // A board with 8 cells and batch size 3 gives 2 full batches plus a remainder of
                // 2, so 3 reads cover cells 1-3, 4-6 and 7-8. A board with 0 cells issues no
                // reads.
                int readCount = boardInfo.getCellCount() / readDoorCount;
                int lastCellCount = boardInfo.getCellCount() % readDoorCount;
                if (lastCellCount > 0) {
                    readCount++;
                }
                // With no remainder the last batch is a full one; for example 6 cells in batches
                // of 3 gives two batches of 3.
                if (lastCellCount == 0) {
                    lastCellCount = readDoorCount;
                }
                for (int i = 0; i < readCount; i++) {
                    int batchCellCount = readDoorCount;
                    if (i == readCount - 1) {
                        batchCellCount = lastCellCount;
                    }
                    SerialPortRequestData serialPortRequestData = serialPortService.readAllDoorStatus(boardInfo.getBoardNo(), startCellNoIndex, batchCellCount);
                    // The listener uses this start index to map reply entries back to cells.
                    serialPortRequestData.setCellNoStartIndex(startCellNoIndex);
                    serialPortRequestData.setCellNoLength(batchCellCount);
                    serialPortRequestData.setLocalRead(true);
                    // Moves on to the first cell of the next batch on the same board.
                    startCellNoIndex += batchCellCount;
                }
            }
        }
    }

    //读取单个板子的数据
    private void readSingleBoardCellStatus(int boardNo, int startCellNo, int cellCount) {
        // Sends a batch read only when the service reports the board online, and records start and
        // length the same way the poll does.
        if (serialPortService.checkBoardExist(boardNo)) {
            SerialPortRequestData serialPortRequestData = serialPortService.readAllDoorStatus(boardNo, startCellNo, cellCount);
            serialPortRequestData.setLocalRead(true);
            serialPortRequestData.setCellNoStartIndex(startCellNo);
            serialPortRequestData.setCellNoLength(cellCount);
        }
    }

    //读取单格子数据
    private void readSingleCellStatus(int boardNo, int cellNo, int cellCount, SerialPortCommand serialPortCommand) {
        // Versions 1 and 3 read only door status, for that one cell; version 2 reads cellCount
        // cells starting at cellNo through the batch helper.
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            BoardCellNo boardCellNo = new BoardCellNo();
            boardCellNo.setBoardNo(boardNo);
            boardCellNo.setCellNo(cellNo);
            //只读门状态
            if (serialPortService.checkBoardExist(boardNo) && serialPortCommand == SerialPortCommand.COMMAND_READ_DOOR_STATUS) {
                SerialPortRequestData serialPortRequestData = serialPortService.readDoorStatus(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
                // Null-checked before it is flagged as a local read.
                if (serialPortRequestData != null) {
                    serialPortRequestData.setLocalRead(true);
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            readSingleBoardCellStatus(boardNo, cellNo, cellCount);
        }
    }

    //开始读取电池状态
    private void startReadCellStatus() {
        // Clears any pending tick first so that only one poll chain is ever running.
        readCellStatusHandler.removeMessages(0);
        readCellStatusHandler.sendEmptyMessageDelayed(0, 500);
    }
}
