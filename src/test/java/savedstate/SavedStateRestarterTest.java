/*
 * Robolectric tests of SavedStateRestarter, using a Lifecycle that only holds a state and records
 * its observers, and an Owner whose registry comes from its own restarter. owner can attach while
 * INITIALIZED and then sets the state directly, without notifying observers. This lets each test
 * call performAttach, performRestore and performSave in any state it needs. The tests fix these
 * rules: attaching adds two observers with a Recreator first; restoring works only before STARTED
 * and attaches by itself only while INITIALIZED; a null owner or bundle is refused.
 */
package savedstate;

import static androidx.lifecycle.Lifecycle.State.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import androidx.lifecycle.*;
import androidx.savedstate.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateRestarterTest {
  /** lifecycle-runtime is not on the class path: a lifecycle that only holds a state. */
  static final class TestLifecycle extends Lifecycle {
    State state = INITIALIZED;
    final List<LifecycleObserver> observers = new ArrayList<>();
    @Override public void addObserver(LifecycleObserver o) { observers.add(o); }
    @Override public void removeObserver(LifecycleObserver o) { observers.remove(o); }
    @Override public State getCurrentState() { return state; }
  }

  static final class Owner implements RestarterOwner {
    final TestLifecycle lifecycle = new TestLifecycle();
    /**
     * Declared after lifecycle, so that field is already set if create reads it through
     * getLifecycle.
     */
    final SavedStateRestarter restarter = SavedStateRestarter.create(this);
    @Override public Lifecycle getLifecycle() { return lifecycle; }
    @Override public SavedStateRegistry getSavedStateRegistry() { return restarter.getSavedStateRegistryController(); }
  }

  /** An owner attached while INITIALIZED (or, with attach false, not attached), then moved to state. */
  static Owner owner(Lifecycle.State state, boolean attach) {
    Owner o = new Owner();
    if (attach) o.restarter.performAttach();
    // The state changes without any observer being notified, which is enough for the checks that
    // read getCurrentState.
    o.lifecycle.state = state;
    return o;
  }

  @Test
  public void attachOnlyWhileInitialized() {
    Owner o = owner(INITIALIZED, true);
    // Attaching registers two observers, with the Recreator first.
    assertEquals(2, o.lifecycle.observers.size());
    assertTrue(o.lifecycle.observers.get(0) instanceof Recreator);
    Owner late = owner(CREATED, false);
    // Attaching after INITIALIZED throws and leaves the observer list empty.
    assertThrows(IllegalStateException.class, late.restarter::performAttach);
    assertTrue(late.lifecycle.observers.isEmpty());
  }

  @Test
  public void savedProviderStateIsRestoredOnlyBeforeStarted() {
    Owner first = owner(RESUMED, true);
    Bundle mine = new Bundle();
    mine.putInt("n", 5);
    first.getSavedStateRegistry().registerSavedStateProvider("k", () -> mine);
    Bundle saved = new Bundle();
    // The saved bundle now carries the provider's state under "k", to be restored into fresh
    // owners.
    first.restarter.performSave(saved);

    Owner lazy = owner(INITIALIZED, false);
    // An unattached owner still in INITIALIZED attaches during the restore, as its two observers
    // show.
    lazy.restarter.performRestore(saved);
    assertEquals(2, lazy.lifecycle.observers.size());
    assertEquals(5, lazy.getSavedStateRegistry().consumeRestoredStateForKey("k").getInt("n"));
    Owner created = owner(CREATED, true);
    created.restarter.performRestore(saved);
    assertTrue(created.getSavedStateRegistry().isRestored());
    // An unattached owner in CREATED cannot restore, while the attached CREATED owner above could.
    assertThrows(IllegalStateException.class, () -> owner(CREATED, false).restarter.performRestore(saved));
    Owner started = owner(STARTED, true);
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> started.restarter.performRestore(saved));
    assertEquals("performRestore cannot be called when owner is STARTED", e.getMessage());
  }

  @Test
  public void nullOwnerOrBundleIsRefused() {
    assertThrows(NullPointerException.class, () -> SavedStateRestarter.create(null));
    // A null bundle to performSave fails with a NullPointerException, just like a null owner.
    assertThrows(NullPointerException.class, () -> owner(INITIALIZED, true).restarter.performSave(null));
  }
}
