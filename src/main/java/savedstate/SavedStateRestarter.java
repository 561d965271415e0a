/*
 * Creates a saved-state registry of its own for an owner and drives it through attach, restore and
 * save. Callers get an instance from the Factory and must restore before the owner's lifecycle
 * reaches STARTED. Restore attaches on first use, so the lifecycle must still be INITIALIZED at
 * that point, and attaching registers a Recreator observer on it.
 */
package savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SavedStateRestarter  {
    public static final Factory Companion = new Factory(null);
    private boolean attached;
    private final RestarterOwner owner;
    /**
     * Built per instance rather than taken from the owner; getSavedStateRegistryController returns
     * this same object.
     */
    private final SavedStateRegistry savedStateRegistry;

    private SavedStateRestarter(RestarterOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new SavedStateRegistry();
    }

    public static final SavedStateRestarter create(RestarterOwner owner) {
        return Companion.create(owner);
    }

    public final SavedStateRegistry getSavedStateRegistryController() {
        return this.savedStateRegistry;
    }

    /**
     * Allowed only while the lifecycle is Lifecycle.State.INITIALIZED. Calling it later throws.
     */
    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        // An owner already past INITIALIZED fails here, so attaching late throws before any
        // observer is added.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        } else {
            lifecycle.addObserver(new Recreator(this.owner));
            this.savedStateRegistry.performAttach$savedstate_release(lifecycle);
            this.attached = true;
        }
    }

    public final void performRestore(Bundle savedState) {
        // The attached flag keeps a second restore from attaching again and adding a duplicate
        // Recreator observer.
        if (!this.attached) {
            this.performAttach();
        }

        Lifecycle lifecycle = this.owner.getLifecycle();
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        } else {
            this.savedStateRegistry.performRestore$savedstate_release(savedState);
        }
    }

    public final void performSave(Bundle outBundle) {
        // A null outBundle fails here before the registry writes anything.
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        this.savedStateRegistry.performSave(outBundle);
    }

    /**
     * The marker argument is ignored; Factory.create reaches this constructor by passing null.
     */
    public SavedStateRestarter(RestarterOwner owner, DefaultConstructorMarker marker) {
      this(owner);
    }

    public static final class Factory {
        private Factory() {
        }

        public final SavedStateRestarter create(RestarterOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            return new SavedStateRestarter(owner, null);
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
