/*
 * Plays the cabinet boards on a serial line. read() slides through the incoming bytes one at a
 * time until eight of them carry a matching CRC, treats those as a frame, and passes it to answer.
 * answer records every frame for tests and replies from the register state of protocol v3 or v6.
 * answer, the timed door closings on the daemon people thread, and test calls such as closeDoor,
 * setFault and frames all lock this object, so they see one state. start connects it to a socat
 * pair, where doors close only through closeDoor; main serves standard input and output instead.
 */
package boards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the cabinet's control boards (a device; not a rebuild of their firmware). It reads
 * the 8-byte frames that the library writes to the serial line and answers each one from its own
 * state, with a CRC-16/MODBUS:
 * <ul>
 * <li>{@code v3} (VERSION_1 and VERSION_3): a register bank per board; writes are echoed and
 * stored, reads are answered from the registers; a door (register 5) left open is set back to 0.</li>
 * <li>{@code v6} (VERSION_2): per cell three registers from (cell-1)*3: cell number (0 = absent),
 * door (0 opened, 1 closed), unused. A write's address is the action and its value the cell:
 * 5 opens that cell's door, 10 sets the board's cell count, the others (lights, disinfect light,
 * indicator, heating) are echoed.</li>
 * </ul>
 * A board that is not listed stays silent; a board given a fault code answers every frame with a
 * fault frame (byte 1 = 0x09, byte 5 = the code).
 * <p>
 * As a program it talks on standard input and output, behind socat:
 * {@code socat pty,raw,echo=0,link=/tmp/cabinet EXEC:'java stubs/boards/BoardStandIn.java v6 1=8 2=6 3000'}
 * (protocol, board=cells..., then how many ms until a person closes an opened door). Tests use
 * {@link #start} instead, which makes the pseudo-terminal pair itself.
 */
public class BoardStandIn implements AutoCloseable {
    private final String protocol;
    private final Map<Integer, Integer> cellCounts = new HashMap<>();
    private final Map<Integer, int[]> registers = new HashMap<>();
    private final Map<Integer, boolean[]> doorsOpen = new HashMap<>();
    private final Map<Integer, Integer> faults = new HashMap<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final long closeAfterMs;
    private final ScheduledExecutorService people = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "person");
        thread.setDaemon(true);
        return thread;
    });
    private InputStream in;
    private OutputStream out;
    private Process socat;

    /**
     * @param protocol     v3 or v6
     * @param boards       board number to cell count
     * @param closeAfterMs after how long an opened door is closed again; negative: only by {@link #closeDoor}
     */
    public BoardStandIn(String protocol, Map<Integer, Integer> boards, long closeAfterMs) {
        this.protocol = protocol;
        this.closeAfterMs = closeAfterMs;
        for (Map.Entry<Integer, Integer> board : boards.entrySet()) {
            cellCounts.put(board.getKey(), board.getValue());
            registers.put(board.getKey(), new int[256]);
            doorsOpen.put(board.getKey(), new boolean[256]);
        }
    }

    /**
     * Makes a pseudo-terminal pair with socat, the library's end at {@code libraryPath}, and
     * answers on the other end.
     */
    public static BoardStandIn start(String libraryPath, String protocol, Map<Integer, Integer> boards) throws Exception {
        BoardStandIn standIn = new BoardStandIn(protocol, boards, -1);
        File boardEnd = new File(libraryPath + ".boards");
        new File(libraryPath).delete();
        boardEnd.delete();
        standIn.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + libraryPath, "pty,raw,echo=0,link=" + boardEnd)
                .inheritIO().start();
        for (int i = 0; i < 100 && !(boardEnd.exists() && new File(libraryPath).exists()); i++) {
            Thread.sleep(20);
        }
        standIn.serve(new FileInputStream(boardEnd), new FileOutputStream(boardEnd));
        return standIn;
    }

    public static void main(String[] args) throws Exception {
        Map<Integer, Integer> boards = new HashMap<>();
        for (int i = 1; i < args.length - 1; i++) {
            String[] board = args[i].split("=");
            boards.put(Integer.parseInt(board[0]), Integer.parseInt(board[1]));
        }
        BoardStandIn standIn = new BoardStandIn(args[0], boards, Long.parseLong(args[args.length - 1]));
        standIn.in = System.in;
        standIn.out = System.out;
        standIn.read();
    }

    private void serve(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        Thread reader = new Thread(this::read, "boards");
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        byte[] pending = new byte[0];
        byte[] chunk = new byte[256];
        try {
            int read;
            while ((read = in.read(chunk)) >= 0) {
                int start = pending.length;
                pending = Arrays.copyOf(pending, start + read);
                System.arraycopy(chunk, 0, pending, start, read);
                while (pending.length >= 8) {
                    byte[] frame = Arrays.copyOf(pending, 8);
                    if (crc(frame, 6) != ((frame[6] & 0xFF) | (frame[7] & 0xFF) << 8)) {
                        // Not a frame boundary: drop one byte and look again.
                        pending = Arrays.copyOfRange(pending, 1, pending.length);
                        continue;
                    }
                    pending = Arrays.copyOfRange(pending, 8, pending.length);
                    answer(frame);
                }
            }
        } catch (IOException e) {
            // The line is gone.
        }
    }

    private synchronized void answer(byte[] frame) throws IOException {
        frames.add(frame);
        int board = frame[0] & 0xFF;
        int function = frame[1] & 0xFF;
        int address = word(frame, 2);
        int value = word(frame, 4);
        if (!cellCounts.containsKey(board)) {
            return;
        }
        Integer fault = faults.get(board);
        if (fault != null) {
            send(new byte[]{(byte) board, 0x09, 0, 0, 0, (byte) (int) fault});
        } else if (function == 3) {
            byte[] reply = new byte[3 + value * 2];
            reply[0] = (byte) board;
            reply[1] = 3;
            reply[2] = (byte) (value * 2);
            for (int i = 0; i < value; i++) {
                int register = read(board, address + i);
                reply[3 + i * 2] = (byte) (register >> 8);
                reply[4 + i * 2] = (byte) register;
            }
            send(reply);
        } else if (function == 6) {
            write(board, address, value);
            send(Arrays.copyOf(frame, 6));
        }
    }

    private int read(int board, int register) {
        if ("v3".equals(protocol)) {
            return registers.get(board)[register];
        }
        int cell = register / 3 + 1;
        if (cell > cellCounts.get(board)) {
            return 0;
        }
        switch (register % 3) {
            case 0:
                return cell;
            case 1:
                return doorsOpen.get(board)[cell] ? 0 : 1;
            default:
                return 0;
        }
    }

    private void write(int board, int address, int value) {
        if ("v3".equals(protocol)) {
            registers.get(board)[address] = value;
            if (address == 5 && value != 0) {
                later(() -> registers.get(board)[5] = 0);
            }
        } else if (address == 5) {
            doorsOpen.get(board)[value] = true;
            later(() -> closeDoor(board, value));
        } else if (address == 10) {
            cellCounts.put(board, value);
        }
    }

    private void later(Runnable person) {
        if (closeAfterMs >= 0) {
            people.schedule(() -> {
                synchronized (this) {
                    person.run();
                }
            }, closeAfterMs, TimeUnit.MILLISECONDS);
        }
    }

    private void send(byte[] reply) throws IOException {
        int crc = crc(reply, reply.length);
        byte[] frame = Arrays.copyOf(reply, reply.length + 2);
        frame[reply.length] = (byte) crc;
        frame[reply.length + 1] = (byte) (crc >> 8);
        out.write(frame);
        out.flush();
    }

    private static int word(byte[] frame, int offset) {
        return (frame[offset] & 0xFF) << 8 | (frame[offset + 1] & 0xFF);
    }

    /**
     * CRC-16/MODBUS over the first {@code length} bytes.
     */
    public static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * A person closes the door of a v6 cell.
     */
    public synchronized void closeDoor(int board, int cell) {
        doorsOpen.get(board)[cell] = false;
    }

    public synchronized boolean isDoorOpen(int board, int cell) {
        return doorsOpen.get(board)[cell];
    }

    /**
     * From now on the board answers every frame with a fault frame of this code; null: normally.
     */
    public synchronized void setFault(int board, Integer code) {
        faults.put(board, code);
    }

    /**
     * The frames received so far, oldest first.
     */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    public synchronized void clearFrames() {
        frames.clear();
    }

    @Override
    public void close() {
        people.shutdownNow();
        if (socat != null) {
            socat.destroy();
        }
    }
}
