/*
 * Stand-in for the support library's RecyclerView, written on the platform API: a FrameLayout
 * hosting a ListView, with the Adapter bridged to a BaseAdapter. It has only what this app uses.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    /** The list that shows the rows. */
    final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Rows lay out the same either way here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Gives the layout manager the list it scrolls and reads. */
    public void setLayoutManager(LayoutManager layoutManager) {
        // A null manager throws here, though the library accepts one; a manager already given to
        // another RecyclerView is simply moved over, where the library throws
        // IllegalArgumentException.
        layoutManager.listView = listView;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter != null ? adapter.bridge : null);
    }

    /**
     * Creates and binds the rows. A row view keeps its holder as its tag, so the list can reuse it.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        final BaseAdapter bridge = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = convertView != null ? (VH)convertView.getTag() : onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds every visible row. */
        public final void notifyDataSetChanged() {
            bridge.notifyDataSetChanged();
        }
    }

    /** Holds one row's view. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            // A null itemView is accepted here; the library's ViewHolder throws
            // IllegalArgumentException for it.
            this.itemView = itemView;
        }
    }

    /** Positions the rows of the list it is given by setLayoutManager. */
    public abstract static class LayoutManager {
        ListView listView;
    }
}
