// Stand-in for an unidentified library (not served): the flag constants that app.config.ConfigSets
// collects.
package protocol;

public enum ProtocolFlags {
    FLAG_F, FLAG_G, FLAG_H
}
