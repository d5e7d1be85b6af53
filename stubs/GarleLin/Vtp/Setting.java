/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A client setting, as a silent push carries it (a Parcelable in the push intent).
 */
public class Setting implements Parcelable
{
	private final String	key;
	private final String	value;

	public Setting( String sKey, String sValue )
	{
		key = sKey;
		value = sValue;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel parcel, int iFlags )
	{
		parcel.writeString( key );
		parcel.writeString( value );
	}

	public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>()
	{
		@Override
		public Setting createFromParcel( Parcel parcel )
		{
			return new Setting( parcel.readString(),parcel.readString() );
		}

		@Override
		public Setting[] newArray( int iSize )
		{
			return new Setting[ iSize ];
		}
	};
}
