// Stand-in for the SlimAdapter library (net.idik.lib.slimadapter), which no registry here serves:
// only the members this app calls, written from its calls.
package net.idik.lib.slimadapter.viewinjector;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Sets up the views of one row by id; every setter returns the injector for chaining. */
public interface IViewInjector<VI extends IViewInjector> {

    <T extends View> T findViewById(int id);

    VI tag(int id, Object object);

    VI text(int id, CharSequence text);

    VI textColor(int id, int color);

    VI visibility(int id, int visibility);

    VI visible(int id);

    VI invisible(int id);

    VI gone(int id);

    VI selected(int id, boolean selected);

    VI background(int id, int res);

    VI background(int id, Drawable drawable);

    VI clicked(int id, View.OnClickListener listener);

    VI addView(int id, View... views);

    VI removeAllViews(int id);

    <V extends View> VI with(int id, Action<V> action);

    interface Action<V extends View> {
        void action(V view);
    }
}
