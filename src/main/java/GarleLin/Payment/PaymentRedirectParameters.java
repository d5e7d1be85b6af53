/*
 * Groups the browser details (user agent and accept header) with four destination URLs, one per
 * outcome: success, failed, cancelled and processing. The values are held only as public fields;
 * the class does no checking or formatting of them.
 */
package GarleLin.Payment;

public class PaymentRedirectParameters
{
	public String	m_sBrowserInfoUserAgent;
	public String	m_sBrowserInfoAcceptHeader;
	public String	m_sUrlSuccess;
	public String	m_sUrlFailed;
	public String	m_sUrlCancelled;
	public String	m_sUrlProcessing;

	public PaymentRedirectParameters()
	{
		// All six strings default to empty, not null, so readers of an unfilled instance get empty
		// text.
		SetPaymentRedirectParameters("","","","","","");
	}
	
	public PaymentRedirectParameters(			String		aBrowserInfoUserAgent,
												String		aBrowserInfoAcceptHeader,
												String		aUrlSuccess,
												String		aUrlFailed,
												String		aUrlCancelled,
												String		aUrlProcessing)
	{
		SetPaymentRedirectParameters(aBrowserInfoUserAgent,
									aBrowserInfoAcceptHeader,
									aUrlSuccess,
									aUrlFailed,
									aUrlCancelled,
									aUrlProcessing);
	}
	
	public void SetPaymentRedirectParameters(	String		aBrowserInfoUserAgent,
												String		aBrowserInfoAcceptHeader,
												String		aUrlSuccess,
												String		aUrlFailed,
												String		aUrlCancelled,
												String		aUrlProcessing)
	{
		m_sBrowserInfoUserAgent = aBrowserInfoUserAgent;
		m_sBrowserInfoAcceptHeader = aBrowserInfoAcceptHeader;
		m_sUrlSuccess = aUrlSuccess;
		m_sUrlFailed = aUrlFailed;
		m_sUrlCancelled = aUrlCancelled;
		m_sUrlProcessing = aUrlProcessing;
	}
}
