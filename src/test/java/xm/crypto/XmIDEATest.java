/*
 * Checks XmIDEA against the key file copied in before each test: a round trip through encrypt and
 * decrypt, refusal of input it did not produce, and that a different key file gives different
 * output.
 */
package xm.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class XmIDEATest 
{
	/* the key file as shipped, at ../conf of the working directory target/test-run/work */
	@BeforeEach
	public void shippedKey() throws Exception
	{
		// XmIDEA reads ../conf/XmIDEA.key relative to the working directory on every call, so the
		// folder must exist before the copy.
		Files.createDirectories(Path.of("../conf"));
		Files.copy(Path.of(System.getProperty("basedir"), "conf", "XmIDEA.key"), Path.of("../conf/XmIDEA.key"), StandardCopyOption.REPLACE_EXISTING);
	}
	
	@Test
	public void decryptGivesBackWhatEncryptMade() throws Exception
	{
		String cipher_text = XmIDEA.encrypt("dbhost:1521:ORCL");
		
		assertNotEquals("dbhost:1521:ORCL", cipher_text);
		// process uses no IV, so the same text and key give the same hex each time.
		assertEquals(cipher_text, XmIDEA.encrypt("dbhost:1521:ORCL"));
		assertEquals("dbhost:1521:ORCL", XmIDEA.decrypt(cipher_text));
	}
	
	@Test
	public void decryptRefusesAPlainValue()
	{
		assertThrows(Exception.class, () -> XmIDEA.decrypt("dbhost:1521:ORCL"));
		assertThrows(Exception.class, () -> XmIDEA.decrypt("0123456789abcdef"));
	}
	
	@Test
	public void anotherKeyFileGivesOtherValues() throws Exception
	{
		String cipher_text = XmIDEA.encrypt("dbhost:1521:ORCL");
		// Sixteen ASCII characters make a 128-bit key, and the key file is read on every call; the
		// next test's copy restores the shipped key.
		Files.writeString(Path.of("../conf/XmIDEA.key"), "0123456789abcdef");
		
		assertNotEquals(cipher_text, XmIDEA.encrypt("dbhost:1521:ORCL"));
	}
}
