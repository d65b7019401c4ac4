package info.lantador.ebpocket;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    /**
     * Over scroll limit in pixels. It also sets the pull distance that triggers the previous page.
     */
    private int mOverscrollDistance = 50;
    private boolean mOverScrolled = false;
    private int nowScrollY = 0;
    private final Runnable delayedFunc = new Runnable() {
        public void run() {
            String script = "javascript:window.android.prevPage()";
            loadUrl(script);
        }
    };

    // constructors
    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    public void setOverScroll(int mode)
    {
        // only available on Android 2.3 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            setOverScrollMode(mode);
        }
    }

    /**
     * Remembers the current scroll position and allows vertical
     * over scroll up to mOverscrollDistance, no horizontal over scroll
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Kept so that onTouchEvent can judge the pull on release.
        nowScrollY = scrollY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 0, mOverscrollDistance, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // the view was pulled down past the top by the full over scroll distance
        if (!mOverScrolled && scrollY <= -mOverscrollDistance) {
            mOverScrolled = true;
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    // releasing after pulling past the top goes to the previous page
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        super.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Either a full pull was seen earlier, or the release is at least 70% of the distance:
            // with 50 that is scrollY <= -35. The flag is cleared only here.
            if (mOverScrolled || nowScrollY <= -(mOverscrollDistance * 0.7)) {
                mOverScrolled = false;
                // Runs the page script after 100 ms instead of calling it from inside the touch
                // handling.
                new Handler().postDelayed(delayedFunc, 100);
            }
        }
        // Every touch is reported as handled, whatever the WebView returned.
        return true;
    }
}
