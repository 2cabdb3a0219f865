// Stand-in for an unidentified library (not served): the flag constants that app.config.ConfigSets
// collects.
package cert;

public enum CertFlags {
    FLAG_C, FLAG_D, FLAG_G, FLAG_H
}
