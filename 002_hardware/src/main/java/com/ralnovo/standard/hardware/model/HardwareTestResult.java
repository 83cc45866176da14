/*
 * Collects the figures of one automatic test run. The interval and the start and end times are set
 * once, and each add method raises one counter by one.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 自动测试结果：指令间隔、起止时间、执行指令数及各类指令超时数
 */
public class HardwareTestResult {
    /**
     * Stored exactly as given; no unit or range is applied here.
     */
    private int commandDuration;
    private long startTimestamp;
    private long endTimestamp;
    private int commandExecuteCount;
    private int doorCommandTimeoutCount;
    private int openLightCommandTimeoutCount;
    private int closeLightCommandTimeoutCount;
    private int openDisinfectLightCommandTimeoutCount;
    private int closeDisinfectLightCommandTimeoutCount;

    public void setCommandDuration(int commandDuration) {
        this.commandDuration = commandDuration;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * Every counter starts at 0 and grows by exactly one per call. As a plain int, it wraps to a
     * negative value after Integer.MAX_VALUE.
     */
    public void addCommandExecuteCount() {
        commandExecuteCount++;
    }

    /**
     * Door timeouts share one counter for opening and closing, while lights and disinfect lights
     * count on and off separately.
     */
    public void addDoorCommandTimeoutCount() {
        doorCommandTimeoutCount++;
    }

    public void addOpenLightCommandTimeoutCount() {
        openLightCommandTimeoutCount++;
    }

    public void addCloseLightCommandTimeoutCount() {
        closeLightCommandTimeoutCount++;
    }

    public void addOpenDisinfectLightCommandTimeoutCount() {
        openDisinfectLightCommandTimeoutCount++;
    }

    public void addCloseDisinfectLightCommandTimeoutCount() {
        closeDisinfectLightCommandTimeoutCount++;
    }
}
