/*
 * Keeps three score strings in memory and mirrors them into store records 1 to 3, with record i +
 * 1 holding entries[i]. Construction fills in defaults, createDefaultData appends them as three
 * new records, loadData reads them back, and setEntry changes one slot and rewrites all three.
 * Each method that touches the store wraps any failure in a new Exception whose text names the
 * operation.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import martha.RecordStoreBase;

public final class HighScores extends RecordStoreBase 
{
  public String [] entries = new String[3];

  public HighScores(String recordName) 
	  	{
	  	super(recordName);
	  	// Defaults are set before any store access, so createDefaultData always has three non-null
	  	// strings to write.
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
		            open();
	            
	            if (getStore() != null) 
	            	{ close();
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
	        open();
	        // An index outside 0 to 2 throws here and is rethrown, wrapped, by the catch below.
	        entries[no] = entry;

	        // Rewrites every slot, not only slot no, while the store opened above is still open.
	        writeEntries();

	        if (getStore() != null) 
	        	{ close();
	        	}

	    	} // try
	    
	    catch (Exception e) 
	    	{
	        	throw new Exception(getName() + "::updateScores::" + e);
	        	
	    	}      
  } // End setEntry
  
  
    
  
  
  
  public final void loadData() throws Exception
  {
    try 
    	{
        for (int i = 0; i < 3; ++i) 
        	{
            // Reads records 1, 2 and 3 into slots 0, 1 and 2; a missing record throws and stops
            // the loop, leaving earlier slots already replaced.
            byte[] data = getStore().getRecord(i + 1);
            entries[i] = new String(data);

       		} //for
    	} // try
    
		catch (Exception e) 
		    {
		        throw new Exception(getName() + "::loadData::" + e);
		    }
  } // end loadData()


  
  
  
  
    public final void createDefaultData() throws Exception
    {
	    try 
	    	{
	        for (int i = 0; i < 3; ++i) 
	        	{
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream(12);
	            DataOutputStream output = new DataOutputStream(bytes);
	            // Bytes use the platform default encoding, which matches the new String(data)
	            // decoding in loadData.
	            output.write(entries[i].getBytes());
	            output.flush();
	            output.close();
	            byte[] data = bytes.toByteArray();
	            
	            getStore().addRecord(data, 0, data.length);
	        	} // for
	    	} // try
	    
	    catch (Exception e) 
	    	{
	        throw new Exception(getName() + "::createDefaultData::" + e);
	    	}
	    
	    
   } // End createDefaultData()


  
  
    private void writeEntries() throws Exception
    {
	    try 
	    	{
	        for (int i = 0; i < 3; ++i) 
	        	{
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream(12);
	            DataOutputStream output = new DataOutputStream(bytes);
	            output.write(entries[i].getBytes());
	            output.flush();
	            output.close();
	            byte[] data = bytes.toByteArray();
	            // Overwrites the existing record i + 1 in place, so these records must already
	            // exist, for example from createDefaultData.
	            getStore().setRecord(i + 1, data, 0, data.length);
	        	} // for
	    	} // try

	    
	    
	    catch (Exception e) 
	    	{
	        throw new Exception(getName() + "::updateData::" + e); 
	    	}

    } // End writeEntries()
  

} // eoc end
