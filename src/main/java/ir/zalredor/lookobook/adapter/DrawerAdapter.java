/*
 * Fills the navigation drawer with items, each showing a title, an icon and an optional indicator
 * view. A tap on any item is reported to an OnDrawerItemClickListener. The items list and a
 * Context arrive through the constructor, and the Context resolves each item's icon string
 * resource. setItemIndicator flips an item's indicator by id and redraws the drawer.
 */
package ir.zalredor.lookobook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.DrawerLayoutItem;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;

import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter {

    private List<DrawerLayoutItem> items;
    private OnDrawerItemClickListener listener;
    /**
     * Used only to look up icon strings in bindHolder.
     */
    private Context context;

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DrawerViewHolder) holder, position);
    }

    public DrawerAdapter(Context context, List<DrawerLayoutItem> items) {
        this.context = context;
        this.items   = items;
    }

    public DrawerViewHolder createHolder(ViewGroup parent, int viewType) {
        return new DrawerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_drawer_layout, parent, false));
    }

    /**
     * Updates every item whose id matches, so items sharing an id all change. An unknown id
     * changes nothing, yet every row is still redrawn.
     */
    public void setItemIndicator(int id, boolean hasIndicator) {
        for (DrawerLayoutItem item : items) {
            if (item.getId() == id) {
                item.setIndicator(hasIndicator);
            }
        }
        notifyDataSetChanged();
    }

    public void bindHolder(DrawerViewHolder holder, int position) {
        DrawerLayoutItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        // The icon is stored as a string resource id, and its resolved text is set on a
        // MaterialIconTextView.
        holder.iconView .setText(context.getString(item.getIcon()));
        // Visibility is set on each bind so that a recycled row never keeps a previous item's
        // indicator.
        holder.indicatorView.setVisibility(item.isIndicator() ? View.VISIBLE : View.GONE);
    }

    class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        MaterialIconTextView iconView;
        TextView                   titleView;
        View                       indicatorView;

        DrawerViewHolder(View view) {
            super(view);
            iconView            = (MaterialIconTextView) view.findViewById(R.id.item_drawer_txt_icon);
            titleView           = (TextView            ) view.findViewById(R.id.item_drawer_txt_title);
            indicatorView       =                        view.findViewById(R.id.item_drawer_v_indicator);
            // The click listener sits on the row's root, so any tap inside the row reports that
            // item.
            view.findViewById(R.id.item_drawer_root).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onDrawerItemClick(items.get(getAdapterPosition()));
            }
        }
    }

    public void setOnDrawerItemClickListener(OnDrawerItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnDrawerItemClickListener {
        void onDrawerItemClick(DrawerLayoutItem item);
    }
}
