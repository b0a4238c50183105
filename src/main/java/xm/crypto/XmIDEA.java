package xm.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class XmIDEA 
{
	/* IDEA 암호화 키 (128 bit) 파일, XmCustomize.xml 과 같은 conf 폴더에 둔다. */
	private static final File KEY_FILE = new File(".."+File.separator+"conf"+File.separator+"XmIDEA.key");
	
	/*
	 *  문자열을 IDEA로 암호화하여 XML 속성에 기록할 수 있는 Hex 문자열로 반환한다.
	 */
	public static String encrypt( String plain_text ) throws Exception
	{
		// IDEA blocks without an IV, so equal plain text always gives equal cipher text. For
		// example, the 16 bytes "dbhost:1521:ORCL" are padded to 24 bytes, which is 48 hex digits.
		return Hex.toHexString( process( true, plain_text.getBytes(StandardCharsets.UTF_8) ) );
	}
	
	/*
	 *  encrypt()로 암호화된 Hex 문자열을 복호화한다. 암호화되지 않은 값은 Exception을 발생시킨다.
	 */
	public static String decrypt( String cipher_text ) throws Exception
	{
		return new String( process( false, Hex.decode(cipher_text) ), StandardCharsets.UTF_8 );
	}
	
	private static byte[] process( boolean encryption, byte[] input ) throws Exception
	{
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher( new IDEAEngine() );
		// The key file is read again on every call, so a replaced key takes effect at once. The
		// trimmed ASCII text of the file is the key.
		cipher.init( encryption, new KeyParameter(Files.readString(KEY_FILE.toPath()).trim().getBytes(StandardCharsets.US_ASCII)) );
		
		byte[] output = new byte[cipher.getOutputSize(input.length)];
		int length = cipher.processBytes( input, 0, input.length, output, 0 );
		length += cipher.doFinal( output, length );
		
		// getOutputSize is only an upper bound, and decryption strips the padding, so the result
		// is cut to the bytes actually written.
		return Arrays.copyOf( output, length );
	}
}
