/**
 * Every callback is empty, so subclasses override only the events they need.
 */
public class HookListener {
    public void onStart() {
    }
    
    public void onStop() {
    }
    
    public void onPageChanged(int pageIndex) {
    }
    
    public void onItemSelected(int itemIndex) {
    }
    
    public void onReset() {
    }

    public void onFinish() {
    }
}
