/*
 * Publishes one shared set, FLAGS, filled once in the static initializer with two NetworkFlags
 * values and four CertFlags values. The class is abstract, so the set is reached only through the
 * static field.
 */
package app.config;

import protocol.ProtocolFlags;
import tls.TlsFlags;
import network.NetworkFlags;
import cert.CertFlags;

import java.util.HashSet;

public abstract class ConfigSets {

   /**
    * Raw-typed and mutable, so any code can add or remove entries after class initialization, and
    * every reader sees the change.
    */
   public static final HashSet FLAGS;

   static {
      HashSet hashSet = new HashSet();
      HashSet hashSet2 = new HashSet();
      FLAGS = new HashSet();
      hashSet.add(ProtocolFlags.FLAG_H);
      hashSet.add(TlsFlags.FLAG_I);
      hashSet.add(TlsFlags.FLAG_J);
      hashSet.add(TlsFlags.FLAG_K);
      hashSet.add(TlsFlags.FLAG_L);
      hashSet2.add(ProtocolFlags.FLAG_G);
      hashSet2.add(ProtocolFlags.FLAG_F);
      hashSet2.add(TlsFlags.FLAG_E);
      hashSet2.add(TlsFlags.FLAG_A);
      hashSet2.add(TlsFlags.FLAG_F);
      hashSet2.add(TlsFlags.FLAG_B);
      hashSet2.add(TlsFlags.FLAG_G);
      hashSet2.add(TlsFlags.FLAG_C);
      hashSet2.add(TlsFlags.FLAG_H);
      hashSet2.add(TlsFlags.FLAG_D);
      // Only these six additions reach FLAGS; HashSet drops any value equal to one already
      // present.
      FLAGS.add(NetworkFlags.FLAG_L);
      FLAGS.add(NetworkFlags.FLAG_I);
      FLAGS.add(CertFlags.FLAG_G);
      FLAGS.add(CertFlags.FLAG_H);
      FLAGS.add(CertFlags.FLAG_C);
      FLAGS.add(CertFlags.FLAG_D);
   }
}
