/*
 * Drives lockers built from serial-port control boards by mapping one continuous 1-based cell
 * numbering onto a board number plus an in-board cell number. getInstance creates a single
 * instance, and one of the start methods then chooses a serial-port service implementation and a
 * board layout. The control methods convert cell numbers and queue commands on that service.
 * Replies come back through an anonymous OnSerialPortReceiveDataListener, which updates the shared
 * cellStatuses array, the open-door timing queue and the static exceptionMap. It reports closed
 * doors, command results, errors and recoveries to one OnHardwareEventListener. Three Handlers on
 * the creating thread drive a 1500 ms door-status poll, a one-cell-per-second open or close of all
 * doors, and an endless auto-test loop.
 */
package com.ralnovo.standard.hardware;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralnovo.standard.hardware.model.BoardCellNo;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.CellStatus;
import com.ralnovo.standard.hardware.model.DoorStatus;
import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.HardwareErrorConstant;
import com.ralnovo.standard.hardware.model.HardwareTestResult;
import com.ralnovo.standard.hardware.model.HardwareTestStep;
import com.ralnovo.standard.hardware.model.SerialPortCommand;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;
import com.ralnovo.standard.hardware.model.SerialPortServiceVersion;
import com.ralnovo.standard.hardware.service.OnSerialPortReceiveDataListener;
import com.ralnovo.standard.hardware.service.SerialPortService;
import com.ralnovo.standard.hardware.service.SerialPortServiceV3;
import com.ralnovo.standard.hardware.service.SerialPortServiceV5;
import com.ralnovo.standard.hardware.service.SerialPortServiceV6;
import com.ralnovo.standard.hardware.utils.AndroidUtils;
import com.ralnovo.standard.hardware.utils.LogUtils;
import com.ralnovo.standard.hardware.utils.SerialPortUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HardwareControlService {
    private final String TAG = HardwareControlService.class.getName();
    /**
     * Set only after the private start has built a service, and cleared by stop. While it is false
     * the single and all-cell control methods return -1 and the status getters return null;
     * openAllDoor and closeAllDoor do not check it.
     */
    private boolean started;
    private Handler testHandler;//自动测试跑马灯句柄
    /**
     * 硬件控制服务实例
     */
    private static HardwareControlService instance;

    /**
     * 打开门指令执行记录队列
     */
    private CopyOnWriteArrayList<BoardCellNo> openDoorTimeQueue = new CopyOnWriteArrayList<BoardCellNo>();
    /**
     * Board layout in the order given to start. Continuous cell numbers run through the boards in
     * this order, so [board 1 with 8 cells, board 2 with 4 cells] gives cells 1 to 8 on board 1
     * and cells 9 to 12 on board 2.
     */
    private List<BoardInfo> boardInfoList;
    /**
     * Sum of the boards' cell counts. calculateCellCount recomputes it on each call of the private
     * start that passes the started check, and it bounds every loop over cellStatuses.
     */
    private int cellCount;

    /**
     * Posts the periodic door-status poll; the Handler itself is built in the constructor.
     */
    private Handler readCellStatusHandler;


    /**
     * Builds the instance lazily on the first call. The constructor creates Handlers with the
     * no-argument Handler constructor, which binds them to the calling thread's Looper, so the
     * first call must come from a thread that has one, such as the main thread.
     */
    public static HardwareControlService getInstance() {
        if (instance == null) {
            instance = new HardwareControlService();
        }
        return instance;
    }

    /**
     * 设置日志是否启用
     *
     * @param logEnabled 日志是否启用
     */
    public void setLogEnabled(boolean logEnabled) {
        // Writes a static flag in LogUtils, so the setting applies to all logging done through
        // that class; the constructor sets it to false.
        LogUtils.logEnabled = logEnabled;
    }

    /**
     * Returns the list held since the last start call, not a copy, and null before any start.
     */
    public List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }

    /**
     * 获取所支持的串口设备
     */
    public static List<String> getSupportSerialPort() {
        // Only paths beginning with /dev/ttyS are kept, in the order getAllDevices returns them.
        String[] allSerialPorts = SerialPortUtils.getAllDevices();
        List<String> serialPortList = new ArrayList<String>();
        for (String serialPort : allSerialPorts) {
            // 只保留 /dev/ttyS 开头的串口
            if (serialPort.startsWith("/dev/ttyS")) {
                serialPortList.add(serialPort);
            }
        }
        return serialPortList;
    }

    /**
     * @param serialPort 串口设备，取值例如：/dev/ttyS0
     * @param cellCount  格子数量
     */
    public void start(final String serialPort, int cellCount, boolean hasHeating) {
        // The path is stored even when the start call below refuses to run because the service is
        // already started.
        this.serialPort = serialPort;
        // Builds one board per cell, numbered 1 to cellCount with one cell each, so continuous
        // cell n maps to board n, cell 1.
        List<BoardInfo> boardInfoList = new ArrayList<BoardInfo>();
        for (int i = 0; i < cellCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        // Selects VERSION_1 (SerialPortServiceV3). The HardwareErrorCode from start is discarded,
        // so a second call while started fails without any sign to the caller.
        start(serialPort, SerialPortServiceVersion.VERSION_1, boardInfoList, hasHeating);
    }

    /**
     * Uses the same one-cell-per-board layout as start(String, int, boolean) but selects
     * VERSION_3, which the private start maps to SerialPortServiceV5; the result code is discarded
     * here as well.
     */
    public void startTurnOver(final String serialPort, int cellCount, boolean hasHeating) {
        this.serialPort = serialPort;
        List<BoardInfo> boardInfoList = new ArrayList<BoardInfo>();
        for (int i = 0; i < cellCount; i++) {
            BoardInfo boardInfo = new BoardInfo();
            boardInfo.setBoardNo(i + 1);
            boardInfo.setCellCount(1);
            boardInfoList.add(boardInfo);
        }
        start(serialPort, SerialPortServiceVersion.VERSION_3, boardInfoList, hasHeating);
    }

    /**
     * @param serialPort    串口设备
     * @param boardInfoList 板卡信息，取值例如：
     *                      List<BoardInfo> boardInfoList = new ArrayList<BoardInfo>();
     *                      BoardInfo boardInfo = new BoardInfo();
     *                      boardInfo.setBoardNo(1);
     *                      boardInfo.setCellCount(8);
     *                      boardInfoList.add(boardInfo);
     */
    public HardwareErrorCode start(final String serialPort, List<BoardInfo> boardInfoList, boolean hasHeating) {
        // Selects VERSION_2, backed by SerialPortServiceV6, and is the only public entry that
        // returns the start result. Boards may hold several cells, and the door poll reads them in
        // batches.
        return start(serialPort, SerialPortServiceVersion.VERSION_2, boardInfoList, hasHeating);
    }

    /**
     * 计算格子数量
     */
    private void calculateCellCount() {
        // Reset before summing so that a restart with a new layout does not add to the previous
        // total; boards with 8 and 4 cells give 12.
        cellCount = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            cellCount += boardInfo.getCellCount();
        }
    }

    public static boolean needCheckBoard = false;
    /**
     * Only the first call can succeed until stop() clears started. An unknown version returns
     * ERROR_HARDWARE_VERSION after boardInfoList and cellStatuses
     * have already been replaced.
     */
    private HardwareErrorCode start(String serialPort, SerialPortServiceVersion serialPortServiceVersion, List<BoardInfo> boardInfoList, boolean hasHeating) {
        if (started) {
            return HardwareErrorConstant.ERROR_SERVICE_STARTED;
        }
        this.boardInfoList = boardInfoList;
        calculateCellCount();
        // Index i holds continuous cell number i+1. The array is rebuilt on each start, so objects
        // returned earlier by getCellStatusList no longer receive updates.
        cellStatuses = new CellStatus[cellCount];
        for (int i = 0; i < cellCount; i++) {
            CellStatus cellStatus = new CellStatus();
            cellStatus.setCellNo(i + 1);
            cellStatuses[i] = cellStatus;
        }
        // Each version builds its own service with the reply listener from the constructor at
        // 115200 baud. VERSION_1 and VERSION_2 pass an extra true flag that VERSION_3 does not.
        if (serialPortServiceVersion== SerialPortServiceVersion.VERSION_1) {
            serialPortService = new SerialPortServiceV3(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList, true);
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            serialPortService = new SerialPortServiceV6(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList, true);
        } else if (serialPortServiceVersion ==SerialPortServiceVersion.VERSION_3) {
            serialPortService = new SerialPortServiceV5(onSerialPortReceiveDataListener, serialPort, 115200, boardInfoList);
        } else {
            return HardwareErrorConstant.ERROR_HARDWARE_VERSION;
        }
        // Set only once the service exists: the poll reads the service for a known version.
        this.serialPortServiceVersion = serialPortServiceVersion;
        started = true;
        // Cancels any pending poll and schedules the first read 500 ms later. hasHeating is
        // assigned after this, but still before that read, and only autoTest reads it.
        startReadCellStatus();
        this.hasHeating = hasHeating;
        return HardwareErrorConstant.ERROR_SUCCESS;
    }

    /**
     * When true, autoTest switches heating on for every cell when the test starts and off when it
     * stops.
     */
    private boolean hasHeating;

    /**
     * 根据板编号和板内格子编号计算连续格子编号中的编号
     *
     * @param boardInfoList 板卡信息
     * @param boardNo       板编号
     * @param cellNo        板内格子编号
     * @return 根据板编号和板内格子编号计算连续格子编号中的编号，返回小于0表示未找到
     */
    private int calculateCellIndexInBoardList(List<BoardInfo> boardInfoList, int boardNo, int cellNo) {
        // Walks the boards in list order, adding each one's cell count until the board number
        // matches, then adds cellNo - 1. Example: for boards [1: 8 cells, 2: 4 cells], board 2
        // cell 3 gives 8 + 3 - 1 = 10, the zero-based index of continuous cell 11. cellNo is not
        // checked against the board's cell count, so callers that index cellStatuses check the
        // result against its bounds.
        int cellIndex = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            if (boardInfo.getBoardNo() == boardNo) {
                cellIndex += cellNo;
                --cellIndex;
                return cellIndex;
            }
            cellIndex += boardInfo.getCellCount();
        }
        return -1;
    }

    /**
     * 根据板编号和板内格子编号计算连续格子编号中的编号
     *
     * @param boardNo 板编号
     * @param cellNo  板内格子编号
     * @return 根据板编号和板内格子编号计算连续格子编号中的编号，未找到时返回-1
     */
    private int calculateCellIndex(int boardNo, int cellNo) {
        // Always uses the current boardInfoList, so it depends on a start call having set it.
        return calculateCellIndexInBoardList(boardInfoList, boardNo, cellNo);
    }

    /**
     * 根据格子编号获取开门指令成功数据
     *
     * @param cellNo 连续格子编号
     * @return 开门指令成功数据
     */
    private BoardCellNo getOpenDoorSuccessData(int cellNo) {
        // Finds the first pending door command whose board and in-board cell map to the given
        // 1-based continuous number, which is calculateCellIndex plus one. Returns null when none
        // is queued; if a cell has several records, only the first is returned.
        synchronized (openDoorTimeQueue) {
            BoardCellNo boardCellNoRes = null;
            ListIterator<BoardCellNo> iterator = openDoorTimeQueue.listIterator();
            while (iterator.hasNext()) {
                BoardCellNo boardCellNo = iterator.next();
                int cellNum = calculateCellIndex(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
                ++cellNum;
                if (cellNum == cellNo) {
                    boardCellNoRes = boardCellNo;
                    break;
                }
            }
            return boardCellNoRes;
        }
    }


    /**
     * Created by the private start for the chosen version and kept after stop; every command and
     * read goes through it.
     */
    private SerialPortService serialPortService;
    /**
     * Door status per cell, 1 for open and 0 otherwise. It is written by the reply listener and by
     * successful door commands.
     */
    private CellStatus[] cellStatuses;
    /**
     * Null until a start call succeeds. readCellStatus does nothing while it is null, so the poll
     * armed by the constructor only re-arms itself before start.
     */
    private SerialPortServiceVersion serialPortServiceVersion;

    // 构造函数
    private HardwareControlService() {
        // The map is static and created once, so every error recorded by onSerialPortError stays
        // visible across restarts until a matching success removes it.
        if (exceptionMap == null) {
            exceptionMap = new ConcurrentHashMap<String, HardwareErrorCode>();
        }
        // The serial-port service calls this with replies and failures. It writes cellStatuses and
        // openDoorTimeQueue and forwards events to onHardwareEventListener.
        onSerialPortReceiveDataListener = new OnSerialPortReceiveDataListener() {
            @Override
            public void onBoardChecked(List<Integer> existBoardNumberList) {

            }

            @Override
            public void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData) {
                // For door-status replies, a count of 1 is addressed by getCellNo. Larger counts
                // are addressed by getCellNoStartIndex plus the position in the list, which
                // readCellStatus sets for batched reads.
                if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_DOOR_STATUS
                        || serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_READ_ALL_DOOR_STATUS) {
                    // 处理门状态相关数据
                    if (serialPortRequestData.getDoorStatusCount() == 1) {
                        DoorStatus doorStatus = serialPortRequestData.getDoorStatusList()[0];
                        int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(),
                                serialPortRequestData.getCellNo());
                        // Replies for boards that are not in the layout, or for cells beyond
                        // cellCount, are dropped.
                        if (cellIndex < 0 || cellIndex >= cellCount) {
                            return;
                        }
                        int oldDoorStatus = cellStatuses[cellIndex].getDoorStatus();
                        // Any status other than DOOR_STATUS_OPENED counts as closed (0).
                        int newDoorStatus = 0;
                        if (doorStatus == DoorStatus.DOOR_STATUS_OPENED)
                            newDoorStatus = 1;
                        BoardCellNo boardCellNo = getOpenDoorSuccessData(cellIndex + 1);
                        // If a door command for this cell was sent less than 800 ms ago, the
                        // reading may predate it, so it is discarded and the stored status is left
                        // as it is. Once the record is older, it is removed and the reading
                        // counts. Example: command at t, a reading at t + 500 is ignored and a
                        // reading at t + 1600 is accepted.
                        if (boardCellNo != null) {
                            // 忽略开门指令执行之前的状态读取
                            if (System.currentTimeMillis() - boardCellNo.getOpenTime() < 800) {
                                return;
                            }
                            openDoorTimeQueue.remove(boardCellNo);
                        }
                        // 关门事件
                        if (oldDoorStatus != newDoorStatus && newDoorStatus == 0) {
                            // Fires only on a change from open to closed, so repeated closed
                            // readings report one closing; the stored status is then updated
                            // below.
                            if (HardwareControlService.this.onHardwareEventListener != null) {
                                HardwareControlService.this.onHardwareEventListener.feedbackDoorClosed(cellIndex + 1);
                            }
                        }
                        cellStatuses[cellIndex].setDoorStatus(newDoorStatus);
                    } else {
                        // Position i in the batch maps to in-board cell startIndex + i. The 800 ms
                        // check skips only that cell, through continue, and the rest of the batch
                        // is still processed.
                        for (int i = 0; i < serialPortRequestData.getDoorStatusCount(); i++) {
                            int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(),
                                    serialPortRequestData.getCellNoStartIndex() + i);
                            if (cellIndex >= 0 && cellIndex < cellCount) {
                                int oldDoorStatus = cellStatuses[cellIndex].getDoorStatus();
                                DoorStatus doorStatus = serialPortRequestData.getDoorStatusList()[i];
                                int newDoorStatus = 0;
                                if (doorStatus == DoorStatus.DOOR_STATUS_OPENED)
                                    newDoorStatus = 1;
                                BoardCellNo boardCellNo = getOpenDoorSuccessData(cellIndex + 1);
                                if (boardCellNo != null) {
                                    // 忽略开门指令执行之前的状态读取
                                    if (System.currentTimeMillis() - boardCellNo.getOpenTime() < 800) {
                                        continue;
                                    }
                                    openDoorTimeQueue.remove(boardCellNo);
                                }
                                // 关门事件
                                if (oldDoorStatus != newDoorStatus && newDoorStatus == 0) {
                                    if (HardwareControlService.this.onHardwareEventListener != null) {
                                        HardwareControlService.this.onHardwareEventListener.feedbackDoorClosed(cellIndex + 1);
                                    }
                                }
                                cellStatuses[cellIndex].setDoorStatus(newDoorStatus);
                            } else {
                                LogUtils.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                            }
                        }
                    }
                } else {
                    // 处理指令返回结果
                    LogUtils.d(TAG, "execute command result command = " + serialPortRequestData.getCommand() + ",cellNo:"+serialPortRequestData.getCellNo()+", success = " + serialPortRequestData.isSuccess());
                    // Command results are handled only while a listener is registered; without
                    // one, successful door commands leave cellStatuses unchanged.
                    if (HardwareControlService.this.onHardwareEventListener != null) {
                        if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                            LogUtils.d(TAG, "command is control door feed back command result");
                            int cellIndex = calculateCellIndex(serialPortRequestData.getBoardNo(),
                                    serialPortRequestData.getCellNo());
                            if (cellIndex<0||cellIndex>=cellCount) {
                                LogUtils.e(TAG, "saveCellStatus protocol version = SERIAL_PORT_PROTOCOL_VERSION_06 格子索引错误，cellIndex = " + cellIndex);
                            }else{
                                if (serialPortRequestData.isSuccess()) {
                                    // A successful door command sets the stored status to 1
                                    // whatever direction was sent; a later status reading past the
                                    // 800 ms window overwrites it.
                                    cellStatuses[cellIndex].setDoorStatus(1);
                                }
                            }
                            // The continuous cell number comes from convertBoardCellNoToCellNo and
                            // is reported even when the index check above failed.
                            HardwareControlService.this.onHardwareEventListener.onCommandResult(convertBoardCellNoToCellNo(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo()).getCellNo(), serialPortRequestData.isSuccess());
                        }

                        // Board cell-count replies stop here and never take part in error
                        // recovery.
                        if(serialPortRequestData.getCommand()==SerialPortCommand.COMMAND_SET_BOARD_CELL_COUNT){
                            return;
                        }

                        // Errors and recoveries are matched by a key made of board, cell and
                        // command. For example, board 2 cell 3 gives "2-3-" followed by the
                        // command's string form. A success for a key that onSerialPortError stored
                        // reports onExceptionRecover once and then drops the entry.
                        String exception = serialPortRequestData.getBoardNo()+"-"+serialPortRequestData.getCellNo()+"-"+serialPortRequestData.getCommand();
                        final HardwareErrorCode errorCode = exceptionMap.get(exception);
                        if(errorCode!=null&&serialPortRequestData.isSuccess()){
                            final ErrorRecoverModel recoverModel = new ErrorRecoverModel();
                            recoverModel.setBoardNo(errorCode.getBoardNo());
                            recoverModel.setCellNo(errorCode.getCellNo());
                            recoverModel.setErrorCode(errorCode.getErrorCode());
                            recoverModel.setErrorMessage(errorCode.getErrorMessage());
                            onHardwareEventListener.onExceptionRecover(recoverModel);
                            // Removing the only remaining key and clearing the map both leave the
                            // same empty map.
                            if(exceptionMap.size()>1){
                                exceptionMap.remove(exception);
                            }else{
                                exceptionMap.clear();
                            }
                        }
                    }
                }
            }

            @Override
            public void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode) {
                // 处理硬件错误；串口打开失败时请求为null，由start抛出UnknownError
                if (serialPortRequestData == null) {
                    return;
                }
                // errorCode is dereferenced here, so the service must pass a non-null code with
                // every non-null request.
                LogUtils.e(TAG, "onSerialPortError error message = " + errorCode.getErrorMessage()+",command:"+serialPortRequestData.getCommand());
                if (HardwareControlService.this.onHardwareEventListener != null) {
                    // A failed door command is reported as a false result, not as an exception. It
                    // is not stored in exceptionMap, so it can never lead to a recovery event.
                    if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                        HardwareControlService.this.onHardwareEventListener.onCommandResult(convertBoardCellNoToCellNo(serialPortRequestData.getBoardNo(), serialPortRequestData.getCellNo()).getCellNo(), false);
                    } else {
                        // With a listener registered, returning here also skips the auto-test
                        // counters below.
                        if(serialPortRequestData.getCommand()==SerialPortCommand.COMMAND_SET_BOARD_CELL_COUNT){
                            return;
                        }
                        HardwareErrorCode hardwareErrorCode = new HardwareErrorCode(errorCode.getErrorCode(),errorCode.getErrorMessage());
                        hardwareErrorCode.setBoardNo(serialPortRequestData.getBoardNo());
                        hardwareErrorCode.setCellNo(serialPortRequestData.getCellNo());
                        HardwareControlService.this.onHardwareEventListener.onException(hardwareErrorCode);
                        String exception = serialPortRequestData.getBoardNo()+"-"+serialPortRequestData.getCellNo()+"-"+serialPortRequestData.getCommand();
                        // Stored under the same key format that the success path looks up; a
                        // repeated failure for the same key overwrites the entry.
                        exceptionMap.put(exception,hardwareErrorCode);
                    }
                }
                // While a test runs, failures are counted into the current result, split by
                // command type and by the open flag of the request. This happens whether or not a
                // listener is set, apart from the early return above.
                if (isAutoTesting) {
                    if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DOOR) {
                        hardwareTestResult.addDoorCommandTimeoutCount();
                    } else if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_LIGHT) {
                        if (serialPortRequestData.isOpen()) {
                            hardwareTestResult.addOpenLightCommandTimeoutCount();
                        } else {
                            hardwareTestResult.addCloseLightCommandTimeoutCount();
                        }
                    } else if (serialPortRequestData.getCommand() == SerialPortCommand.COMMAND_CONTROL_DISINFECT_LIGHT) {
                        if (serialPortRequestData.isOpen()) {
                            hardwareTestResult.addOpenDisinfectLightCommandTimeoutCount();
                        } else {
                            hardwareTestResult.addCloseDisinfectLightCommandTimeoutCount();
                        }
                    }
                }
            }
        };
        // Each delayed message sends the next cell's door command, and testDoor posts the
        // following message until every cell has been handled.
        doorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                testDoor();
            }
        };

        // Door-status poll. Each run reads the states and then re-arms itself after 1500 ms, so
        // the poll runs until stop().
        readCellStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                readCellStatus();
                readCellStatusHandler.sendEmptyMessageDelayed(0, 1500);
            }
        };

        // Runs one auto-test step per message, then posts the next one after testCommandDuration
        // ms. The loop ends only when autoTest(false) clears isAutoTesting and removes the pending
        // message.
        testHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isAutoTesting) {
                    // Steps store continuous cell numbers; they are converted to board and
                    // in-board cell just before sending.
                    HardwareTestStep step = autoStepList.get(testCommandIndex);
                    hardwareTestResult.addCommandExecuteCount();
                    BoardCellNo boardCellNo = convertCellNoToBoardCellNo(step.getCellNo());
                    switch (step.getType()) {
                        case 1:
                            //门指令
                            serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), step.isOpen());
                            break;
                        case 2:
                            //灯指令
                            serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), step.isOpen());
                            break;
                        case 3:
                            //紫外灯杀菌
                            serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), step.isOpen());
                            break;
                        case 4:
                            //指示灯
                            serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), step.isOpen());
                            break;
                    }

                    // Wraps to the first step, so the list repeats. With 4 cells there are 28
                    // steps, and at 500 ms per step one round takes 14 s.
                    testCommandIndex++;
                    if (testCommandIndex >= autoStepList.size()) {
                        testCommandIndex = 0;
                    }
                    testHandler.sendEmptyMessageDelayed(0, testCommandDuration);
                }
            }
        };

        // 默认关闭调试日志
        LogUtils.logEnabled = false;
        // The poll starts here, before any start call. It does nothing until
        // serialPortServiceVersion is set, and start later re-arms it.
        startReadCellStatus();
    }

    /**
     * Stops the service and the status poll and lets start run again. A running all-doors sequence
     * or auto-test loop is not cancelled here; its Handler messages keep being posted.
     */
    public void stop() {
        if (serialPortService != null) {
            serialPortService.stop();
        }
        readCellStatusHandler.removeMessages(0);
        started = false;
    }


    /**
     * Delegates to the service and does nothing before the first start.
     */
    public void clearTimeOutQueue(){
        if(serialPortService!=null){
            serialPortService.clearTimeOutQueue();
        }
    }

    /**
     * Copies the board numbers reported by the service into a new list, so changes to the result
     * do not reach the service's list. It reads serialPortService directly, so a start call must
     * come first.
     */
    public List<Integer> getExistBoardList(){
        List<Integer> boardNumberList = new ArrayList<Integer>();
        boardNumberList.addAll(serialPortService.getBoardNumberList());
        return boardNumberList;
    }

    /**
     * The single receiver of all events. While it is null, the reply listener skips command
     * results, exceptions and recoveries.
     */
    private OnHardwareEventListener onHardwareEventListener;
    /**
     * Maps board-cell-command keys to the last error for that key; an entry waits for a success on
     * the same key to report recovery.
     */
    private static Map<String,HardwareErrorCode> exceptionMap;
    private String serialPort;

    /**
     * 格子编号转换
     *
     * @param boardNo 板编号
     * @param cellNo  板内格子编号
     * @return 格子编号
     */
    private BoardCellNo convertBoardCellNoToCellNo(int boardNo, int cellNo) {
        // Returns the 1-based continuous number, not the zero-based index that calculateCellIndex
        // gives, inside a BoardCellNo. It adds the cell counts of boards with smaller numbers and
        // stops at the first board with a larger number, so it relies on boardInfoList being in
        // ascending board order. Example: for boards [1: 8 cells, 2: 4 cells], board 2 cell 3
        // gives 8 + 3 = 11. If the board is not found, the fields are left as constructed.
        BoardCellNo boardCellNo = new BoardCellNo();
        int index = 0;
        for (int i = 0; i < boardInfoList.size(); i++) {
            BoardInfo boardInfo = boardInfoList.get(i);

            if (boardNo > boardInfo.getBoardNo()) {
                index += boardInfo.getCellCount();
                continue;
            } else if (boardNo == boardInfo.getBoardNo()) {
                boardCellNo.setBoardNo(boardNo);
                boardCellNo.setCellNo(index + cellNo);
                break;
            }
            break;
        }

        return boardCellNo;
    }

    /**
     * 格子编号转换
     *
     * @param cellNo 格子编号
     * @return 板编号及板内格子编号
     */
    private BoardCellNo convertCellNoToBoardCellNo(int cellNo) {
        // Turns the 1-based continuous number into a zero-based one, then takes the first board
        // whose running cell total exceeds it. Example: for boards [1: 8 cells, 2: 4 cells], cell
        // 11 becomes 10; board 1 ends at 8 and board 2 at 12, so the result is board 2, cell 10 -
        // 8 + 1 = 3. Numbers above cellCount leave the fields as constructed.
        BoardCellNo boardCellNo = new BoardCellNo();
        --cellNo;
        int oldIndex, index = 0;
        for (BoardInfo boardInfo : boardInfoList) {
            oldIndex = index;
            index += boardInfo.getCellCount();
            if (cellNo < index) {
                boardCellNo.setBoardNo(boardInfo.getBoardNo());
                boardCellNo.setCellNo(cellNo - oldIndex + 1);
                break;
            }
        }

        return boardCellNo;
    }

    /**
     * 打开格子
     *
     * @param cellNo 格子编号
     */
    public int openDoor(int cellNo) {
        return controlDoor(cellNo, true);
    }

    /**
     * 控制门
     *
     * @param cellNo 格子编号
     * @param isOpen 是否打开
     */
    public int controlDoor(int cellNo, boolean isOpen) {
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        // 记录指令执行时间
        boardCellNo.setOpenTime(System.currentTimeMillis());
        // The record is queued before sending, so status replies for this cell are ignored for the
        // next 800 ms and a reading taken before the door moved cannot overwrite the state. Close
        // commands are recorded the same way.
        openDoorTimeQueue.add(boardCellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        // Returns the service's request id; the outcome arrives later through onCommandResult.
        return serialPortRequestData.getRequestId();
    }

    /**
     * True while the one-cell-per-second open or close sequence runs. It blocks a second
     * openAllDoor or closeAllDoor until testDoor passes the last cell.
     */
    private boolean isControlAllDoor;
    private Handler doorHandler;
    /**
     * Next index into cellStatuses for the running all-doors sequence.
     */
    private int currentDoorIndex;
    /**
     * Direction used for every door in the running sequence.
     */
    private boolean isOpenDoor;

    public int openAllDoor() {
        // Always returns -1, and the sequence runs in the background. Before any start cellCount
        // is 0, so the sequence ends at once.
        if (isControlAllDoor) {
            return -1;
        }
        Log.d(TAG, "openAllDoor");
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = true;
        testDoor();
        return -1;
    }

    public int closeAllDoor() {
        // Same sequence as openAllDoor with the direction set to close, and it is blocked by the
        // same flag.
        if (isControlAllDoor) {
            return -1;
        }
        isControlAllDoor = true;
        currentDoorIndex = 0;
        isOpenDoor = false;
        testDoor();
        return -1;
    }

    private void testDoor() {
        // Removing a pending message first keeps a direct call and a Handler delivery from
        // stacking. Each call handles one cell and schedules the next 1000 ms later. Offline
        // boards are logged and skipped but still take their 1000 ms slot, so 12 cells take about
        // 12 s. The call after the last cell clears isControlAllDoor.
        doorHandler.removeMessages(0);
        if (currentDoorIndex < cellCount) {
            int cellNo = cellStatuses[currentDoorIndex].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            if (serialPortService.checkBoardExist(boardCellNo.getBoardNo())) {
                boardCellNo.setOpenTime(System.currentTimeMillis());
                openDoorTimeQueue.add(boardCellNo);
                SerialPortRequestData serialPortRequestData = serialPortService.controlFrontDoor(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpenDoor);
                // Marked as a local read, like the poll's requests.
                serialPortRequestData.setLocalRead(true);
            } else {
                Log.d(TAG, "open all door No." + cellNo + "号控制板不在线");
            }
            doorHandler.sendEmptyMessageDelayed(0, 1000L);
            ++currentDoorIndex;
        } else {
            isControlAllDoor = false;
        }
    }

    /**
     * 控制灯
     *
     * @param cellNo 格子编号
     * @param isOpen 是否打开
     */
    public int controlLight(int cellNo, boolean isOpen) {
        if (!started) {
            return -1;
        }
        // Unlike controlDoor, no open-time record is queued, so light replies never delay
        // door-status handling.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);

        SerialPortRequestData serialPortRequestData = serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return serialPortRequestData.getRequestId();
    }

    /**
     * 控制所有灯
     *
     * @param isOpen 是否打开
     */
    public int controlAllLight(boolean isOpen) {
        if (!started) {
            return -1;
        }
        // Sends one command per cell without checking whether its board is online, and returns 0
        // rather than a request id.
        for (int i = 0; i < cellCount; ++i) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return 0;
    }

    /**
     * 控制紫外灯
     *
     * @param cellNo 格子编号
     * @param isOpen 是否打开
     */
    public int controlDisinfectLight(int cellNo, boolean isOpen) {
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);

        SerialPortRequestData serialPortRequestData = serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return serialPortRequestData.getRequestId();
    }

    /**
     * 控制所有紫外灯
     *
     * @param isOpen 是否打开
     */
    public int controlAllDisinfectLight(boolean isOpen) {
        if (!started) {
            return -1;
        }
        // Returns -1 both here and when not started, so the result does not show whether commands
        // were sent.
        for (int i = 0; i < cellCount; ++i) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    public int controlHeating(int cellNo, final boolean isOpen) {
        if (!started) {
            return -1;
        }
        // Sends the command whether or not hasHeating was set at start.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        SerialPortRequestData serialPortRequestData = serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return serialPortRequestData.getRequestId();
    }

    public int controlAllHeating(final boolean isOpen) {
        if (!started) {
            return -1;
        }
        // Same loop as controlAllLight but returns -1 after sending, like the other all-cell
        // methods.
        for (int i = 0; i < cellCount; ++i) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    /**
     * 控制指示灯
     *
     * @param cellNo 格子编号
     * @param isOpen 是否打开
     */
    public int controlIndicatorLight(int cellNo, boolean isOpen) {
        if (!started) {
            return -1;
        }
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);

        SerialPortRequestData serialPortRequestData = serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        return serialPortRequestData.getRequestId();
    }

    /**
     * 控制所有指示灯
     *
     * @param isOpen 是否打开
     */
    public int controlAllIndicatorLight(boolean isOpen) {
        if (!started) {
            return -1;
        }
        // Returns -1 after queuing one indicator command per cell.
        for (int i = 0; i < cellCount; ++i) {
            int cellNo = cellStatuses[i].getCellNo();
            BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
            serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), isOpen);
        }
        return -1;
    }

    /**
     * 获取格子状态列表
     *
     * @return 格子状态列表
     */
    public List<CellStatus> getCellStatusList() {
        if (!started) {
            return null;
        }
        // Builds a new list that holds the live CellStatus objects, so later replies change them
        // in place.
        List<CellStatus> cellStatuses = new ArrayList<CellStatus>();
        for (CellStatus cellStatus : this.cellStatuses) {
            cellStatuses.add(cellStatus);
        }
        return cellStatuses;
    }

    /**
     * 获取格子状态
     *
     * @param cellNo 格子编号
     * @return 格子状态
     */
    public CellStatus getCellStatus(int cellNo) {
        if (!started) {
            return null;
        }
        // Converts to board and in-board cell and back to a zero-based index, which for cells 1 to
        // cellCount equals cellNo - 1. The bounds check guards the array for any other input.
        BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
        int cellIndex = calculateCellIndex(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
        if (cellIndex >= 0 && cellIndex < cellStatuses.length) {
            return cellStatuses[cellIndex];
        }
        return null;
    }

    public void setOnHardwareEventListener(OnHardwareEventListener onHardwareEventListener) {
        // Replaces any earlier listener; passing null stops event delivery.
        this.onHardwareEventListener = onHardwareEventListener;
    }

    /**
     * 读取格子状态
     */
    private void readCellStatus() {
        // V1 and V3 read door 1 of each cell's board, only for boards the service reports as
        // present, which fits the one-cell boards built by start(String, int, boolean) and
        // startTurnOver. V2 reads each board in batches and does not check whether the board is
        // present.
        if (serialPortServiceVersion== SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            for (int i = 0; i < cellCount; ++i) {
                int cellNo = cellStatuses[i].getCellNo();
                BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
                if (serialPortService.checkBoardExist(boardCellNo.getBoardNo())) {
                    serialPortService.readDoorStatus(boardCellNo.getBoardNo(), 1);
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            //一次读6个门
            int readDoorCount = 6;

            if(Build.VERSION.SDK_INT>22){
                //android6.0及以上的系统，一次读3个门
                readDoorCount = 3;
            }
            for (BoardInfo boardInfo : boardInfoList) {

                int startCellNoIndex = 1;
                // Splits the board into batches of readDoorCount, with a shorter last batch. With
                // 3 per batch, 8 cells give readCount 3 and a last batch of 2, so the reads cover
                // 3, 3 and 2 cells starting at cells 1, 4 and 7. 6 cells give readCount 2, with
                // the last batch reset to 3. A board with 0 cells gets no reads.
                int readCount = boardInfo.getCellCount() / readDoorCount;
                int lastCellCount = boardInfo.getCellCount() % readDoorCount;
                if (lastCellCount > 0) {
                    readCount++;
                }
                if(lastCellCount==0){
                    lastCellCount = readDoorCount;
                }
                for (int i = 0; i < readCount; i++) {
                    int batchCellCount = readDoorCount;
                    if (i == readCount - 1) {
                        batchCellCount = lastCellCount;
                    }
                    SerialPortRequestData serialPortRequestData = serialPortService.readAllDoorStatus(boardInfo.getBoardNo(), startCellNoIndex, batchCellCount);
                    // The reply listener adds each status's position to this start index to find
                    // its cell.
                    serialPortRequestData.setCellNoStartIndex(startCellNoIndex);
                    serialPortRequestData.setCellNoLength(batchCellCount);
                    serialPortRequestData.setLocalRead(true);
                    startCellNoIndex += batchCellCount;
                }
            }
        }
    }

    /**
     * 读取单个板门状态
     *
     * @param boardNo 板编号
     * @param cellNo  板内格子编号
     * @param cellNum 格子个数
     */
    private void readSingleBoardCellStatus(int boardNo, int cellNo, int cellNum) {
        // Only boards that the service reports as present are read. The start index is stored for
        // the reply listener, as in readCellStatus.
        if (serialPortService.checkBoardExist(boardNo)) {
            SerialPortRequestData serialPortRequestData = serialPortService.readAllDoorStatus(boardNo, cellNo, cellNum);
            serialPortRequestData.setLocalRead(true);
            serialPortRequestData.setCellNoStartIndex(cellNo);
            serialPortRequestData.setCellNoLength(cellNum);
        }
    }

    /**
     * 读取特定格子状态
     *
     * @param boardNo           板编号
     * @param cellNo            板内格子编号
     * @param cellNum           格子个数
     * @param serialPortCommand 串口命令
     */
    private void readSingleCellStatus(int boardNo, int cellNo, int cellNum, SerialPortCommand serialPortCommand) {
        // For V1 and V3, only COMMAND_READ_DOOR_STATUS is sent and cellNum is not used. For V2 the
        // command argument is not used and a batch read is sent instead.
        if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_1 || serialPortServiceVersion == SerialPortServiceVersion.VERSION_3) {
            BoardCellNo boardCellNo = new BoardCellNo();
            boardCellNo.setBoardNo(boardNo);
            boardCellNo.setCellNo(cellNo);
            if (serialPortService.checkBoardExist(boardNo)) {
                if (serialPortCommand == SerialPortCommand.COMMAND_READ_DOOR_STATUS) {
                    SerialPortRequestData serialPortRequestData = serialPortService.readDoorStatus(boardCellNo.getBoardNo(), boardCellNo.getCellNo());
                    // 将serialPortRequestData 设为本地读取
                    if (serialPortRequestData != null) {
                        serialPortRequestData.setLocalRead(true);
                    }
                }
            }
        } else if (serialPortServiceVersion == SerialPortServiceVersion.VERSION_2) {
            readSingleBoardCellStatus(boardNo, cellNo, cellNum);
        }
    }

    /**
     * 开始读取格子状态
     */
    private void startReadCellStatus() {
        // Removing first keeps a single poll chain even when start calls this again.
        readCellStatusHandler.removeMessages(0);
        readCellStatusHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Every cell number passed to these callbacks is a 1-based continuous number.
     */
    public interface OnHardwareEventListener {

        /**
         * Called when a cell's stored status changes from open to closed.
         */
        void feedbackDoorClosed(int cellNo);

        /**
         * Receives failures other than door-command and board cell-count failures; the code
         * carries the board and in-board cell numbers.
         */
        void onException(HardwareErrorCode errorCode);

        /**
         * 指令执行结果回调
         *
         * @param cellNo  指令对于作用的格子编号
         * @param success 执行结果
         */
        void onCommandResult(int cellNo, boolean success);

        /**
         * Follows an earlier onException once a command with the same board, cell and command
         * succeeds.
         */
        void onExceptionRecover(ErrorRecoverModel recoverModel);
    }

    /**
     * Built in the constructor and handed to every service that start creates.
     */
    private OnSerialPortReceiveDataListener onSerialPortReceiveDataListener;

    private static final String DEVICE_NAME_KEY = "DeviceName";


    public static String getDeviceName(Context context) {
        // Reads all of /auv/deviceInfo.txt under external storage, creating the folder and an
        // empty file when they are missing, and decodes each 1024-byte chunk with the platform
        // default charset. If the file is empty or reading throws, the finally block generates an
        // id with AndroidUtils.getUUID and writes it back, so later calls return the same value.
        String deviceName = "";
        try {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/auv";
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            filePath += "/deviceInfo.txt";
            file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileInputStream fin = new FileInputStream(filePath);
            byte[] b = new byte[1024];
            StringBuilder sb = new StringBuilder();
            int len;
            while ((len = fin.read(b)) != -1) {
                sb.append(new String(b, 0, len));
            }
            deviceName = sb.toString();
            fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after both success and failure; context is needed only for this fallback.
            if (HardwareControlService.isEmpty(deviceName)) {
                deviceName = AndroidUtils.getUUID(context);
                HardwareControlService.saveDeviceName(deviceName);
            }
        }

        return deviceName;
    }

    /**
     * Overwrites the file with the name in the platform default charset. Failures are only
     * printed, so the next getDeviceName may generate a different id.
     */
    private static void saveDeviceName(String deviceName) {
        try {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/auv";
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            filePath += "/deviceInfo.txt";
            file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(deviceName.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static boolean isEmpty(String str) {
        // A string of spaces counts as not empty.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 自动跑马灯
     *
     * @param commandDuration 指令间隔
     */
    public void autoTest(boolean start, int commandDuration) {
        // A call that repeats the current state returns at once, so stopping when no test is
        // running does nothing and hardwareTestResult is always set when a stop proceeds.
        if (isAutoTesting == start) {
            return;
        }
        isAutoTesting = start;
        // Used as the delay in milliseconds between steps.
        testCommandDuration = commandDuration;
        if (isAutoTesting) {
            hardwareTestResult = new HardwareTestResult();
            hardwareTestResult.setCommandDuration(commandDuration);
            hardwareTestResult.setStartTimestamp(Calendar.getInstance().getTimeInMillis());
            if (autoStepList != null) {
                autoStepList.clear();
            }
            autoStepList = new ArrayList<HardwareTestStep>();
            testCommandIndex = 0;

            // Heating is switched on once for every cell before the loop and stays on until the
            // test stops; it is not one of the cycled steps.
            if(hasHeating){
                for (int i = 0; i < cellCount; ++i) {
                    BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellStatuses[i].getCellNo());
                    serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), true);
                }
            }

            // Adds seven steps per cell, in this order: door open, light on, light off, disinfect
            // light on and off, indicator on and off. Types 1 to 4 match the switch in
            // testHandler, and the loop only opens doors, never closes them.
            for (int i = 0; i < cellCount; i++) {
                int cellNo = cellStatuses[i].getCellNo();
                HardwareTestStep doorOpenStep = new HardwareTestStep();
                doorOpenStep.setCellNo(cellNo);
                doorOpenStep.setOpen(true);
                doorOpenStep.setType(1);
                autoStepList.add(doorOpenStep);
                HardwareTestStep lightOnStep = new HardwareTestStep();
                lightOnStep.setCellNo(cellNo);
                lightOnStep.setOpen(true);
                lightOnStep.setType(2);
                autoStepList.add(lightOnStep);

                HardwareTestStep lightOffStep = new HardwareTestStep();
                lightOffStep.setCellNo(cellNo);
                lightOffStep.setOpen(false);
                lightOffStep.setType(2);
                autoStepList.add(lightOffStep);

                HardwareTestStep disinfectLightOnStep = new HardwareTestStep();
                disinfectLightOnStep.setCellNo(cellNo);
                disinfectLightOnStep.setOpen(true);
                disinfectLightOnStep.setType(3);
                autoStepList.add(disinfectLightOnStep);

                HardwareTestStep disinfectLightOffStep = new HardwareTestStep();
                disinfectLightOffStep.setCellNo(cellNo);
                disinfectLightOffStep.setOpen(false);
                disinfectLightOffStep.setType(3);
                autoStepList.add(disinfectLightOffStep);

                HardwareTestStep indicatorOnStep = new HardwareTestStep();
                indicatorOnStep.setCellNo(cellNo);
                indicatorOnStep.setOpen(true);
                indicatorOnStep.setType(4);
                autoStepList.add(indicatorOnStep);

                HardwareTestStep indicatorOffStep = new HardwareTestStep();
                indicatorOffStep.setCellNo(cellNo);
                indicatorOffStep.setOpen(false);
                indicatorOffStep.setType(4);
                autoStepList.add(indicatorOffStep);
            }
            if (autoStepList.size() > 0) {
                // The first step runs on the next Handler turn and later steps follow every
                // testCommandDuration ms; with no cells nothing is posted.
                testHandler.sendEmptyMessageDelayed(0, 0);
            }
        } else {
            // Stopping records the end time and cancels the next step. It then switches lights,
            // disinfect lights, indicators and, with hasHeating, heating off on every cell; doors
            // are left as they are.
            hardwareTestResult.setEndTimestamp(Calendar.getInstance().getTimeInMillis());
            testHandler.removeMessages(0);
            for (int i = 0; i < cellCount; ++i) {
                int cellNo = cellStatuses[i].getCellNo();
                BoardCellNo boardCellNo = convertCellNoToBoardCellNo(cellNo);
                serialPortService.controlLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                serialPortService.controlDisinfectLight(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                serialPortService.controlIndicator(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                if(hasHeating){
                    serialPortService.controlHeating(boardCellNo.getBoardNo(), boardCellNo.getCellNo(), false);
                }
            }
        }
    }

    /**
     * 是否正在自动测试
     */
    private boolean isAutoTesting;

    /**
     * 跑马灯执行指令下标
     */
    private int testCommandIndex;

    /**
     * 跑马灯步骤执行时长
     */
    private int testCommandDuration;

    /**
     * 自动测试步骤列表
     */
    private List<HardwareTestStep> autoStepList;


    /**
     * Created anew each time a test starts. testHandler and onSerialPortError add to its counters,
     * and the end time is set when the test stops.
     */
    private HardwareTestResult hardwareTestResult;

    /**
     * Zero-fills the send and receive buffers of a request in place.
     */
    private void clearSerialPortRequestData(SerialPortRequestData serialPortRequestData) {
        // Each buffer is checked for null separately, so a request with only one buffer still has
        // that buffer cleared.
        if (serialPortRequestData != null) {
            byte[] receiveData = serialPortRequestData.getReceiveData();
            if (receiveData != null) {
                Arrays.fill(receiveData, (byte) 0);
            }

            byte[] sendData = serialPortRequestData.getSendData();
            if (sendData != null) {
                Arrays.fill(sendData, (byte) 0);
            }
        }
    }
}
