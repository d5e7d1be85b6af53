/*
 * Carries one allowed payment method as public fields: a method number, gateway and merchant
 * settings each paired with its own availability flag, and a list of credit amounts in cents. Both
 * constructors delegate to SetPaymentAllowedMethod, which assigns every field, so an instance can
 * be refilled in place.
 */
package GarleLin.Payment;

public class PaymentAllowedMethod
{
	public int		m_ePaymentMethod;
	public boolean	m_bGooglePay_GatewayAvailable;
	public String	m_sGooglePay_Gateway;
	public String	m_sGooglePay_GatewayMerchantID;
	public boolean	m_sGooglePay_MerchantInfoAvailable;
	public String	m_sGooglePay_MerchantID;
	public String	m_sGooglePay_MerchantName;
	// Credits.
	public long[]	m_lsCreditAmountInCents;
	
	public PaymentAllowedMethod()
	{
		// Defaults are method 0, both availability flags false, all strings empty and the credit
		// list null.
		SetPaymentAllowedMethod( 0,false,"","",false,"","",null );
	}
	
	public PaymentAllowedMethod( int		aPaymentMethod,
								 boolean	aGooglePay_GatewayAvailable,
								 String		aGooglePay_Gateway,
								 String		aGooglePay_GatewayMerchantID,
								 boolean	aGooglePay_MerchantInfoAvailable,
								 String		aGooglePay_MerchantID,
								 String		aGooglePay_MerchantName,
								 long[]		alsCreditAmountInCents)
	{
		SetPaymentAllowedMethod(aPaymentMethod,
				  aGooglePay_GatewayAvailable,
				  aGooglePay_Gateway,
				  aGooglePay_GatewayMerchantID,
				  aGooglePay_MerchantInfoAvailable,
				  aGooglePay_MerchantID,
				  aGooglePay_MerchantName,
				  alsCreditAmountInCents);
	}
	
	public void SetPaymentAllowedMethod( int		aPaymentMethod,
										 boolean	aGooglePay_GatewayAvailable,
			 							 String		aGooglePay_Gateway,
				  							String		aGooglePay_GatewayMerchantID,
				  							boolean		aGooglePay_MerchantInfoAvailable,
				  							String		aGooglePay_MerchantID,
				  							String		aGooglePay_MerchantName,
				  							long[]		alsCreditAmountInCents)
	{
		m_ePaymentMethod = aPaymentMethod;
		m_bGooglePay_GatewayAvailable = aGooglePay_GatewayAvailable;
		m_sGooglePay_Gateway = aGooglePay_Gateway;
		m_sGooglePay_GatewayMerchantID = aGooglePay_GatewayMerchantID;
		m_sGooglePay_MerchantInfoAvailable = aGooglePay_MerchantInfoAvailable;
		m_sGooglePay_MerchantID = aGooglePay_MerchantID;
		m_sGooglePay_MerchantName = aGooglePay_MerchantName;
		m_lsCreditAmountInCents = alsCreditAmountInCents;
	}
}
