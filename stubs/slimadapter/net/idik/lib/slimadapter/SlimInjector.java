// Stand-in for the SlimAdapter library (net.idik.lib.slimadapter), which no registry here serves:
// only the members this app calls, written from its calls.
package net.idik.lib.slimadapter;

import net.idik.lib.slimadapter.viewinjector.IViewInjector;

/** Binds one item of type T into its row. */
public interface SlimInjector<T> {
    void onInject(T data, IViewInjector<?> injector);
}
