/*
 * Tracks which list item is selected and tells every registered listener on each call to select.
 * select sets or clears the current item, getSelectedIndex finds its position again by lookup, and
 * getNextIndex builds on that to wrap from the last item back to the first, e.g. with three items
 * index 2 gives 0 and no selection gives -1.
 */
package unnamed;


import java.util.ArrayList;
import java.util.HashMap;

public final class PlaylistSelector
{
    public ArrayList<PlaylistItem> items = new ArrayList();
    public HashMap<SelectionListener, SelectionListener> listeners = new HashMap();
    public PlaylistItem selected = null;

    public final void select(int index)
    {
        if(index >= 0)
        {
            this.selected = this.items.get(index);
        }
        else
        {
            this.selected = null;
        }
        // Iterates a copy of the listener values, so a callback can add or remove listeners
        // without disturbing this loop.
        ArrayList<SelectionListener> listenerList = new ArrayList(this.listeners.values());
        for(SelectionListener listener : listenerList)
        {
            listener.onSelected(this.selected);
        }
    }

    public final int getSelectedIndex()
    {
        int index = -1;
        if(this.selected != null)
        {
            index = this.items.indexOf(this.selected);
        }
        return index;
    }

    public final int getNextIndex()
    {
        int next = -1;
        int selectedIndex = this.getSelectedIndex();
        if(selectedIndex != -1)
        {
            if(selectedIndex < this.items.size() - 1)
            {
                next = selectedIndex + 1;
            }
            else
            {
                next = 0;
            }
        }
        return next;
    }

    public interface SelectionListener
    {
        void onSelected(PlaylistItem item);
    }
}
