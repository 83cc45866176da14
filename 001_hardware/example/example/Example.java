/*
 * Runs a two-board cabinet through HardwareControlService from start to stop. A printing listener
 * is registered, the service is started with both boards, one door request and one light request
 * are queued, and the main looper is pumped so that replies can arrive. Afterwards it prints each
 * cell's stored door state and the boards that answered, then stops the service.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnovo.standard.hardware.HardwareControlService;
import com.ralnovo.standard.hardware.model.BoardInfo;
import com.ralnovo.standard.hardware.model.CellStatus;
import com.ralnovo.standard.hardware.model.ErrorRecoverModel;
import com.ralnovo.standard.hardware.model.HardwareErrorCode;
import com.ralnovo.standard.hardware.model.SerialPortCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A cabinet of two VERSION_2 boards, driven through the 001 library. Robolectric is the Android host
 * that gives this thread its Looper.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        HardwareControlService service = HardwareControlService.getInstance();
        service.setOnHardwareEventListener(new HardwareControlService.OnHardwareEventListener() {
            @Override
            public void feedbackDoorClosed(int cellNo) {
                System.out.println("door closed: cell " + cellNo);
            }

            @Override
            public void onException(HardwareErrorCode errorCode) {
                System.out.println("exception: " + errorCode.getErrorMessage() + " board " + errorCode.getBoardNo() + " cell " + errorCode.getCellNo());
            }

            @Override
            public void onCommandResult(int cellNo, boolean isSuccess, SerialPortCommand command, String UUID) {
                // Besides the cell and its outcome, each result names its command and an id: the
                // business id given with the request, or the returned request id when none was
                // given.
                System.out.println("command result: " + command + " cell " + cellNo + " success " + isSuccess + " id " + UUID);
            }

            @Override
            public void onExceptionRecover(ErrorRecoverModel recoverModel) {
                System.out.println("recovered: " + recoverModel.getErrorMessage() + " board " + recoverModel.getBoardNo() + " cell " + recoverModel.getCellNo());
            }
        });
        List<BoardInfo> boardInfoList = new ArrayList<>();
        // Cells are numbered across boards, so board 1 holds cells 1 to 8 and cell 10 below is the
        // second cell of board 2.
        boardInfoList.add(board(1, 8));
        boardInfoList.add(board(2, 6));
        // With no port property set, the path /tmp/cabinet is used. The result is only printed and
        // not checked, so the run goes on even after a failed start.
        HardwareErrorCode result = service.start(System.getProperty("port", "/tmp/cabinet"), boardInfoList);
        System.out.println("start: " + result.getErrorMessage());
        String businessId = UUID.randomUUID().toString();
        System.out.println("open door of cell 3 for " + businessId + ", request " + service.openDoor(3, businessId));
        System.out.println("light on in cell 10, request " + service.controlLight(10, true));

        // The host's main loop, for six seconds.
        for (int i = 0; i < 600; i++) {
            // The real sleep gives the serial read thread time to take in replies. idleFor then
            // moves the paused main looper on by the same 10 ms, so work posted to it runs.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        for (CellStatus cellStatus : service.getCellStatusList()) {
            // Only status 1 counts as open; any other value prints as closed.
            System.out.println("cell " + cellStatus.getCellNo() + ": door " + (cellStatus.getDoorStatus() == 1 ? "open" : "closed"));
        }
        System.out.println("online: " + service.getExistBoardList());
        service.stop();
    }

    /**
     * Builds one start entry from a board number and its cell count; no other field is set.
     */
    private static BoardInfo board(int boardNo, int cellCount) {
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.setBoardNo(boardNo);
        boardInfo.setCellCount(cellCount);
        return boardInfo;
    }
}
