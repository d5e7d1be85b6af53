/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A proxy of the provider, as a silent push carries it (a Parcelable in the push intent).
 */
public class Proxy implements Parcelable
{
	private final String	ipAddress;
	private final String	serviceName;
	private final int		port;

	public Proxy( String sIpAddress, String sServiceName, int iPort )
	{
		ipAddress = sIpAddress;
		serviceName = sServiceName;
		port = iPort;
	}

	public String getIPAddress()
	{
		return ipAddress;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel parcel, int iFlags )
	{
		parcel.writeString( ipAddress );
		parcel.writeString( serviceName );
		parcel.writeInt( port );
	}

	public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>()
	{
		@Override
		public Proxy createFromParcel( Parcel parcel )
		{
			return new Proxy( parcel.readString(),parcel.readString(),parcel.readInt() );
		}

		@Override
		public Proxy[] newArray( int iSize )
		{
			return new Proxy[ iSize ];
		}
	};
}
