/*
 * Resolves ViewModels by class through one static ViewModelProvider built from AppHost.provider()
 * at class load.
 */
package app.locator;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public abstract class ServiceLocator {
    private static final ViewModelProvider registry = new ViewModelProvider(AppHost.provider());

    public static ViewModel lookup(Class cls) {
        return registry.get(cls);
    }
}
