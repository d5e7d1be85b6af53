/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Payment;

public interface IPayment
{
	void IPaymentAllowedPaymentMethodsFailed( int iError );

	void IPaymentAllowedPaymentMethodsResult( PaymentCurrency mainCurrency, PaymentAllowedMethod[] methods );

	void IPaymentCalculatedCostsFailed( int iError );

	void IPaymentCalculatedCostsResult( long uiFreeDays, long uiCreditAmountCents, long ui64TransCostMilliCents, long uiExclusiveAmount, long ui64VatCostMilliCents, long ui64VatPercentage, long uiIncassoAmount );

	void IPaymentStartPaymentFailed( int iError );

	void IPaymentStartPaymentRedirect( String sUrl, PaymentRedirectParameter[] parameters );

	void IPaymentStartPaymentResult( int iStatus, long i64PaymentId, int eError );
}
