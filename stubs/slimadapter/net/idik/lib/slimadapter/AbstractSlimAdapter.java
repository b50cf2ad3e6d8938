// Stand-in for the SlimAdapter library (net.idik.lib.slimadapter), which no registry here serves:
// only the members this app calls, written from its calls.
package net.idik.lib.slimadapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Holds the adapter's items; null until the first update. */
public abstract class AbstractSlimAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<Object> data;

    public List<Object> getData() {
        return data;
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
