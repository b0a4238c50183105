/*
 * Drives XmCustomize against two local H2 databases: each test rewrites ../conf/XmCustomize.xml
 * and reloads it, feeds figures through the host main, addDBStat or a worker, then checks rows,
 * the log file or standard output. Module state is static and shared, so each test writes its own
 * conf first, uses its own host_name and reads only log text added after it began.
 */
package xm.customize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.XmCustomizeHost;
import xm.crypto.XmIDEA;
import xm.customize.samsung.life.XmCustomSamsungLife;
import xm.customize.samsung.life.XmCustomSamsungLifeWorker;
import xm.customize.util.XmCustomLogFormatter;

/*
 *  The module as the host stand-in runs it: the working directory is target/test-run/work,
 *  so ../conf/XmCustomize.xml and ../custom_log are those of target/test-run.
 */
public class XmCustomizeTest 
{
	/**
	 * Paths relative to the working directory; each use adds its own JDBC prefix, so one string
	 * serves both the conf and the direct connections.
	 */
	private static final String DB_A = "./db/a";
	private static final String DB_B = "./db/b";
	private static final String DB_A_XML = "<A url=\""+DB_A+"\" id=\"xm\" pw=\"xm\"/>";
	private static final File CONF = new File("../conf/XmCustomize.xml");
	private static long conf_time = System.currentTimeMillis();
	
	@BeforeAll
	public static void createDatabases() throws Exception
	{
		// Creates the log folder, the conf folder and the key file before any test writes the
		// conf.
		new File("../custom_log").mkdirs();
		CONF.getParentFile().mkdirs();
		Files.copy(Path.of(System.getProperty("basedir"), "conf", "XmIDEA.key"), Path.of("../conf/XmIDEA.key"), StandardCopyOption.REPLACE_EXISTING);
		for( String db : new String[] { DB_A, DB_B } )
		{
			try( Connection conn = DriverManager.getConnection("jdbc:h2:"+db+";MODE=Oracle", "xm", "xm") )
			{
				// Dropped and recreated from the schema script so rows from an earlier run do not
				// reach the counts; the plain H2 url also creates a database that the thin url
				// would refuse to open.
				conn.createStatement().execute("DROP TABLE IF EXISTS DB_PERFMON");
				RunScript.execute(conn, new FileReader(System.getProperty("basedir")+"/sql/DB_PERFMON.sql"));
			}
		}
	}
	
	@Test
	public void figuresBecomeRowsOfEachDatabase() throws Exception
	{
		// encryption="true": the rows prove that setOptions decrypted url, id and pw
		writeConf("true", "true", "true", "<A url=\""+XmIDEA.encrypt(DB_A)+"\" id=\""+XmIDEA.encrypt("xm")+"\" pw=\""+XmIDEA.encrypt("xm")+"\"/>"
				+ "<B url=\""+XmIDEA.encrypt(DB_B)+"\" id=\""+XmIDEA.encrypt("xm")+"\" pw=\""+XmIDEA.encrypt("xm")+"\"/>");
		// One figure line in the host's field order: host_name figure-host, db_sid ORCL,
		// act_session 12, session_logic_reads 34567, lock_wait_session 1, execution 890.
		System.setIn(new ByteArrayInputStream("figure-host ORCL 12 34567 1 890\n".getBytes()));
		// main starts XmCustomize on a new thread, forwards the line only while the option is ON,
		// and returns at the end of input while that thread keeps running.
		XmCustomizeHost.main(new String[0]);
		
		await(() -> rows(DB_A, "figure-host") == 1 && rows(DB_B, "figure-host") == 1);
		for( String db : new String[] { DB_A, DB_B } )
		{
			try( Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@"+db, "xm", "xm") )
			{
				ResultSet rs = conn.createStatement().executeQuery("select * from DB_PERFMON where host_name = 'figure-host'");
				rs.next();
				assertEquals("ORCL", rs.getString("db_sid"));
				assertEquals(34567, rs.getLong("session_logic_reads"));
				// collect_time must be a 14-character string, and saved_hh must equal the two
				// characters of saved_time that follow its first eight.
				assertEquals(14, rs.getString("collect_time").length());
				assertEquals(rs.getString("saved_time").substring(8, 10), rs.getString("saved_hh"));
			}
		}
	}
	
	@Test
	public void changedConfReloadsTheCustom() throws Exception
	{
		writeConf("true", "true", "false", DB_A_XML);
		// Kept to show that disabling stops this object and that enabling builds a new one instead
		// of reviving it.
		XmCustomSamsungLife custom = XmCustomize.xmCustom_samsung_life;
		
		writeConf("true", "false", "false", DB_A_XML);
		assertEquals(XmCustomizeConst.OFF, XmCustomize.options[XmCustomizeConst.SAMSUNG_LIFE]);
		assertNull(XmCustomize.xmCustom_samsung_life);
		assertFalse(custom.runnable);
		
		writeConf("true", "true", "false", DB_A_XML);
		assertEquals(XmCustomizeConst.ON, XmCustomize.options[XmCustomizeConst.SAMSUNG_LIFE]);
		assertNotSame(custom, XmCustomize.xmCustom_samsung_life);
		assertTrue(XmCustomize.xmCustom_samsung_life.runnable);
	}
	
	@Test
	public void unreachableDatabaseIsRetriedAndSkipped() throws Exception
	{
		// ./db/missing is never created and the thin url opens only existing databases, so M fails
		// every connect while A stays reachable.
		writeConf("true", "true", "false", "<A url=\"./db/a\" id=\"xm\" pw=\"xm\" retry=\"1\"/><M url=\"./db/missing\" id=\"xm\" pw=\"xm\" retry=\"1\"/>");
		int file_length = logFile().length();
		XmCustomize.xmCustom_samsung_life.addDBStat("retry-host", "ORCL", 1, 2, 3, 4, System.currentTimeMillis());
		
		await(() -> logFile().substring(file_length).contains("Skip DB_PERFMON (./db/missing)"));
		// With retry="1" the failure must be logged as retry=1 and not as retry=2.
		assertTrue(logFile().substring(file_length).contains("Get Connection Fail. retry=1"));
		assertFalse(logFile().substring(file_length).contains("Get Connection Fail. retry=2"));
		// A failing database must not keep the figure from reaching the others.
		await(() -> rows(DB_A, "retry-host") == 1);
	}
	
	@Test
	public void logGoesToTheFileOrToStandardOutput() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		int file_length = logFile().length();
		System.setOut(new PrintStream(captured, true));
		try
		{
			// log="false" sends the module's log to System.out; the load runs inside writeConf, so
			// its output lands in captured.
			writeConf("false", "true", "false", DB_A_XML);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("Set JDBC. url="));
		assertFalse(logFile().substring(file_length).contains("Set JDBC. url="));
		
		writeConf("true", "true", "false", DB_A_XML);
		assertTrue(logFile().substring(file_length).contains("Set JDBC. url="));
	}
	
