/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.KeyValueDataMessageBuilder;

public class KeyValueDataMessageBuilder
{
	public static KeyValueDataMessageBuilder Create( String sCategory )
	{
		return new KeyValueDataMessageBuilder();
	}

	public void Add( String sKey, String sValue )
	{
	}

	public void Add( String sKey, int iValue )
	{
	}

	public void Send()
	{
	}

	public void Release()
	{
	}
}
