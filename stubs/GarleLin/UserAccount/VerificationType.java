/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.UserAccount;

/**
 * One verification method and whether the server allows it for a number.
 */
public class VerificationType
{
	public enum VerifyType
	{
		tpUnknown( -1 ), tpSms( 0 ), tpNarrator( 1 ), tpAutoVerify( 3 );

		private final int	id;

		VerifyType( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static VerifyType parse( int iId )
		{
			for ( VerifyType type : values() )
			{
				if ( type.id == iId )
				{
					return type;
				}
			}
			return tpUnknown;
		}
	}

	public int		eVerificationType;
	public boolean	bAllowed;

	public VerificationType( int eType, boolean bIsAllowed )
	{
		eVerificationType = eType;
		bAllowed = bIsAllowed;
	}
}
