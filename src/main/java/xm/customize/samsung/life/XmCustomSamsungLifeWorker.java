/*
 * Writes performance samples for one target database into the DB_PERFMON table. run wakes every 3
 * seconds and drains the samples present at that moment. It opens a fresh connection through
 * getConnection, batches one insert per sample, executes the batch, and closes the connection in
 * finally. The shared database_info row is both configuration and stop signal: the constructor
 * marks it "true", and run leaves its loop once it reads anything else, whether a reload set it or
 * run did after an error. When no connection can be obtained, the drained samples are discarded.
 */
package xm.customize.samsung.life;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import xm.customize.XmCustomize;
import xm.customize.XmCustomizeConst;

public class XmCustomSamsungLifeWorker extends XmCustomizeConst implements Runnable
{
	private final String STEP = "[CustomerA Worker]";	
	private String url;
	private String id;
	private String pw;
	private int retry;
	private String[] database_info;
	
	/**
	 * Prefix joined with the configured url to form the JDBC connection string.
	 */
	private final String JDBC = "jdbc:oracle:thin:@";
	
	private ConcurrentLinkedQueue<Object[]> queue = null;
	
	public XmCustomSamsungLifeWorker( String[] database_info )
	{
		this.url = database_info[super.url];
		this.id = database_info[super.id];
		this.pw = database_info[super.pw];
		this.retry = Integer.parseInt(database_info[super.retry]);
		
		// Marking the shared row here is what keeps process from starting a second worker for the
		// same database.
		database_info[isRunning] = "true";
		
		this.database_info = database_info;
		
		queue = new ConcurrentLinkedQueue<Object[]>();
	}
	
	public void add(Object[] obj )
	{
		queue.add(obj);
	}
	
