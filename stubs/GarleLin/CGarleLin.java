/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

public class CGarleLin
{
	private static CGarleLin	instance	= null;

	private CGarleLin()
	{
	}

	public static synchronized CGarleLin getInstance()
	{
		if ( instance == null )
		{
			instance = new CGarleLin();
		}
		return instance;
	}

	public void Init( ICallControl callControl, IConnections connections, IUserAlert userAlert, IConfigurationStorage configurationStorage,
			IMedia media, IUserAccount userAccount, IP2P p2p, IChat chat, IStorage chatStorage, ICharge charge,
			IPhone2PhoneControl phone2PhoneControl, ISms sms, ILocalAccess localAccess, ITest test, INotiboxMessage notibox,
			IPayment payment )
	{
	}

	public void Exit()
	{
	}
}
