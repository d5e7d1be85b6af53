/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Payment;

public enum PaymentMethod
{
	eUnknown( 0 ), eGooglePay( 1 ), eiDEAL( 2 ), eVisa( 3 ), eMastercard( 4 ), ePayPal( 5 ), eMisterCash( 6 );

	private final int	id;

	PaymentMethod( int iId )
	{
		id = iId;
	}

	public int getId()
	{
		return id;
	}

	public static PaymentMethod parse( int iId )
	{
		for ( PaymentMethod method : values() )
		{
			if ( method.id == iId )
			{
				return method;
			}
		}
		return eUnknown;
	}
}
