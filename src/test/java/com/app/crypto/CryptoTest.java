/*
 * Checks that AesCipher.decrypt returns what AesCipher.encrypt sealed, for ASCII and multibyte
 * text, with output lengths a multiple of 4. It also checks that Base64Codec.decode rejects a
 * five-character input and a '+', each with a message naming the cause.
 */
package com.app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoTest {
	@Test
	public void encryptThenDecryptGivesTheTextBack() {
		for (String text : new String[] {"abc", "正版激活：赵云"}) {
			String sealed = AesCipher.encrypt(text);
			assertTrue(sealed.length() % 4 == 0);
			assertEquals(text, AesCipher.decrypt(sealed));
		}
	}

	@Test
	public void decodeRefusesBadLengthAndForeignCharacters() {
		IllegalArgumentException length = assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("abcde"));
		assertTrue(length.getMessage().contains("multiple of 4"));
		IllegalArgumentException alphabet = assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("ab+d"));
		assertTrue(alphabet.getMessage().contains("Illegal character"));
	}
}
