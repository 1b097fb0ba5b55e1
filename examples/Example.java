import com.quavero.fts.FileInfo;
import com.quavero.fts.FtClient;

/**
 * Opens a client on url and root, uploads a few bytes, lists them, downloads them back and
 * prints what came back. Run: java -cp target/classes examples/Example.java <url> <root>
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		FtClient client = FtClient.createObject(args[0], args[1]);
		client.upload("example.txt", "hello, fts".getBytes("UTF-8"));
		for (FileInfo fi : client.list("example*"))
			System.out.println(fi.getPath() + " " + fi.getLength() + " bytes");
		System.out.println("downloaded: " + new String(client.download("example.txt"), "UTF-8"));
		client.disconnect();
	}
}
