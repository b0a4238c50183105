/*
 * Drives the customization module. Constructing it loads the XML settings once through the shared
 * manager, and run loops every 10 ms. On each pass it reloads settings when the refresh minute
 * comes round, and it rotates and prunes log files when the day of year changes. The static logger
 * is shared by every class here: printLogger falls back to standard output while it is null, and
 * the manager creates or closes it according to the log attribute. options holds one ON/OFF flag
 * per custom, indexed by the constants in XmCustomizeConst.
 */
package xm.customize;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import xm.customize.samsung.life.XmCustomSamsungLife;
import xm.customize.util.XmCustomLog;

public class XmCustomize extends XmCustomizeConst implements Runnable
{
	/**
	 * One flag byte per CustomList entry; the size of 1 matches the single entry that enum
	 * defines.
	 */
	public static byte[] options = new byte[1];
	
	public static XmCustomizeManager xmCustomLoad = new XmCustomizeManager();
	public static XmCustomLog logger = null;
	
	public String conf_path = ".";
	public static boolean log = false;
	/**
	 * Reload interval in minutes, taken from the refresh attribute; it is the divisor in
	 * checkLoadProperties, so it must be positive.
	 */
	public static int refresh = 1;
	public int remove_log_file = 10; // default 10 days
	
	/**
	 * Day of year of the last daily job; starting at -1 makes the first pass of checkDailyWork run
	 * it.
	 */
	public int last_work_date = -1;
	/**
	 * Minute of the hour of the last reload; starting at -1 lets the first matching minute reload.
	 */
	public int last_refresh_time = -1;
	
	public static XmCustomSamsungLife xmCustom_samsung_life = null;
	public ConcurrentHashMap<String, Integer> map_samsunglife_db_stat_id = null;
	
	public Calendar cur_time = Calendar.getInstance();
	
	/*
	 *  Class XmCustomize
	 *  XmCustomize.xml 파일의 설정값을 읽어 고객별 Custom 기능을 수행하는 모듈이다.
	 */
	public XmCustomize()
	{
		xmCustomLoad.loadProperties();
	}
	
	@Override
	public void run() 
	{
		try
		{
			// Runs until an exception escapes. Each check compares against the last minute or day
			// it handled, so the many 10 ms passes within one minute do nothing extra.
			while(true)
			{
				// get current time
				cur_time.setTimeInMillis(System.currentTimeMillis());
				
				// check load properties
				checkLoadProperties();
				
				// check daily work
				checkDailyWork();
				
				Thread.sleep(10);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	
	private void checkLoadProperties()
	{
		// refresh 분마다 설정파일을 다시 읽어들인다.
		int min = cur_time.get(Calendar.MINUTE);
		// Reloads at most once per minute value. With refresh=5, minutes 0, 5, 10 and so on
		// trigger it, and last_refresh_time blocks repeats within that minute; loadProperties
		// itself skips parsing when the file is unmodified.
		if( last_refresh_time != min )
		{
			if( min % refresh == 0 )
			{
				xmCustomLoad.loadProperties();
				last_refresh_time = min;
			}
		}
	}
	
	/*
	 *  메소드는 하루에 한번씩 수행된다.
	 */
	public void checkDailyWork()
	{
		// 로그 파일 날짜가 변경 되었는지 확인하기 위한 Daily Job이다.
		int day = cur_time.get(Calendar.DAY_OF_YEAR);
		// Any change of day of year, including the wrap from the year's last day back to 1, runs
		// the job once.
		if( (day - last_work_date) != 0 )
		{
			last_work_date = day;
			
			// Rotation and pruning only happen while logging is on; removeLogFile writes to logger
			// directly.
			if( logger != null )
			{
				logger.changeLogFile( new Date() );
				
				removeLogFile();
			}
		}
	}
	
	public static void printLogger( Level level, String msg )
	{
		if( logger == null )
		{
			System.out.println(msg);
		}
		else
		{
			logger.log(level, msg);
		}
	}
	
	public static void printLogger( Level level, String msg, Exception e )
	{
		if( logger == null )
		{
			System.out.println(msg);
		}
		else
		{
			logger.log(level, msg, e);
		}
	}

	public static void initLogger() throws Exception
	{
		if( logger == null )
		{
			logger = new XmCustomLog();
			logger.initLogger( "XmCustom" );

			logger.log(Level.WARNING, "[XmCustomize Logger Start]-----------------------------------------------------" );
		}
	}
	
	public static void closeLogger() 
	{
		System.out.println("closeLogger");
		if( logger != null )
		{
			logger.log(Level.WARNING, "[XmCustomize Logger End]-------------------------------------------------------" );
			
			logger.close();
			logger = null;
		}
	}
	
	/*
	 *  private 메소드
	 *  Log 파일의 LastModified 파일 속성을 확인하여 지정된 기간보다 오래된 로그 파일을 삭제한다.
	 */
	private void removeLogFile()
	{
		File dir = null;
		File[] log_list = null;
		
		try
		{
			// With the default conf_path of '.', this resolves to ./../custom_log/.
			dir = new File(conf_path+File.separator+".."+File.separator+"custom_log"+File.separator);
			if( dir.isDirectory() == false )
			{
				return;
			}
			
			// 디렉토리안의 파일의 수정날짜가 정의된 저장기간보다 오래된 파일을 삭제한다. 
			log_list = dir.listFiles();
			// Cut-off: with the default 10 days, files last modified 10 × 86,400,000 ms or more
			// before now are deleted, and rm_count counts each deletion attempted.
			long time = System.currentTimeMillis() - (remove_log_file * ONE_DAY);
			
			int rm_count = 0;
			for( int ix = 0 ; ix < log_list.length ; ix++ )
			{
				if( log_list[ix].lastModified() <= time )
				{
					log_list[ix].delete();
					rm_count++;
				}
			}
			
			logger.log(Level.WARNING, "[XmCustomize Remove Log File] count="+rm_count );
		}
		catch(Exception e )
		{
			logger.log(Level.WARNING, "[XmCustomize Remove Log File] "+remove_log_file+" days Error. " );
		}
		finally
		{
			if( log_list != null  )
			{
				log_list = null;
			}
			if( dir != null )
			{
				dir = null;
			}
		}
	}
}
