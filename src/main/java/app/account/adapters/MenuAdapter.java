/*
 * Binds a list of NavItem entries to RecyclerView rows that show each entry's icon and title and
 * report taps by id. onCreateViewHolder inflates item_menu, Holder finds its two views once,
 * onBindViewHolder fills them for a position, and getItemCount sizes the list from the same List
 * the constructor received.
 */
package app.account.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.latinoplaychile.net_direct.R;
import com.zenvizo.xtreamproiptv.models.NavItem;

import app.account.ui.listeners.MenuItemClickListener;

import java.util.List;

/** A row per NavItem; a tap hands the item's id to the listener. */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {

    private final Context context;
    private final List<NavItem> items;
    private final MenuItemClickListener listener;

    public MenuAdapter(Context context, List<NavItem> items, MenuItemClickListener listener) {
        this.context = context;
        // The caller's list is kept as given, so changes to it show only after the adapter is
        // notified and rows are rebound.
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false gives the row the parent's layout parameters but leaves attaching it to
        // RecyclerView.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        NavItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
        // The lambda captures this position's item, so a recycled row answers with the id of the
        // item it was last bound to.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivIcon);
            title = view.findViewById(R.id.tvTitle);
        }
    }
}