	@Test
	public void duplicateOfOneBatchIsFilteredInEveryBatch() throws Exception
	{
		String[] database_info = { DB_A, "xm", "xm", "3", "false" };
		XmCustomSamsungLifeWorker worker = new XmCustomSamsungLifeWorker(database_info);
		// Two equal figures queued before the worker starts form one batch and must give one row.
		worker.add(new Object[] { "dup-host", "ORCL", 1L, 2L, 3L, 4L, System.currentTimeMillis() });
		worker.add(new Object[] { "dup-host", "ORCL", 1L, 2L, 3L, 4L, System.currentTimeMillis() });
		new Thread(worker).start();
		await(() -> rows(DB_A, "dup-host") >= 1);
		
		// The same figure after the first batch is inserted again, so the count grows to two.
		worker.add(new Object[] { "dup-host", "ORCL", 1L, 2L, 3L, 4L, System.currentTimeMillis() });
		worker.add(new Object[] { "dup-host", "ORCL", 1L, 2L, 3L, 4L, System.currentTimeMillis() });
		await(() -> rows(DB_A, "dup-host") >= 2);
		// Gives any extra insert time to appear, since the awaits above only check "at least".
		Thread.sleep(500);
		database_info[4] = "false";
		assertEquals(2, rows(DB_A, "dup-host"));
	}
	
	@Test
	public void dailyWorkRemovesOldLogFiles() throws Exception
	{
		writeConf("true", "true", "false", DB_A_XML);
		// One file is aged by its modification time, the other by the date in its name while its
		// modification time is fresh; both must be removed, and today's log must exist.
		File old_log = new File("../custom_log/XmCustomize_20000101.log");
		old_log.createNewFile();
		old_log.setLastModified(System.currentTimeMillis() - 20 * XmCustomizeConst.ONE_DAY);
		File named_log = new File(XmCustomLogFormatter.getLogFileName(new Date(System.currentTimeMillis() - 11 * XmCustomizeConst.ONE_DAY)));
		named_log.createNewFile();
		
		new XmCustomize().checkDailyWork();
		
		assertFalse(old_log.exists());
		assertFalse(named_log.exists());
		assertTrue(new File(XmCustomLogFormatter.getLogFileName(new Date())).exists());
	}
	
	/* XmCustomize.xml 을 새로 쓰고, XmCustomize 가 refresh 마다 하는 것처럼 다시 읽어들인다. */
	private static void writeConf( String log, String enable, String encryption, String databases ) throws Exception
	{
		Files.writeString(CONF.toPath(), "<XmCustomize log=\""+log+"\" refresh=\"1\"><SamsungLife enable=\""+enable
				+ "\" encryption=\""+encryption+"\">"+databases+"</SamsungLife></XmCustomize>");
		// Each rewrite gets a modification time one second past the last, so a load that compares
		// times sees every rewrite as new, even within one clock second.
		conf_time += 1000;
		CONF.setLastModified(conf_time);
		XmCustomize.xmCustomLoad.loadProperties();
	}
	
	private static String logFile()
	{
		try
		{
			return Files.readString(new File(XmCustomLogFormatter.getLogFileName(new Date())).toPath());
		}
		catch( Exception e )
		{
			// Unchecked, so logFile and rows can be called inside BooleanSupplier lambdas.
			throw new RuntimeException(e);
		}
	}
	
	private static int rows( String db, String host_name )
	{
		try( Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@"+db, "xm", "xm") )
		{
			ResultSet rs = conn.createStatement().executeQuery("select count(*) from DB_PERFMON where host_name = '"+host_name+"'");
			rs.next();
			return rs.getInt(1);
		}
		catch( Exception e )
		{
			throw new RuntimeException(e);
		}
	}
	
	private static void await( BooleanSupplier condition ) throws Exception
	{
		long deadline = System.currentTimeMillis() + 40 * XmCustomizeConst.SECOND;
		while( !condition.getAsBoolean() )
		{
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(200);
		}
	}
}
