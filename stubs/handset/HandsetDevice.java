/*
 * Stand-in: the handset as MicroEmulator's device, not part of the game. GameView repaints
 * without pause, so its speed is the speed at which the device paints; MicroEmulator's Swing
 * window paints as fast as the PC can. This device caps painting at a handset's frame rate.
 * device.xml names it in <class-name>.
 */
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.EventDispatcher;

public class HandsetDevice extends J2SEDevice {

    /** Frames a second that the handset paints. */
    static final int FRAME_RATE = 20;

    public HandsetDevice() {
        EventDispatcher.maxFps = FRAME_RATE;
    }
}
