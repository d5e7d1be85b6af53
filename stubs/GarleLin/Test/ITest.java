/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Test;

public interface ITest
{
	void ITestResultFailed( int iTestId, boolean bMicrophoneOk, boolean bSpeakerOk, String sRecipient, String sSubject, String sText );

	void ITestResultOk( int iTestId );

	void ITestTestDataEachStep( int iTestId, String sTestInfo, String sStepResult );
}
