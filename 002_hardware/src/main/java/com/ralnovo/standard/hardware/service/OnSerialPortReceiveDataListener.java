package com.ralnovo.standard.hardware.service;

import com.ralnovo.standard.hardware.model.ErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortRequestData;

import java.util.List;

/**
 * 串口服务回调
 */
public interface OnSerialPortReceiveDataListener {
    /**
     * 收到请求的返回数据
     */
    void onSerialPortReceiveData(SerialPortRequestData serialPortRequestData);

    /**
     * 请求出错；串口打开失败时请求为null
     */
    void onSerialPortError(SerialPortRequestData serialPortRequestData, ErrorCode errorCode);

    /**
     * 控制板检测完成
     *
     * @param existBoardNumberList 在线控制板编号
     */
    void onBoardChecked(List<Integer> existBoardNumberList);
}
