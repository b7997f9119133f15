/*
 * Lets the user save a picture either as the screen logo through ScreenLogoWriter or as a caller
 * image tied to one address book number. commandAction is the listener for all three lists and
 * uses state to decide what a selection means. loadEntries reads names from the address book files
 * under menuPath into a list and records each record's offset. loadEntryDetails then decodes up to
 * four numbers for the chosen record. Choosing a number writes a 128x65 one-bit BMP named after
 * that number into the Images folder.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import util.ScreenLogoWriter;

public class ImageSetScreen extends List implements CommandListener { 
    // States:
    //   0 - main screen: Screen Logo / Calling Image
    //   1 - address book entries for the calling image
    //   2 - numbers of the chosen entry; selecting one saves the image
    
    static Command cancelCommand = new Command("Cancel",Command.CANCEL,1);
    Displayable previous;
    Display display;
    
    int state=0;
    File file = new File();

    /**
     * Start offsets of records in addresses.dat, in the same order as the names appended to
     * callingImageList.
     */
    int entryOffsets[]=null;
    /**
     * Filled by loadEntryDetails; each is null when its field is shorter than 2 bytes.
     */
    String detailOne,detailTwo,detailThree,detailFour;

    Image image;
    /**
     * Fixed 62-byte header written ahead of the 1040 pixel bytes.
     */
    byte[] bmpHeader = {'B','M',78,4,0,0,0,0,0,0,62,0,0,0,40,0,0,0,(byte)128,0,0,0,65,0,0,0,1,0,1,0,
        0,0,0,0,16,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte)255,(byte)255,(byte)255,0,0,0,0,0};
    String addressBookPath,imagesPath;
    List callingImageList=null;
    
    public ImageSetScreen(Display display,Displayable previous,Image image,String menuPath) {
        super("Set Image",List.IMPLICIT);
        
        // Both paths end in a backslash so file names can be appended directly.
        addressBookPath=menuPath + "\\Address book\\";
        imagesPath=menuPath + "\\Images\\";
        this.display = display;
        this.previous = previous;
        this.image = image;        
        append("Screen Logo", null);
        append("Calling Image", null);
        addCommand(cancelCommand);
        setCommandListener(this);
        display.setCurrent(this);
    } 
	 
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.CANCEL) {
            // Cancel from the numbers list returns to the names list; from any other list it
            // returns to the previous screen.
            display.setCurrent((state==2) ? callingImageList : previous);
        	state=1;
        	return;
        }          
        // d is whichever list raised the command, so i indexes that list.
        int i=((List)d).getSelectedIndex();
        switch (state) {
        case 0:
            if (i==0) {
                // set screen logo
                ScreenLogoWriter.write(image);
                display.setCurrent(previous);
            } else {
                // set calling image
                System.gc();
                callingImageList=new List("Set Calling Image",List.IMPLICIT);
                callingImageList.addCommand(cancelCommand);
                callingImageList.setCommandListener(this);
                loadEntries(callingImageList);
                display.setCurrent(callingImageList);
                state=1;
            }
            break;
        case 1:
            // calling image display list
            List callingImageDetailsList = new List(callingImageList.getString(i), List.IMPLICIT);
            callingImageDetailsList.addCommand(cancelCommand);
            // i matches entryOffsets because loadEntries appends exactly one name per stored
            // offset; the numbers are shown in the order one, three, two, four.
            loadEntryDetails(entryOffsets[i]);
            if (detailOne!=null) callingImageDetailsList.append(detailOne,null);
            if (detailThree!=null) callingImageDetailsList.append(detailThree,null);
            if (detailTwo!=null) callingImageDetailsList.append(detailTwo,null);
            if (detailFour!=null) callingImageDetailsList.append(detailFour,null);
            callingImageDetailsList.setCommandListener(this);
            display.setCurrent(callingImageDetailsList);
            state=2;
            break;
        case 2:
            // set details screen calling image
            
    		//convert image to bitmap
            Image tempImg = Image.createImage(128, 65);
            tempImg.getGraphics().drawImage(image, 50, 32, Graphics.HCENTER | Graphics.VCENTER);
            ExtendedImage extImg = new ExtendedImage(tempImg);
            
    		byte[] data=new byte[1040];
            byte[] buffer=new byte[16];
            extImg.getPixelBytes(data,0,0,128,65);
            // flip the rows vertically
            for (int row=0;row<32;row++) {
                System.arraycopy(data,row<<4,buffer,0,16);
                System.arraycopy(data,(64-row)<<4,data,row<<4,16);
                System.arraycopy(buffer,0,data,(64-row)<<4,16);
            }    
            
           // construct file name
            String fileName=((List)d).getString(i).substring(2);
            if (fileName.length()>7) fileName=fileName.substring(fileName.length()-7);
            
    		
            try {
            	
               String path=imagesPath + fileName + ".bmp";
            	
               try {
                   // A failed delete is ignored, so saving to a name that does not exist yet goes
                   // ahead.
                   File.delete(path);
               } catch (Exception e){}
               
                int fileHandle=file.open(path);
                if (fileHandle<0) throw new Exception("Cannot create file.");
                
                file.write(fileHandle,bmpHeader,0,62);
                if (file.write(fileHandle,data,0,1040)!=1040) throw new Exception("File write error.");
                
                file.close(fileHandle);
                
                display.setCurrent(previous);    
            } catch (Exception e) {
                state=0;
                // Any failure shows an alert, then returns to this list with state reset to the
                // main choice.
                display.setCurrent(new Alert("Error",e.getMessage()+"\n Make sure that '\\Images' directory exists",null,null),this);
            }
     
        } 
    }
        
    
	/**
	 * Reads the name count from bytes 2-3 of addresses.dat (1 to 500) and loads all of names.dat.
	 * It reads two-byte pointers from index.dat at offset 27 and multiplies each by 4 to find a
	 * 3-byte little-endian record offset in names.dat. Each record's names are then read from
	 * addresses.dat as two-byte little-endian characters starting at offset 38. Errors show an
	 * alert, and the handles are closed afterwards either way.
	 */
	void loadEntries(List list) {
        int adrHandle=-1,nameHandle=-1,indexHandle=-1;
	    try {
  	        adrHandle = file.open(addressBookPath+"addresses.dat");
	        nameHandle =file.open(addressBookPath+"names.dat");
   	        indexHandle=file.open(addressBookPath+"index.dat");
	        
	        if ((adrHandle|nameHandle|indexHandle)<0) throw new Exception("Cannot open addressbook");
	            
	        byte[] buffer=new byte[550];
	            
	        file.read(adrHandle,buffer,0,4);
	        // Count is little-endian: bytes 0xF4,0x01 give 500.
	        int totalNames=(buffer[3]<<8)+(buffer[2] & 255);
	        if (totalNames<1 || totalNames>500) throw new Exception("Addressbook error");
	        
	        entryOffsets = new int[totalNames]; 
	        
	        int indexSize=file.length(nameHandle);
	        byte[] index = new byte[indexSize];
	        if (file.read(nameHandle,index,0,indexSize)!=indexSize) throw new Exception("Addressbook error");
	        byte[] indexPointers=new byte[(totalNames)<<1]; 
		        		        
	        file.seek(indexHandle,27);	        
	        if (file.read(indexHandle,indexPointers,0,(totalNames)<<1)!=(totalNames)<<1) throw new Exception("Addressbook error");
	        char[] temp=new char[64];
	        
	        for (int i=0;i<(totalNames)<<1;i+=2) {
	            int indexLocation=(indexPointers[i] & 255)+(indexPointers[i+1]<<8);
	            indexLocation<<=2;
	            int addressLocation=(index[indexLocation] & 255)+((index[indexLocation+1] & 255) <<8)+((index[indexLocation+2] & 255) <<16);
	            entryOffsets[i>>1]=addressLocation;
	            file.seek(adrHandle,addressLocation);
	            file.read(adrHandle,buffer,0,550);
                int offset=38;
                // The record's byte 0, halved, minus one gives the last name length in characters;
                // byte 2 does the same for the first name.
                int nameLength=(buffer[0]>>1)-1;
                for (int j=0;j<nameLength;j++) {
                    temp[j]=(char)((buffer[offset] & 255)+(buffer[offset+1]<<8));
                    offset+=2;
                }
                String lastName = new String(temp,0,nameLength);
                
                // Two bytes between the last name and the first name are skipped.
                offset+=2;
                nameLength=(buffer[2]>>1)-1;
                for (int j=0;j<nameLength;j++) {
                    temp[j]=(char)((buffer[offset] & 255)+(buffer[offset+1]<<8));
                    offset+=2;
                }
                String firstName = new String(temp,0,nameLength);
  
                list.append(firstName+" "+lastName,null);

	        }
	    } catch (Exception e) {
	        display.setCurrent(new Alert("Error",e.toString(),null,null),this);
	    }
	    try {
	        file.close(adrHandle);
	        file.close(nameHandle);
	        file.close(indexHandle);
	    } catch (Exception e) {
	    }
	}

	/**
	 * Skips 38 bytes plus the five length bytes at even offsets 0 to 18 to reach the number
	 * fields, whose byte lengths sit at offsets 20, 22, 24 and 26. An error leaves the previous
	 * details unchanged.
	 */
	void loadEntryDetails(int entryOffset) {
	    int adrHandle=-1;
	    
	    try {
  	        adrHandle = file.open(addressBookPath+"addresses.dat");
	        file.seek(adrHandle,entryOffset);
            byte[] buffer=new byte[550];

            file.read(adrHandle,buffer,0,550);
            int offset=38;
            for (int i=0;i<20;i+=2) offset+=buffer[i];
            
            detailOne=decodeDigits(buffer,offset,buffer[20]);
            offset+=buffer[20];
            detailTwo=decodeDigits(buffer,offset,buffer[22]);
            offset+=buffer[22];
            detailThree=decodeDigits(buffer,offset,buffer[24]);
            offset+=buffer[24];
            detailFour=decodeDigits(buffer,offset,buffer[26]);
             
            file.close(adrHandle);
	    } catch (Exception e) {}
	}

	/**
	 * Each byte holds two digits, low nibble first; nibble 15 is filler and skipped, so 0x21 gives
	 * "12" and 0xF5 gives "5".
	 */
	String decodeDigits(byte[] buffer,int offset,int length) {
	    if (length<2) return null;
	    
	    // phone numbers are encoded as 2 digits per byte
	    StringBuffer returnString=new StringBuffer();
	    for (int i=offset;i<offset+length;i++) {
	        int d=buffer[i] & 15;
	        if (d!=15) returnString.append((char)(d+'0'));
	        d=(buffer[i] & 240)>>4;
	        if (d!=15) returnString.append((char)(d+'0'));
	    }
	    
	    return returnString.toString();
	}
	    
}
