package app.locator;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * The owner of the app-wide store that ServiceLocator keeps its instances in.
 */
public abstract class AppHost {
    private static final ViewModelStore store = new ViewModelStore();

    public static ViewModelStoreOwner provider() {
        return new ViewModelStoreOwner() {
            @Override
            public ViewModelStore getViewModelStore() {
                return store;
            }
        };
    }
}
