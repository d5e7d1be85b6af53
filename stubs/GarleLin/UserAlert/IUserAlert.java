/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.UserAlert;

public interface IUserAlert
{
	void IUserAlertAlert( String sAlert );

	void IUserAlertStatus( String sStatus );
}
