/**
 * Keeps a list of attached instances, newest first, and gives subclasses empty hooks to override;
 * stopAll walks the list and calls each one's onStop through stop.
 */
public abstract class Updatable
{
    private static Updatable head;
    private Updatable next;

    public void onStart() {}

    public void onStop() {}

    public void setVolume(int volume) {}

    public void setLoopCount(int loops) {}

    void stop() {onStop();}

    static void attach(Updatable updatable)
    {
        updatable.next = head;
        head = updatable;
    }

    static void stopAll()
    {
        for (Updatable u = head; u != null; u = u.next)
        {
            u.stop();
        }
    }
}
