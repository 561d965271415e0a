package savedstate;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Lifecycle owner that also exposes a SavedStateRegistry.
 */
public interface RestarterOwner extends LifecycleOwner {
    SavedStateRegistry getSavedStateRegistry();
}
