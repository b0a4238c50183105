package xm.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class XmIDEATest 
{
	@Test
	public void decryptGivesBackWhatEncryptMade() throws Exception
	{
		String cipher_text = XmIDEA.encrypt("dbhost:1521:ORCL");
		
		assertNotEquals("dbhost:1521:ORCL", cipher_text);
		assertEquals(cipher_text, XmIDEA.encrypt("dbhost:1521:ORCL"));
		assertEquals("dbhost:1521:ORCL", XmIDEA.decrypt(cipher_text));
	}
	
	@Test
	public void decryptRefusesAPlainValue()
	{
		assertThrows(Exception.class, () -> XmIDEA.decrypt("dbhost:1521:ORCL"));
		assertThrows(Exception.class, () -> XmIDEA.decrypt("0123456789abcdef"));
	}
}
