// Stand-in for an unidentified library type (not served) that DispatchFunction's kind 0 maps.
package E4;

public abstract class p_2 {
}
