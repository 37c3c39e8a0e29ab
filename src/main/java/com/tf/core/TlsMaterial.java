package com.tf.core;

/**
 * Embedded PKCS#12 keystore and its store password.
 */
public final class TlsMaterial
{
   /** Keystore store password. */
   public static final String STORE_PASSWORD = "CHANGE_ME";

   /** PKCS#12 keystore as raw bytes. */
   public static final byte[] KEYSTORE_PKCS12 = new byte[] {
       /* placeholder: PKCS#12 keystore bytes */
   };

   /**
    * Private constructor blocks instantiation, since the class only holds static constants.
    */
   private TlsMaterial()
   {
   }
}
