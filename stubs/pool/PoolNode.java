// Stand-in for an unidentified library's pool node (not served): a node of a singly linked chain.
package pool;

public final class PoolNode {
    public PoolNode next;
}
