/*
 * One step of an automatic test: the cell, whether to switch on or off, and the target kind. type
 * is a plain int, so values outside 1 to 4 are accepted without complaint.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 自动测试步骤：格子编号、开或关、类型（1 门，2 灯，3 消毒灯，4 指示灯）
 */
public class HardwareTestStep {
    private int cellNo;
    private boolean open;
    private int type;

    public int getCellNo() {
        return cellNo;
    }

    public void setCellNo(int cellNo) {
        this.cellNo = cellNo;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
