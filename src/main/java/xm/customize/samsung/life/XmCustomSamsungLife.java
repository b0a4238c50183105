/*
 * Buffers database performance samples pushed in through addDBStat and, on its own thread, hands
 * them every 10 seconds to one worker per configured target database. setOptions turns the option
 * nodes into database_info rows of url, id, pw, retry and isRunning, decrypting the first three
 * when encryption is on. Each row's isRunning string is shared with the worker built from it: the
 * worker sets it to "true" and stops once it is anything else. process starts a new worker for any
 * row still marked "false" before passing it a sample, so workers that have stopped or never
 * started are created on demand.
 */
package xm.customize.samsung.life;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.w3c.dom.NodeList;

import xm.crypto.XmIDEA;
import xm.customize.XmCustomize;
import xm.customize.XmCustomizeConst;

public class XmCustomSamsungLife extends XmCustomizeConst implements Runnable
{
	private static final String STEP = "[CustomerA]";	
	private boolean encryption = false;

	private NodeList options = null;
	private String[][] database_info = null;
	private XmCustomSamsungLifeWorker[] workers = null;
	
	/* 고객사 Custom 수행 상태 Flag */
	public boolean runnable = false;
	/* DB 성능 통계 정보를 등록하기 위한 Queue */
	private ConcurrentLinkedQueue<Object[]> queue_db_stat = null;
	public static ConcurrentHashMap<String, Integer> map_samsunglife_db_stat_id = null;
	
	/**
	 * -1 means not started; the first loop pass sets it to now, so the first process call comes 10
	 * seconds later.
	 */
	private long last_check_time = -1;
		
	/*
	 * Class XmCustomSamsungLife 
	 * 고객사 Custom 기능 구현
	 */
	public XmCustomSamsungLife( NodeList options, boolean encryption )
	{
		this.options = options;
		this.encryption = encryption;
		runnable = true;
		
		queue_db_stat = new ConcurrentLinkedQueue<Object[]>();
		
		setOptions( false );
	}
	
	/*
	 * public void reloadOptions( NodeList options, boolean encryption )
	 * public method 
	 * 설정 파일(XmCustomize.xml)의 값이 변경된 경우 파라메터로 전달받는다. 
	 */
	public void reloadOptions( NodeList options, boolean encryption )
	{
		this.options = options;
		this.encryption = encryption;
		
		if( database_info != null )
		{
			for( String[] info : database_info )
			{
				// Marking the old rows makes each old worker leave its loop at its next check;
				// setOptions then replaces the arrays, so process starts new workers with the new
				// settings.
				info[isRunning] = "false";
			}
		}	
		
		setOptions( true );
	}
	
	@Override
	public void run() 
	{
		XmCustomize.printLogger( Level.WARNING, STEP+" Start" );
		long curr_time = 0;
		
		try
		{
			// Loops until setCustomize clears runnable, checking every 10 ms and calling process
			// once at least 10,000 ms have passed since the previous call.
			while( runnable )
			{
				curr_time = System.currentTimeMillis();
				
				if( last_check_time == -1 )
				{
					last_check_time = curr_time;
				}
				
				if( (curr_time - last_check_time) >= 10000 )
				{
					// process						
					process();
					
					last_check_time = curr_time;
				}	
				
				try
				{
					Thread.sleep(10);
				}
				catch(Exception e){}
			}
		}
		catch(Exception e)
		{
			
		}
		
		XmCustomize.printLogger( Level.WARNING, STEP+" End" );
	}
	
