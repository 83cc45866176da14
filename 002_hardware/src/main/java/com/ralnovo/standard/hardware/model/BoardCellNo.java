/*
 * Holds a board number, a cell number within that board, and a time as a long. The accessors are
 * plain and check no ranges.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 板编号、板内格子编号及开门指令时间
 */
public class BoardCellNo {
    private int boardNo;
    private int cellNo;
    private long openTime;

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

    public long getOpenTime() {
        return openTime;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }
}
