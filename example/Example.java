/*
 * Runs the provider's constructor on its own, so a refused licence shows up as the printed
 * exception and an exit status of 1.
 */
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;

// Does the media server's part: creates the provider and prints what came of it.
public class Example
{
	public static void main(String[] args)
	{
		try
		{
			new RTMPTransportSecureHandshakeProvider();
			System.out.println("provider created");
		}
		catch (LicensingException e)
		{
			System.out.println(e);
			System.exit(1);
		}
	}
}
