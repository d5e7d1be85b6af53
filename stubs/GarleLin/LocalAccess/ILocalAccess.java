/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.LocalAccess;

public interface ILocalAccess
{
	enum ELocalAccessResult
	{
		Unknown, Unspecified, ServiceNotAllowdForThisLabel, AllGeoNumbersInUseForThisSource,
		GeoCallServerNotAvailable, GeoCallServerRespTimeout, LoginFailed, QueryServerTimeout,
		DecodeError, DecodeErrorFromQs, EncodeErrorToQs, MissingIE, MissingMessageType,
		NoQueryServerAvailable, UnsupportedMessageType, MaxFreeCallsReached, MaxTariffReached,
		NotFree, Blocked, ConditionRed, DestinationNotSupported, GeoNumberNotRecognized,
		InvalidNumber, NoGeoNumberForThisArea, LowBalance
	}

	void ILocalAccessResultError( int iSystemReference, ELocalAccessResult eResult, String sDescription );

	void ILocalAccessResultOk( int iSystemReference, String sNumberToUse );
}
