import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/*
 * Test helper: runs TinyLJ as the host does (org.microemu.app.Headless, its record store in files
 * under user.home, which the build points into target/) and works its screens through the
 * emulator's display access, the way its soft keys do. The journal server stand-in runs on a free
 * port and the JVM's proxy settings point the MIDlet at it.
 */
class Phone
{
	static final File downloads = new File("target/downloads");
	static final File descriptor = new File(downloads, "download/TinyLJ/TinyLJ.jad");
	static JournalServer server;

	static void serve() throws IOException
	{
		if (server == null)
		{
			int port = freePort();
			server = new JournalServer(port, downloads, Collections.singletonMap("alice", "secret"));
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", Integer.toString(port));
		}
	}

	static void writeDescriptor(String version) throws IOException
	{
		descriptor.getParentFile().mkdirs();
		FileWriter jad = new FileWriter(descriptor);
		jad.write("MIDlet-Name: TinyLJ\nMIDlet-Version: " + version + "\nMIDlet-Vendor: TinyLJ\n");
		jad.close();
	}

	static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Starts TinyLJ on a phone whose record store is empty, as on a first run. */
	static void startNew()
	{
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		descriptor.delete();
		start();
	}

	static void start()
	{
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "TinyLJ"});
		settle();
	}

	/** Fills in Preferences, shown on a first run, and saves them. */
	static void signIn(String user, String password)
	{
		Form prefs = (Form) current();
		((TextField) prefs.get(0)).setString(user);
		((TextField) prefs.get(1)).setString(password);
		press("Save");
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	/** Presses the soft key or menu command with this label on the current screen. */
	static void press(String label)
	{
		Displayable screen = current();
		for (Object ui : display().getCurrentUI().getCommandsUI())
		{
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label))
			{
				display().commandAction(command, screen);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}

	/** Waits until the display has shown what was asked for so far. */
	static void settle()
	{
		final CountDownLatch shown = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				shown.countDown();
			}
		});
		try
		{
			shown.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Selects the main menu item that starts with this text. */
	static void choose(String item)
	{
		List menu = (List) current();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).startsWith(item))
			{
				menu.setSelectedIndex(i, true);
				press("Select");
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	/** Writes the text in the editor behind this menu item and saves it with Done. */
	static void write(String item, String text)
	{
		choose(item);
		((TextBox) current()).setString(text);
		press("Done");
	}

	/** Chooses Post! and returns the entry the server received. */
	static Map<String, String> post() throws InterruptedException
	{
		int posted = server.entries.size();
		choose("Post!");
		Alert result = awaitAlert();
		if (server.entries.size() != posted + 1)
			throw new AssertionError("no entry arrived: " + result.getString());
		return server.entries.get(posted + 1);
	}

	/** Waits for the alert that ends a post. */
	static Alert awaitAlert() throws InterruptedException
	{
		for (int i = 0; i < 300 && !(current() instanceof Alert); i++)
			Thread.sleep(50);
		return (Alert) current();
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
