package com.ralnovo.standard.hardware.model;

/**
 * 故障恢复：恢复的故障的错误码、信息、板编号和格子编号
 */
public class ErrorRecoverModel extends ErrorCode {
}
