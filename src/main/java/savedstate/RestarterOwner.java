/*
 * Owner type whose lifecycle SavedStateRestarter reads when attaching and restoring saved state.
 */
package savedstate;

import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

public interface RestarterOwner extends SavedStateRegistryOwner {
    SavedStateRegistry getSavedStateRegistry();
}
