package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.Common;
import com.bluetooth.SS201_BLEData;

import host.AppTest;

import org.junit.Test;

import ss201.ss201AlarmTop;

/** Job 17: alarms deleted in edit mode (handle, then delete) and by a swipe (SwipeHelper's delete button). */
public class AlarmDeleteTest extends AppTest {

    private void touch(RecyclerView rv, long t, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void deleteByHandleAndBySwipe() {
        connectedWithAppAlarms();
        // Alarms an earlier use stored on the clock: 1 at 8:05, 2 at 6:30.
        int[][] stored = {{1, 8, 5}, {2, 6, 30}};
        for (int[] s : stored) {
            Common.AlarmInfo a = Common.shared().new AlarmInfo();
            a.alarmNo = s[0]; a.on = 1; a.alarmHour = s[1]; a.alarmMinute = s[2]; a.alarmVolume = 10; a.alarmSound = 1;
            SS201_BLEData.shared().sendAlarmInfo(a);
        }
        waitUntil("alarms stored", 2000, () -> ss201.alarms().size() == 2);
        phone.tap("alermButton", 0);
        waitUntil("alarm screen", 5000, () -> on(ss201AlarmTop.class));
        assertTrue(shows("6:30") && shows("8:05"));

        // Edit mode: the first row's handle shows its delete button, which deletes 6:30 (number 2).
        phone.tap("action_edit", 0);
        assertTrue(shows("Done"));
        phone.tap("item_swip", 0);
        phone.tap("item_del", 0);
        waitUntil("alarm 2 deleted on the device", 2000, () -> ss201.alarms().size() == 1);
        assertEquals(1, ss201.alarms().get(0).no);
        assertTrue(!shows("6:30") && shows("8:05"));
        phone.tap("action_edit", 0);   // Done

        // A swipe to the left on the first row (8:05, number 1) uncovers its delete button; a tap on it deletes.
        RecyclerView rv = (RecyclerView) phone.find("list_view", 0);
        View row = rv.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f, x = rv.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        touch(rv, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) touch(rv, t + 40 * i, MotionEvent.ACTION_MOVE, x - 20 * i, y);
        touch(rv, t + 440, MotionEvent.ACTION_UP, x - 200, y);
        phone.settle();
        // The phone draws a frame (Robolectric draws no window by itself): the row moves aside over its button.
        View screen = phone.top().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue("swiped open", row.getTranslationX() < 0);
        t = SystemClock.uptimeMillis();
        touch(rv, t, MotionEvent.ACTION_DOWN, rv.getWidth() - 10, y);
        touch(rv, t + 50, MotionEvent.ACTION_UP, rv.getWidth() - 10, y);
        phone.settle();
        waitUntil("alarm 1 deleted on the device", 2000, () -> ss201.alarms().isEmpty());
        assertTrue(!shows("8:05") && shows("No alarms"));
    }
}
