/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Payment;

import GarleLin.CEngine;

import org.json.JSONObject;

/**
 * Buying credit. The methods offered follow the account's country (iDEAL in the Netherlands,
 * Bancontact/MisterCash in Belgium, cards, PayPal and Google Pay everywhere); costs add a fee per
 * method and the country's VAT. A payment is billing and is never made here: StartPayment always
 * answers not paid (status 0, error 1).
 */
public class Payment
{
	private static final long[]	AMOUNTS_CENTS	= { 500,1000,2000 };

	private static Payment	instance	= new Payment();

	public static Payment getInstance()
	{
		return instance;
	}

	private static CEngine engine()
	{
		return CEngine.get();
	}

	private static String region()
	{
		JSONObject account = engine().currentAccount();
		return account != null ? account.optString( "region" ) : "";
	}

	public void GetAvailablePaymentMethods()
	{
		if ( !engine().isLoggedOn() )
		{
			engine().post( new Runnable()
			{
				@Override
				public void run()
				{
					engine().payment.IPaymentAllowedPaymentMethodsFailed( CEngine.ERROR_NOT_LOGGED_ON );
				}
			} );
			return;
		}
		String sRegion = region();
		java.util.ArrayList<PaymentAllowedMethod> methods = new java.util.ArrayList<PaymentAllowedMethod>();
		methods.add( new PaymentAllowedMethod( PaymentMethod.eGooglePay.getId(),false,"","",false,"","",AMOUNTS_CENTS ) );
		methods.add( new PaymentAllowedMethod( PaymentMethod.ePayPal.getId(),false,"","",false,"","",AMOUNTS_CENTS ) );
		methods.add( new PaymentAllowedMethod( PaymentMethod.eVisa.getId(),false,"","",false,"","",AMOUNTS_CENTS ) );
		methods.add( new PaymentAllowedMethod( PaymentMethod.eMastercard.getId(),false,"","",false,"","",AMOUNTS_CENTS ) );
		if ( "NL".equals( sRegion ) )
		{
			methods.add( new PaymentAllowedMethod( PaymentMethod.eiDEAL.getId(),false,"","",false,"","",AMOUNTS_CENTS ) );
		}
		if ( "BE".equals( sRegion ) )
		{
			methods.add( new PaymentAllowedMethod( PaymentMethod.eMisterCash.getId(),false,"","",false,"","",AMOUNTS_CENTS ) );
		}
		final PaymentAllowedMethod[] result = methods.toArray( new PaymentAllowedMethod[ 0 ] );
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				engine().payment.IPaymentAllowedPaymentMethodsResult( new PaymentCurrency( (short)978,"EUR","Euro" ),result );
			}
		} );
	}

	/**
	 * VAT in percent for the account's country.
	 */
	private static long vatPercentage( String sRegion )
	{
		if ( "NL".equals( sRegion ) || "BE".equals( sRegion ) || "ES".equals( sRegion ) )
		{
			return 21;
		}
		if ( "DE".equals( sRegion ) )
		{
			return 19;
		}
		if ( "FR".equals( sRegion ) || "GB".equals( sRegion ) || "AT".equals( sRegion ) )
		{
			return 20;
		}
		return 0;
	}

	/**
	 * Fee in thousandths of a cent: EUR 0.29 for iDEAL and Bancontact, 3% for cards and PayPal,
	 * nothing for Google Pay.
	 */
	private static long feeMilliCents( PaymentMethod method, long lCreditCents )
	{
		switch ( method )
		{
			case eiDEAL:
			case eMisterCash:
				return 29000;
			case eVisa:
			case eMastercard:
			case ePayPal:
				return lCreditCents * 30;
			default:
				return 0;
		}
	}

	/**
	 * Answers what buying lCreditAmountCents of credit with the method costs.
	 */
	public void CalculateCosts( int iPaymentMethod, final long lCreditAmountCents )
	{
		final PaymentMethod method = PaymentMethod.parse( iPaymentMethod );
		if ( !engine().isLoggedOn() || method == PaymentMethod.eUnknown || lCreditAmountCents <= 0 )
		{
			engine().post( new Runnable()
			{
				@Override
				public void run()
				{
					engine().payment.IPaymentCalculatedCostsFailed( CEngine.ERROR_INVALID );
				}
			} );
			return;
		}
		final long lVat = vatPercentage( region() );
		final long lFee = feeMilliCents( method,lCreditAmountCents );
		final long lExclusive = lCreditAmountCents + ( lFee + 999 ) / 1000;
		final long lVatMilliCents = lExclusive * 1000 * lVat / 100;
		final long lIncasso = lExclusive + ( lVatMilliCents + 999 ) / 1000;
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				engine().payment.IPaymentCalculatedCostsResult( 0,lCreditAmountCents,lFee,lExclusive,lVatMilliCents,lVat,lIncasso );
			}
		} );
	}

	/**
	 * A payment is not made by the stand-in: the answer is always "not paid".
	 */
	public void StartPayment( int iPaymentMethod, long lCreditAmountCents, PaymentRedirectParameters parameters )
	{
		final long lPaymentId = engine().newReference();
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				engine().payment.IPaymentStartPaymentResult( 0,lPaymentId,1 );
			}
		} );
	}
}
