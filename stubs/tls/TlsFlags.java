// Stand-in for an unidentified library (not served): the flag constants that app.config.ConfigSets
// collects.
package tls;

public enum TlsFlags {
    FLAG_A, FLAG_B, FLAG_C, FLAG_D, FLAG_E, FLAG_F, FLAG_G, FLAG_H, FLAG_I, FLAG_J, FLAG_K, FLAG_L
}
