/*
 * Looks up optional module classes by name and, for each one present, calls its static
 * initializeModule(Context) through reflection. A missing class is skipped quietly.
 */
package globus.glmap;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class GLMapModuleLoader {
    private GLMapModuleLoader() {}

    static Class<?> find(String name) {
        try {
            // initialize=false means the lookup alone does not run the class's static
            // initializers.
            return Class.forName(name, false, GLMapModuleLoader.class.getClassLoader());
        } catch (ClassNotFoundException ignore) {
            return null;
        }
    }

    /**
     * Errors and runtime exceptions thrown by initializeModule are rethrown unchanged, and checked
     * ones are wrapped. A missing or inaccessible method becomes IllegalStateException. invoke
     * with a null receiver requires the method to be static.
     */
    static void initialize(Class<?> module, Context context) {
        if (module == null)
            return;

        try {
            Method initializer = module.getDeclaredMethod("initializeModule", Context.class);
            initializer.setAccessible(true);
            initializer.invoke(null, context);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Error)
                throw (Error)cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            throw new IllegalStateException("Failed to initialize " + module.getName(), cause);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Invalid GLMap module: " + module.getName(), error);
        }
    }
}
