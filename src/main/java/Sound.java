import javax.microedition.media.Manager;

/** The three effects (0 level solved, 1 pick up, 2 drop) as tones, played only while sound is on. */
public final class Sound implements Runnable {

    // MIDI notes of each effect
    private static final int[][] EFFECTS = {{72, 76, 79, 84}, {67, 72}, {60}};
    private int effect;
    private int loops;
    private Thread thread;

    public synchronized void play(int id, int loops) {
        // One effect at a time; tones play on their own thread so a slow or missing audio device never holds the game.
        if (!BaseScreen.soundOn || thread != null)
            return;
        effect = id;
        this.loops = loops;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        try {
            for (int l = 0; l < loops; l++)
                for (int i = 0; i < EFFECTS[effect].length; i++) {
                    Manager.playTone(EFFECTS[effect][i], 90, 80);
                    Thread.sleep(90);
                }
        } catch (Throwable e) {
            // no audio: silent
        }
        synchronized (this) {
            thread = null;
        }
    }
}
