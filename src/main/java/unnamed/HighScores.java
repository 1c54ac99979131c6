package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class HighScores extends RecordStoreBase 
{
  public String [] entries = new String[3];

  public HighScores(String recordName) 
	  	{
	  	super(recordName);
	  	initDefaults();
	  	};	
  
  
  private void initDefaults()
  		{
		entries[0] = "1";
		entries[1] = "AAA";
		entries[2] = "EMPTY";
		}

  
  

public final void refresh() throws Exception
	{
	        try 
	        	{
		            openStore();
	            
	            if (recordStore != null) 
	            	{ closeStore();
	            	}

	        	} // try

	        
	        catch (Exception e) 
	        	{
	            	throw new Exception("Error loading Scores" + e);

	        	} // catch
	}




  // Add one entry to scores and *save* it !
  public final void setEntry(int no, String entry) throws Exception
  {


	    try 
	    	{
	        openStore();
	        entries[no] = entry;

	        writeEntries();

	        if (recordStore != null) 
	        	{ closeStore();
	        	}

	    	} // try
	    
	    catch (Exception e) 
	    	{
	        	throw new Exception(recordName + "::updateScores::" + e);
	        	
	    	}      
  } // End setEntry
  
  
    
  
  
  
  public final void readEntries() throws Exception
  {
    try 
    	{
        for (int i = 0; i < 3; ++i) 
        	{
            byte[] data = recordStore.getRecord(i + 1);
            entries[i] = new String(data);

       		} //for
    	} // try
    
		catch (Exception e) 
		    {
		        throw new Exception(recordName + "::loadData::" + e);
		    }
  } // end readEntries()


  
  
  
  
    public final void writeDefaults() throws Exception
    {
	    try 
	    	{
	        for (int i = 0; i < 3; ++i) 
	        	{
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream(12);
	            DataOutputStream output;
	            (output = new DataOutputStream(bytes)).write(entries[i].getBytes());
	            output.flush();
	            output.close();
	            byte[] data = bytes.toByteArray();
	            
	            recordStore.addRecord(data, 0, data.length);
	        	} // for
	    	} // try
	    
	    catch (Exception e) 
	    	{
	        throw new Exception(recordName + "::createDefaultData::" + e);
	    	}
	    
	    
   } // End writeDefaults()


  
  
    private void writeEntries() throws Exception
    {
	    try 
	    	{
	        for (int i = 0; i < 3; ++i) 
	        	{
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream(12);
	            DataOutputStream output;
	            (output = new DataOutputStream(bytes)).write(entries[i].getBytes());
	            output.flush();
	            output.close();
	            byte[] data = bytes.toByteArray();
	            recordStore.setRecord(i + 1, data, 0, data.length);
	        	} // for
	    	} // try

	    
	    
	    catch (Exception e) 
	    	{
	        throw new Exception(recordName + "::updateData::" + e); 
	    	}

    } // End writeEntries()
  

} // eoc end
