// Stand-in for an unidentified library (not served): the flag constants that app.config.ConfigSets
// collects.
package network;

public enum NetworkFlags {
    FLAG_I, FLAG_L
}
