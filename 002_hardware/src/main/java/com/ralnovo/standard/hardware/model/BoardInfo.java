/*
 * Carries one board's number and its cell count, for the board list that the service is started
 * with.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 控制板信息：板编号及板上格子数量。板编号相同即视为同一块板。
 */
public class BoardInfo {
    private int boardNo;
    private int cellCount;

    public int getBoardNo() {
        return boardNo;
    }

    public void setBoardNo(int boardNo) {
        this.boardNo = boardNo;
    }

    public int getCellCount() {
        return cellCount;
    }

    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the board number. Boards 1/8 and 1/6 are therefore equal, and
        // a HashSet keeps only the first one added.
        return obj instanceof BoardInfo && ((BoardInfo) obj).getBoardNo() == boardNo;
    }

    @Override
    public int hashCode() {
        return boardNo;
    }
}
