// Stand-in for an unidentified library's node pool (not served): its chain of nodes in use, its
// recycler (b), its current entry (s) and two counters (c, d).
package pool;

public final class NodePool {
    public PoolNode inUse;
    public Object b;
    public Object s;
    public int c;
    public int d;
}
