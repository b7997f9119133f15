/*
 * Browses a directory tree for .bmp and .png files and previews the selected one on a 101x80
 * canvas. scanDirectory fills entries with subfolders first and image files after them. paint
 * reads and decodes the selected file on every redraw, using the platform for PNG and its own
 * decoders for uncompressed 1-bit and 8-bit BMP. keyPressed moves the selection, enters or leaves
 * folders, toggles full screen and passes the decoded picture to ImageSetScreen. paint sets
 * selectable and keyPressed reads it, so the select key only acts on an entry that last drew as a
 * folder or a valid image.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.ByteArrays;
import util.FileListing;

public class ImageBrowser extends Canvas {
    /**
     * Shared by every instance: medium font for error text, small font for the entry list and the
     * folder label.
     */
    static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    File file;
    Display display;
    /**
     * Indexes 0 to folderCount-1 hold folder names without their trailing backslash, folderCount
     * to entryCount-1 hold image file names, and slots past entryCount stay null.
     */
    String[] entries;
    int entryCount;
    int selected=0;
    int folderCount=0;
    /**
     * In full screen the list and icons are hidden and the picture is centred in all 80 rows
     * instead of the top 48.
     */
    boolean fullScreen=false;
    
    /**
     * currentPath is used to open files and bitmapPath to list them; both get and lose a segment
     * together. rootPath is initialPath without its last backslash segment, e.g. "a:\\x\\y" gives
     * "a:\\x".
     */
    String currentPath,bitmapPath,rootPath;
    /**
     * Leaving a folder is only allowed while currentPath is longer than this many characters.
     */
    int rootDepth;
    Image picture=null;
    /**
     * Filled from the BMP header in paint and read by the decoders, so paint must set them before
     * calling a decoder.
     */
    int imageWidth=0,imageHeight=0,pixelOffset=0;
    
    static byte[] templateData="".getBytes();

    // icons
    Image openIcon=null;
    Image setIcon=null;
    Image fullIcon=null;
    Image folderIcon=null;

    /**
     * Reset at the start of every paint and set true only for a folder entry or a successfully
     * decoded image.
     */
    boolean selectable=false;

    // number key decoding    
    int keyGroup=-1;
    /**
     * keyGroup is the index of the last digit key pressed ('1' gives 0), and keyCycle steps
     * through that key's letters on repeated presses.
     */
    int keyCycle=0;
    String[] keyLetters={"0","abc","def","ghi","jkl","mno","pqrs","tuv","wxyz"};
       
    public ImageBrowser(Display display,String initialPath,int rootDepth) {
        this.display=display;
        file=new File();        

        currentPath=initialPath;
        rootPath=initialPath.substring(0,initialPath.lastIndexOf('\\'));

        bitmapPath="a:\\bitmap";
        this.rootDepth=rootDepth;

        // load icons
        try {
            // One failed load skips the remaining icons and leaves them null, so every drawImage
            // of an icon checks for null first.
            openIcon=Image.createImage("images\\open.png");
            setIcon=Image.createImage("images\\set.png");
            fullIcon=Image.createImage("images\\full.png");
            folderIcon=Image.createImage("images\\folder.png");
        } catch (Exception e) {}
        
        // open directory
        try {
            // A missing path or an empty listing falls back to rootPath with an empty bitmapPath.
            if (file.exists(currentPath)<0) throw new Exception();
            scanDirectory();
            if (entryCount==0) throw new Exception();
            
        } catch (Exception e) {
            currentPath=rootPath;
            bitmapPath="";
            scanDirectory();
        }
        display.setCurrent(this);
    }
  
    
    /**
     * Errors and folder names are drawn through the catch block: every early exit throws an
     * Exception whose message is centred on screen.
     */
    protected void paint(Graphics g) {
        selectable=false;
        // The fixed 101x80 area is cleared to white before anything is drawn.
        g.setClip(0,0,101,80);
        g.setColor(0xffffff);
        g.fillRect(0,0,101,80);
        try {
            g.setColor(0);
            // draw divider
            if (!fullScreen) {
              g.setStrokeStyle(Graphics.DOTTED);
              g.drawLine(0,50,101,50);
            }
            if (fullIcon!=null && !fullScreen) g.drawImage(fullIcon,0,52,Graphics.TOP | Graphics.LEFT);
            
            if (entryCount==0) throw new Exception("No pictures");
            
            String name=entries[selected];

            g.setFont(smallFont);

            if (!fullScreen) {
                // draw list of filenames
                g.setClip(6,51,89,29);
                g.setColor(0);
                // Three-row list: previous entry, selected entry in white on a black bar, next
                // entry; rows outside the list are skipped.
                if (selected>0)  drawEntry(g,entries[selected-1],((selected-1)>=folderCount),6,52);
                g.fillRect(6,61,89,10); // invert title
                g.setColor(0xffffff);
                drawEntry(g,name,(selected>=folderCount),6,62);
                g.fillRect(6,71,88,10);
                g.setColor(0);
                if (selected<(entryCount-1)) drawEntry(g,entries[selected+1],((selected+1)>=folderCount),6,72);
            }
            g.setClip(0,0,101,80);
                               
            // centered filename or directory display
            if (selected<folderCount) {
                selectable=true;
                g.drawString("(folder)",50,fullScreen ? 50 : 34,Graphics.TOP | Graphics.HCENTER);
                if (openIcon!=null && !fullScreen) g.drawImage(openIcon,98,52,Graphics.TOP | Graphics.LEFT);
                // Throwing the folder name reuses the catch block to draw it as centred text.
                throw new Exception(name);
            }
            
            // read in file
            int fileHandle,fileLength;
            fileHandle=file.open(currentPath+"\\"+entries[selected]);
            if (fileHandle<0) throw new Exception("Cannot open file");
            fileLength=file.length(fileHandle);
            // Only files of 64 to 16000 bytes are read, which bounds the array allocated below.
            if (fileLength<64 || fileLength>16000) {
                file.close(fileHandle);
                throw new Exception("Invalid file size");
            }
            
            byte[] data=new byte[fileLength];
            
            file.read(fileHandle,data,0,fileLength);
            file.close(fileHandle);
                    
            // process image
            if (name.toLowerCase().endsWith(".png")) {
                try {
                    picture=Image.createImage(data,0,fileLength);
                } catch (Exception e) {
                    throw new Exception("PNG file error");
                }
                
            } else {
                // check format            
                if (data[0]!='B' || data[1]!='M') { // not bmp
                    throw new Exception("Not a bmp file");
                }
                
                // Little-endian BMP header fields: width at offset 18, height at 22, pixel data
                // offset at 10, using only the low two bytes; bytes 0x80,0x00 give 128.
                imageWidth=(data[18] & 255)+((data[19] & 255)<<8);
                imageHeight=(data[22] & 255)+((data[23] & 255)<<8);
                pixelOffset=(data[10] & 255)+((data[11] & 255)<<8);
                
                if (imageWidth<8 || imageWidth>255 || imageHeight<8 || imageHeight>255) throw new Exception("Wrong image size");
                // The compression field at offsets 30 to 33 must be zero, meaning uncompressed
                // pixels.
                if ((data[30]|data[31]|data[32]|data[33])!=0) throw new Exception("Compressed image");
                
                // The bits-per-pixel field at offset 28 chooses the decoder.
                switch(data[28]) {
                case 1:          
                    picture=decode1bit(data);
                    break;
                case 4:    
                    picture=decode4bit(data);
                    break;
                case 8:
                    picture=decode8bit(data);
                    break;
                default:
                    throw new Exception("Wrong image type");
                }
            }
            
            selectable=true;
            if (setIcon!=null && !fullScreen) g.drawImage(setIcon,98,52,Graphics.TOP | Graphics.LEFT);
            // Picture is centred at halfy with the clip set to 2*halfy rows, so it never overdraws
            // the list area in normal mode.
            int halfy=fullScreen ? 40 : 24;
            g.setClip(0,0,101,halfy * 2);
            g.drawImage(picture,50,halfy,Graphics.VCENTER | Graphics.HCENTER);
         } catch (Exception e) {
            g.setClip(0,0,101,80);
            g.setColor(0);
            g.setFont(plainFont);
            g.drawString(e.getMessage(),50,fullScreen ? 35 : 20,Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    void drawEntry(Graphics g,String name,boolean isFile,int x,int y) {
        if (isFile) {
            g.drawString(name,x+2,y,g.LEFT|g.TOP);
        } else {
            if (folderIcon!=null)  g.drawImage(folderIcon,x,y-1,g.LEFT|g.TOP);
            g.drawString(name,x+12,y,g.LEFT|g.TOP);
        }
    }

    protected void keyRepeated(int kc) {
        keyPressed(kc);
    }

    protected void keyPressed(int kc) {
        switch (kc) {
        case -62:
        case -4:
            // Acts only if the last paint found a folder or decoded image, so picture is never
            // handed on after a decode error.
            if (selectable) { // enter directory
                if (selected<folderCount) {
                    currentPath=currentPath+"\\"+entries[selected];
                    bitmapPath=bitmapPath+"\\"+entries[selected];
                    scanDirectory();
                    repaint();
                    
                } else { // open list of possible settings
                    new ImageSetScreen(display,this,picture,rootPath);
                }
            }
             break;
        case -61:
            // Both paths drop their last backslash segment, so they stay in step with the appends
            // made on entering a folder.
            if (currentPath.length()>rootDepth) { // leave directory
                currentPath=currentPath.substring(0,currentPath.lastIndexOf('\\'));
                bitmapPath=bitmapPath.substring(0,bitmapPath.lastIndexOf('\\'));
                scanDirectory();
                repaint();
            }
            break;
        case -60:
            // next entry
            selected++;
            // Selection wraps around at both ends of the list.
            if (selected>=entryCount) selected=0;
            repaint();
            break;
        case -59:
            // previous entry
            selected--;
            if (selected<0) selected=entryCount-1;
            repaint();
            break;
        case -12:
            // exit viewer
            LogoViewer.exit();
            break;
        case -1:
            // toggle full screen
            fullScreen=!fullScreen;
            repaint();
            break;
        default:
        // Jumps to the first image file whose lowercase first character is at or after the chosen
        // letter, searching only from folderCount on; e.g. pressing '3' twice looks for 'd' then
        // 'e', and if none matches the last entry is chosen.
        if (kc>='1' && kc<='9') { // decode keypress
            if (keyGroup!=kc-'1') {
                keyGroup=kc-'1';
                keyCycle=0;
            }
            char c=keyLetters[keyGroup].charAt(keyCycle);
            keyCycle++;
            if (keyCycle>=keyLetters[keyGroup].length()) keyCycle=0;
            int index=folderCount;
            while(index<entryCount-1 && entries[index].toLowerCase().charAt(0)<c) index++;
            if (index!=selected) {
                selected=index;
                repaint();
            }
        }                
        }
    }

    /**
     * Lists bitmapPath, sorts the names, then rebuilds entries with folders first and images
     * after; it resets selected to 0, so every caller must repaint.
     */
    void scanDirectory() {
        
        entryCount=0;
        selected=0;
        folderCount=0;
        
        String[] entriesTemp=FileListing.list(bitmapPath);
        int count=entriesTemp.length;
        if (count==0) return;
        
        // to do - make an efficient sort here
        if (count>1) {
            
            char[] charTemp=new char[4];
            long[] longTemp=new long[count];
            for (int i=0;i<count;i++) {
                int size=entriesTemp[i].length();
                entriesTemp[i].toLowerCase().getChars(0,(size>4 ? 4 : size),charTemp,0);
                // Ordering keys pack the first four lowercase characters into one number, so names
                // that share those four characters keep no defined order among themselves.
                longTemp[i]=charTemp[0]<<24|charTemp[1]<<16|charTemp[2]<<8|charTemp[3];
            }
            
            // bubble sort        
            for (int i=0;i<count-1;i++) { // pass
                // Each pass bubbles the smallest remaining key down to position i, swapping the
                // names in step with their keys.
                for (int j=count-2;j>=i;j--) { // bubble entry down
                    long a=longTemp[j];
                    long b=longTemp[j+1];
                    if (a>b) {
                        longTemp[j]=b;
                        longTemp[j+1]=a;
                        String c=entriesTemp[j];
                        entriesTemp[j]=entriesTemp[j+1];
                        entriesTemp[j+1]=c;                        
                    }
                }
            }
        }
        
        // put files and folders in seperate groups
        entries=new String[count];
        // start with folders
        for (int i=0;i<count;i++) if (entriesTemp[i].endsWith("\\") && !entriesTemp[i].startsWith(".")) entries[entryCount++]=entriesTemp[i].substring(0,entriesTemp[i].length()-1);
        // Folders are names ending in a backslash that do not start with '.', and files are
        // matched by extension regardless of case; every other name is dropped.
        folderCount=entryCount;
        for (int i=0;i<count;i++) {
            String temp=entriesTemp[i].toLowerCase();
            if (temp.endsWith(".bmp") || temp.endsWith(".png")) entries[entryCount++]=entriesTemp[i];
        }
    }
    
// ===========================================================================
    Image decode1bit(byte[] data) throws Exception {
        // invert color table if necessary for clearer display
        int invert=((data[54]+data[55]+data[56])<(data[58]+data[59]+data[60])) ? 0 : 255;
        
        // Packed rows take (width+7)/8 bytes, padded in the file to a multiple of 4; width 100
        // gives 13 bytes per row and a file stride of 16.
        int bufferLineSize=(imageWidth+7)>>3;
        int lineSize=(bufferLineSize+3) & 0xfffc; // rounded to 4 bytes
        byte[] buffer=new byte[bufferLineSize*imageHeight];
        int addr,line;
        
        for (int y=0;y<imageHeight;y++) {
            addr=pixelOffset+y*lineSize;
            // BMP stores the bottom row first, so source row y is written to destination row
            // height-1-y.
            line=(imageHeight-y-1)*bufferLineSize;
            for (int x=0;x<bufferLineSize;x++) buffer[line++]=(byte)(data[addr++] ^ invert);
        }        
        
        // The temporary image is a whole number of bytes wide and is then drawn into an exact-size
        // image to cut off the padding columns.
        Image tempImg=Image.createImage(bufferLineSize<<3,imageHeight);
        new ExtendedImage(tempImg).setPixels(buffer,0,0,bufferLineSize<<3,imageHeight);
        
        Image img = Image.createImage(imageWidth,imageHeight);
        img.getGraphics().drawImage(tempImg,0,0,Graphics.TOP | Graphics.LEFT);
        return img;
    }
    
    Image decode4bit(byte[] data) throws Exception {
        throw new Exception("4bpp not supported");
    }
    
    
    Image decode8bit(byte[] data) throws Exception {
        System.gc();
        
        // 8-bit rows are one byte per pixel, padded to a multiple of 4.
        int lineSize=(imageWidth+3) & 0xfffc; // rounded to 4 bytes
        // Buffer size matches the pixel area: it starts at 3376 and holds 80 rows of 104 bytes,
        // 3376+8320=11696.
        byte[] buffer=new byte[11696]; 
        int srcy,dsty,rows,xdelta,xoffset,columns;

        ByteArrays.copy(templateData,0,buffer,0);
        ByteArrays.copy(templateData,24,data,0);

        System.arraycopy(data,0,buffer,3120,256);
        buffer[3375]=(byte)255;

        // Short images are centred vertically and tall ones lose rows equally from top and bottom;
        // height 60 starts 10 rows down, and height 100 skips 10 source rows.
        if (imageHeight<=80) {
            srcy=pixelOffset;
            dsty=3376+((80-imageHeight)>>1)*104;
            rows=imageHeight;
        } else {
            srcy=pixelOffset+((imageHeight-80)>>1)*lineSize;
            dsty=3376;
            rows=80;
        }
        // Same for width: 81 columns get a 10-byte left margin, and 121 columns skip 10 source
        // bytes on each row.
        if (imageWidth<=101) {
            xdelta=0;
            xoffset=(101-imageWidth)>>1;
            columns=imageWidth;
        } else {
            xdelta=(imageWidth-101)>>1;
            xoffset=0;
            columns=101;
        }
            
        // y direction flip version
        for (int destLoc=dsty+(rows-1)*104;destLoc>=dsty;destLoc-=104) {
            System.arraycopy(data,srcy+xdelta,buffer,destLoc+xoffset,columns);
            srcy+=lineSize;
        }
                
        ByteArrays.copy(templateData,122,buffer,0);

        // The buffer rows are 104 wide, so they are drawn into a 101x80 image to match the screen.
        Image tempImg=Image.createImage(104,80);
        new ExtendedImage(tempImg).setPixels(buffer,0,0,104,80);
        
        Image img = Image.createImage(101,80);
        img.getGraphics().drawImage(tempImg,0,0,Graphics.TOP | Graphics.LEFT);
        return img;
    }
    
}
