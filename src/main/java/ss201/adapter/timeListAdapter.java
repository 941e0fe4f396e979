/*
 * Feeds a list of strings into a RecyclerView, one TextView row per string, with optional right or
 * left padding for the text. The owner sets the offset fields and the callback after construction,
 * and onBindViewHolder reads them each time a row is bound. Taps on a row's text are passed to the
 * callback as the text view's parent, so the owner can find the tapped row's position from it.
 */
package ss201.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.R;

import java.util.List;

public class timeListAdapter extends RecyclerView.Adapter<timeListAdapter.RecyclerViewHolder> {

    private List<String>    data;
    /**
     * Checked first at bind time: when nonzero, text is end-aligned with this right padding and
     * pixelOffsetLeft is ignored.
     */
    public int              pixelOffsetRight    = 0;
    public int              pixelOffsetLeft     = 0;

    // 表示データを設定
    public timeListAdapter(List<String> data) {
        super();
        this.data           = data;
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView txtTime;
        public RecyclerViewHolder(View itemView) {
            super(itemView);
            txtTime             = itemView.findViewById(R.id.user_name);
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.ss201_timeitem, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        holder.txtTime.setText(data.get(position));
        holder.txtTime.setOnClickListener(clickListener);
        if (pixelOffsetRight != 0) {
            holder.txtTime.setGravity(Gravity.END);
            holder.txtTime.setPadding(0, 0, pixelOffsetRight, 0);
        }
        else if (pixelOffsetLeft != 0) {
            holder.txtTime.setGravity(Gravity.START);
            holder.txtTime.setPadding(pixelOffsetLeft, 0, 0, 0);
            }
    }

    /**
     * A single listener is shared by every row; it reports the parent of the tapped view and does
     * nothing while callback is null.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (callback != null) {
                callback.itemClicked((View)view.getParent());
            }
        }
    };

    //
    // コールバック
    //
    public itemListAdapterCB callback;
    public interface itemListAdapterCB {
        public void itemClicked(View v);
    }

    @Override
    public int getItemCount() {
        // ターゲットのデータ数
        return data.size();
    }

}
