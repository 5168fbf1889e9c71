/*
 * Builds the preferences form from the values in Prefs and writes the edits back on Save. The
 * constructor fills in the user name, a password placeholder, the signature placement choice and
 * the signature text. show puts the form on screen. commandAction either returns to the previous
 * screen unchanged on Cancel, or saves every field through Prefs and then returns.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class PrefsMenu implements CommandListener
{
    // Components of this menu
    MIDlet midlet;
    Displayable backForm;
    Form prefForm;
    TextField uidText;
    TextField pwdText;

    // Global commands
    Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    Command saveCommand = new Command("Save", Command.OK, 1);

    // Setting options
    ChoiceGroup appendSig;
    TextField sigText;

    // Ids in display lists for indexable menu options
    private static final int
            idSigDisplay = 0,
            idUtfSupport = 1;

    /**
     * Shown in the password field in place of the stored digest, which cannot be turned back into
     * the password; Save leaves the password alone while the field still holds this text.
     */
    private static final String sFakePassword = "***";


    private PrefsMenu()
    {
    }

    public PrefsMenu(MIDlet mLet, Displayable dBack)
    {
        midlet = mLet;
        backForm = dBack;
        //Create the actual form contents
        uidText = new TextField("Username", Prefs.getUid(), 32, TextField.ANY);
        pwdText = new TextField("Password", "", 32, TextField.PASSWORD);
        appendSig = new ChoiceGroup("Signature",
                Choice.EXCLUSIVE,
                new
                        String[]{"At subject", "At bottom", "None"},
                null);
        sigText = new TextField("Signature text", Prefs.getSigText(false), 256, TextField.ANY);
        prefForm = new Form("Preferences");
        prefForm.append(uidText);
        uidText.setString(Prefs.getUid());
        prefForm.append(pwdText);
        pwdText.setString(sFakePassword);
        prefForm.append(appendSig);
        // The stored byte is clamped to the choice indexes 0 to 2, so a value outside the Prefs
        // constants still selects a valid entry.
        int selSigOption = Prefs.getSigDisplay();
        if (selSigOption < 0)
            selSigOption = 0;
        if (selSigOption > (appendSig.size() - 1))
            selSigOption = appendSig.size() - 1;
        appendSig.setSelectedIndex(selSigOption, true);
        prefForm.append(sigText);
        // Uses the plain form of the signature; when placement is at bottom and no text is stored
        // this shows sDefaultSigBottom, which Save then stores as the text.
        sigText.setString(Prefs.getSigText(false));

        prefForm.addCommand(cancelCommand);
        prefForm.addCommand(saveCommand);
        prefForm.setCommandListener(this);
    }

    public void show()
    {
        Display.getDisplay(midlet).setCurrent(prefForm);
    }


    public void commandAction(Command c, Displayable d)
    {
        if (c == cancelCommand)
        {
            Display.getDisplay(midlet).setCurrent(backForm);
        }
        else if (c == saveCommand)
        {
            Prefs.setUid(uidText.getString());
            // An empty field or the untouched placeholder keeps the old digest; any other text is
            // hashed and stored.
            if (pwdText.getString().length() > 0 && !pwdText.getString().equals(sFakePassword))
                Prefs.setPwd(pwdText.getString());
            // The selected index is saved as the placement byte, which relies on the choices being
            // in the order of Prefs.nSigAtSubject, nSigAtBottom and nNoSig.
            Prefs.setSigDisplay((byte) appendSig.getSelectedIndex());
            Prefs.setSigText(sigText.getString());
            Display.getDisplay(midlet).setCurrent(backForm);
        }

    }
}
