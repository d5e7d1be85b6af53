/*
 * Describes one currency by a short numeric code, a three-character code and a description, all
 * set together through SetPaymentCurrency.
 */
package GarleLin.Payment;

public class PaymentCurrency
{
	public short	m_hIsoCode;
	public String	m_s3CharCode;
	public String	m_sDescription;
	
	public PaymentCurrency()
	{
		// The cast is needed because the literal 0 is an int.
		SetPaymentCurrency( (short)0,"","" );
	}
	
	public PaymentCurrency( short	aIsoCode,
							String	as3CharCode,
							String	asDescription )
	{
		SetPaymentCurrency( aIsoCode,as3CharCode,asDescription );
	}
	
	public void SetPaymentCurrency( short	aIsoCode,
									String	as3CharCode,
									String	asDescription )
	{
		m_hIsoCode = aIsoCode;
		m_s3CharCode = as3CharCode;
		m_sDescription = asDescription;
	}
}
