/*
 * Holds a single name/value pair; both constructors go through SetPaymentRedirectParameter, and
 * the default one sets both strings to empty rather than null.
 */
package GarleLin.Payment;

public class PaymentRedirectParameter
{
	public String	m_sName;
	public String	m_sValue;
	
	public PaymentRedirectParameter()
	{
		SetPaymentRedirectParameter("","");
	}
	
	public PaymentRedirectParameter(	String		aName,
										String		aValue)
	{
		SetPaymentRedirectParameter(aName,
									aValue);
	}
	
	public void SetPaymentRedirectParameter(	String		aName,
												String		aValue)
	{
		m_sName = aName;
		m_sValue = aValue;
	}
}
