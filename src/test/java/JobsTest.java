/*
 * Drives TinyLJ screen by screen through the Phone helper, one test per user job. Each test checks
 * the screen shown, the values Prefs reports, or the fields the JournalServer decoded from a post.
 * Before each test one server is started for the whole JVM, the record store is wiped and the
 * MIDlet is started again. So every test begins on the first-run Preferences form, which
 * Phone.signIn fills in and saves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/*
 * One test a job of ../shared/jobs.md, each through TinyLJ as the host runs it.
 */
public class JobsTest
{
	/**
	 * Phone.serve starts the server only while none exists. startNew deletes the emulator's
	 * record-store folder and the descriptor before launching, so no draft, setting or update file
	 * carries over from another test.
	 */
	@Before
	public void newPhone() throws Exception
	{
		Phone.serve();
		Phone.startNew();
	}

	@Test
	public void firstRunOpensPreferencesThenLaterRunsShowTheMenu() throws Exception
	{
		// With an empty record store the first screen is the Preferences form.
		assertEquals("Preferences", Phone.current().getTitle());
		Phone.signIn("alice", "secret");
		List menu = (List) Phone.current();
		// Straight after the first save the menu leads with Settings; after a restart Subject...
		// comes first and Settings is last.
		assertEquals("Settings", menu.getString(0));
		Phone.press("Exit");
		Phone.start();
		menu = (List) Phone.current();
		assertEquals("Subject...", menu.getString(0));
		assertEquals("Settings", menu.getString(menu.size() - 1));

		// a store whose version record reads otherwise is formatted once, not at every start
		RecordStore store = RecordStore.openRecordStore("TinyLJ_Settings", false);
		store.setRecord(1, new byte[] {'0'}, 0, 1);
		store.closeRecordStore();
		Phone.press("Exit");
		// This start comes up on Preferences again because the store was formatted. signIn depends
		// on that, since it casts the current screen to a Form.
		Phone.start();
		Phone.signIn("alice", "secret");
		Phone.press("Exit");
		Phone.start();
		assertEquals("Subject...", ((List) Phone.current()).getString(0));
	}

	@Test
	public void settingsSaveThroughPrefsAndCancelChangesNothing()
	{
		// On the Preferences form, item 0 is the user, 1 the password, 2 the signature placement
		// and 3 the signature text; signIn fills only the first two.
		Form prefs = (Form) Phone.current();
		((ChoiceGroup) prefs.get(2)).setSelectedIndex(Prefs.nSigAtSubject, true);
		((TextField) prefs.get(3)).setString("my sig");
		Phone.signIn("alice", "secret");
		assertEquals("alice", Prefs.getUid());
		// The password is kept as a 32-hex-digit digest, not as the typed text.
		assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", Prefs.getPwd());
		assertEquals(Prefs.nSigAtSubject, Prefs.getSigDisplay());
		assertEquals("my sig", Prefs.getSigText(false));

		Phone.choose("Settings");
		((TextField) ((Form) Phone.current()).get(0)).setString("bob");
		// Cancel leaves Settings for the menu without storing the changed user.
		Phone.press("Cancel");
		assertTrue(Phone.current() instanceof List);
		assertEquals("alice", Prefs.getUid());
	}

	@Test
	public void subjectEditorOpensTheDraftInsertsTagsAndSavesOnDone()
	{
		Phone.signIn("alice", "secret");
		TextBox editor = reopen("Subject...", "Draft");
		assertEquals("Subject", editor.getTitle());
		Phone.press("Insert LJ User");
		// Inserted tags go after the existing text, so the draft stays in front.
		assertTrue(editor.getString(), editor.getString().startsWith("Draft<lj user="));
		Phone.press("Bold");
		assertTrue(editor.getString(), editor.getString().contains("<b>"));
		// Erase text empties the box, and Done then stores the empty subject in place of the saved
		// Draft.
		Phone.press("Erase text");
		assertEquals("", editor.getString());
		Phone.press("Done");
		assertTrue(Phone.current() instanceof List);
		assertEquals("", Prefs.getPostSubject());
	}

	@Test
	public void entryTextEditorOpensTheDraftInsertsTagsAndSavesOnDone()
	{
		Phone.signIn("alice", "secret");
		TextBox editor = reopen("Edit entry...", "Body");
		Phone.press("Insert URL");
		assertTrue(editor.getString(), editor.getString().startsWith("Body<a href=http://"));
		Phone.press("Italic");
		assertTrue(editor.getString(), editor.getString().contains("<i>"));
		Phone.press("Done");
		assertEquals(editor.getString(), Prefs.getPostText());
	}

