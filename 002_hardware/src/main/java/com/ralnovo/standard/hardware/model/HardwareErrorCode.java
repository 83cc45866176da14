/*
 * ErrorCode for codes returned to callers; it can only be built with a code and a message.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 上报给调用方的硬件错误码
 */
public class HardwareErrorCode extends ErrorCode {

    public HardwareErrorCode(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
