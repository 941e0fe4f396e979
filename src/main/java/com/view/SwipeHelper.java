package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe-left-to-reveal buttons for the rows of a RecyclerView.
 *
 * A row that the delegate allows is swiped open by ItemTouchHelper and kept open at the width of
 * its buttons, which are drawn under it. While a row is open, every touch on the list goes to this
 * class: a tap on a button calls the button's listener with the row's adapter position, anything
 * else closes the row. The listener does not close the row itself; callers call clearEditState().
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /** Receives the question whether the row at an adapter position may be swiped. */
    public interface SwipeHelperCB {
        boolean canSwipe(int position);
    }

    public interface UnderlayButtonClickListener {
        void onClick(int position);
    }

    /** A button drawn under a swiped row. The text size is in sp. */
    public static class UnderlayButton {
        private final String text;
        private final int colour;
        private final float textSize;
        private final UnderlayButtonClickListener clickListener;
        private RectF clickRegion;// where it was last drawn, in RecyclerView coordinates

        public UnderlayButton(String text, int colour, float textSize, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.colour = colour;
            this.textSize = textSize;
            this.clickListener = clickListener;
        }

        private void draw(Canvas c, RectF rect, Paint paint, DisplayMetrics metrics) {
            c.save();
            c.clipRect(rect);
            paint.setColor(colour);
            c.drawRect(rect, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics));
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(text, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
            c.restore();
            clickRegion = rect;
        }
    }

    public SwipeHelperCB delegate;// asked before each swipe; null allows every row

    private final RecyclerView recyclerView;
    private final int buttonWidth;// width of one button in px
    private final DisplayMetrics metrics;
    private final ItemTouchHelper itemTouchHelper;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<RecyclerView.ViewHolder, List<UnderlayButton>> buttonsMap = new HashMap<>();

    private RecyclerView.ViewHolder openHolder;// the row swiped open, or null
    private boolean touchCaptured;// the current gesture started while a row was open
    private float downX, downY;

    private final RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        // RecyclerView passes each event of a captured gesture to one of these two methods, so
        // both do the same.
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return handleTouch(e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            handleTouch(e);
        }
    };

    public SwipeHelper(Context context, RecyclerView recyclerView, int buttonWidth) {
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttonWidth = buttonWidth;
        this.metrics = context.getResources().getDisplayMetrics();

        // Added before ItemTouchHelper's own listener, so an open row sees the touch first.
        recyclerView.addOnItemTouchListener(onItemTouchListener);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // ItemTouchHelper resets a detached row itself (e.g. after notifyDataSetChanged).
                if (openHolder != null && openHolder.itemView == view) {
                    openHolder = null;
                }
            }
        });

        itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    /** Whether a row is swiped open. */
    public boolean isEditMode() {
        return openHolder != null;
    }

    /** Closes the open row, if any. */
    public void clearEditState() {
        RecyclerView.ViewHolder holder = openHolder;
        openHolder = null;
        if (holder == null) {
            return;
        }
        // ItemTouchHelper keeps drawing a swiped row until it is detached; re-attaching drops
        // that state. clearView puts the row back in place.
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        clearView(recyclerView, holder);
        recyclerView.invalidate();
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (openHolder != null || (delegate != null && !delegate.canSwipe(viewHolder.getAdapterPosition()))) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            buttonsMap.remove(viewHolder);// new buttons for each swipe
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        openHolder = viewHolder;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // Half of the buttons' width, as a fraction of the list width.
        int width = buttonWidth * Math.max(1, getButtons(viewHolder).size());
        return 0.5f * width / Math.max(1, recyclerView.getWidth());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buttons = getButtons(viewHolder);
            // The row moves no further than the buttons' width, and stays there once swiped.
            dX = Math.max(dX, -buttonWidth * buttons.size());
            View itemView = viewHolder.itemView;
            float width = buttons.isEmpty() ? 0 : -dX / buttons.size();
            float left = itemView.getRight() + dX;
            for (UnderlayButton button : buttons) {
                button.draw(c, new RectF(left, itemView.getTop(), left + width, itemView.getBottom()), paint, metrics);
                left += width;
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private List<UnderlayButton> getButtons(RecyclerView.ViewHolder viewHolder) {
        List<UnderlayButton> buttons = buttonsMap.get(viewHolder);
        if (buttons == null) {
            buttons = new ArrayList<>();
            instantiateUnderlayButton(viewHolder, buttons);
            buttonsMap.put(viewHolder, buttons);
        }
        return buttons;
    }

    /**
     * While a row is open, takes the whole gesture away from the rows: a tap that starts and ends
     * on the same button calls its listener, any other gesture closes the row.
     */
    private boolean handleTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchCaptured = isEditMode();
                downX = e.getX();
                downY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (touchCaptured) {
                    touchCaptured = false;
                    UnderlayButton button = findButton(downX, downY);
                    int position = openHolder != null ? openHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
                    if (button != null && button == findButton(e.getX(), e.getY()) && position != RecyclerView.NO_POSITION) {
                        button.clickListener.onClick(position);
                    } else {
                        clearEditState();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchCaptured) {
                    touchCaptured = false;
                    clearEditState();
                    return true;
                }
                break;
        }
        return touchCaptured;
    }

    private UnderlayButton findButton(float x, float y) {
        if (openHolder == null || buttonsMap.get(openHolder) == null) {
            return null;
        }
        for (UnderlayButton button : buttonsMap.get(openHolder)) {
            if (button.clickRegion != null && button.clickRegion.contains(x, y)) {
                return button;
            }
        }
        return null;
    }
}
