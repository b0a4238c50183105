package xm.customize;

/**
 * encrypt returns void, so any result must be kept by the implementation itself.
 */
public interface XmCustomInterface 
{
	/*
	 *  XmCustomize 
	 *  비밀번호를 암호화 하기 위한 Interface
	 *  암호화 방법(IDEA 등) 및 사용자 커스터 마이징을 위해 사용된다.
	 */
	public abstract void encrypt(String pw );
}
