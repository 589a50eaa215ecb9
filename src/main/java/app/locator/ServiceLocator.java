package app.locator;

import v.b2_2;
import v.c2_2;

public abstract class ServiceLocator {
    private static final c2_2 registry = new c2_2(AppHost.provider());

    /**
     * Every lookup goes through the one registry built when the class loads.
     */
    public static b2_2 lookup(Class cls) {
        return registry.b(cls);
    }
}