	@Test
	public void otherOptionsSaveTheMoodAndTheNextPostUsesTheirDate() throws Exception
	{
		Phone.signIn("alice", "secret");
		Phone.choose("Other...");
		((TextField) ((Form) Phone.current()).get(1)).setString("ignored");
		// Cancel throws away the mood typed on the options form.
		Phone.press("Cancel");
		assertTrue(Phone.current() instanceof List);
		assertEquals("", Prefs.getPostMood());

		Phone.choose("Other...");
		Form options = (Form) Phone.current();
		Calendar date = Calendar.getInstance();
		// Calendar months count from 0, so MAY is 4, yet the post sends mon as 5. Nothing is
		// padded, giving 7:8 rather than 07:08.
		date.set(2003, Calendar.MAY, 6, 7, 8);
		((DateField) options.get(0)).setDate(date.getTime());
		((TextField) options.get(1)).setString("happy");
		Phone.press("OK");
		assertEquals("happy", Prefs.getPostMood());
		// Opening the options again and cancelling keeps the saved date and mood for the post.
		Phone.choose("Other...");
		Phone.press("Cancel");
		Map<String, String> entry = Phone.post();
		assertEquals("happy", entry.get("prop_current_mood"));
		assertEquals("2003-5-6 7:8", entry.get("year") + "-" + entry.get("mon") + "-" + entry.get("day")
				+ " " + entry.get("hour") + ":" + entry.get("min"));
	}

	@Test
	public void modeCyclesAndThePostSendsItsSecurity() throws Exception
	{
		Phone.signIn("alice", "secret");
		List menu = (List) Phone.current();
		// choose matches by prefix, so it finds item 4 whatever mode it shows. Four presses go
		// Public, Friends, Private, Public and back to Friends, which is sent as usemask with
		// allowmask 1.
		Phone.choose("Mode: ");
		assertEquals("Mode: Friends", menu.getString(4));
		Phone.choose("Mode: ");
		assertEquals("Mode: Private", menu.getString(4));
		Phone.choose("Mode: ");
		assertEquals("Mode: Public", menu.getString(4));
		Phone.choose("Mode: ");
		Map<String, String> entry = Phone.post();
		assertEquals("usemask", entry.get("security"));
		assertEquals("1", entry.get("allowmask"));
	}

	@Test
	public void postSendsTheDraftWithTheSignatureAndClearsIt() throws Exception
	{
		// The signature text is set before signIn, which saves the whole form. The placement keeps
		// its default, which puts the signature under the body.
		Form prefs = (Form) Phone.current();
		((TextField) prefs.get(3)).setString("sent by TinyLJ");
		Phone.signIn("alice", "secret");
		Phone.write("Subject...", "Привет");
		Phone.write("Edit entry...", "Body");
		Map<String, String> entry = Phone.post();
		assertEquals("Results", Phone.current().getTitle());
		assertTrue(((Alert) Phone.current()).getString().startsWith("Post successful."));
		assertEquals("alice", entry.get("user"));
		assertEquals("public", entry.get("security"));
		// The Cyrillic subject survives the trip because the server decodes form fields as UTF-8.
		assertEquals("Привет", entry.get("subject"));
		assertEquals("Body<br><font size=\"-2\">sent by <a href=\"http://app-home.example\" target=\"_blank\">"
				+ "TinyLJ</a></font>", entry.get("event"));
		// A successful post clears both drafts.
		assertEquals("", Prefs.getPostSubject());
		assertEquals("", Prefs.getPostText());
	}

	@Test
	public void updateNoticeFollowsAPostWhenTheDescriptorIsNewer() throws Exception
	{
		Phone.signIn("alice", "secret");
		// The descriptor lands where the server serves GET requests from; 0.9.4 is newer than the
		// 0.9.3 that About shows.
		Phone.writeDescriptor("0.9.4");
		Phone.post();
		assertTrue(((Alert) Phone.current()).getString().endsWith("\nNew version of TinyLJ is available: v0.9.4"));
	}

	@Test
	public void aboutShowsProductVersionAndCopyright()
	{
		Phone.signIn("alice", "secret");
		Phone.choose("About");
		Alert about = (Alert) Phone.current();
		assertEquals("TinyLJ 0.9.3", about.getTitle());
		assertTrue(about.getString().startsWith("Copyright 2003"));
	}

	@Test
	public void exitKeepsTheDraftForTheNextStartUnlessItWasPosted() throws Exception
	{
		Phone.signIn("alice", "secret");
		Phone.write("Subject...", "Later");
		// a pause, say for a call, and the resume keep the editors
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.settle();
		Phone.press("Exit");
		Phone.start();
		Phone.choose("Subject...");
		assertEquals("Later", ((TextBox) Phone.current()).getString());
		Phone.press("Done");
		Phone.post();
		Phone.press("OK");
		Phone.press("Exit");
		Phone.start();
		Phone.choose("Subject...");
		// The posted draft was cleared in the store, so the restarted editor is empty.
		assertEquals("", ((TextBox) Phone.current()).getString());
	}

	/** Types the text in the editor behind this menu item, saves it and opens the editor again. */
	private static TextBox reopen(String item, String text)
	{
		// write already pressed Done, so reopening proves the text was saved and not just left in
		// the box.
		Phone.write(item, text);
		Phone.choose(item);
		TextBox editor = (TextBox) Phone.current();
		assertEquals(text, editor.getString());
		return editor;
	}
}
