package LogEventPackage;

import java.text.SimpleDateFormat;
import java.util.Date;

// Writes one dated line a call to standard output.
public class LogEvent
{
	public static void write(String p_Source, String p_Kind, String p_Message, String p_Remark)
	{
		String stringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(stringDate + " | " + p_Source + " | " + p_Kind + " | " + p_Message + " | " + p_Remark);
	}
}
