/** Moves the working hint back and forth: one step a tick. */
public final class Animator {

    private int frame;

    public void tick() {
        frame = (frame + 1) & 7;
    }

    /** The hint's x offset for the current step, 0 to 8 pixels. */
    public int offset() {
        return (frame < 4 ? frame : 8 - frame) * 2;
    }
}
