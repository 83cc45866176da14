package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

/**
 * 串口命令处理接口协议
 */
public interface SerialPortService {
    /**
     * 停止串口服务
     */
    void stop();

    /**
     * 清空超时队列
     */
    void clearTimeOutQueue();

    /**
     * 检测主板是否存在
     */
    void checkHardware();

    /**
     * 通过串口向控制板亮灯或者熄灯
     *
     * @param boardNo 第几号主板
     * @param cellNo  第几号柜子
     * @param isOpen  是否是开
     */
    SerialPortRequestData controlLight(int boardNo, int cellNo, boolean isOpen);

    /**
     * 通过串口向控制板打开或者关闭前门锁
     *
     * @param boardNo 第几号主板
     * @param cellNo  第几号柜子
     * @param isOpen  是否是开
     */
    SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen);

    /**
     * 通过串口向控制板打开或者关闭前门锁
     *
     * @param boardNo   第几号主板
     * @param cellNo    第几号柜子
     * @param isOpen    是否是开
     * @param messageId 业务请求编号
     */
    SerialPortRequestData controlFrontDoor(int boardNo, int cellNo, boolean isOpen, String messageId);

    /**
     * 通过串口向控制板打开或者关闭指示灯
     *
     * @param boardNo 第几号主板
     * @param cellNo  第几号柜子
     * @param isOpen  是否是开
     */
    SerialPortRequestData controlIndicator(int boardNo, int cellNo, boolean isOpen);

    /**
     * 通过串口向控制板打开或者关闭消毒灯
     *
     * @param boardNo 第几号主板
     * @param cellNo  第几号柜子
     * @param isOpen  是否是开
     */
    SerialPortRequestData controlDisinfectLight(int boardNo, int cellNo, boolean isOpen);

    /**
     * 通过串口向控制板打开或者关闭加热
     *
     * @param boardNo 第几号主板
     * @param cellNo  第几号柜子
     * @param isOpen  是否是开
     */
    SerialPortRequestData controlHeating(int boardNo, int cellNo, boolean isOpen);

    /**
     * 通过串口向控制板读取门状态
     *
     * @param boardNo 第几号主板
     * @param cellNo  第几号柜子
     */
    SerialPortRequestData readDoorStatus(int boardNo, int cellNo);

    /**
     * 通过串口向控制板读取所有门状态
     *
     * @param boardNo 第几号主板
     * @param cellStartIndex      开始的柜子编号
     * @param cellCount      柜子数量
     */
    SerialPortRequestData readAllDoorStatus(int boardNo, int cellStartIndex, int cellCount);

    /**
     * 解析串口返回数据
     *
     * @param serialPortRequestData 串口请求相关数据bean
     */
    void parseReceivedData(SerialPortRequestData serialPortRequestData);

    /**
     * 获取在线主板编号列表
     */
    List<Integer> getBoardNumberList();

    /**
     * 主板是否存在
     *
     * @param boardNo 主板编号
     */
    boolean checkBoardExist(int boardNo);
}
