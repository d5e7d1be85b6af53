/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A well-known host name with its addresses, as a silent push carries it (a Parcelable in the
 * push intent).
 */
public class Dns implements Parcelable
{
	private final String		name;
	private final Destination[]	destinations;

	public Dns( String sName, Destination[] aDestinations )
	{
		name = sName;
		destinations = aDestinations;
	}

	public String getName()
	{
		return name;
	}

	public Destination[] getDestinations()
	{
		return destinations;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel parcel, int iFlags )
	{
		parcel.writeString( name );
		parcel.writeInt( destinations.length );
		for ( Destination destination : destinations )
		{
			parcel.writeString( destination.getIpAddress() );
			parcel.writeInt( destination.getPort() );
		}
	}

	public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>()
	{
		@Override
		public Dns createFromParcel( Parcel parcel )
		{
			String sName = parcel.readString();
			Destination[] aDestinations = new Destination[ parcel.readInt() ];
			for ( int i = 0; i < aDestinations.length; i++ )
			{
				aDestinations[ i ] = new Destination( parcel.readString(),parcel.readInt() );
			}
			return new Dns( sName,aDestinations );
		}

		@Override
		public Dns[] newArray( int iSize )
		{
			return new Dns[ iSize ];
		}
	};
}
