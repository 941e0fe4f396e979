package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.R;

import host.AppTest;

import org.junit.Test;

import ss201.ss201RadioEdit;
import ss201.ss201RadioTop;

/** The channel edit screen shows the slot's icon and frequency, keeps names below 20 bytes, saves, goes back. */
public class RadioChannelEditTest extends AppTest {

    private Activity open(int slot) {
        return phone.launch(ss201RadioEdit.class, new Intent().putExtra(ss201RadioTop.RADIO_EDIT, slot));
    }

    private String name() {
        return ((TextView) phone.top().findViewById(R.id.edit_name)).getText().toString();
    }

    @Test
    public void emptySlotSavedThenBackKeepsIt() {
        Activity edit = open(4);   // the fifth slot, empty in the app's radio list
        assertTrue(shows("76.0"));
        ImageView icon = edit.findViewById(R.id.active_no);
        assertEquals(R.drawable.ss201_fm5_w, shadowOf(icon.getDrawable()).getCreatedFromResId());

        phone.type("edit_name", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        assertEquals("ABCDEFGHIJKLMNOPQRS", name());
        phone.type("edit_name", "Bay FM");
        phone.pressButton("Save");
        assertNull(phone.top());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(4, shadowOf(edit).getResultIntent().getIntExtra(ss201RadioTop.RADIO_EDIT, -1));

        // the app's radio list holds it: the slot opens with the saved name and frequency
        edit = open(4);
        assertEquals("Bay FM", name());
        assertTrue(shows("76.0"));

        // back (Cancel) leaves the saved name as it was
        phone.type("edit_name", "Other");
        phone.pressButton("Cancel");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        open(4);
        assertEquals("Bay FM", name());

        // a filled slot shows its own frequency and name
        phone.pressButton("Cancel");
        open(1);
        assertTrue(shows("80.0") && shows("TOKYO FM"));
    }
}
