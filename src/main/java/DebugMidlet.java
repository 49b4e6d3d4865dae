import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DebugMidlet extends MIDlet
{
	private Display display;
	private static RecordStore debugStore;

	public final void destroyApp(boolean unconditional) { }
    //================================================
	/**
	 * Logs a debug statement to the emulator console, and to the persistent debug store.
	 * 
	 * @param debugStatement
	 *        Debug statement to log.
	 */
	public static final void logDebug(String debugStatement)
	{
		/* Logs to console */
		System.out.println(debugStatement);

		// The static handle is null only on the first call in a process, so the log is wiped once
		// per run and then appended to.
		if (null == debugStore)
		{
			//on the first call, clear the old debug store and create a fresh one
			try
			{
				RecordStore.deleteRecordStore("debug");
			}
			catch (RecordStoreException e)
			{}

			try
			{
				debugStore = RecordStore.openRecordStore("debug", true);
				debugStore.closeRecordStore();
			}
			catch (RecordStoreException e)
			{
				e.printStackTrace();   
			}
		}

		/* Logs to RecordStore */
		try
		{
			//open the store and add the record
			debugStore = RecordStore.openRecordStore("debug", true);         
			// Bytes use the platform default encoding, matching the default decoding in startApp.
			byte[] data = debugStatement.getBytes();
			debugStore.addRecord(data, 0, data.length);
			debugStore.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();      
		}
   }
    //============================================================	
	public final void pauseApp() { }
    //============================================================
    public final void startApp()
	{
    	RecordStore recordStore;
        this.display = Display.getDisplay(this);
        
        //display log in a form
        Form form = new Form("debug");
        try
		{
        	//open the existing record store
         	recordStore = RecordStore.openRecordStore("debug", false);
    		RecordEnumeration enume = recordStore.enumerateRecords(null, null, false);
    		while(enume.hasNextElement())
    			form.append(new String(enume.nextRecord()));
    		enume.destroy();
    		recordStore.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			form.append(ex.toString());
		}
	     	
        display.setCurrent(form);
    }
}
