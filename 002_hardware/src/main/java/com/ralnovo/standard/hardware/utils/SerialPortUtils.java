/*
 * Owns one serial port. openSerialPort configures the port, opens it and starts a background read
 * thread. That thread gathers incoming bytes into one reply and hands each finished reply to the
 * listener through a Handler, on the Looper of the thread that built this object. Writes go out
 * directly on the caller's thread. closeSerialPort clears the reading flag so the read thread
 * ends, and then closes the port.
 */
package com.ralnovo.standard.hardware.utils;

import android.os.Handler;
import android.os.Looper;

import com.fazecast.jSerialComm.SerialPort;
import com.ralnovo.standard.hardware.model.SerialPortCommand;

import java.util.Arrays;

/**
 * 串口读写：读线程收齐一次回复（线路静默即结束）后，在创建本对象的线程的 Looper 上回调 OnDataReceiveListener
 */
public class SerialPortUtils {
    private final String TAG = SerialPortUtils.class.getName();
    /**
     * 接收缓冲区长度
     */
    private static final int RECEIVE_MAX_LENGTH = 256;
    /**
     * 线路静默多久算一次回复结束，单位毫秒
     */
    private static final int RECEIVE_QUIET_TIME = 20;

    /**
     * Looper.myLooper() is captured when the object is built, so it must be created on a thread
     * that has a Looper. That thread is where every reply is delivered.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private SerialPort serialPort;
    /**
     * volatile because closeSerialPort clears it on the caller's thread while the read thread
     * keeps checking it.
     */
    private volatile boolean reading;
    private boolean needReportWhenReceivedMaxLength;
    private OnDataReceiveListener onDataReceiveListener;

    public interface OnDataReceiveListener {
        void onDataReceive(byte[] buffer, int size);
    }

    public void setOnDataReceiveListener(OnDataReceiveListener onDataReceiveListener) {
        this.onDataReceiveListener = onDataReceiveListener;
    }

    /**
     * 收满缓冲区时是否立即上报，不等线路静默
     */
    public void setNeedReportWhenReceivedMaxLength(boolean needReportWhenReceivedMaxLength) {
        this.needReportWhenReceivedMaxLength = needReportWhenReceivedMaxLength;
    }

    /**
     * 打开串口并开始读取
     *
     * @throws UnknownError 串口打不开时
     */
    public void openSerialPort(String path, int baudRate) {
        try {
            // Failures from getCommPort are rethrown as UnknownError naming the path, the same
            // error a failed open raises below.
            serialPort = SerialPort.getCommPort(path);
        } catch (RuntimeException e) {
            throw new UnknownError(path + ": " + e.getMessage());
        }
        serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Non-blocking mode makes readBytes return at once, with 0 when nothing has arrived, so
        // the loop can keep measuring silence.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
        // If the open fails, the read thread is never started and reading stays false.
        if (!serialPort.openPort()) {
            throw new UnknownError(path + ": " + serialPort.getLastErrorCode());
        }
        reading = true;
        new Thread(this::readLoop, "SerialPortRead").start();
    }

    private void readLoop() {
        byte[] buffer = new byte[RECEIVE_MAX_LENGTH];
        byte[] chunk = new byte[RECEIVE_MAX_LENGTH];
        int size = 0;
        long lastReceiveTime = 0;
        while (reading) {
            int read = serialPort.readBytes(chunk, chunk.length);
            // A negative count ends the loop for good, so no further replies are delivered.
            // reading is not cleared here.
            if (read < 0) {
                break;
            }
            if (read > 0) {
                // 超出缓冲区的字节丢弃
                int copy = Math.min(read, buffer.length - size);
                System.arraycopy(chunk, 0, buffer, size, copy);
                size += copy;
                lastReceiveTime = System.currentTimeMillis();
            }
            // A reply counts as finished only after a pass that read nothing and 20 ms of silence.
            // If the last byte came at t=100, a check at t=115 keeps waiting and one at t=121
            // delivers.
            boolean quiet = read == 0 && System.currentTimeMillis() - lastReceiveTime >= RECEIVE_QUIET_TIME;
            // With the flag set, a full 256-byte buffer is delivered at once. Without it, a full
            // buffer waits for silence and any further bytes are dropped.
            if (size > 0 && (quiet || (needReportWhenReceivedMaxLength && size == buffer.length))) {
                // The copy is needed because the buffer is reused for the next reply as soon as
                // size is reset.
                final byte[] data = Arrays.copyOf(buffer, size);
                handler.post(() -> onDataReceiveListener.onDataReceive(data, data.length));
                size = 0;
            }
            try {
                // The loop pauses 5 ms only when the last read was empty, so bytes arriving in a
                // stream are taken in without delay.
                Thread.sleep(read == 0 ? 5 : 0);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void sendSerialPort(byte[] sendData, SerialPortCommand command) {
        LogUtils.d(TAG, "send " + command + ": " + Arrays.toString(sendData));
        // This runs on the caller's thread, in parallel with the read thread.
        serialPort.writeBytes(sendData, sendData.length);
    }

    public void closeSerialPort() {
        // The flag is cleared first, so the read thread stops on its next pass. If the port was
        // never opened, only the flag changes.
        reading = false;
        if (serialPort != null) {
            serialPort.closePort();
        }
    }

    /**
     * 本机所有串口的系统路径
     */
    public static String[] getAllDevices() {
        // Lists the system path of every port the library finds, with no filtering here.
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] devices = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            devices[i] = ports[i].getSystemPortPath();
        }
        return devices;
    }
}
