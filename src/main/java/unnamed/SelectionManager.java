/*
 * Tracks one selected item out of an ordered list and broadcasts changes to registered listeners.
 * The selection is stored as the item itself, so its index is recomputed by searching the list
 * whenever it is asked for.
 */
package unnamed;


import java.util.ArrayList;
import java.util.HashMap;

public final class SelectionManager {
    public interface SelectionListener {
        void onCleared();
        void onSelected(PlaylistItem tab);
    }

    public PlaylistItem selected = null;
    public ArrayList<PlaylistItem> items = new ArrayList<>();
    /**
     * Listeners are keyed by themselves, so adding the same listener twice keeps a single entry.
     */
    public HashMap<SelectionListener, SelectionListener> listeners = new HashMap<>();

    public final void notifyCleared() {
        // Copying first lets a callback add or remove listeners without disturbing the loop.
        ArrayList<SelectionListener> arrayList = new ArrayList<>(this.listeners.values());
        for (SelectionListener selectionListener : arrayList) {
            selectionListener.onCleared();
        }
    }

    public final void selectIndex(int i) {
        // A negative index clears the selection and listeners receive null. An index past the end
        // throws.
        this.selected = i < 0 ? null : this.items.get(i);
        ArrayList<SelectionListener> arrayList = new ArrayList<>(this.listeners.values());
        for (SelectionListener selectionListener : arrayList) {
            selectionListener.onSelected(this.selected);
        }
    }

    public final int getNextIndex() {
        int selectedIndex = getSelectedIndex();
        if (selectedIndex != -1) {
            // Wraps around to the first item after the last one
            return selectedIndex < this.items.size() + -1 ? selectedIndex + 1 : 0;
        }
        return -1;
    }

    public final int getSelectedIndex() {
        // Returns -1 when nothing is selected or the selected item is no longer in the list. With
        // duplicates, the first equal entry wins.
        return this.selected != null ? this.items.indexOf(this.selected) : -1;
    }
}
