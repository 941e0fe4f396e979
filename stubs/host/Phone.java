package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the phone's host side (Android's activity manager, not rebuilt): Robolectric only records
 * startActivity and startService, so this starts what the app asks for, pauses and stops what is covered, hands
 * a finished child's result to its caller, and runs the clock in real time while idling the main looper. It also
 * acts as the user: finds views by id name, taps, swipes, slides, types, presses buttons, and reads the screen.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack; the last one is on top. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<String> external = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Boolean> stopped = new ArrayList<>();
    private int toasts;
    /** The user's answer to the system's "turn Bluetooth on?" dialog. */
    public boolean allowBluetooth = true;

    /** Bluetooth and GPS on, coarse location granted: the phone as its user set it up. */
    public Phone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setGps(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Activity launch(Class<? extends Activity> c, Intent intent) {
        intent.setClassName(app, c.getName());
        push(intent, -1);
        settle();
        return top();
    }

    /** Runs the phone for the given real time: the main looper's clock moves with it. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            serve();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    public void settle() {
        waitFor(300);
    }

    /** Does what the app asked of the system since the last look. */
    private void serve() {
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
                services.add(Robolectric.buildService(c, s).create().startCommand(0, services.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Activity top = top();
        if (top != null) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(top).getNextStartedActivityForResult()) != null) {
                shadowOf(app).getNextStartedActivity();
                push(r.intent, r.requestCode);
            }
        }
        Intent a;
        while ((a = shadowOf(app).getNextStartedActivity()) != null) push(a, -1);
        if (top() != null && top().isFinishing()) pop();
    }

    private void push(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            external.add(intent.getAction());
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                // The system's dialog, answered by the user.
                if (allowBluetooth) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                callResult(top(), requestCode, allowBluetooth ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) remove(stack.size() - 1);
        }
        Class<? extends Activity> c;
        try {
            c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent);
        stack.add(ac);
        requestCodes.add(requestCode);
        stopped.add(false);
        ac.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
            stopped.set(stack.size() - 2, true);
        }
    }

    /** The top activity finished: its caller comes back and gets its result. */
    private void pop() {
        int i = stack.size() - 1;
        ActivityController<? extends Activity> done = stack.get(i);
        int requestCode = requestCodes.get(i);
        done.pause();
        stack.remove(i);
        requestCodes.remove(i);
        stopped.remove(i);
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> back = stack.get(i - 1);
            if (stopped.get(i - 1)) back.restart();
            stopped.set(i - 1, false);
            if (requestCode >= 0) {
                ShadowActivity sa = shadowOf(done.get());
                callResult(back.get(), requestCode, sa.getResultCode(), sa.getResultIntent());
            }
            back.resume();
        }
        done.stop().destroy();
    }

    private void remove(int i) {
        ActivityController<? extends Activity> ac = stack.remove(i);
        requestCodes.remove(i);
        boolean wasStopped = stopped.remove(i);
        if (!wasStopped) ac.pause().stop();
        ac.destroy();
    }

    public void callResult(Activity a, int requestCode, int resultCode, Intent data) {
        if (a != null) shadowOf(a).callOnActivityResult(requestCode, resultCode, data);
    }

    /** The answer of Play services' "turn on location?" dialog (request code 3), as the phone gives it. */
    public void answerLocation(boolean yes) {
        if (yes) setGps(true);
        callResult(top(), 3, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    // ---- the screen, as the user sees it ----

    /** The windows the user sees now: the top activity's, then its dialogs and popups above it. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity top = top();
        if (top == null) return out;
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> mine = new ArrayList<>();
            mine.add(top.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && owner(d.getContext()) == top) mine.add(d.getWindow().getDecorView());
            }
            for (Object o : new ArrayList<>((List<?>) f.get(wmg))) {
                View v = (View) o;
                if ((mine.contains(v) || owner(v.getContext()) == top) && v.getVisibility() == View.VISIBLE) out.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static Activity owner(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The n-th shown view (0-based) with this id name, top window first. */
    public View find(String idName, int n) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        List<View> found = new ArrayList<>();
        List<View> ws = windows();
        for (int w = ws.size() - 1; w >= 0; w--) collect(ws.get(w), id, found);
        if (n >= found.size()) throw new IllegalArgumentException("no shown view " + idName + "#" + n + " on " + top());
        return found.get(n);
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
        }
    }

    /** A finger's touch on the activity's own window counts as use of it, as Activity.dispatchTouchEvent does. */
    private void touched(View v) {
        if (v.getRootView() == top().getWindow().getDecorView()) top().onUserInteraction();
    }

    /** A finger on the screen (window coordinates): down at the first point, moves, up at the last; 40 ms apart. */
    private void finger(float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, xy[i], xy[i + 1], 0);
            top().getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    /** Taps a view; the touch lands on the nearest clickable view around it (a row around its label). */
    public void tap(String idName, int n) {
        View v = find(idName, n);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        touched(v);
        if (v.isEnabled()) v.performClick();
        else System.out.println("(" + idName + " is disabled: the tap does nothing)");
        settle();
    }

    /** Taps row n of a list (an AdapterView such as a ListView). */
    public void tapItem(String idName, int n) {
        AdapterView<?> list = (AdapterView<?>) find(idName, 0);
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        touched(list);
        if (list.isEnabled()) list.performItemClick(row, n, list.getItemIdAtPosition(n));
        else System.out.println("(" + idName + " is disabled: the tap does nothing)");
        settle();
    }

    /** Presses (down) or releases (up) a view, as a finger does. */
    public void touch(String idName, boolean down) {
        View v = find(idName, 0);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                v.getWidth() / 2f, v.getHeight() / 2f, 0);
        if (down) touched(v);
        v.dispatchTouchEvent(e);
        e.recycle();
        settle();
    }

    /**
     * Presses the shown button whose text is this (case ignored): a clickable text, else a word drawn on the
     * activity's window (such as a swiped row's buttons), touched where it is drawn.
     */
    public void pressButton(String text) {
        List<View> ws = windows();
        for (int w = ws.size() - 1; w >= 0; w--) {
            View b = findText(ws.get(w), text);
            if (b != null) {
                touched(b);
                b.performClick();
                settle();
                return;
            }
        }
        PointF p = frame().get(text);
        if (p == null) throw new IllegalArgumentException("no button " + text);
        finger(p.x, p.y, p.x, p.y);
    }

    /**
     * Draws a frame of the activity's window (Robolectric draws none by itself), which runs the drawing code such
     * as a swiped row's move, and returns the words drawn straight on the canvas with their centres on the screen.
     */
    public Map<String, PointF> frame() {
        Map<String, PointF> words = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);   // pressButton ignores case
        View screen = top().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String word, float x, float y, Paint paint) {
                float shift = paint.getTextAlign() == Paint.Align.LEFT ? 0.5f : paint.getTextAlign() == Paint.Align.RIGHT ? -0.5f : 0;
                float[] p = {x + shift * paint.measureText(word), y + (paint.ascent() + paint.descent()) / 2};
                getMatrix().mapPoints(p);
                words.put(word, new PointF(p[0], p[1]));
                super.drawText(word, x, y, paint);
            }
        });
        return words;
    }

    /** Drags row n of a list (a RecyclerView) 200 px to the left with a finger, then draws a frame. */
    public void swipe(String idName, int n) {
        View row = ((ViewGroup) find(idName, 0)).getChildAt(n);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() - 10, y = at[1] + row.getHeight() / 2f;
        float[] xy = new float[24];
        for (int i = 0; i <= 11; i++) {
            xy[2 * i] = x - 20 * Math.min(i, 10);
            xy[2 * i + 1] = y;
        }
        finger(xy);
        frame();
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && v.isClickable() && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Drags a slider to a value as a user does: touch, move, let go. */
    public void slide(String idName, int value) {
        SeekBar s = (SeekBar) find(idName, 0);
        touched(s);
        try {
            Field f = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            f.setAccessible(true);
            SeekBar.OnSeekBarChangeListener l = (SeekBar.OnSeekBarChangeListener) f.get(s);
            if (l != null) l.onStartTrackingTouch(s);
            Method m = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            m.setAccessible(true);
            m.invoke(s, value, true, false);
            if (l != null) l.onStopTrackingTouch(s);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    public void type(String idName, String text) {
        TextView v = (TextView) find(idName, 0);
        touched(v);
        v.setText(text);
        settle();
    }

    /** The texts the user can read now, top window last. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) texts(w, out);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.add("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** Saves a PNG of what the user sees (the activity and the windows over it). */
    public void screenshot(String file) throws IOException {
        List<View> ws = windows();
        View base = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        for (View w : ws) {
            c.save();
            c.translate(w == base ? 0 : (base.getWidth() - w.getWidth()) / 2f, w == base ? 0 : (base.getHeight() - w.getHeight()) / 2f);
            w.draw(c);
            c.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
