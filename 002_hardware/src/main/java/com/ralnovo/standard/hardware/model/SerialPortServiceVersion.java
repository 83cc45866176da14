/*
 * Selects the serial protocol. The declaration order fixes the ordinals at 0, 1 and 2.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 串口协议版本：VERSION_1 SerialPortServiceV3，VERSION_2 SerialPortServiceV6，VERSION_3 SerialPortServiceV5
 */
public enum SerialPortServiceVersion {
    VERSION_1,
    VERSION_2,
    VERSION_3
}
