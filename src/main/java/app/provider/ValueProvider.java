/*
 * Declares a single no-argument accessor that returns an untyped Object, so callers must cast the
 * result.
 */
package app.provider;

public interface ValueProvider
{
    Object get();
}
