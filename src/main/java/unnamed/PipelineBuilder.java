package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.transition.ChangeBounds;
import android.support.transition.Fade;
import android.support.transition.TransitionSet;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@RequiresApi(value = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class PipelineBuilder extends TransitionSet {
    public PipelineBuilder() {
        // The ordering is set before any transition is added. Transitions run in the order given.
        setOrdering(1);
        
        addTransition(new Fade(2)).addTransition(new ChangeBounds()).addTransition(new Fade(1));
    }
}
