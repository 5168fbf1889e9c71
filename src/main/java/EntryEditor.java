/*
 * A full-screen text editor for a post's subject or body that offers commands to wrap the cursor
 * position in markup tags. Each command comes back through commandAction: the insert commands
 * splice a tag template in at the caret, "Erase text" empties the box, and "Done" saves the text
 * to Prefs as either the subject or the body, depending on bSubject, and then returns to backForm.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class EntryEditor extends TextBox implements CommandListener
{

	private MIDlet midlet;
	private Displayable backForm;
	
	/**
	 * Priority 1 ranks "Done" ahead of the insert and erase commands, which share priority 2.
	 */
	private Command okCommand=new Command("Done",Command.OK,1);
	private Command insertLJUserCommand=new Command("Insert LJ User",Command.OK,2);
	private Command insertUrlCommand=new Command("Insert URL",Command.OK,2);
	private Command insertBoldCommand=new Command("Bold",Command.OK,2);
	private Command insertItalicCommand=new Command("Italic",Command.OK,2);
	private Command clearCommand=new Command("Erase text",Command.OK,2);
	/**
	 * In each template, '@' marks the point where the two halves are split by insertString, and it
	 * is never inserted itself.
	 */
	private static final String tagLJUser="<lj user=@>";
	private static final String tagURL="<a href=http://@>text</a>";	
	private static final String tagBold="<b>@</b>";
	private static final String tagItalic="<i>@</i>";
	
	private boolean bSubject;
	
	// Inserts the tag at pos; '@' marks where the caret ends up
	private void insertString(String text,int pos)
	{
		int mark=text.indexOf('@');
		if (mark==-1)
			insert(text,pos);
		else
		{
			String beforeMark=text.substring(0,mark);
			String afterMark=text.substring(mark+1);
			insert(afterMark,pos);
			insert(beforeMark,pos);
		}
	}
	
	private EntryEditor()
	{
		// The maximum size is 4000 characters, and constraint 0 means any text is allowed.
		super("","",4000,0); 
	}
			
	public EntryEditor(Displayable backForm, MIDlet midlet, String label, boolean bSubject)
	{
		super(label,"",4000,0);
		this.bSubject=bSubject;
		this.midlet=midlet;
		this.backForm=backForm;
		addCommand(okCommand);
		addCommand(insertLJUserCommand);
		addCommand(insertUrlCommand);
		addCommand(insertBoldCommand);
		addCommand(insertItalicCommand);
		addCommand(clearCommand);
		setCommandListener(this);
	}

	public void show()
	{
		Display.getDisplay(midlet).setCurrent(this);
	}
		
	public void commandAction(Command command, Displayable displayable)
	{
		if (command==okCommand)
		{
			// The same editor class serves both fields, so the flag set at construction decides
			// which Prefs entry receives the text.
			if (bSubject)
				Prefs.setPostSubject(getString());
				else 
				Prefs.setPostText(getString());
			Display.getDisplay(midlet).setCurrent(backForm);
		}
		else if (command==insertLJUserCommand)
			insertString(tagLJUser,getCaretPosition());
		else if (command==insertUrlCommand)
			insertString(tagURL,getCaretPosition());
		else if (command==insertBoldCommand)
			insertString(tagBold,getCaretPosition());
		else if (command==insertItalicCommand)
			insertString(tagItalic,getCaretPosition());
		else if (command==clearCommand)
			setString("");
	}
}
