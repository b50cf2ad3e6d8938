// Stand-in for the SlimAdapter library (net.idik.lib.slimadapter), which no registry here serves:
// only the members this app calls, written from its calls.
package net.idik.lib.slimadapter.viewinjector;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the row's views (cached by id) and applies each call to them. */
public class DefaultViewInjector implements IViewInjector<DefaultViewInjector> {

    private final View itemView;
    private final SparseArray<View> views = new SparseArray<>();

    public DefaultViewInjector(View itemView) {
        this.itemView = itemView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    @Override
    public DefaultViewInjector tag(int id, Object object) {
        findViewById(id).setTag(object);
        return this;
    }

    @Override
    public DefaultViewInjector text(int id, CharSequence text) {
        TextView view = findViewById(id);
        view.setText(text);
        return this;
    }

    @Override
    public DefaultViewInjector textColor(int id, int color) {
        TextView view = findViewById(id);
        view.setTextColor(color);
        return this;
    }

    @Override
    public DefaultViewInjector visibility(int id, int visibility) {
        findViewById(id).setVisibility(visibility);
        return this;
    }

    @Override
    public DefaultViewInjector visible(int id) {
        return visibility(id, View.VISIBLE);
    }

    @Override
    public DefaultViewInjector invisible(int id) {
        return visibility(id, View.INVISIBLE);
    }

    @Override
    public DefaultViewInjector gone(int id) {
        return visibility(id, View.GONE);
    }

    @Override
    public DefaultViewInjector selected(int id, boolean selected) {
        findViewById(id).setSelected(selected);
        return this;
    }

    @Override
    public DefaultViewInjector background(int id, int res) {
        findViewById(id).setBackgroundResource(res);
        return this;
    }

    @Override
    public DefaultViewInjector background(int id, Drawable drawable) {
        findViewById(id).setBackground(drawable);
        return this;
    }

    @Override
    public DefaultViewInjector clicked(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
        return this;
    }

    @Override
    public DefaultViewInjector addView(int id, View... children) {
        ViewGroup group = findViewById(id);
        for (View child : children) group.addView(child);
        return this;
    }

    @Override
    public DefaultViewInjector removeAllViews(int id) {
        ViewGroup group = findViewById(id);
        group.removeAllViews();
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V extends View> DefaultViewInjector with(int id, Action<V> action) {
        action.action((V) findViewById(id));
        return this;
    }
}
