/*
 * Fixed serial-layer errors with codes 2001 to 2005, each a single shared ErrorCode. Because
 * ErrorCode has setters, setting a board or cell on one of them changes what every holder of that
 * constant sees.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 串口层错误
 */
public class ErrorConstant {
    public static final ErrorCode ERROR_SERIAL_PORT_TIMEOUT = new ErrorCode(2001, "串口请求超时");
    public static final ErrorCode ERROR_SERIAL_PORT_COMM_BREAK = new ErrorCode(2002, "控制板通讯中断");
    public static final ErrorCode ERROR_SERIAL_PORT_OFFLINE = new ErrorCode(2003, "控制板离线");
    public static final ErrorCode ERROR_SERIAL_PORT_INIT = new ErrorCode(2004, "控制板不在线");
    public static final ErrorCode ERROR_SERIAL_PORT_DESTROY = new ErrorCode(2005, "串口打开失败");
}
