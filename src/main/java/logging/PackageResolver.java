package logging;

import logsupport.LogCore;
import logsupport.PackageLookup;

public class PackageResolver implements PackageLookup {
    @Override
    public Package getPackage(ClassLoader loader, String dotname) {
        return Package.getPackage(LogCore.packageNameOf(dotname));
    }
}
