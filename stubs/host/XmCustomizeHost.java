package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import xm.customize.XmCustomize;
import xm.customize.XmCustomizeConst;

/*
 *  Stand-in for the database-monitoring server that loads XmCustomize (not part of XmCustomize).
 *  It starts the module in a thread and hands it the DB figures read from standard input, one a line:
 *  host_name db_sid act_session session_logic_reads lock_wait_session execution
 *  When the input ends, the module's threads keep running until the process is stopped.
 */
public class XmCustomizeHost
{
	public static void main( String[] args ) throws Exception
	{
		new Thread( new XmCustomize() ).start();
		
		BufferedReader reader = new BufferedReader( new InputStreamReader(System.in) );
		String line;
		while( (line = reader.readLine()) != null )
		{
			String[] stat = line.trim().split("\\s+");
			if( stat.length == 6 && XmCustomize.options[XmCustomizeConst.SAMSUNG_LIFE] == XmCustomizeConst.ON )
			{
				XmCustomize.xmCustom_samsung_life.addDBStat( stat[0], stat[1], Long.parseLong(stat[2]), Long.parseLong(stat[3]),
						Long.parseLong(stat[4]), Long.parseLong(stat[5]), System.currentTimeMillis() );
			}
		}
	}
}
