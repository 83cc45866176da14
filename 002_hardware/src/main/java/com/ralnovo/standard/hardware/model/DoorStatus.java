/*
 * Names the two door states as enum constants, opened before closed.
 */
package com.ralnovo.standard.hardware.model;

/**
 * 门状态
 */
public enum DoorStatus {
    DOOR_STATUS_OPENED,
    DOOR_STATUS_CLOSED
}
