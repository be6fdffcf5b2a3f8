package com.app.crypto;

import javax.crypto.SecretKey;

/**
 * A secret key over raw key bytes, as AesCipher hands it to Cipher.init.
 */
final class RawKey implements SecretKey
{
  private final String algorithm;
  private final String format;
  private final byte[] encoded;

  RawKey(String algorithm, String format, byte[] encoded)
  {
    this.algorithm = algorithm;
    this.format = format;
    this.encoded = encoded.clone();
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  public String getFormat()
  {
    return format;
  }

  public byte[] getEncoded()
  {
    return encoded.clone();
  }
}
