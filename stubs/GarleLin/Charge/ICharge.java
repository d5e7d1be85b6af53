/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Charge;

public interface ICharge
{
	void IChargeInfoFailed( int iSystemReference );

	void IChargeInfoSuccess( int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval );
}
