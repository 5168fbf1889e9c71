/*
 * Posts a journal entry over HTTP on a background thread and then reports the result in an Alert.
 * post() shows a progress gauge and starts run(). run() calls postImpl, which builds a URL-encoded
 * form from Prefs through buildParameters and encode, sends it, and reads the reply through
 * getServerResponse and validResponse. On success, run() also does a weekly check of a remote
 * descriptor for a newer version. The response buffer, the bError flag and the spinner gauge are
 * shared across these steps, and setMidlet, setBackForm, setUrl and setRequestPath must be called
 * before post().
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class NetworkPost
	implements Runnable
{
	
	private Calendar postDate=Calendar.getInstance();
	private String url;
	private String path;
	private String host;
	private StringBuffer response;
	private static final long TIMEOUT_SECONDS=20;
	/**
	 * postVisibility indexes this array directly, so valid values run from 0 to 2. The constructor
	 * picks the last entry as the default.
	 */
	private static final String SecurityModes[]={
													"public",
													"usemask&allowmask=1",
													"private"
												};
	private static final String sMidletVersion="MIDlet-Version:";										
	private int postVisibility;
	private boolean bUtfSupport=true;
	private Displayable backForm;
	private Form spinnerForm;
	private Gauge spinner;
	
	private int current=0,spinnerMax=0;
	private MIDlet midlet;
	
	/**
	 * Starts as true and is cleared only by getServerResponse after a 200 reply with a text/plain
	 * body.
	 */
	public boolean bError=true;

	Timer timer=new Timer();
		
	public NetworkPost()
	{
		postVisibility=NetworkPost.SecurityModes.length-1;
	}
		
	/**
	 * Produces a non-empty message even when the exception has no message of its own. For example,
	 * an exception with a null message gives "Exception " followed by toString() in parentheses.
	 */
	private static final String getMessage(Exception e) 
	{
		String message=e.getMessage();  
		if (message==null) 
			message="Exception ";
		return message+" ("+e.toString()+")";
	}
	
	// Maps a windows-1251 character to its Unicode code point
	static int unicodeChar(char c)
	{
		if (c<128)
			return c;
		if (c==168)
			return 1025;
		if (c==184)
			return 1105;
		// Worked example: c=192 gives 1024+(192-176)=1040, and c=255 gives 1103. Other values from
		// 128 to 191 that are not special-cased become 63, which is '?'.
		if (c>=192 && c<=255)
			return 1024+(c-176);
		if (c>255)
			return c;
		return 63;
	}

	/**
	 * Encodes in two passes: first it counts the output length, then it fills an exact-size array.
	 * It runs each char through unicodeChar first, so single-byte code values above 127 are
	 * remapped before encoding.
	 */
	public static final byte[] getUtfBytes(String s) throws IOException 
	{
		int i,j,ch;
		int length=s.length();
		char[] chs=new char[length];
		int utfLen=0;
		s.getChars(0,length,chs,0);	
		for (i=0; i<length; i++) 
		{
			ch=unicodeChar(chs[i]);
			// A zero char fails the one-byte test and falls through to the two-byte form, becoming
			// 0xC0 0x80.
			if (ch>=0x0001 && ch<=0x007F)
				utfLen++;
			else
			if (ch>0x07FF)
				utfLen+=3;
			else
				utfLen+=2;			
		}
		// The length is capped at 65535 bytes, the same limit DataOutputStream.writeUTF enforces.
		if (utfLen>65535)
			throw new UTFDataFormatException();
		byte[] result=new byte[utfLen];
		j=0;
		for (i=0; i<length; i++) 
		{
			ch=unicodeChar(chs[i]);
			if (ch>=0x0001 && ch<=0x007F) 
				result[j++]=(byte)ch;
			else
			if (ch>0x07FF)
			{
				result[j++]=(byte)(0xE0|((ch>>12)&0x0F));
				result[j++]=(byte)(0x80|((ch>>6)&0x3F));
				result[j++]=(byte)(0x80|((ch>>0)&0x3F));
			}
			else 
			{
				result[j++]=(byte)(0xC0|((ch>>6)&0x1F));
				result[j++]=(byte)(0x80|((ch>>0)&0x3F));
			}
		}
		
		return result;
		
	}
		
	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences. A null input gives "". A lead byte whose
	 * high nibble is 8 to 11 or 15, a truncated sequence, or a continuation byte that doesn't
	 * start with bits 10 throws UTFDataFormatException.
	 */
	public static final String getStringFromUTF(byte[] utf) throws IOException 
	{
		int utflen;    
		char[] str;
		int c, count, char2, char3, chars;    
		
		if (utf==null)
			return "";
		
		utflen=utf.length;	
		// Each byte yields at most one char, so the byte count is a safe upper bound for the char
		// buffer.
		str=new char[utflen];	
		count=0;
		chars=0;	  
		while (count<utflen) 
		{	
			c=utf[count] & 0xff;	  
			switch (c >> 4) 
			{    
				case 0: case 1: case 2: case 3: case 4: case 5:	case 6: case 7:		
				count++;			
				str[chars++]=(char)c;			
				break;			
				case 12: case 13:			
					count+=2;			
					if (count>utflen)				
						throw new UTFDataFormatException();			
					char2=utf[count-1];			
					if ((char2 & 0xC0) != 0x80)				
						throw new UTFDataFormatException();			
					str[chars++]=(char)(((c & 0x1F) << 6) |(char2 & 0x3F));			
					break;			
				case 14:			
					count+=3;			
					if (count>utflen)				
						throw new UTFDataFormatException();			
					char2=utf[count-2];			
					char3=utf[count-1];			
					if (((char2 & 0xC0) != 0x80) ||(( char3 & 0xC0) != 0x80))				
						throw new UTFDataFormatException();			
					str[chars++]=(char)(((c & 0x0F) << 12) |(((char2 & 0x3F) << 6) |((char3 & 0x3F) << 0)));			
					break;     
				default:			
					throw new UTFDataFormatException();	
			}	
		}	
		return (chars>0)?new String(str,0,chars):"";
		
	}
	
	/**
	 * URL-encodes the string's UTF-8 bytes. ASCII letters and digits pass through, a space becomes
	 * '+', and every other byte becomes %xx in lowercase hex. bUtfSupport chooses between the
	 * platform's utf-8 encoder and getUtfBytes.
	 */
	private String encode(String s)
		throws IOException
	{
		byte[] encodedBytes=(bUtfSupport)?s.getBytes("utf-8"):getUtfBytes(s);
		StringBuffer enc=new StringBuffer();
		int len=encodedBytes.length;
		char ch;
		for (int i=0; i<len; i++) 
		{
			ch=(char)(encodedBytes[i]&0xFF);
			if ( ch>='a' && ch<='z' || 
				 ch>='A' && ch<='Z' || 
				 ch>='0' && ch<='9' )	
				enc.append(ch);
				else
			if (ch==' ') 
				enc.append('+');
			else
			{
				enc.append('%');
				// Integer.toString gives a single digit below 0x10, so a zero is padded in front.
				// For example, byte 0x0A becomes "%0a", while '/' (0x2F) becomes "%2f".
				if (ch<=0x000F)
					enc.append('0');
				enc.append(Integer.toString(ch,16));
			}
		}
		return enc.toString();
	}
	
	private String buildParameters()
		throws IOException
	{
		StringBuffer result=new StringBuffer();
		// This must be read before any encode call below, because encode consults bUtfSupport.
		bUtfSupport=Prefs.getUtfSupport();
		result.append("mode=postevent&user=");
		result.append(encode(Prefs.getUid()));
		result.append("&hpassword="); 
		// The password value is appended without passing through encode.
		result.append(Prefs.getPwd());
		result.append("&ver=1&clientversion=TinyLJ/"+TinyLJ.gsVERSION);
		result.append("&security=");
		result.append(SecurityModes[postVisibility]);
		result.append("&year=");
		result.append(postDate.get(Calendar.YEAR));
		result.append("&mon=");
		// Calendar.MONTH counts from 0, so January is sent as 1.
		result.append(postDate.get(Calendar.MONTH)+1);
		result.append("&day=");
		result.append(postDate.get(Calendar.DATE));
		result.append("&hour=");
		result.append(postDate.get(Calendar.HOUR_OF_DAY));
		result.append("&min=");
		result.append(postDate.get(Calendar.MINUTE));
		String s=Prefs.getPostMood();
		if (s!=null)
		{
			result.append("&prop_current_mood=");
			result.append(encode(s));
		}
		result.append("&subject=");
		String postSubject=Prefs.getPostSubject();
		// signature position: 0 = before the subject, 1 = after the text
		if (Prefs.getSigDisplay()==Prefs.nSigAtSubject)
			postSubject=Prefs.getSigText(true)+postSubject;
		result.append(encode(postSubject));		
		result.append("&event=");
		String postText=Prefs.getPostText();
		if (Prefs.getSigDisplay()==Prefs.nSigAtBottom)
			postText+=Prefs.getSigText(true);
		result.append(encode(postText));		
		// The body ends with a CRLF. That pair counts toward the Content-Length set in postImpl.
		result.append("\r\n");
		return result.toString();
	}
	
	// Parses up to three dot-separated numbers into versionInt
	private void parseVersionString(String versionStr,int[] versionInt)
	{
		// The trailing dot lets the loop treat the last number like the others. "1.2" becomes
		// "1.2." and fills versionInt as {1,2,0}, leaving slots that were not parsed untouched. A
		// part that is not numeric throws NumberFormatException.
		String s=versionStr+".";
		int start=0;
		for (int i=0; i<3; i++)
		{
			int end=s.indexOf(".",start);
			if (end==-1)
				break;
			versionInt[i]=(int)Long.parseLong(s.substring(start,end));
			start=end+1;
			if (start>=s.length())
				break;
		}
	}
	
	private void setUserAgent(HttpConnection httpConnection)
		throws IOException
	{
		// If a system property lookup throws either exception below, the header falls back to this
		// placeholder.
		String s=" (<unknown device>)";
		try
		{
			s=" (device: "+System.getProperty("microedition.platform")+"; "+
				"Profile: "+System.getProperty("microedition.profiles")+"; "+
				"Configuration: "+System.getProperty("microedition.configuration")+"; "+
				"Locale: "+System.getProperty("microedition.locale");
		  s+=")";		
		} 
		catch (NullPointerException e)
		{}
		catch (IllegalArgumentException e)
		{}
		httpConnection.setRequestProperty("User-Agent","TinyLJ/"+TinyLJ.gsVERSION+s);
	}

	// True once a week has passed since the last update check
	private boolean timeToCheckUpdate()
	{
		long currentTime=(new Date()).getTime();
		long checkDate=Prefs.getCheckDate();
		// A stored date in the future is reset to now, so the next check waits a full week from
		// this point.
		if (checkDate>currentTime)
		{
			Prefs.setCheckDate(currentTime);
			checkDate=currentTime;
		}
		// 604800000 ms is 7×24×3600×1000, one week.
		return (currentTime-604800000L>checkDate);
	}
					
	/**
	 * Returns the remote version string only when it is strictly newer than TinyLJ.gsVERSION. It
	 * returns null when it is not yet time to check, on a non-200 reply, or on any exception. The
	 * check date is stored before the request, so a failed check still waits a week.
	 */
	private String checkVersion()
	{
		if (!timeToCheckUpdate())
			return null;
		spinner.setLabel("Checking TinyLJ update");
		spinner.setValue(4);
		Prefs.setCheckDate((new Date()).getTime());
		try	
		{
			HttpConnection descriptorConnection=(HttpConnection)Connector.open("http://updates.example/download/TinyLJ/TinyLJ.jad",Connector.READ_WRITE,true);
			if (descriptorConnection==null)
				throw new Exception("Unable to open connection");
			descriptorConnection.setRequestMethod("GET");
			setUserAgent(descriptorConnection);
			descriptorConnection.setRequestProperty("Connection","close");
			descriptorConnection.setRequestProperty("Referer","http://www.livejournal.com/~"+Prefs.getUid());
			// If the server gives no Content-Length, reading is limited to about 400 ms.
			long stop=(new Date()).getTime()+400;
			String line="";
			InputStream input=descriptorConnection.openInputStream();
			if (input==null)
				throw new Exception("Unable to open input http stream");			
			int responseCode=descriptorConnection.getResponseCode();
			if (responseCode!=HttpConnection.HTTP_OK)
					return null;
			if (descriptorConnection.getLength()>0)
			{
				for (int ch=-1,i=0; i<descriptorConnection.getLength(); i++)
				{
					ch=input.read();
					if (ch==0x0A || ch==0x0D)
					{
						// After a line break the buffer is reset and the break char itself is
						// appended, so a following key line starts at index 1. That is why this
						// test compares with 1 and not 0.
						if (line.indexOf(sMidletVersion)==1)
							break;
						line="";
					}
					line+=(char)ch;
				}
			}
			else
			{
				read: while ((new Date()).getTime()<stop)
				{
					for (int ch;((ch=input.read())!=-1);)
					{
						if (ch==0x0A || ch==0x0D)
						{
							if (line.indexOf(sMidletVersion)==1)
								break read;
							line="";
						}
						line+=(char)ch;
					}
				}
			}
			descriptorConnection.close();
			input.close();
			int idx=line.indexOf(sMidletVersion);
			String newVersion=line;
			if (idx>0)
			{
				int		i;
				idx+=sMidletVersion.length();
				// Skips spaces after the key so that only the version text is left for parsing.
				for (i=idx; i<line.length() && line.charAt(i)==' '; i++);
				newVersion=line.substring(i);
				newVersion=newVersion.trim();
			}
			int[] midletVersion={0,0,0};
			parseVersionString(newVersion,midletVersion);
			int[] currentVersion={0,0,0};			
			parseVersionString(TinyLJ.gsVERSION,currentVersion);
			boolean bNewVersion=false;
			// The first component that differs decides the result, so 1.10.0 counts as newer than
			// 1.9.5. Equal versions leave bNewVersion false.
			for (int i=0; i<3; i++)
			{
				if (midletVersion[i]!=currentVersion[i])
				{
					bNewVersion=midletVersion[i]>currentVersion[i];
					break;
				}
			}
			return (bNewVersion)?newVersion:null;
		} 
		catch (IOException e){}
		catch (Exception e){}
		return null;
	}
	
	/**
	 * Called on the UI thread. It shows the gauge right away and leaves the network work to run()
	 * on a new thread, so the display is not blocked.
	 */
	public void post()
	{
		spinnerForm=new Form("Posting Entry");
		spinnerMax=5;
		spinner=new Gauge("Sending",false,spinnerMax,Gauge.CONTINUOUS_IDLE);
		spinnerForm.append(spinner);
		Display.getDisplay(midlet).setCurrent(spinnerForm);
		new Thread(this).start();
	}	

	/**
	 * Runs on the thread started by post(). It ends by showing an Alert that stays until it is
	 * dismissed and then returns to backForm.
	 */
	public void run()
	{
		postImpl();
		System.gc();
		timer.cancel();
		if ((response==null) || (response.length()==0))
		{
			bError=true;
			response.append("Connection error. Check your network settings or try again later.");
		}
		AlertType alertType=AlertType.INFO;
		if (bError)
		{
			alertType=AlertType.ERROR;
			response.insert(0,"Error: ");
		}
		else 
		{
			// The draft is cleared only after a post the server confirmed, and the update check
			// also runs only after success.
			Prefs.clearDraft();
			String newVersion=checkVersion();
			if (newVersion!=null)
				response.append("\nNew version of TinyLJ is available: v"+newVersion);
		}	
		spinner.setLabel("Done.");
		spinner.setValue(spinnerMax);
		Alert alert=new Alert("Results",response.toString(),null,alertType);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert,backForm);
	}
	
	/**
	 * Any exception is turned into text in response, leaving bError as it was.
	 */
	private void postImpl()
	{
		try
		{
			String parameters=buildParameters();	
			HttpConnection httpConnection=(HttpConnection)Connector.open(url+path,Connector.READ_WRITE,true);
			if (httpConnection==null)
				throw new Exception("Unable to open connection");
			spinner.setLabel("Sending entry");
			spinner.setValue(1);
			httpConnection.setRequestMethod(HttpConnection.POST);
			setUserAgent(httpConnection);
			httpConnection.setRequestProperty("Content-type","application/x-www-form-urlencoded");
			// The value is the char count of parameters, while the body sent is
			// parameters.getBytes().
			httpConnection.setRequestProperty("Content-Length",Integer.toString(parameters.length()));
			httpConnection.setRequestProperty("Accept","text/plain");
			httpConnection.setRequestProperty("Connection","close");
			OutputStream output=httpConnection.openOutputStream();
			byte[] ljRequest=parameters.getBytes();
			output.write(ljRequest);
			output.close();
			spinner.setLabel("Checking result");
			spinner.setValue(2);
			getServerResponse(httpConnection);
			httpConnection.close();
		} 
		catch (IOException ioe)
		{
			if (response==null)
				response=new StringBuffer();
			response.append(getMessage(ioe));
		}
		catch (Exception e)
		{
			if (response==null)
				response=new StringBuffer();
			response.append(getMessage(e));
		}
	}
	
	/**
	 * Sets bError to false only for a 200 reply whose content type begins with text/plain. It then
	 * reads the body, either by the declared length or, failing that, for up to about 1200 ms, and
	 * hands it to validResponse.
	 */
	private void getServerResponse(HttpConnection httpConnection )
	{
		long stop=(new Date()).getTime()+1200;
		response=new StringBuffer();
		try	
		{	
			
			InputStream input=httpConnection.openInputStream();
			spinner.setValue(3);
			if (input==null)
				throw new Exception("Unable to open input http stream");
				
			int responseCode=httpConnection.getResponseCode();
			if (responseCode!=HttpConnection.HTTP_OK)
			{
				response.append(Integer.toString(httpConnection.getResponseCode()));
				response.append(" ");
				response.append(httpConnection.getResponseMessage());
			}
			else if (!httpConnection.getType().startsWith("text/plain"))
				response.append("WAP Gateway returned invalid content type: "+httpConnection.getType());
			else
				bError=false;
			if (!bError)
			{
				if (httpConnection.getLength()>0)
				{
					for (int i=0; i<httpConnection.getLength(); i++)
						response.append((char)input.read());
				}
				else
				{
					while ((new Date()).getTime()<stop)
					{
						for (int ch;  (ch=input.read())!=-1;)
							response.append((char)ch);
					}
				}
				// validResponse empties response on success, so a successful post reports just the
				// "Post successful. " prefix.
				bError=!validResponse();
			}
			if (!bError)
				response.insert(0,"Post successful. ");
			else if (response==null)
				response=new StringBuffer();
			input.close();
		} 
		catch (IOException ioe)
		{
			if (response==null)
				response=new StringBuffer();
			response.append(getMessage(ioe));
		}
		catch (Exception e)
		{
			if (response==null)
				response=new StringBuffer();
			response.append(getMessage(e));
		}	
	}
	
	// Checks the server reply; on failure leaves the error text in response
	private boolean validResponse()
	{
		int idx,finish;
		if (response==null)
			return false;
		String text=response.toString();
		response.setLength(0);
		idx=text.indexOf("success");			
		finish=text.indexOf("OK");	
		if ((idx!=-1) && (finish>idx))
			return true;
		idx=text.indexOf("errmsg");
		if (idx!=-1)
		{
			// Moves past the six characters of "errmsg" to reach the line break before its value.
			idx+=6;
			while ((text.charAt(idx)=='\r') || (text.charAt(idx)=='\n'))
				idx++;
			while ((idx<text.length()) && !((text.charAt(idx)=='\r') || (text.charAt(idx)=='\n')))
			{			
				response.append(text.charAt(idx));
				idx++;
			}
		}
		else
			response.append("Server Error, try again later");
		return false;
	}
	
	public String getResponse()
	{
		return response.toString();
	}
	
	public Displayable getBackForm()
	{
		return backForm;
	}
	
	public MIDlet getMidlet()
	{
		return midlet;
	}
	
	public void setDate(Date postDate)
	{
		this.postDate.setTime(postDate);
	}
	
	public void setUrl(String url)
	{
		this.url=url;
	}
	
	public void setHost(String host)
	{
		this.host=host;
	}
	
	public void setBackForm(Displayable backForm)
	{
		this.backForm=backForm;
	}
	
	public void setRequestPath(String path)
	{
		this.path=path;
	}
	
	public void setMidlet(MIDlet midlet)
	{
		this.midlet=midlet;
	}
	
	public void setVisibility(int postVisibility)
	{
		this.postVisibility=postVisibility;
	}
			
}
