package oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/*
 *  Stand-in for the Oracle server and its thin JDBC driver (not part of XmCustomize).
 *  A url "jdbc:oracle:thin:@<path>" opens the existing H2 database <path> in Oracle mode
 *  with the given id and pw. A missing database is not created: it fails as an unreachable server does.
 */
public class OracleThinDriver extends org.h2.Driver
{
	private static final String JDBC = "jdbc:oracle:thin:@";
	
	/* registers itself with DriverManager when loaded as a java.sql.Driver service */
	static
	{
		try
		{
			DriverManager.registerDriver( new OracleThinDriver() );
		}
		catch( Exception e )
		{
			throw new ExceptionInInitializerError(e);
		}
	}
	
	@Override
	public boolean acceptsURL( String url )
	{
		return url != null && url.startsWith(JDBC);
	}
	
	@Override
	public Connection connect( String url, Properties info ) throws SQLException
	{
		if( !acceptsURL(url) )
		{
			return null;
		}
		// Here the part after @ is an H2 path, not Oracle's host:port:SID.
		return super.connect( "jdbc:h2:" + url.substring(JDBC.length()) + ";MODE=Oracle;IFEXISTS=TRUE", info );
	}
}
