/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.CallControl;

/**
 * Events of a VoIP call started with CallControl.StartCall.
 */
public interface ICallControl
{
	void Ringing( int iSystemReference );

	void Connected( int iSystemReference );

	/**
	 * Setup charge and tariff in millionths of the account currency; the tariff is per interval
	 * of iTariffInterval seconds.
	 */
	void Charge( int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval );

	void End( int iSystemReference, int iEndCause, String sInfo );

	void TotalCharge( int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs );
}
