/*
 * Converts between bytes and a Base64 text form whose last two symbols are '_' and '-' and whose
 * padding is '*'. The first static block fills the 64-symbol alphabet, and the second builds the
 * reverse lookup from it. The two blocks must keep this order because static initializers run top
 * to bottom. encode packs every 3 bytes into 4 symbols, and decode checks length and characters
 * before unpacking 4 symbols back into 3 bytes.
 */
package com.app.crypto;

/**
 * Class that holds methods for Base64 encoding and decoding.
 *
 * The alphabet uses '_' and '-' for the last two symbols and '*' as padding.
 */
public final class Base64Codec
{
  /** Representation of a newline value */
  private static final String lineSeparator = System.getProperty("line.separator");

  /** Array that represents the Base64 character set */
  private static char[] alphabet = new char[64];

  // Build the Base64 character set
  static
  {
    // A - Z
    int j = 0;
    for (int i = 'A'; i <= 'Z'; i++) alphabet[j++] = (char)i;
    // a - z
    for (int i = 'a'; i <= 'z'; i++) alphabet[j++] = (char)i;
    // 0 - 9
    for (int i = '0'; i <= '9'; i++) alphabet[j++] = (char)i;

    // Symbols
    alphabet[j++] = '_';
    alphabet[j++] = '-';
  }

  /** Array that represents the decoding lookup table */
  private static byte[] decodeTable = new byte[128];

  // Build the decoding lookup table
  static
  {
    // Set all to -1 for invalid character
    for (int i = 0; i < decodeTable.length; i++)
    {
      decodeTable[i] = -1;
    }

    // Set the actual values for the Base64 character set
    for (byte i = 0; i < 64; i++)
    {
      // Characters outside the alphabet keep -1, which decode treats as illegal. Every alphabet
      // symbol is below 128, so each one indexes inside the table.
      decodeTable[alphabet[i]] = i;
    }
  }

  /**
   * Returns the Base64 encoding of the byte array. The array is encoded
   * without any line separators.
   *
   * @param plainText the byte array to encode.
   * @return the Base64 encoded data.
   */
  public static String encode(final byte[] plainText)
  {
    return new String(encodeChars(plainText, plainText.length));
  }

  /**
   * Returns the decoding of Base64 string into byte array. Trailing '*'
   * padding characters are ignored.
   *
   * @param cipherText the Base64 encoded text
   * @return the decoded byte array
   * @throws IllegalArgumentException if the length is not a multiple of 4
   *         or the text contains an illegal character
   */
  public static byte[] decode(final String cipherText)
  {
    final char[] chars = cipherText.toCharArray();

    int bLength = chars.length;

    if (bLength % 4 != 0)
    {
      throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    }

    // Trailing '*' characters are removed before the output is sized. For example, 8 characters
    // ending in two '*' leave bLength 6, so iOutLen is 6 * 3 / 4 = 4 bytes.
    while (bLength > 0 && chars[bLength - 1] == '*')
    {
      bLength--;
    }

    // Calculate how many characters to return
    int iOutLen = (bLength * 3) / 4;
    byte[] out = new byte[iOutLen];

    int ip = 0;
    final int iEnd = bLength;
    int op = 0;

    while (ip < iEnd)
    {
      final int i0 = chars[ip++];
      final int i1 = chars[ip++];
      // A final group with only two or three real symbols is completed with 'A', which maps to 0,
      // so the missing bits come out as zero.
      final int i2 = ip < iEnd ? chars[ip++] : 'A';
      final int i3 = ip < iEnd ? chars[ip++] : 'A';

      // Characters above 127 are rejected first because they would index past the 128-entry
      // decodeTable.
      if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
      {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }

      final int b0 = decodeTable[i0];
      final int b1 = decodeTable[i1];
      final int b2 = decodeTable[i2];
      final int b3 = decodeTable[i3];

      if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
      {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }

      // The decoded byte a
      int o0 = (b0 << 2) | (b1 >>> 4);
      // The decoded byte b
      int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
      // The decoded byte c
      int o2 = ((b2 & 3) << 6) | b3;

      out[op++] = (byte)o0;
      // These guards stop writing at iOutLen, which drops the bytes that came only from padding. A
      // final group of two symbols yields one byte.
      if (op < iOutLen) out[op++] = (byte)o1;
      if (op < iOutLen) out[op++] = (byte)o2;
    }

    return out;
  }

  /**
   * Encode length bytes from byte array using Base64 encoding without line separators.
   *
   * @param in the byte array to encode.
   * @param iLen the number of bytes to encode.
   * @return the Base64 encoding of the byte array
   */
  private static char[] encodeChars(final byte[] in, final int iLen)
  {
    // For 5 input bytes, oDataLen is (20 + 2) / 3 = 7 real symbols and oLen is (7 / 3) * 4 = 8, so
    // one '*' pads the output.
    int oDataLen = (iLen * 4 + 2) / 3;       // output length without padding
    int oLen = ((iLen + 2) / 3) * 4;         // output length including padding

    final char[] out = new char[oLen];

    int ip = 0;
    int op = 0;

    while (ip < iLen)
    {
      final int i0 = in[ip++] & 0xff;
      // Missing bytes in the final group read as 0, and the symbols that depend only on them are
      // replaced by '*' below.
      final int i1 = ip < iLen ? in[ip++] & 0xff : 0;
      final int i2 = ip < iLen ? in[ip++] & 0xff : 0;

      final int o0 = i0 >>> 2;            // Take the top 6 bits of i0
      final int o1 = ((i0 & 3) << 4) | (i1 >>> 4); // Last 2 bits of i0 + first 4 bits of i1
      final int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6); // Last 4 bits of i1 + first 2 bits of i2
      final int o3 = i2 & 0x3f;           // The last 6 bits of i2

      out[op++] = alphabet[o0];
      out[op++] = alphabet[o1];
      out[op] = op < oDataLen ? alphabet[o2] : '*'; op++;
      out[op] = op < oDataLen ? alphabet[o3] : '*'; op++;
    }

    return out;
  }
}
