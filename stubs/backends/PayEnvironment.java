// Stand-in for datatransport's TransportBackend (not served), under the name that the tree gives it.
package backends;

public interface PayEnvironment {
}
