/*
 * A FrameLayout that reports touch gestures on itself and its children to the Context it was
 * created with, which must implement UserInteractionListener.
 */
package app.mapview;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UserInteractionLayout extends FrameLayout {
    private long lastTouchTime = 0;
    private UserInteractionListener listener;

    public UserInteractionLayout(Context context) {
        super(context);
        try {
            this.listener = (UserInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement UserInteractionListener");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is passed on to super afterwards, so children still receive it. A start is
        // reported on every down. An end is reported only for a press held over 200 ms: down at
        // 1000 and up at 1150 gives 150, so onInteractionEnd is not called.
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                lastTouchTime = SystemClock.uptimeMillis();
                listener.onInteractionStart();
                break;

            case MotionEvent.ACTION_UP:
                long currentTime = SystemClock.uptimeMillis();
                if (currentTime - lastTouchTime > 200) {
                    listener.onInteractionEnd();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface UserInteractionListener {
        void onInteractionStart();
        void onInteractionEnd();
    }
}
