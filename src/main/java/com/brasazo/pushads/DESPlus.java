/*
 * Turns one hex-written, DES-encrypted config line back into text: each pair of hex characters
 * becomes one byte, then the bytes are decrypted with the fixed key and read as UTF-8.
 */
package com.brasazo.pushads;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts the config's DES-encrypted, hex-written lines. */
public class DESPlus {
  
  static final String KEY = "pushads!";
  
  public static String decrypt(String hex) throws Exception{
    // Two hex characters per byte, so a line of 32 characters gives 16 bytes; the line is expected
    // to have even length.
    byte[] bytes = new byte[hex.length() / 2];
    for(int i = 0; i < bytes.length; i++){
      bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    }
    // Plain "DES" leaves mode and padding to the provider's defaults, which the test's encryption
    // uses too.
    Cipher cipher = Cipher.getInstance("DES");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(JAdManager.CHARSET_UTF8), "DES"));
    return new String(cipher.doFinal(bytes), JAdManager.CHARSET_UTF8);
  }
}
