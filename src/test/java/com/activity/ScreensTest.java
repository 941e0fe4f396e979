/*
 * Opens each screen under Robolectric with the intent extras it reads and checks that a view its
 * code looks up is found afterwards. A screen that throws while being set up, or whose layout
 * lacks that view, fails the test. The table pairs each activity class with its extras and an
 * expected view id, and open() builds the intent and runs the activity.
 */
package com.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ss201.*;
import ss501.*;

/** Every screen opens with the extras it reads, and holds the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Copies the given extras into a fresh intent and names the activity's component explicitly.
     * setup() then drives the activity through its lifecycle to resumed and visible before it is
     * returned.
     */
    private Activity open(Class<? extends Activity> c, Intent extras) {
        Intent intent = new Intent().putExtras(extras);
        intent.setClassName("com.activity", c.getName());
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).setup();
        return ac.get();
    }

    @Test
    public void everyScreenOpens() {
        Intent none = new Intent();
        // Each row holds the activity class, the intent whose extras it gets, and a view id that
        // must exist after setup; none carries no extras, for screens that read none.
        Object[][] screens = {
            {SplashActivity.class, none, R.id.progressBarSync},
            {SelectActivity.class, none, R.id.SS201},
            {ss201Activity.class, new Intent().putExtra("launchState", Common.LauchScreenConnectState.LauchScreenConnectNone), R.id.timeViewText},
            {ss201Setting.class, none, R.id.seekBarbrtigh},
            {ss201SleepSetting.class, none, R.id.recycleHour},
            {ss201AlarmTop.class, none, R.id.list_view},
            {ss201AlarmSetting.class, new Intent().putExtra("ss201.ALARM_SETTING", -1), R.id.recycleMin},
            {ss201AlarmSound.class, new Intent().putExtra("ss201.ALARM_SETTING", new int[]{10, 1}), R.id.listSound},
            {ss201AlarmRepeat.class, new Intent().putExtra("ss201.ALARM_SETTING", new boolean[7]), R.id.text_sun},
            {ss201RadioTop.class, none, R.id.list_view},
            {ss201RadioEdit.class, new Intent().putExtra("ss201.RADIO_EDIT", 0), R.id.edit_name},
            {ss501Activity.class, new Intent().putExtra("launchState", Common.LauchScreenConnectState.LauchScreenConnectNone), R.id.syncButton},
            {ss501Setting.class, none, R.id.tool_bar},
        };
        for (Object[] s : screens) {
            // The row is an Object array, so the class is cast back unchecked for open().
            @SuppressWarnings("unchecked")
            Activity a = open((Class<? extends Activity>) s[0], (Intent) s[1]);
            assertNotNull(s[0] + " lacks its view", a.findViewById((Integer) s[2]));
        }
    }
}
