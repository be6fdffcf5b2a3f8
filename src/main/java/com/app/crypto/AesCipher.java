/*
 * Encrypts and decrypts strings with one fixed 128-bit AES key held in a static field. A static
 * initializer builds one encrypt Cipher and one decrypt Cipher from that key, and every call
 * shares these two instances. encrypt turns a string into UTF-8 bytes, encrypts them and
 * Base64-encodes the result with Base64Codec. decrypt reverses that path: it decodes the Base64
 * text, decrypts it and rebuilds the UTF-8 string.
 */
package com.app.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES Cipher uses a 128 bit AES key to Encrypt and Decrypt values.
 * Encrypted values are Base64 encoded.
 */

public final class AesCipher
{
  /**
   * Raw key used to construct AES Ciphers. The key size is 16 bytes or 128 bits.
   */
  private static byte[] key = new byte[] {
      // placeholder key
      0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
      0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0
  };

  /** encrypt Cipher */
  private static Cipher encryptCipher = null;

  /** decrypt Cipher */
  private static Cipher decryptCipher = null;

  static
  {
    try
    {
      encryptCipher = Cipher.getInstance("AES");
      decryptCipher = Cipher.getInstance("AES");

      // Both ciphers are initialized from the same key spec, so anything encrypt produces can be
      // fed back through decrypt.
      SecretKeySpec rawAESKey = new SecretKeySpec(key, "AES");

      // Initialize the ciphers
      encryptCipher.init(Cipher.ENCRYPT_MODE, rawAESKey);
      decryptCipher.init(Cipher.DECRYPT_MODE, rawAESKey);
    }
    catch(InvalidKeyException e1)
    {
      e1.printStackTrace();
    }
    catch(NoSuchAlgorithmException e2)
    {
      e2.printStackTrace();
    }
    catch(NoSuchPaddingException e3)
    {
      e3.printStackTrace();
    }
  }

  /**
   * Encrypts the String using a private AES Key and returns a Base64 encoded
   * encrypted value.
   *
   * @param value the plain text value to encrypt
   * @return the Base64 encrypted value
   */
  public static final String encrypt(String value)
  {
    return Base64Codec.encode(encryptBytes(value));
  }

  /**
   * Decrypts the Base64 encoded string using a private AES Key
   *
   * @param value the Base64 encoded encrypted value
   * @return the plain text value, or null if the value cannot be decrypted
   */
  public static final String decrypt(String value)
  {
    String decryptedValue = null;
    try
    {
      // A null byte array means decryption failed on block size or padding, and the method then
      // returns null. Malformed Base64 instead raises IllegalArgumentException from
      // Base64Codec.decode, which is not caught here.
      byte[] decryptedBytes = decryptBytes(value);
      if(decryptedBytes != null)
        decryptedValue = new String(decryptedBytes, "UTF8");
    }
    catch(UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return decryptedValue;
  }

  /**
   * Encrypts the String using a private AES Key and returns an encrypted byte
   * array.
   *
   * @param value the plain text value to encrypt
   * @return the encrypted bytes
   */
  private static byte[] encryptBytes(String value)
  {
    byte[] encryptedData = null;

    try
    {
      byte[] plainText = value.getBytes("UTF8");
      // doFinal finishes the operation and returns the cipher to its initialized state, so the
      // next call can reuse the shared static instance.
      encryptedData = encryptCipher.doFinal(plainText);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return encryptedData;
  }

  /**
   * Decrypts the Base64 encoded string using a private AES Key
   *
   * @param value the Base64 encoded encrypted value
   * @return the plain text
   */
  private static byte[] decryptBytes(String value)
  {
    byte[] decryptedData = null;

    try
    {
      byte[] encryptedBytes = Base64Codec.decode(value);
      // The input must be Base64 text produced by encrypt. Bytes that are not whole cipher blocks,
      // or that fail the padding check, leave decryptedData null.
      decryptedData = decryptCipher.doFinal(encryptedBytes);
    }
    catch(IllegalBlockSizeException e)
    {
      e.printStackTrace();
    }
    catch(BadPaddingException e)
    {
      e.printStackTrace();
    }
    return decryptedData;
  }
}
