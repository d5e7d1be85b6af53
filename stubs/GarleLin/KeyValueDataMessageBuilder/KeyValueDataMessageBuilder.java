/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.KeyValueDataMessageBuilder;

import GarleLin.Overview.StateRegister;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A statistics record for the server. Send hands it over; the stand-in keeps the last record of
 * each category in the state register group "Statistics <category>".
 */
public class KeyValueDataMessageBuilder
{
	private final String				category;
	private final Map<String,String>	values	= new LinkedHashMap<String,String>();

	private KeyValueDataMessageBuilder( String sCategory )
	{
		category = sCategory;
	}

	public static KeyValueDataMessageBuilder Create( String sCategory )
	{
		return new KeyValueDataMessageBuilder( sCategory );
	}

	public void Add( String sKey, String sValue )
	{
		values.put( sKey,sValue );
	}

	public void Add( String sKey, int iValue )
	{
		values.put( sKey,Integer.toString( iValue ) );
	}

	public void Send()
	{
		for ( Map.Entry<String,String> entry : values.entrySet() )
		{
			StateRegister.instance.Set( "Statistics " + category,entry.getKey(),entry.getValue() );
		}
	}

	public void Release()
	{
		values.clear();
	}
}