	/*
	 *  Private method 
	 *  수신된 DB 통계 정보를 DB별 Worker에 전달한다. 
	 */
	private void process()
	{
		if( queue_db_stat.isEmpty() )
		{
			return;		
		} 
		
		// Only the q_size samples present now are drained; samples added during this pass wait for
		// the next one.
		int q_size = queue_db_stat.size();
		Object[] obj;
		for( int ix = 0 ; ix < q_size ; ix++ )
		{
			obj = queue_db_stat.poll();
			
			// Every sample goes to every database: with two configured rows and three samples,
			// each of the two workers receives all three.
			for( int jx = 0 ; jx < database_info.length ; jx++ )
			{
				// A row still at 'false' has no live worker, because none was started yet or its
				// worker stopped. The new worker's constructor sets it to 'true', so only one
				// worker is started per row.
				if( database_info[jx][isRunning].equalsIgnoreCase("false") )
				{
					workers[jx] = new XmCustomSamsungLifeWorker(database_info[jx]);
					Thread th = new Thread(workers[jx]);
					th.setName("[ CUSTOMER_A_WORKER_"+jx+" ]");
					th.start();					
				}
				
				workers[jx].add(obj);
			}
		}
	}
	
	/*
	 *  Private method 
	 *  설정정보를 적용한다.
	 */
	private void setOptions( boolean reload )
	{
		try
		{
			int size = options.getLength();
			// Both arrays are replaced, not resized; earlier workers keep running only until they
			// read their old row's isRunning flag.
			database_info = new String[size][parameterCount];
			workers = new XmCustomSamsungLifeWorker[size];
			
			for( int ix = 0 ; ix < size ; ix++ )
			{
				database_info[ix][isRunning] = "false";
				if( encryption )
				{
					database_info[ix][url] = XmIDEA.decrypt(options.item(ix).getAttributes().getNamedItem("url").getTextContent().trim());
					database_info[ix][id] = XmIDEA.decrypt(options.item(ix).getAttributes().getNamedItem("id").getTextContent().trim());
					database_info[ix][pw] = XmIDEA.decrypt(options.item(ix).getAttributes().getNamedItem("pw").getTextContent().trim());
				}
				else
				{
					database_info[ix][url] = options.item(ix).getAttributes().getNamedItem("url").getTextContent().trim();
					database_info[ix][id] = options.item(ix).getAttributes().getNamedItem("id").getTextContent().trim();
					database_info[ix][pw] = options.item(ix).getAttributes().getNamedItem("pw").getTextContent().trim();
				}	
				// retry is optional: a missing attribute makes getNamedItem return null, and the
				// resulting exception falls back to 3 retries.
				try{
					database_info[ix][retry] = options.item(ix).getAttributes().getNamedItem("retry").getTextContent().trim();
				}
				catch(Exception e){
					database_info[ix][retry] = "3";
				}
				
				if( reload )
				{
					// url and id are logged in encrypted form and the password is masked.
					XmCustomize.printLogger( Level.WARNING, STEP+" Reload Set JDBC. url="+XmIDEA.encrypt(database_info[ix][url])+", id="+XmIDEA.encrypt(database_info[ix][id])+", pw=****" );
				}
				else
				{
					XmCustomize.printLogger( Level.WARNING, STEP+" Set JDBC. url="+XmIDEA.encrypt(database_info[ix][url])+", id="+XmIDEA.encrypt(database_info[ix][id])+", pw=****" );
				}			
			}
			
		}
		catch( Exception e )
		{
			if( reload )
			{
				XmCustomize.printLogger( Level.WARNING, STEP+" Reload Set JDBC Error", e);
			}
			else
			{
				XmCustomize.printLogger( Level.WARNING, STEP+" Set JDBC Error", e);
			}
		}
	}
	
	/**
	 * Packs one sample into a 7-slot array indexed by the HOST_NAME to DATA_TIME constants; the
	 * long arguments are autoboxed to Long, which the worker casts back when binding.
	 */
	public void addDBStat( String host_name, String db_sid, long act_session, long session_logic_reads, long lock_wait_session, long execution, long time )
	{
		Object[] obj = new Object[7];
		
		obj[HOST_NAME] = host_name;
		obj[DB_SID] = db_sid;
		obj[ACT_SESSION] = act_session;
		obj[SESS_LOGIC_READS] = session_logic_reads;
		obj[LOCK_WAIT_SESS] = lock_wait_session;
		obj[EXECUTION] = execution;
		obj[DATA_TIME] = time;
		
		queue_db_stat.add(obj);
	}
	
}
