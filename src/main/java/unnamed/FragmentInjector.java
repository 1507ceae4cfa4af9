/*
 * Acts as a static registry slot: a caller installs an injector with replace, targets created
 * meanwhile add themselves with register, and notifyViewChanged passes the finder to every
 * collected target in registration order. replace returns the previous injector so the caller can
 * put it back afterwards.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the targets registered while it is the current injector and tells them when the views
 * of a finder are ready. Only one injector is current at a time, on the main thread.
 */
public class FragmentInjector {

    private static FragmentInjector current;

    private final List<InjectionTarget> targets = new ArrayList<>();

    /** Makes injector the current one; returns the one it replaces. */
    public static FragmentInjector replace(FragmentInjector injector) {
        FragmentInjector previous = current;
        current = injector;
        return previous;
    }

    /** Registers target with the current injector, if any. */
    public static void register(InjectionTarget target) {
        // With no current injector, the target is dropped without notice.
        if (current != null)
            current.targets.add(target);
    }

    public void notifyViewChanged(ViewFinder finder) {
        for (InjectionTarget target : targets)
            target.onViewChanged(finder);
    }
}
