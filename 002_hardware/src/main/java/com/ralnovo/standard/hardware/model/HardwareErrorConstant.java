/*
 * Return codes of the control service as shared instances. Callers compare results against them by
 * identity, because ErrorCode does not override equals.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 硬件控制服务的返回码
 */
public class HardwareErrorConstant {
    public static final HardwareErrorCode ERROR_SUCCESS = new HardwareErrorCode(0, "成功");
    public static final HardwareErrorCode ERROR_SERVICE_STARTED = new HardwareErrorCode(1001, "服务已启动");
    public static final HardwareErrorCode ERROR_HARDWARE_VERSION = new HardwareErrorCode(1002, "硬件版本错误");
}
