package unnamed;

import android.os.Handler;
import android.view.View;

/**
 * Un click listener que, tras hacer click, desactiva durante 5 segundos el elemento
 * que ha recibido el click, para evitar varios clicks seguidos.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    
    /**
     * Holds only the latest clicked view; a click on another view within 5 seconds replaces it.
     */
    private View target = null;

    @Override
    public void onClick(View view) {

        target = view;
        if(target != null) {
            target.setEnabled(false);
            // The Handler is bound to the calling thread's looper. After 5000 ms it re-enables
            // whatever view the field holds at that moment, then clears it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(target != null){
                            target.setEnabled(true);
                            target = null;
                        }
                    }catch (Exception e){}
                }
            }, 5000L);
        }
        // Runs on every click, even when the view is null.
        onDebouncedClick(view);
    }

    public abstract void onDebouncedClick(View view);
}
