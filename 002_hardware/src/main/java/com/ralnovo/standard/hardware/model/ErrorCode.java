/*
 * Base type for errors and recoveries: an int code, a message, and the board and cell where the
 * error happened. equals is not overridden, so two instances match only when they are the same
 * object.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 错误码：编号、信息，以及出错的板编号和格子编号
 */
public class ErrorCode {
    private int errorCode;
    private String errorMessage;
    private int boardNo;
    private int cellNo;

    /**
     * Leaves the code, board and cell at 0 and the message null until the setters fill them in.
     */
    public ErrorCode() {
    }

    /**
     * Board and cell stay 0 until set, which is also how the shared constants are built.
     */
    public ErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }
}
