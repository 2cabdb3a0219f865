// Stand-in for androidx.activity's activity result contracts (not served), under the name that the
// tree gives them: the contract chosen by kind.
package androidx.fragment.app;

public final class J_2 {
    public final int kind;

    public J_2(int kind) {
        this.kind = kind;
    }
}
