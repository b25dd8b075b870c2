/*
 * Resolves a class by name for the smartexception library, trying the thread context class loader,
 * then the system class loader, then Class.forName. Each failure or missing loader falls through
 * to the next step, and null is returned when none finds the class.
 */
package logging;

import com.arthenica.smartexception.ClassLoader;

public class ClassLoaderResolver implements ClassLoader {
    @Override
    public Class loadClass(String className) {
        try {
            java.lang.ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                return loader.loadClass(className);
            }
        } catch (ClassNotFoundException ignored) {
        } catch (SecurityException ignored) {
        }
        try {
            java.lang.ClassLoader loader = java.lang.ClassLoader.getSystemClassLoader();
            if (loader != null) {
                return loader.loadClass(className);
            }
        } catch (ClassNotFoundException ignored) {
        } catch (SecurityException ignored) {
        } catch (IllegalStateException ignored) {
        } catch (Error ignored) {
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
        } catch (LinkageError ignored) {
        }
        return null;
    }
}
