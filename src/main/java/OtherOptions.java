/*
 * A form for setting a post's date and time and its current mood. show() fills the mood field from
 * postMood and displays the form. OK copies the mood into both postMood and Prefs and keeps the
 * chosen date in postDate, while Cancel changes nothing. Either command returns to backForm.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class OtherOptions implements CommandListener
{
	private MIDlet midlet;
	private Displayable backForm;
	private Form myForm;
	private Command cancelCommand=new Command("Cancel",Command.CANCEL,1);
	private Command okCommand=new Command("OK",Command.OK,0);
	private DateField dateField;
	private TextField moodText;

	public String postMood;
	public Date postDate;
		
	private OtherOptions()
	{
	}
	
	public OtherOptions(MIDlet midlet, Displayable backForm)
	{
		this.midlet=midlet;
		this.backForm=backForm;
		// The date field starts at the current date and time when the form is built.
		dateField=new DateField(null,DateField.DATE_TIME);
		dateField.setDate(new Date());
		// The mood is limited to 64 characters of any kind.
		moodText=new TextField("Current Mood","",64,TextField.ANY);
		myForm=new Form("Post Options");
		myForm.append(dateField);
		myForm.append(moodText);
		myForm.addCommand(cancelCommand);
		myForm.addCommand(okCommand);
		myForm.setCommandListener(this);
	}
	
	public void show()
	{
		moodText.setString(postMood);
		Display.getDisplay(midlet).setCurrent(myForm);
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		if (command==cancelCommand)
			Display.getDisplay(midlet).setCurrent(backForm);
		else if (command==okCommand)
		{
			postMood=moodText.getString();
			Prefs.setPostMood(postMood);
			// The date is kept only in this public field. Unlike the mood, it is not written to
			// Prefs.
			postDate=dateField.getDate();
		}
		// This runs after either command, so OK also returns to the previous screen.
		Display.getDisplay(midlet).setCurrent(backForm);
	}
}
