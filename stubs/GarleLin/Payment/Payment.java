/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Payment;

public class Payment
{
	private static Payment	instance	= new Payment();

	public static Payment getInstance()
	{
		return instance;
	}

	public void GetAvailablePaymentMethods()
	{
	}
}
