/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Test;

public class Test
{
	private static Test	instance	= new Test();

	public static Test getInstance()
	{
		return instance;
	}

	public int Start( int[] aiTestId, String sConfig )
	{
		return 1;
	}

	public void Cancel( int iTestId )
	{
	}
}
