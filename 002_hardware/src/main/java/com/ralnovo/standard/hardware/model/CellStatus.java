/*
 * A mutable pair of an int cell number and an int door flag, with no range checks on either.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 格子状态：连续格子编号及门状态（1 打开，0 关闭）
 */
public class CellStatus {
    private int cellNo;
    private int doorStatus;

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public int getDoorStatus() {
        return doorStatus;
    }

    public void setDoorStatus(int doorStatus) {
        this.doorStatus = doorStatus;
    }
}
