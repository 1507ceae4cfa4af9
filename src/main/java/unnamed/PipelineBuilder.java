package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.RequiresApi;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@RequiresApi(value = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class PipelineBuilder extends PipelineBase {
    public PipelineBuilder() {
        // The mode is set before any step is added. Steps are chained in the order given.
        setMode(1);
        
        addStep(new ModeStep(2)).addStep(new DefaultStep()).addStep(new ModeStep(1));
    }
}
