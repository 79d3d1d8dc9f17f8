/**
 * Empty lifecycle, key, paint and update callbacks; subclasses override only the ones they need.
 */
public class HookListener {
    public void pause() {
    }
    
    public void resume() {
    }
    
    public void keyPressed(int key) {
    }
    
    public void keyReleased(int key) {
    }
    
    public void paint() {
    }

    public void update() {
    }
}
