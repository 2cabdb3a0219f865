// Stand-in for an unidentified library's holder of a node pool (not served).
package pool;

public final class PoolHolder {
    public NodePool pool;
}
