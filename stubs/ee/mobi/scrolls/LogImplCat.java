// Stand-in for the Scrolls logging library's logcat implementation: writes to android.util.Log.
package ee.mobi.scrolls;

public class LogImplCat extends Log {

    @Override
    protected void print(int priority, String message) {
        android.util.Log.println(priority, tag, message);
    }
}
