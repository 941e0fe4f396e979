/*
 * Shows the shared FM channel list from SS201_BLEData in a RecyclerView, one row per entry. Each
 * row's icon and label come from the entry's frequency and name, and its FMRowMode decides which
 * of the swip, edit and delete controls are visible. Every clickable control reports to one
 * listener with the row position and the clicked view's id, which is how the listener tells the
 * controls apart. The list is held by reference, so the owner updates entries and notifies the
 * adapter to redraw. When the owner sets cellHeight, every bound row is forced to that height.
 */
package ss201;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLEData;

import java.util.ArrayList;

public class ss201RadioAdapter extends RecyclerView.Adapter<ss201RadioAdapter.ViewHolder>{

    /**
     * Looks up the five child views of a ss201_radio_list row once, so binding doesn't search the
     * layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView swipView;
        ImageView channelView;
        TextView  nameView;
        ImageView editView;
        TextView  delView;
        ViewHolder(View itemView) {
            super(itemView);

            swipView = itemView.findViewById(R.id.item_swip);
            channelView = itemView.findViewById(R.id.channel);
            nameView = itemView.findViewById(R.id.channel_name);
            editView = itemView.findViewById(R.id.item_edit);
            delView = itemView.findViewById(R.id.item_del);
        }
    }

    /**
     * Holds the most recently inflated row view and is overwritten on each onCreateViewHolder
     * call.
     */
    public View cell;
    /**
     * -1 keeps the layout's own row height; any other value is written into each row while
     * binding.
     */
    public int cellHeight = -1;
    private ArrayList<Common.FMInfo> mListItem;

    // ラジオ保存用チャンネルアイコンID
    private final int ChannelID[][] = {
            {R.drawable.ss201_fm1_w,R.drawable.ss201_fm1_g},
            {R.drawable.ss201_fm2_w,R.drawable.ss201_fm2_g},
            {R.drawable.ss201_fm3_w,R.drawable.ss201_fm3_g},
            {R.drawable.ss201_fm4_w,R.drawable.ss201_fm4_g},
            {R.drawable.ss201_fm5_w,R.drawable.ss201_fm5_g},
    };

    ss201RadioAdapter() {
        // Keeps the shared list itself, so getItemCount and binding see its current contents.
        mListItem = SS201_BLEData.shared().BLEDATA_FM_CHANNEL_LIST;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed so
        // the row's layout params are made for it.
        cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.ss201_radio_list, parent, false);
        return new ViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        View v = holder.itemView;

        // Writes the height into the row's existing RecyclerView.LayoutParams object in place.
        if( cellHeight != -1 && v != null) {
            RecyclerView.LayoutParams
                    params = (RecyclerView.LayoutParams)v.getLayoutParams();

            params.height = cellHeight;
        }

        // Swip control: invisible but still taking space in MODE_LIST or when
        // ss201RadioTop.isItemDisable is true, visible in MODE_EDIT, and gone in any other mode
        // such as MODE_EDIT_DEL; the disabled check comes first, so a disabled row in MODE_EDIT
        // stays hidden.
        if (mListItem.get(position).mode == Common.FMRowMode.MODE_LIST || ss201RadioTop.isItemDisable(position)) {
            holder.swipView.setVisibility(View.INVISIBLE);
        }
        else if (mListItem.get(position).mode == Common.FMRowMode.MODE_EDIT) {
            holder.swipView.setVisibility(View.VISIBLE);
        }
        else {
            holder.swipView.setVisibility(View.GONE);
        }

        // Each listener captures the bound position, so rows must be rebound after items move for
        // clicks to report the right index.
        holder.swipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, position, R.id.item_swip);
                }
                Common.NSLog("swp" + position);
            }
        });

        // A null or empty frequency marks an unregistered preset and uses column 1 of ChannelID,
        // otherwise column 0; position must be below 5, the number of ChannelID rows.
        if (mListItem.get(position).channelFrequency == null ||
                mListItem.get(position).channelFrequency.length() == 0) {
            holder.channelView.setImageResource(ChannelID[position][1]);
        }
        else {
            holder.channelView.setImageResource(ChannelID[position][0]);
        }

        holder.channelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, position, R.id.channel);
                }
                Common.NSLog("channel" + position);
            }
        });

        // Reset to white first because a recycled row may still carry gray from an unregistered
        // entry.
        holder.nameView.setTextColor(Color.WHITE);

        // The label falls back in order: gray "unregistered" text when there is no frequency, then
        // the frequency plus "MHz" when there is no name (e.g. "76.5MHz"), otherwise the station
        // name.
        if (mListItem.get(position).channelFrequency == null ||
                mListItem.get(position).channelFrequency.length() == 0) {
            holder.nameView.setText(R.string.unregistered);
            holder.nameView.setTextColor(Color.GRAY);
        }
        else
        if (mListItem.get(position).channelName == null ||
                mListItem.get(position).channelName.length() == 0) {
            holder.nameView.setText(mListItem.get(position).channelFrequency + "MHz");
        }
        else {
            holder.nameView.setText(mListItem.get(position).channelName);
        }

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mItemClickListener != null ) {
                    mItemClickListener.onItemClick(v, position, R.id.channel_name);
                }
            }
        });

        // Edit shows in MODE_EDIT and MODE_EDIT_DEL; delete shows only in MODE_EDIT_DEL.
        if (mListItem.get(position).mode == Common.FMRowMode.MODE_EDIT ||
                mListItem.get(position).mode == Common.FMRowMode.MODE_EDIT_DEL) {
            holder.editView.setVisibility(View.VISIBLE);
        }
        else {
            holder.editView.setVisibility(View.GONE);
        }

        holder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, position, R.id.item_edit);
                }
            }
        });

        if (mListItem.get(position).mode == Common.FMRowMode.MODE_EDIT_DEL) {
            holder.delView.setVisibility(View.VISIBLE);
        }
        else {
            holder.delView.setVisibility(View.GONE);
        }

        holder.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, position, R.id.item_del);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListItem.size();
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Null until setOnItemClickListener is called; every click handler checks it, so clicks before
     * then are ignored.
     */
    private onItemClickListener mItemClickListener;

    /**
     * id receives the clicked view's resource id (item_swip, channel, channel_name, item_edit or
     * item_del), widened to long.
     */
    public interface onItemClickListener {
        void onItemClick(View v, int position, long id);
    }
}
