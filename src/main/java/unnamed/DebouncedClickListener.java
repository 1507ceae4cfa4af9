package unnamed;

import android.os.Handler;
import android.view.View;

/**
 * Un click listener que, tras hacer click, desactiva durante 5 segundos el elemento
 * que ha recibido el click, para evitar varios clicks seguidos.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    
    /**
     * Holds the latest clicked view; each clicked view is enabled again 5 seconds after its click.
     */
    private View target = null;

    @Override
    public void onClick(View view) {

        target = view;
        if(target != null) {
            final View clicked = target;
            target.setEnabled(false);
            // The Handler is bound to the calling thread's looper. After 5000 ms it re-enables
            // the view of this click, and clears the field if it still holds that view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        clicked.setEnabled(true);
                        if(target == clicked){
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
