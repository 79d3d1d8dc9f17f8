/**
 * Paces a game loop, tracks key input and holds a pending command, all in static fields shared by
 * every instance. startFrame sets a deadline 3000 ms ahead, and each waitFrame spaces repaints
 * about 100 ms apart. finishFrame then keeps repainting until that deadline. pressKey and
 * releaseKey keep keyState as the last pressed code and keyFlags as the bits of held keys, using
 * keyMask. updateFrame runs the subclass tick, plays the track queued by initInput once, pads each
 * call to 71 ms and reports whether setCommand left a nonzero code.
 */
public abstract class FrameListener {
    static int level;
    /**
     * Code of the most recent press. Only key 15, resetInput and initInput reset it; releaseKey
     * never does.
     */
    static int keyState;
    /**
     * Bits of held keys from keyMask. Key 14 adds 256, which releaseKey never clears because
     * keyMask(14) is 0.
     */
    static int keyFlags;
    private static boolean inputPaused;
    static int commandCode;
    static boolean paused;
    /**
     * Track queued by initInput, set to -1 once updateFrame has played it.
     */
    private static int activeTrack;
    static int viewWidth;
    static int viewHeight;
    static int viewCenterX;
    static int viewCenterY;
    private static boolean frameActive;
    private static long frameDeadline;
    private static long frameStart;

    public static void startFrame() {
        frameActive = true;
        // For example, a start at t=10000 sets the deadline to 13000, which finishFrame waits for.
        frameDeadline = (frameStart = Platform.currentTimeMillis()) + 3000L;
    }

    public static void waitFrame() {
        if (!frameActive) return;
        int remaining;
        // Aims for 100 ms between calls but sleeps only when more than 50 ms remain. At 30 ms
        // elapsed it sleeps 70; at 60 ms elapsed (40 left) it repaints at once.
        if ((remaining = (int)(frameStart + 100L - Platform.currentTimeMillis())) > 50) {
            Platform.sleep(remaining);
        }
        Platform.repaint();
        // Taken after the sleep and repaint, so the next call measures from here.
        frameStart = Platform.currentTimeMillis();
    }

    public static void finishFrame() {
        frameActive = false;
        long now = Platform.currentTimeMillis();
        // Sleeps in 100 ms steps, so it can pass the deadline by up to one step. If the deadline
        // is already past, it returns without repainting.
        while (now < frameDeadline) {
            Platform.sleep(100);
            now = Platform.currentTimeMillis();
            Platform.repaint();
        }
    }

    /**
     * Key 15 requests a pause and clears all key state; key 14 adds bit 256 without clearing
     * other bits. Other keys replace keyState with their code and add their held bit to keyFlags.
     */
    public final void pressKey(int key) {
        if (key == 15) {
            paused = true;
            keyFlags = 0;
            keyState = 0;
            return;
        }
        if (key == 14) {
            keyState = 256;
            FrameListener.keyFlags |= 256;
            return;
        }
        // Paired keys share a code. Keys 2, 4, 8 and 10 give sums of two codes: 40=32+8, 48=32+16,
        // 72=64+8, 80=64+16.
        final int keyCopy;
        int state;
        switch (keyCopy = key) {
            case 1: { state = 512; break; }
            case 2: { state = 40; break; }
            case 6:
            case 16: { state = 2; break; }
            case 8: { state = 72; break; }
            case 10: { state = 80; break; }
            case 3:
            case 17: { state = 32; break; }
            case 5:
            case 19: { state = 8; break; }
            case 7:
            case 20: { state = 16; break; }
            case 9:
            case 18: { state = 64; break; }
            case 4: { state = 48; break; }
            default: { state = 0; break; }
        }
        keyState = state;
        // keyMask returns 0 for keys 2, 4, 8 and 10, so those set keyState but add no held bit.
        int bit = keyMask(key);
        FrameListener.keyFlags |= bit;
    }

    public final void releaseKey(int key) {
        int bit = keyMask(key);
        // Only the released key's own mask is cleared, so keys whose mask is 0 leave keyFlags
        // unchanged.
        FrameListener.keyFlags &= ~bit;
    }

    /**
     * Held bits for single keys; each equals the keyState code that pressKey gives the same key,
     * and unknown keys give 0.
     */
    private static int keyMask(int key) {
        switch (key) {
            default: break;
            case 1:  return 512;
            case 9:
            case 18: return 64;
            case 3:
            case 17: return 32;
            case 7:
            case 20: return 16;
            case 5:
            case 19: return 8;
            case 6:
            case 16: return 2;
        }
        return 0;
    }

    protected static void resetInput() {
        // Same effect as pressing key 15, callable without an instance.
        paused = true;
        keyState = 0;
        keyFlags = 0;
    }

    protected final void initInput() {
        FrameListener.keyState = 0;
        FrameListener.keyFlags = 0;
        paused = false;
        int track;
        // This track is played once, on the first updateFrame while not paused.
        FrameListener.activeTrack = track = GlyphLoader.randomInt(1, 3);
    }

    /**
     * Runs tick, and while not paused pads each call to 71 ms, e.g. a 20 ms tick sleeps 51; it
     * returns true while a command is pending.
     */
    public final boolean updateFrame() {
        // Truncated to int, but the later int subtraction still gives the elapsed time for short
        // spans.
        final int start = (int)Platform.currentTimeMillis();
        tick();
        if (!FrameListener.paused) {
            if (FrameListener.activeTrack > -1) {
                SoundManager.play(FrameListener.activeTrack);
                FrameListener.activeTrack = -1;
            }
            Platform.repaint();
            int wait;
            if ((wait = 71 - ((int)Platform.currentTimeMillis() - start)) > 0) {
                int delay;
                Platform.sleep(delay = Math.min(71, wait));
            }
            else {
                // A tick of 71 ms or more gets no padding, only a zero-length sleep.
                Platform.sleep(0);
            }
        }
        return FrameListener.commandCode != 0;
    }

    public final void paintFrame() {
        paintHook();
    }

    /**
     * Empty by default; paintFrame calls it, so a subclass overrides it to draw.
     */
    protected void paintHook() {
    }

    public static void setCommand(int code) {
        FrameListener.commandCode = code;
    }

    public static void clearCommand() {
        FrameListener.commandCode = 0;
    }

    public void dispose() {
    }

    public abstract void tick();

    public static void acquireSprites(int[] ids, boolean b) {
        int i = 0;
        while (i < ids.length) {
            // Each id goes to Sprite.acquire in array order.
            Sprite.acquire(ids[i]);
            ++i;
        }
    }

    public void onSequenceEnd(Sprite sprite, int base, int n1) {
        // Code 2 disables the sprite, 8 restarts it at sequence 0 and 4 moves it to sequence
        // base+1. Code 1 and any other value leave it unchanged.
        switch(n1) {
            case 1:
                break;
            case 2:
                sprite.enabled = false;
                break;
            case 8:
                sprite.setSequence(0);
                break;
            case 4:
                sprite.setSequence(base + 1);
                break;
        }
    }
}
