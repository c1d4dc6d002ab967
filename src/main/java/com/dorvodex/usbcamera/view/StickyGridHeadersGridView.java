package com.dorvodex.usbcamera.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView for a {@link StickyGridHeadersSimpleAdapter}: before each run of items with the same
 * header id it shows that run's header as a full-width row, and the run's items fill the columns
 * below. The header of the group at the top is kept pinned at the top while its items scroll.
 *
 * The OnItemClickListener gets the adapter's own positions and item views; headers and the empty
 * cells that complete their rows are not clickable.
 */
public class StickyGridHeadersGridView extends GridView {

    private HeadersAdapter mHeadersAdapter;
    private View mStickyHeader;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param adapter a {@link StickyGridHeadersSimpleAdapter}
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeadersAdapter != null) {
            mHeadersAdapter.mAdapter.unregisterDataSetObserver(mHeadersAdapter.mObserver);
        }
        mHeadersAdapter = adapter == null ? null : new HeadersAdapter((StickyGridHeadersSimpleAdapter) adapter);
        mStickyHeader = null;
        super.setAdapter(mHeadersAdapter);
    }

    /**
     * The listener gets the wrapped adapter's position and the view that adapter made for it.
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mHeadersAdapter.isItem(position)) {
                    listener.onItemClick(parent, view, mHeadersAdapter.mPositions.get(position), id);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of columns is only known once the grid is measured.
        if (mHeadersAdapter != null && getNumColumns() > 0 && getNumColumns() != mHeadersAdapter.mColumns) {
            mHeadersAdapter.rebuild();
            mHeadersAdapter.notifyDataSetChanged();
        }
    }

    /** Draws the header of the topmost group over the top edge, pushed up by the next header. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition();
        if (mHeadersAdapter == null || getChildCount() == 0 || first + getChildCount() > mHeadersAdapter.getCount()) {
            return;
        }
        mStickyHeader = mHeadersAdapter.mAdapter.getHeaderView(mHeadersAdapter.mPositions.get(first), mStickyHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mStickyHeader.layout(0, 0, width, mStickyHeader.getMeasuredHeight());
        int top = getPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            if (mHeadersAdapter.isHeader(first + i)) {
                top = Math.min(top, getChildAt(i).getTop() - mStickyHeader.getHeight());
                break;
            }
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        mStickyHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * Shows the wrapped adapter's items with a header row before each group and empty cells
     * after a group's last item up to the end of its row. mPositions holds, for each cell, the
     * wrapped adapter's position: the item's own, for a header and its row the group's first,
     * for the cells after a group its last.
     */
    private class HeadersAdapter extends BaseAdapter {
        private static final int ITEM = 0;
        private static final int HEADER = 1;
        private static final int FILLER = 2;

        private final StickyGridHeadersSimpleAdapter mAdapter;
        private final List<Integer> mKinds = new ArrayList<>();
        private final List<Integer> mPositions = new ArrayList<>();
        private int mColumns;
        /** The view of the first cell in the row being made; the row's empty cells take its height. */
        private View mRowStart;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuild();
                notifyDataSetInvalidated();
            }
        };

        HeadersAdapter(StickyGridHeadersSimpleAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
            rebuild();
        }

        void rebuild() {
            mColumns = Math.max(1, getNumColumns());
            mKinds.clear();
            mPositions.clear();
            int count = mAdapter.getCount();
            int position = 0;
            while (position < count) {
                long headerId = mAdapter.getHeaderId(position);
                for (int column = 0; column < mColumns; column++) {
                    add(column == 0 ? HEADER : FILLER, position);
                }
                int items = 0;
                while (position < count && mAdapter.getHeaderId(position) == headerId) {
                    add(ITEM, position++);
                    items++;
                }
                for (; items % mColumns != 0; items++) {
                    add(FILLER, position - 1);
                }
            }
        }

        private void add(int kind, int position) {
            mKinds.add(kind);
            mPositions.add(position);
        }

        boolean isItem(int position) {
            return mKinds.get(position) == ITEM;
        }

        boolean isHeader(int position) {
            return mKinds.get(position) == HEADER;
        }

        @Override
        public int getCount() {
            return mKinds.size();
        }

        @Override
        public Object getItem(int position) {
            return isItem(position) ? mAdapter.getItem(mPositions.get(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return isItem(position) ? mAdapter.getItemId(mPositions.get(position)) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return isItem(position) && mAdapter.isEnabled(mPositions.get(position));
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            switch (mKinds.get(position)) {
                case HEADER:
                    return mAdapter.getViewTypeCount();
                case FILLER:
                    return mAdapter.getViewTypeCount() + 1;
                default:
                    return mAdapter.getItemViewType(mPositions.get(position));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            int adapterPosition = mPositions.get(position);
            switch (mKinds.get(position)) {
                case HEADER:
                    HeaderCell cell = convertView != null ? (HeaderCell) convertView : new HeaderCell(getContext());
                    View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                    View header = mAdapter.getHeaderView(adapterPosition, old, cell);
                    if (header != old) {
                        cell.removeAllViews();
                        cell.addView(header);
                    }
                    view = cell;
                    break;
                case FILLER:
                    FillerCell filler = convertView != null ? (FillerCell) convertView : new FillerCell(getContext());
                    filler.mRowStart = mRowStart;
                    // A recycled filler may come from a row of another height: measure it again.
                    filler.forceLayout();
                    view = filler;
                    break;
                default:
                    view = mAdapter.getView(adapterPosition, convertView, parent);
                    break;
            }
            if (position % mColumns == 0) {
                mRowStart = view;
            }
            return view;
        }
    }

    /** Holds a header; it takes the grid's full width, spanning the empty cells of its row. */
    private class HeaderCell extends FrameLayout {

        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = StickyGridHeadersGridView.this.getWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
                    - StickyGridHeadersGridView.this.getPaddingRight();
            // Before the grid's first layout its width is unknown and the cell keeps its column.
            super.onMeasure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : widthMeasureSpec,
                    heightMeasureSpec);
        }
    }

    /**
     * An empty cell, as high as the first cell of its row: GridView starts the next row below the
     * last cell of a row.
     */
    private static class FillerCell extends View {
        private View mRowStart;

        FillerCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    mRowStart == null ? 0 : mRowStart.getMeasuredHeight());
        }
    }
}
