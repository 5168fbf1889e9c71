/*
 * Runs the MIDlet: startApp prepares the settings store, builds the main menu and, on a first run,
 * opens the preferences before anything else. commandAction reacts to menu items by their text: it
 * opens the subject, entry and other-options editors with the saved draft, cycles the post
 * visibility, shows settings or the about box, and posts. A post is assembled from the visibility
 * mode, a date, the fixed server endpoint and the current draft, which is saved to Prefs first. On
 * exit the draft is saved unless Prefs reports that a post succeeded since the last edit.
 */
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class TinyLJ extends MIDlet implements CommandListener
{
    public static final String gsVERSION = "0.9.3", gsPRODUCT = "TinyLJ";

    private static final String ABOUT_TEXT =
            "Copyright 2003 Alex Example <alex@mail.example>, "
                    + "2002 Sam Sample <sam@mail.example>,"
                    + " under the terms of the GPL";

    private static final String LIST_PREFS = "Settings",
            LIST_ABOUT = "About", LIST_EDIT = "Edit entry...",
            LIST_SUBJECT = "Subject...", LIST_ADVANCED = "Other...",
            LIST_MODE = "Mode: ", LIST_POST = "Post!";


    private String postUrl = null,
            requestPath = null, host = null;

    private List mainList;

    private Command selectCommand = new Command("Select",
            Command.OK, 1), exitCommand = new Command("Exit",
            Command.BACK, 1);

    private static final String[] postModes =
            {"Public", "Friends", "Private"};
    /**
     * mode indexes postModes and is handed to NetworkPost.setVisibility; indexOfMode is the menu
     * position of the mode item, found in startApp.
     */
    public int mode = 0, indexOfMode = 0;


    private Date postDate;

    private EntryEditor subjectText, bodyText;
    private OtherOptions advancedOptions;



    protected void startApp()
    {
        // A resume after pauseApp keeps the menu, the editors and the mode as they were
        if (mainList != null)
            return;

        // Initialize application and data

        // Always use default server
        postUrl = "http://www.livejournal.com:80";
        host = "www.livejournal.com";
        requestPath = "/interface/flat/";

        mainList = new List(gsPRODUCT, List.IMPLICIT,
                new String[]{LIST_SUBJECT, LIST_EDIT, LIST_ADVANCED,
                LIST_MODE + postModes[mode], LIST_POST, LIST_ABOUT}, null);

        // Prefs.init always runs because it sits left of the short-circuit ||, and it also caches
        // UTF-8 support and may format the store; an empty user name or password digest also
        // counts as a first run.
        boolean first_run = Prefs.init() || Prefs.getUid().length() == 0 ||
                Prefs.getPwd().length() == 0;

        // On first run the settings entry goes on top and the settings are shown
        if (first_run)
            mainList.insert(0, LIST_PREFS, null);
        else
            mainList.append(LIST_PREFS, null);

        mainList.setCommandListener(this);
        mainList.addCommand(selectCommand);
        mainList.addCommand(exitCommand);
        advancedOptions = new OtherOptions(this, mainList);
        bodyText = new EntryEditor(mainList, this, "Entry text", false);
        subjectText = new EntryEditor(mainList, this, "Subject", true);

        // The settings item shifts the other items, so the mode item sits at index 4 on a first
        // run and at 3 otherwise; the scan finds it by its prefix and stops at 10.
        indexOfMode = 0;
        while (indexOfMode < 10
                && mainList.getString(indexOfMode).indexOf(LIST_MODE) != 0)
            indexOfMode++;

        if (first_run)
            new PrefsMenu(this, mainList).show();
        else
            Display.getDisplay(this).setCurrent(mainList);

    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    private void die(String title, String msg)
    {
        Alert msgDialog = new Alert(title, msg, null, AlertType.ERROR);
        msgDialog.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(msgDialog, mainList);

    }

    public void commandAction(Command c, Displayable d)
    {
        // Items are matched by their text rather than by position, because the settings item can
        // be either first or last.
        if (c == List.SELECT_COMMAND || c == selectCommand)
        {
            String command = mainList.getString(mainList
                    .getSelectedIndex());

            if (LIST_EDIT.equals(command))
            {
                // Opening an editor clears the success flag, so edits made afterwards are saved on
                // exit.
                Prefs.setPostSuccess(false);
                bodyText.setString(Prefs.getPostText());
                bodyText.show();
            }
            else if (LIST_SUBJECT.equals(command))
            {
                Prefs.setPostSuccess(false);
                subjectText.setString(Prefs.getPostSubject());
                subjectText.show();
            }
            else if (LIST_ADVANCED.equals(command))
            {
                Prefs.setPostSuccess(false);
                advancedOptions.postMood = Prefs.getPostMood();
                advancedOptions.show();
            }
            else if (LIST_PREFS.equals(command))
            {
                new PrefsMenu(this, mainList).show();
            }
            else if (LIST_POST.equals(command))
            {
                NetworkPost post = new NetworkPost();
                post.setVisibility(mode);

                // The current time is used unless the other-options screen supplies a postDate.
                postDate = new Date();
                if (advancedOptions != null
                        && advancedOptions.postDate != null)
                    postDate = advancedOptions.postDate;

                post.setDate(postDate);
                post.setUrl(postUrl);
                post.setHost(host);
                post.setRequestPath(requestPath);
                post.setBackForm(mainList);
                post.setMidlet(this);
                // The draft is stored before post() runs, so it is on record whatever the outcome
                // of the post.
                Prefs.setPostSuccess(false);
                Prefs.setPostSubject(subjectText.getString());
                Prefs.setPostText(bodyText.getString());
                Prefs.setPostMood(advancedOptions.postMood);

                post.post();
            }
            else if (command.indexOf(LIST_MODE) == 0)
            {
                // Cycles Public, Friends, Private and back again: with three modes, 2 becomes
                // (2+1)%3 = 0, and the menu text at indexOfMode is rewritten to match.
                mode = (mode + 1) % postModes.length;
                mainList.set(indexOfMode, LIST_MODE + postModes[mode],
                        null);
            }
            else if (LIST_ABOUT.equals(command))
            {
                // Show about box
                String about_title = gsPRODUCT + " " + gsVERSION;
                Alert msg = new Alert(about_title, ABOUT_TEXT,
                        null, AlertType.INFO);
                msg.setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(msg);
            }
        }
        else if (c == exitCommand)
        {
            // Saves the editors' current contents as the draft unless a post has succeeded since
            // the last edit, in which case the cleared draft is kept.
            if (!Prefs.getPostSuccess())
            {
                Prefs.setPostSubject(subjectText.getString());
                Prefs.setPostText(bodyText.getString());
                Prefs.setPostMood(advancedOptions.postMood);
            }
            notifyDestroyed();
        }
    }


}
