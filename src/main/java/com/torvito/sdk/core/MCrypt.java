/*
 * Encrypts strings with AES in CBC mode using a key and IV fixed in each instance, and decrypts
 * hex-encoded ciphertext back to bytes. The cipher runs without its own padding, so encrypt pads
 * the text with zero characters to a 16-byte multiple and decrypt strips trailing zero bytes.
 * encrypt returns raw bytes, so a caller must convert them with bytesToHex before passing them to
 * decrypt.
 */
package com.torvito.sdk.core;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
  static char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  private IvParameterSpec ivspec;
  private SecretKeySpec keyspec;
  private Cipher cipher;

  private String iv = "YOUR_IV_16_BYTES";
  private String secretKey = "YOUR_KEY_16BYTES";

  public MCrypt() {
    ivspec = new IvParameterSpec(iv.getBytes());
    keyspec = new SecretKeySpec(secretKey.getBytes(), "AES");
    try {
      // If this lookup fails, cipher stays null and both encrypt and decrypt throw an exception
      // carrying their prefix.
      cipher = Cipher.getInstance("AES/CBC/NoPadding");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes each byte as two lowercase hex digits; for example, {0x0A, (byte)0xFF} becomes "0aff".
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];

    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_CHARS[(v & 0xF0) >>> 4];
      hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
    }

    return new String(hexChars);
  }

  /**
   * A null string or one shorter than two characters gives null. An odd last character is dropped,
   * and non-hex pairs throw NumberFormatException.
   */
  public static byte[] hexToBytes(String str) {

    if (str == null)
      return null;
    else if (str.length() < 2) {
      return null;
    } else {
      int len = str.length() / 2;
      byte[] buffer = new byte[len];

      for (int i = 0; i < len; i++) {
        buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
      }
      return buffer;
    }
  }

  /**
   * Always appends 16 − (byteLength % 16) zero characters, so 20 bytes grow to 32 and an exact 16
   * also grows to 32.
   */
  private static String padString(String source){
    char paddingChar = 0;
    int size = 16;
    int x = source.getBytes().length % size;
    int padLength = size - x;

    for (int i = 0; i < padLength; i++) {
      source += paddingChar;
    }

    return source;
  }

  public byte[] encrypt(String text) throws Exception {
    if (text == null || text.length() == 0)
      throw new Exception("Empty string");

    try {
      cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

      return cipher.doFinal(padString(text).getBytes());
    } catch (Exception e) {
      throw new Exception("[encrypt] " + e.getMessage());
    }
  }

  public byte[] decrypt(String code) throws Exception {

    if (code == null || code.length() == 0)
      throw new Exception("Empty string");

    try {
      cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
      byte[]  output = cipher.doFinal(hexToBytes(code));
      if (output.length > 0) {
        int i;
        // counts the trailing zero bytes of the padding and trims them off the end
        int c = 0;
        for (i = output.length - 1; i >= 0 && output[i] == 0; i--) {
          c++;
        }
        // Output made only of zero bytes becomes an empty array; real trailing zeros in the
        // plaintext are removed as well.
        if (c > 0) {
          byte[] out = new byte[output.length - c];
          System.arraycopy(output, 0, out, 0, output.length - c);
          return out;
        }
      }
      return output;
    } catch (Exception e) {
      throw new Exception("[decrypt] " + e.getMessage());
    }
  }

}
