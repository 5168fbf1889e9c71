/*
 * Checks the rules under those jobs: the UTF-8 text encoding in NetworkPost, the three signature
 * placements, and how the password digest treats empty or placeholder input. It also covers the
 * error alerts for a refused login or connection, and when the update notice appears. Like
 * JobsTest, each test begins from a wiped store and shares one server, so a test that changes the
 * JVM-wide proxy port puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UTFDataFormatException;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/*
 * The rules, branches and error paths the jobs rest on, through TinyLJ as the host runs it.
 */
public class RulesTest
{
	@Before
	public void newPhone() throws Exception
	{
		Phone.serve();
		Phone.startNew();
	}

	@Test
	public void storedTextRoundTripsThroughUtfBytes() throws Exception
	{
		String text = "Hi \u041f\u0440\u0438\u0432\u0435\u0442 \u20ac";
		byte[] utf = NetworkPost.getUtfBytes(text);
		// 'Hi ' is 3 one-byte characters, the six Cyrillic letters take 2 bytes each, the next
		// space takes 1 and the euro sign 3: 3 + 12 + 1 + 3 = 19.
		assertEquals(3 + 12 + 1 + 3, utf.length);
		assertEquals(text, NetworkPost.getStringFromUTF(utf));
		// windows-1251 letters as a phone hands them over become their Cyrillic code points
		assertEquals("\u0410\u044f\u0401\u0451?", NetworkPost.getStringFromUTF(
				NetworkPost.getUtfBytes("\u00c0\u00ff\u00a8\u00b8\u00a9")));
		// A null array reads as the empty string.
		assertEquals("", NetworkPost.getStringFromUTF(null));
		try
		{
			// 0xd0 opens a two-byte sequence but 'A' is no continuation byte, so reading throws.
			NetworkPost.getStringFromUTF(new byte[] {(byte) 0xd0, 'A'});
			fail("a broken sequence was read");
		}
		catch (UTFDataFormatException expected)
		{
		}
	}

	@Test
	public void signatureTakesEachOfItsThreePlacements() throws Exception
	{
		Phone.signIn("alice", "secret");
		String link = "<a href=\"http://app-home.example\" target=\"_blank\">";
		Prefs.setSigDisplay(Prefs.nSigAtSubject);
		Prefs.setSigText("");
		// At subject, empty text falls back to TinyLJ, and the formatted form wraps it as a link
		// in brackets.
		assertEquals("TinyLJ", Prefs.getSigText(false));
		assertEquals("[" + link + "TinyLJ</a>]", Prefs.getSigText(true));

		Prefs.setSigDisplay(Prefs.nSigAtBottom);
		assertEquals(Prefs.sDefaultSigBottom, Prefs.getSigText(false));
		Prefs.setSigText("see app-home.example, TinyLJ");
		assertEquals("<br><font size=\"-2\">see app-home.example, TinyLJ</font>", Prefs.getSigText(true));

		Prefs.setSigDisplay(Prefs.nNoSig);
		assertEquals("", Prefs.getSigText(true));

		Prefs.setSigDisplay(Prefs.nSigAtSubject);
		Prefs.setSigText("me");
		Phone.write("Subject...", "Hi");
		Map<String, String> entry = Phone.post();
		// At subject the signature goes before the subject and the body gets none.
		assertEquals("[" + link + "me</a>]Hi", entry.get("subject"));
		assertEquals("", entry.get("event"));
	}

	@Test
	public void passwordKeepsItsDigestWhenLeftEmptyOrUntouched()
	{
		Phone.signIn("alice", "");
		assertEquals("", Prefs.getPwd());
		Phone.press("Exit");
		Phone.start();
		// An empty password leaves an empty digest, so the next start shows Preferences again.
		assertEquals("an empty digest counts as a first run", "Preferences", Phone.current().getTitle());
		Phone.signIn("alice", "secret");
		String digest = Prefs.getPwd();
		Phone.choose("Settings");
		// Settings shows *** for the password. Saving it untouched or emptied keeps the old
		// digest; only new text replaces it.
		assertEquals("***", ((TextField) ((Form) Phone.current()).get(1)).getString());
		Phone.press("Save");
		assertEquals(digest, Prefs.getPwd());
		Phone.choose("Settings");
		Phone.signIn("alice", "");
		assertEquals(digest, Prefs.getPwd());
		Phone.choose("Settings");
		Phone.signIn("alice", "other");
		assertFalse(digest.equals(Prefs.getPwd()));
	}

	@Test
	public void wrongPasswordShowsTheServerErrmsgAndKeepsTheDraft() throws Exception
	{
		Phone.signIn("alice", "wrong");
		Phone.write("Subject...", "Kept");
		Phone.choose("Post!");
		// The server's errmsg follows Error:, and the failed post keeps the draft.
		assertEquals("Error: Invalid password", Phone.awaitAlert().getString());
		assertEquals("Kept", Prefs.getPostSubject());
	}

	@Test
	public void noServerListeningReportsTheFailedConnection() throws Exception
	{
		Phone.signIn("alice", "secret");
		String port = System.getProperty("http.proxyPort");
		// A port taken and freed again has no listener, so the connection is refused; finally
		// restores the shared port for later tests.
		System.setProperty("http.proxyPort", Integer.toString(Phone.freePort()));
		try
		{
			Phone.choose("Post!");
			Alert alert = Phone.awaitAlert();
			assertTrue(alert.getString(), alert.getString().startsWith("Error: Connection refused"));
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void updateNoticeOnlyForANewerVersionAndAtMostOnceAWeek() throws Exception
	{
		Phone.signIn("alice", "secret");
		Phone.writeDescriptor("0.8.5");
		Phone.choose("Post!");
		// 0.8.5 is not newer, so the alert keeps its bare trailing space.
		assertEquals("Post successful. ", Phone.awaitAlert().getString());
		Phone.press("OK");
		Phone.writeDescriptor("1.0.0");
		Phone.choose("Post!");
		// 1.0.0 is newer, but the previous post already checked, and no new check runs within the
		// week.
		assertEquals("Post successful. ", Phone.awaitAlert().getString());
		Phone.press("OK");
		// Moving the last check 8 days back, 691,200,000 ms, lets the next post check again.
		Prefs.setCheckDate(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		Phone.choose("Post!");
		assertTrue(Phone.awaitAlert().getString().endsWith("available: v1.0.0"));
	}
}
