/*
 * Shows a list of SoundInfo items, one row per sound with its name and a mark. The mark is visible
 * only when the sound's code equals checkedSoundNo. That field is read in getView, so a new value
 * shows once rows are redrawn, and the default of -1 marks nothing unless a sound has that code.
 */
package ss201;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Common;
import com.activity.R;

import java.util.List;

//
// サウンド一覧のアダプタ
//
public class ss201SoundAdapter extends ArrayAdapter<Common.SoundInfo> {

    public int              checkedSoundNo = -1;
    private LayoutInflater  mInflater;

    public ss201SoundAdapter(Context context, int textViewResourceId, List<Common.SoundInfo> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ss201_sound_list, null);
        }

        Common.SoundInfo  item     = this.getItem(position);
        // A null item returns the row unchanged, leaving whatever a recycled view showed before.
        if (item == null) return convertView;

        TextView txtSoundName = convertView.findViewById(R.id.sound_name);
        txtSoundName.setText(item.soundName);

        ImageView imgMark = convertView.findViewById(R.id.mark);
        if (item.soundCode == checkedSoundNo) {
            imgMark.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the mark's space, so names stay aligned in every
            // row.
            imgMark.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
