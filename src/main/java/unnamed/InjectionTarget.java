/*
 * Implemented by objects that FragmentInjector calls, once per notifyViewChanged, with the
 * ViewFinder to look views up in.
 */
package unnamed;

/**
 * Binds its fields to views once its content is set.
 */
public interface InjectionTarget {

    void onViewChanged(ViewFinder finder);
}
