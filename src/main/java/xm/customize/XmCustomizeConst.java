package xm.customize;

public class XmCustomizeConst 
{
	public static final long SECOND = 1000;
	public static final long MINUTE = SECOND * 60;
	public static final long TEN_MINUTE = MINUTE * 10;
	public static final long HOUR = MINUTE * 60;
	/**
	 * 86,400,000 ms.
	 */
	public static final long ONE_DAY = HOUR * 24;
	
	/*
	 *  public final int parameterCount 
	 *  XmCustomize 수행시 수신 Parameter 개수
	 */
	public final int parameterCount	= 5;
	
	/* 
	 *  XmCustomize 수행시 수신 Parameter Index 범위
	 */ 
	public final byte url = 0;
	public final byte id = 1;
	public final byte pw = 2;
	public final byte retry = 3;
	/**
	 * isRunning holds the string "true" or "false", because the row is a String array shared with
	 * the worker threads.
	 */
	public final byte isRunning = 4;
	
	/*
	 *  수행할 Custom 목록 정의
	 *  Enumeration의 순서를 아래 Custom 상수 값과 일치 시켜야 한다. (중요)
	 */ 
	public enum CustomList
	{
		/**
		 * Each ordinal must equal the matching byte constant below, because setCustomize switches
		 * on the ordinal.
		 */
		SAMSUNGLIFE
	}
	
	public static final byte SAMSUNG_LIFE = 0;
	
	/*
	 * Custom 사용 여부 상태 Flag
	 * OFF : 0, ON : 1
	 */
	public static final byte OFF = 0;
	public static final byte ON = 1;
	
	/**
	 * Slot indexes into the Object[7] built by addDBStat and read back by the worker.
	 */
	public static final byte HOST_NAME = 0;
	public static final byte DB_SID = 1;
	public static final byte ACT_SESSION = 2;
	public static final byte SESS_LOGIC_READS = 3;
	public static final byte LOCK_WAIT_SESS = 4;
	public static final byte EXECUTION = 5;
	public static final byte DATA_TIME = 6;
	
	/*
	 * SQL Query 
	 */
	public static final String INSERT_DB_PERFMON_SQL = 
			"insert into DB_PERFMON ( "
            + "host_name, "
            + "db_sid, "
            + "act_session, " 
            + "session_logic_reads, "
            + "lock_wait_session, "
            + "execution, "
            + "collect_time, "
            + "saved_time, "
            + "saved_hh ) values "
            + "( ? , ? , ? , ? , ? , ?, to_char(?, 'YYYYMMDDHH24MISS'), TO_CHAR(?, 'YYYYMMDDHH24MISS'), TO_CHAR(?,'HH24') )";
			
}
