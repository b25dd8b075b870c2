/*
 * Finds the Package named by AbstractExceptions.packageName for dotname; the given loader is
 * ignored.
 */
package logging;

import com.arthenica.smartexception.AbstractExceptions;
import com.arthenica.smartexception.PackageLoader;

public class PackageResolver implements PackageLoader {
    @Override
    public Package getPackage(ClassLoader loader, String dotname) {
        return Package.getPackage(AbstractExceptions.packageName(dotname));
    }
}