	@Override
	public void run() 
	{		
		int q_size = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		Object[] obj = null;
		
		// 늦게 수신된 중복 건을 필터링하기 위한 Map
		HashMap<String,Long> map_filter_duplicate = new HashMap<String,Long>();
		// The key is the host name and SID joined together; the map stores the save_time of the
		// batch that last wrote that pair.
		String filter_key = "";
		long dup_time = 0;
		long save_time = 0;
		int processed = 0;
		
		while( database_info[isRunning].equalsIgnoreCase("true") )
		{
			try
			{
				Thread.sleep(3000);
				processed = 0;
				
				if( queue.isEmpty() )
					continue;
				
				q_size = queue.size();
				
				// A new connection is opened on every pass that has data, and finally closes it.
				conn = getConnection( conn, 0 );
				if( conn != null )
				{
					pstmt = conn.prepareStatement( XmCustomizeConst.INSERT_DB_PERFMON_SQL );
					
					// 데이터 저장시간을 RDB 저장시간으로 하기 위한 설정
					save_time = System.currentTimeMillis();
					
					for( int ix = 0 ; ix < q_size ; ix++ )
					{
						obj = queue.poll();			
						
						filter_key = obj[XmCustomizeConst.HOST_NAME].toString() + obj[XmCustomizeConst.DB_SID].toString();
						if( !map_filter_duplicate.containsKey(filter_key) )
						{
							// Parameters 8 and 9 both get this batch's save_time; the SQL formats
							// one as the full timestamp and the other as the hour.
							pstmt.setString(1, (String)obj[XmCustomizeConst.HOST_NAME]);
				            pstmt.setString(2, (String)obj[XmCustomizeConst.DB_SID]);
				            pstmt.setLong(3,   (Long)obj[XmCustomizeConst.ACT_SESSION]);		            
				            pstmt.setLong(4,   (Long)obj[XmCustomizeConst.SESS_LOGIC_READS]);
				            pstmt.setLong(5,   (Long)obj[XmCustomizeConst.LOCK_WAIT_SESS]);
				            pstmt.setLong(6,   (Long)obj[XmCustomizeConst.EXECUTION]);
				            pstmt.setTimestamp(7,   new Timestamp((Long)obj[XmCustomizeConst.DATA_TIME]));
				            pstmt.setTimestamp(8,   new Timestamp( save_time ));
				            pstmt.setTimestamp(9,   new Timestamp( save_time ));
				            pstmt.addBatch();
				            
				            map_filter_duplicate.put(filter_key, save_time);
				            
				            processed++;
						}
						else
						{
							dup_time = map_filter_duplicate.get(filter_key);
							// A pair written in an earlier pass is inserted again, because its
							// stored save_time differs; only a repeat within the same batch is
							// skipped. Example: two samples for hostA+db1 in one drain; the first
							// is batched and records time T, and the second finds T and is
							// dropped.
							if( dup_time != save_time )
							{
								pstmt.setString(1, (String)obj[XmCustomizeConst.HOST_NAME]);
					            pstmt.setString(2, (String)obj[XmCustomizeConst.DB_SID]);
					            pstmt.setLong(3,   (Long)obj[XmCustomizeConst.ACT_SESSION]);		            
					            pstmt.setLong(4,   (Long)obj[XmCustomizeConst.SESS_LOGIC_READS]);
					            pstmt.setLong(5,   (Long)obj[XmCustomizeConst.LOCK_WAIT_SESS]);
					            pstmt.setLong(6,   (Long)obj[XmCustomizeConst.EXECUTION]);
					            pstmt.setTimestamp(7,   new Timestamp((Long)obj[XmCustomizeConst.DATA_TIME]));
					            pstmt.setTimestamp(8,   new Timestamp( save_time ));
					            pstmt.setTimestamp(9,   new Timestamp( save_time ));
					            pstmt.addBatch();
					            
					            map_filter_duplicate.put(filter_key, save_time);
					            
					            processed++;
							}
						}
					}
					
					// Each insert commits on its own, because getConnection turns auto-commit on.
					pstmt.executeBatch();
					
					XmCustomize.printLogger( Level.WARNING, STEP+" Insert DB_PERFMON ("+url+") processed="+processed+"/"+q_size+", q="+queue.size() );
				}
				else
				{
					// Without a connection, the q_size samples are removed and are not retried on
					// later passes.
					for( int ix = 0 ; ix < q_size ; ix++ )
					{
						queue.poll();	
						processed++;
					}									
					
					XmCustomize.printLogger( Level.WARNING, STEP+" Skip DB_PERFMON ("+url+") processed="+processed+"/"+q_size+", q="+queue.size() );
				}
			}
			catch (Exception e)
			{
				XmCustomize.printLogger(Level.WARNING, STEP+" Process Error", e);
				
				// Any failure marks the row 'false', which ends this loop once finally has run.
				// Samples left in this queue go with this worker, and process starts a replacement
				// worker with an empty duplicate map on the next sample.
				database_info[isRunning] = "false";
				
				map_filter_duplicate.clear();
				map_filter_duplicate = null;
			}
			finally
			{	
				if( conn != null )
				{
					try{conn.close(); conn = null;}catch(Exception e){}
				}
			}
		}
	}
	
	private Connection getConnection( Connection conn, int retry_count )
	{
		try
		{	
			// Every attempt after the first waits 3 seconds before reconnecting.
			if( retry_count > 0 )
			{
				XmCustomize.printLogger(Level.WARNING, STEP+" Get Connection Fail. retry="+retry_count );
				
				try{ Thread.sleep(3000); }catch(Exception e){}
			}
			
			conn = DriverManager.getConnection(JDBC+url, id, pw);
			conn.setAutoCommit(true);
		}
		catch(Exception e)
		{
			// Recursion stops once retry_count equals the configured retry. With retry 3 this
			// makes one first attempt plus 3 retries, 4 in all, with three 3-second pauses, before
			// returning null.
			if( retry == retry_count )
			{
				return null;
			}
			else
			{
				retry_count++;
				return getConnection( conn, retry_count );
			}
		}
				
		return conn;
	}
	
	
}
