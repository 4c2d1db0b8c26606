/*
 * A MIDlet that lists the text files named in the bundled /files.txt, takes a search pattern, and
 * shows the lines of the chosen file that contain it or start with it. Choosing a file opens the
 * pattern TextBox and starts a LoadThread, which scans the file once to record each line's byte
 * length and the longest line. Confirming the pattern starts a SearchThread, which waits for that
 * scan, rereads the file line by line using those lengths, and fills a result list of at most 128
 * entries. From that list the user can open a line in detail, narrow the list to entries by the
 * same prefix before " - ", or continue a search that hit the limit. commandAction and the two
 * threads share the fields and the loadready, searchready, canceled and weiter flags, and the
 * option flags and file index are kept in the record store "Options".
 */
package jalrino;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All screens use this one instance as their CommandListener, so commandAction tells screens apart
 * by the Displayable and the command type.
 */
public class Jalrino extends MIDlet implements CommandListener {
  public  Display display;
  private List filelist,shortlist,optionlist;
  private TextBox textbox;
  private List resultlist;
  private Form displayform,searchform,searchstartform;
  private Gauge loadgauge,searchgauge,loadstartgauge,searchstartgauge;
  /**
   * gaugestep is the number of lines between gauge updates, lastline is the line a continued
   * search resumes from, displayindex is the entry shown in the detail form, and maxlength is the
   * longest line in bytes including its newline.
   */
  private int gaugestep,lastline,displayindex,fileindex,maxlength,linecount;
  private String searchgaugelabel;  
  private Image imageWait;
  private LoadThread loadthread;
  private SearchThread searchthread;
  /**
   * loadready and searchready start true so the first load and the first search do not wait;
   * gaugeset is true once readFile has sized the gauges for the current file.
   */
  private boolean loadready=true,searchready=true,weiter,shortdisplay,gaugeset,optionmain,canceled;
  private String[] fileName,fileDisplayName;
  private String artist; 
  /**
   * Holds one entry per line of the loaded file: that line's byte count including its terminating
   * newline, so the search can read exactly one line at a time and skip to any line.
   */
  private short[] bytelength; 
  /**
   * Indexes match the option list rows: 0 case sensitive, 1 match at line start only, 2 English
   * labels instead of German.
   */
  private boolean[] option={false,false,false};
  
  /**
   * Options are loaded first because the gauge labels and command labels depend on option[2], and
   * fileindex restores the last chosen file.
   */
  public Jalrino() {

    loadOptions();
    loadgauge = new Gauge("Scan", false, 100, 0);
    searchgauge = new Gauge(option[2]?"Search":"Suche", false, 100, 0);
    loadstartgauge = new Gauge("Scan", false, 100, 0);
    searchstartgauge = new Gauge(option[2]?"Search":"Suche", false, 100, 0);
    
    display = Display.getDisplay(this);
    searchform=new Form(null);
    searchform.setCommandListener(this);
    searchform.addCommand(new Command("Exit",Command.BACK,1));
    searchform.append(loadgauge);
    searchform.append(searchgauge);
    searchstartform=new Form(null);
    searchstartform.setCommandListener(this);
    searchstartform.addCommand(new Command("Exit",Command.BACK,1));
    searchstartform.append(loadstartgauge);
    searchstartform.append(searchstartgauge);
    // readList must run before the List is built because it fills fileDisplayName and sets
    // linecount from /files.txt.
    readList();
    filelist=new List("Jalrino",List.IMPLICIT,fileDisplayName,null);
    filelist.setCommandListener(this);
    if (fileindex>=fileName.length) fileindex=0;                // gespeicherte Datei nicht mehr in der Liste
    filelist.setSelectedIndex(fileindex,true);
    filelist.addCommand(new Command(option[2]?"Options":"Optionen",Command.HELP,1));

    filelist.addCommand(new Command("Exit",Command.BACK,2));
  
  } // Konstruktor

  /**
   * Resetting gaugeset makes the next search show searchstartform until readFile has configured
   * the gauges for a file.
   */
  protected void startApp() {
    gaugeset=false;
    display.setCurrent(filelist);
  } // startApp()

  /**
   * Options and the current file index are written on pause and on destroy, so a restart reselects
   * the same file.
   */
  protected void pauseApp() {
    saveOptions(); 
  } // pauseApp()

  protected void destroyApp(boolean unconditional) {
    saveOptions();
  } // destroyApp()

  /**
   * Several blocks below can run in one call. Each checks the source screen and the command type,
   * so the order matters: weiter is settled first and the later blocks read it.
   */
  public void commandAction(Command c, Displayable d) {
    
    weiter=false;                                            // weiter zurücksetzen, wird nur bei Auswahl von "..." gesetzt
    // The "..." entry exists only when a search stopped at 128 results. Picking it starts the
    // search gauge where the last search stopped.
    if (d.equals(resultlist) && resultlist.getString(resultlist.getSelectedIndex())=="...") {
      weiter=true;                                           // "..." gewählt: Suche fortsetzen
      searchgauge.setValue(lastline+1);
    }
    if (!weiter) searchgauge.setValue(0);
    
    // Loading starts as soon as a file is chosen, so the scan runs while the user is still typing
    // the pattern.
    if (d.equals(filelist) && c==List.SELECT_COMMAND) {      // Datei ausgewählt -> entsprechende Textbox einblenden
      fileindex=filelist.getSelectedIndex();
      searchform.setTitle(fileDisplayName[fileindex]);
      searchstartform.setTitle(fileDisplayName[fileindex]);
      String s=option[1]?(option[0]?"Startsuche groß/kl.":"Startsuche"):(option[0]?"Suche groß/klein":"Suche");
      String ss=option[1]?(option[0]?"Startsearch cases.":"Startsearch"):(option[0]?"Search casesens.":"Search");
      textbox=new TextBox(option[2]?ss:s,"",80,0);
      textbox.setCommandListener(this);
      textbox.addCommand(new Command("Ok",Command.OK,1));
      textbox.addCommand(new Command("Exit",Command.BACK,2));
      textbox.addCommand(new Command(option[2]?"Options":"Optionen",Command.HELP,3));
      display.setCurrent(textbox);

      loadthread=new LoadThread(this);
      loadthread.start();
    }  // datei gewählt -> Eingabe
    // optionmain records which screen opened the option list, so leaving it returns to the file
    // list or to the TextBox.
    if ((d.equals(filelist) && c.getCommandType()==Command.HELP) || (d.equals(textbox) && c.getCommandType()==Command.HELP)) { // Options angefordert
      optionmain=d.equals(filelist);
      optionlist=new List(option[2]?"Options":"Optionen",List.MULTIPLE); 
      optionlist.append(option[2]?"Case sensitive":"Groß-/Kleinschr.",null);
      optionlist.append(option[2]?"Start of line only":"Zeilenanfang vgl.",null);
      optionlist.append(option[2]?"English":"Englisch",null);
      optionlist.setSelectedFlags(option);
      optionlist.setCommandListener(this);
      optionlist.addCommand(new Command(option[2]?"Save":"Speichern",Command.HELP,1));
      optionlist.addCommand(new Command("Exit",Command.BACK,1));
      display.setCurrent(optionlist);
    } // Options
    
    // Any command on the option list, Save or Exit, copies the checked rows into option and saves
    // them. The TextBox title is then rebuilt to show the new case and start-of-line modes.
    if (d.equals(optionlist)) { // Options oder Speichern gewählt
      optionlist.getSelectedFlags(option);
      saveOptions();
      if (optionmain) {
        display.setCurrent(filelist);
      } else {
        String s=option[1]?(option[0]?"Startsuche groß/kl.":"Startsuche"):(option[0]?"Suche groß/klein":"Suche");
        String ss=option[1]?(option[0]?"Startsearch cases.":"Startsearch"):(option[0]?"Search casesens.":"Search");
        textbox.setTitle(option[2]?ss:s);
        textbox.setString(textbox.getString());
        display.setCurrent(textbox);
      }
    }
    // Skipped when weiter is set, because selecting "..." continues the search instead of opening
    // a detail view.
    if ((d.equals(resultlist) || d.equals(shortlist)) && c==List.SELECT_COMMAND && !weiter) { // Ergebnis angezeigt
      shortdisplay=d.equals(shortlist);
      List list=shortdisplay?shortlist:resultlist;
      String zl=option[2]?"Line ":"Zeile "; 
      displayindex=list.getSelectedIndex();
      // This local weiter only says whether the list ends with the "..." entry, so cmax counts
      // real results only. Example: 128 entries with "..." last give "/127" in the title.
      boolean weiter=list.getString(list.size()-1)=="...";
      int cmax=list.size()-(weiter?1:0); 
      // Each "; " in the entry becomes a line break, so "a; b; c" is shown as three lines.
      displayform=new Form(zl+(displayindex+1)+"/"+(cmax));
      String s=list.getString(displayindex);
      // "; " im Text durch Zeilenumbruch ersetzen
      int m;
      while ((m=s.indexOf("; "))>=0) s=s.substring(0,m)+'\n'+(s.length()>(m+2)?s.substring(m+2):"");
      if (shortdisplay) {
        displayform.append(new StringItem(artist+'\n',s));
      } else {
        // In the full result list, text before the first " - " becomes the item label on its own
        // line. "Artist - Title" shows "Artist" above "Title". An entry without " - ", or one
        // starting with it, is shown whole.
        m=s.indexOf(" - "); 
        if (m>0) {
          displayform.append(new StringItem(s.substring(0,m)+'\n',null));
          if (s.length()>m+3) displayform.append(s.substring(m+3));
        } else {
          displayform.append(s);
        }
      }
      displayform.setCommandListener(this);
      displayform.addCommand(new Command("+",Command.ITEM,1));
      displayform.addCommand(new Command("-",Command.HELP,2));
      displayform.addCommand(new Command("Exit",Command.BACK,3));
      display.setCurrent(displayform);
    }
    // "+" (ITEM) and "-" (HELP) step through the same list the detail form came from, clamped to
    // 0..cmax-1. At either end nothing is redrawn.
    if (d.equals(displayform) && c.getCommandType()!=Command.BACK) { // Ergebnis im Detail anzeigen
      List list=shortdisplay?shortlist:resultlist;
      boolean repaint=false;
      boolean weiter=list.getString(list.size()-1)=="...";
      int cmax=list.size()-(weiter?1:0);
      if (c.getCommandType()==Command.HELP && displayindex>0) {
        displayindex--;
        repaint=true;
      }
      if (c.getCommandType()==Command.ITEM && displayindex<(cmax-1)) {
        displayindex++;
        repaint=true;
      }
      if (repaint) {
        String zl=option[2]?"Line ":"Zeile ";
        displayform=new Form(zl+(displayindex+1)+"/"+(cmax));
        displayform.setCommandListener(this);
        displayform.addCommand(new Command("+",Command.ITEM,1));
        displayform.addCommand(new Command("-",Command.HELP,2));
        displayform.addCommand(new Command("Exit",Command.BACK,3));
        String s=list.getString(displayindex);
        int m;
        while ((m=s.indexOf("; "))>=0) s=s.substring(0,m)+'\n'+(s.length()>(m+2)?s.substring(m+2):""); // "; " durch Zeilenumbruch ersetzen
        if (shortdisplay) {
          displayform.append(new StringItem(artist+'\n',s));
        } else {
          m=s.indexOf(" - "); 
          if (m>0) {
            displayform.append(new StringItem(s.substring(0,m)+'\n',null));
            if (s.length()>m+3) displayform.append(s.substring(m+3));
          } else {
            displayform.append(s);
          }
        }
        display.setCurrent(displayform);
      }
    }

    // A search starts from OK in the TextBox, or from HELP or selecting "..." on the result list
    // when weiter is set.
    if ((d.equals(textbox) && c.getCommandType()==Command.OK) || (d.equals(resultlist) && c.getCommandType()==Command.HELP & weiter) || (d.equals(resultlist) && c==List.SELECT_COMMAND & weiter)) {
      try {
        // This blocks the command handler in 100 ms steps until the previous SearchThread sets
        // searchready, so two searches never share resultlist and lastline.
        while (!searchready) { // warte bis vorherige Suche beendet
          Thread.sleep(100);
        }
      } catch (Exception e) {
      }
      // Suche beauftragen
      String s=option[1]?(option[2]?"Startsearch ":"Startsuche "):(option[2]?"Search ":"Suche ");
      // The label shows the pattern as it will be matched: lowercased unless case-sensitive, and
      // quoted only when it is not empty.
      String t=option[0]?textbox.getString():lowercase(textbox.getString()); // bei Option Groß-/Kleinschreibung	nicht egal lowercase
      String ss=(t.length()>0?"'":"")+t+(t.length()>0?"'":""); 
      searchgaugelabel=s+ss;
      searchgauge.setLabel(searchgaugelabel);
      searchstartgauge.setLabel(searchgaugelabel);  
      // searchform is used only once readFile has set the gauges' maximums for the file. Before
      // that, searchstartform is shown, and readFile switches to searchform itself.
      display.setCurrent(gaugeset?searchform:searchstartform);
      canceled=false;
      searchready=false;
      searchthread=new SearchThread(this);
      searchthread.start();
    } // Such-Thread starten

    // HELP on the result list, outside a continuation, lists only entries with the same text
    // before " - " as the selected one. Nothing happens if the selected entry has no " - ".
    if (d.equals(resultlist) && c.getCommandType()==Command.HELP && !weiter) { // Artist in Short-Auswahlliste anzeigen
      shortlist=new List("",List.IMPLICIT);
      String ss;
      int alllen=resultlist.size();
      String s=resultlist.getString(resultlist.getSelectedIndex());
      int i=0; int j=0;
      int m=s.indexOf(" - "); 
      if (m>=0) {
        artist=s.substring(0,m);
        s=artist+" - ";
        for (int k=0;k<alllen;k++) {
          // An entry matches when its first m+3 characters equal "artist - ". Shorter entries are
          // skipped before substring could fail.
          if (resultlist.getString(k).length()>=m+3 && (ss=resultlist.getString(k)).substring(0,m+3).equals(s)) {
            // The entry keeps the text from the space after the dash, so "X - Y" becomes " Y". i
            // tracks the position of the originally selected entry in the short list.
            shortlist.append(ss.substring(m+2),null);
            if (k==resultlist.getSelectedIndex()) i=j;
            j++;
          }
        }
        shortlist.setTitle(artist+" ("+j+")");
        shortlist.setCommandListener(this);
        shortlist.setSelectedIndex(i,true);
        shortlist.addCommand(new Command(" ",Command.HELP,1));
        shortlist.addCommand(new Command("Exit",Command.BACK,2));   
        display.setCurrent(shortlist);
      }
    } // Short-Auswahl

    if (d.equals(shortlist) && c.getCommandType()==Command.HELP) { // Taste aus Short-Auswahl
      display.setCurrent(resultlist);
    }
    // BACK means something different on each screen. On the search forms it sets canceled, so a
    // running SearchThread finishes without showing its results.
    if (c.getCommandType()==Command.BACK) {                           // exit - gedrückt  
      if (d.equals(filelist)) {                                           // von filelist beendet
        destroyApp(false);
        notifyDestroyed();
      }
      if (d.equals(resultlist) || d.equals(shortlist)) {                  // von resultlist oder shortlist in textbox zurückspringen  
        textbox.setString(textbox.getString());
        display.setCurrent(textbox);
      }
      if (d.equals(searchform) || d.equals(searchstartform)) {            // Suche abgebrochen          
        textbox.setString(textbox.getString());
        canceled=true;
        display.setCurrent(textbox);
      }
      // Reselecting displayindex leaves the list on the entry last shown in the detail form, not
      // on the one first opened.
      if (d.equals(displayform)) {                                        // Zurück von displayform                    
        (shortdisplay?shortlist:resultlist).setSelectedIndex(displayindex,true);
        display.setCurrent(shortdisplay?shortlist:resultlist);
      }
      if (d.equals(textbox)) {                                            // Zurück von textbox                     
        gaugeset=false;
        display.setCurrent(filelist);
      }
    }
    
  } // commandAction()
  
  /**
   * The store is deleted before it is rewritten, so the four bytes are always the single record
   * with ID 1 that loadOptions reads. Storage errors are ignored and the settings are simply not
   * kept.
   */
  private void saveOptions() {
    RecordStore optionstore=null;
    byte[] buffer=new byte[4];
    try {RecordStore.deleteRecordStore("Options");} catch (Exception e) {}
    try {
      optionstore = RecordStore.openRecordStore("Options",true);
      // fileindex is stored in one byte and read back unsigned, so indexes up to 255 survive.
      buffer[0]=(byte)fileindex;
      buffer[1]=(byte)(option[0]?1:0);
      buffer[2]=(byte)(option[1]?1:0);
      buffer[3]=(byte)(option[2]?1:0);
      optionstore.addRecord(buffer,0,buffer.length);
      optionstore.closeRecordStore();
    } catch (Exception e) {}
  } // saveOptions()

  private void loadOptions() {
    RecordStore optionstore=null;
    byte[] buffer=new byte[4];
    try {
      optionstore = RecordStore.openRecordStore("Options",false);
      buffer=optionstore.getRecord(1);
      // Any failure, such as no store on first start, leaves fileindex 0 and all options false.
      // The constructor resets an index past the end of the list.
      fileindex=buffer[0]&255;
      option[0]=!(buffer[1]==0);
      option[1]=!(buffer[2]==0);
      option[2]=!(buffer[3]==0);
      optionstore.closeRecordStore();
    } catch (Exception e) {
    }
  } // loadOptions()  

  /**
   * After toLowerCase, any Ä, Ö or Ü still in the string is replaced by its lowercase form, one
   * occurrence per loop pass.
   */
  private String lowercase(String s) { // Umlaute  berücksichtigen
    int m;
    s=s.toLowerCase();
    while ((m=s.indexOf("Ä"))>=0) s=s.substring(0,m)+"ä"+(s.length()>(m+1)?s.substring(m+1):"");
    while ((m=s.indexOf("Ö"))>=0) s=s.substring(0,m)+"ö"+(s.length()>(m+1)?s.substring(m+1):"");
    while ((m=s.indexOf("Ü"))>=0) s=s.substring(0,m)+"ü"+(s.length()>(m+1)?s.substring(m+1):"");
    return s;
  } // lowercase()
  
  /**
   * Returns the resource size in bytes and, as side effects, sets linecount to the number of LF
   * bytes and gaugestep so the gauges move about ten times. For example, 250 lines give gaugestep
   * 26. A missing resource or read error leaves the counts reached so far, possibly zero.
   */
  private int getFileSize(String path) {
    int i=0,j=8192,k;
    byte[] buffer=new byte[8192];
    linecount=0;
    InputStream is=getClass().getResourceAsStream(path);
    try {
      // Reads until the end of the stream, so a short read does not end counting early.
      while ((j=is.read(buffer))>0) {
        for (k=j-1;k>=0;k--)
          if (buffer[k]==10) linecount++;
        i=i+j;
      }
      is.close(); is=null;
    } catch (Exception e) {} // Lesefehler ignorieren
    
    gaugestep=linecount/10+1;
    return i;
  } // getFileSize()
  
  /**
   * Each line of /files.txt names one resource under /files/, and the display name drops the text
   * from the last '.', so "songs.txt" shows as "songs". Only LF-terminated lines are counted, so a
   * last line without a newline is not listed.
   */
  private void readList() {
    int x,y,i,j;
    byte[] buffer=new byte[getFileSize("/files.txt")];

    fileName=new String[linecount];
    fileDisplayName=new String[linecount];
    
    InputStream is=getClass().getResourceAsStream("/files.txt");
    try {
      new DataInputStream(is).readFully(buffer);
      is.close(); is=null;
    } catch (Exception e) {} // Lesefehler ignorieren
    x=0; y=0; i=0; 
    for (j=0;j<linecount;j++) {
      while (buffer[y]!=10) y++;
      // The name ends at y-1, one byte before the LF, so the byte just before each newline is left
      // out of the name.
      fileName[j]=new String(buffer,x,y-1-x);
      i=fileName[j].lastIndexOf('.');
      fileDisplayName[j]=(i>=0?fileName[j].substring(0,i):fileName[j]);
      y++; x=y; i=0; 
    }
  } // readList

  /**
   * Sizes the gauges for the chosen file and builds bytelength and maxlength from one pass over
   * its bytes. SearchThread relies on both arrays.
   */
  private void readFile(String fileName) {

    int size=getFileSize("/files/"+fileName); // Dateiende für gauge, linecount wurde in getFileSize gesetzt
    
    int i=gaugestep;
    // (size+512)>>10 rounds to the nearest kilobyte: 1535 bytes give 1 kb and 1536 bytes give 2
    // kb.
    loadgauge.setLabel("Scan "+((size+512)>>10)+" kb, "+linecount+(option[2]?" l.":" Z."));
    loadgauge.setMaxValue(linecount);
    // The scan gauge starts at 4 percent of the line count, so it shows some progress before the
    // first update.
    loadgauge.setValue(linecount/25);
    searchgauge.setLabel(searchgaugelabel);
    searchgauge.setMaxValue(linecount);
    searchgauge.setValue(0);
    gaugeset=true;

    if (display.getCurrent()==searchstartform) display.setCurrent(searchform);
    
    bytelength=new short[linecount];

    int j=8192,k,l=0,n=0,o=0;
    byte[] buffer=new byte[8192];
    InputStream is=getClass().getResourceAsStream("/files/"+fileName);

    try {
      maxlength=0;
      while ((j=is.read(buffer))>0) {
        for (k=0;k<j;k++)
          if (buffer[k]==10) {
            // n is the stream offset of the previous newline, so this is the count from the byte
            // after it through this newline. For "ab\ncd\n" the first entry is 2 and the second is
            // 3, since n starts at 0 rather than -1.
            bytelength[l]=(short)(k+o-n);
            if (bytelength[l]>maxlength) maxlength=bytelength[l];
            if (--gaugestep==0) {
              gaugestep=i;
              loadgauge.setValue(l+1);
            }
            n=k+o;
            l++;
          }
        o=o+j;
      }
      // Adds the newline to the first line's count that the n=0 start left out, so "ab\n" becomes
      // 3 and every entry includes its own newline.
      bytelength[0]++;
      is.close(); is=null;
    } catch (Exception e) {} // Lesefehler ignorieren

    loadgauge.setValue(linecount);
  }

  /**
   * Runs readFile for the current fileindex, allowing one load at a time through loadready.
   */
  class LoadThread extends Thread {
    private final Jalrino midlet;
    LoadThread(Jalrino midlet) {this.midlet=midlet;}
    public void run() {
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      // The wait and the claim happen under the MIDlet's lock, so two LoadThreads cannot both see
      // loadready true and read the same file at once.
      synchronized (midlet) { // warten und loadready setzen in einem Schritt
        try {
          while (!loadready) {
            Thread.sleep(100);
          }
        } catch (Exception e) {
        }
        loadready=false;
      }
      try {
        readFile(fileName[fileindex]);
      } catch (Exception e) {
        loadready=true;
      }
      loadready=true;
    } // run --> von Thread
  } // Lade Thread

  /**
   * Matches the pattern against each line of the loaded file and shows the result list or a "no
   * data" alert. It resumes after the previous batch when weiter is set.
   */
  class SearchThread extends Thread {
    private final Jalrino midlet;
    SearchThread(Jalrino midlet) {this.midlet=midlet;}

    public void run() {
      searchready=false;
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      try {
        // isAlive covers the gap after a LoadThread starts but before it clears loadready, so a
        // search never reads bytelength before the scan has filled it.
        while (!loadready || loadthread.isAlive()) {
          Thread.sleep(100);
        }
      } catch (Exception e) {
      }
      int i=0,j,k,l,n=0,x=gaugestep;
      int y,z;
      boolean caseSensitive=option[0];
      boolean startSearch=option[1];
      // One byte more than the longest line. Each line is read whole, with its newline, into the
      // start of this buffer.
      byte[] buffer=new byte[maxlength+1];
      resultlist=new List(fileDisplayName[fileindex],List.IMPLICIT);
      String s=option[0]?textbox.getString():lowercase(textbox.getString()); // bei Option Groß-/Kleinschreibung nicht egal lowercase
      byte[] pattern=s.getBytes();
      z=pattern.length;
      DataInputStream is=new DataInputStream(getClass().getResourceAsStream("/files/"+fileName[fileindex]));

      try {
        // When continuing, lastline is the line that gave the 128th hit, which was replaced by
        // "...". Skipping only the lines before it makes that line the first result of the next
        // batch.
        if (weiter) {
          l=lastline;
          for (y=lastline-1; y>=0; y--) i=i+bytelength[y]; // i = zu überspringende bytes
          is.skipBytes(i);
        } 
        else l=0;
        // An empty pattern lists every line in order, still in batches of at most 128.
        if (z==0) {
          for (j=l;j<linecount && n<128;j++) {
            is.readFully(buffer,0,bytelength[j]);
            resultlist.append(new String(buffer,0,bytelength[j]-1),null); // Zeilenende entfernen
            n++; lastline=j;
            if (--x==0) {x=gaugestep; searchgauge.setValue(j+1);}
          }        
        } else {
        for (j=l;j<linecount && n<128;j++) {
          is.readFully(buffer,0,bytelength[j]);
          k=0;
          // Start-of-line mode compares only the first z bytes. The unanchored modes below try
          // every start offset k and stop at the first hit, so each line is listed once.
          if (startSearch) {
            if (caseSensitive) {
              do {
                if (pattern[k]!=buffer[k]) break;
                else k++;
              } while (k!=z);
              if (k==z) {
                resultlist.append(new String(buffer,0,bytelength[j]-1),null); // Zeilenende entfernen
                n++;
              }
            }
            else {
              do {
                // The case-insensitive test also accepts a buffer byte that is 32 below the
                // pattern byte, which is the ASCII upper-to-lower offset, when it is an uppercase
                // letter A-Z or a byte of a UTF-8 character (Ä, Ö, Ü). The pattern itself was
                // lowercased beforehand.
                if (pattern[k]!=buffer[k] && (pattern[k]!=(buffer[k]+32) || buffer[k]>=0 && (buffer[k]<'A' || buffer[k]>'Z'))) break;
                else k++;
              } while (k!=z);
              if (k==z) {
                resultlist.append(new String(buffer,0,bytelength[j]-1),null); // Zeilenende entfernen
                n++;
              }            
            }
          } else {
            if (caseSensitive) {
              for (k=0;k<bytelength[j];k++) {
                l=0;
                do {
                  if (pattern[l]!=buffer[k+l]) break;
                  else l++;
                } while(l!=z);
                if (l==z) {
                  resultlist.append(new String(buffer,0,bytelength[j]-1),null); // Zeilenende entfernen
                  // Setting k to the line length ends the offset loop, so a line with several hits
                  // is added only once.
                  n++; k=bytelength[j]; 
                }
              }
            }
            else {
              for (k=0;k<bytelength[j];k++) {
                l=0;
                do {
                  if (pattern[l]!=buffer[k+l] && (pattern[l]!=(buffer[k+l]+32) || buffer[k+l]>=0 && (buffer[k+l]<'A' || buffer[k+l]>'Z'))) break;
                  else l++;
                } while(l!=z);
                if (l==z) {
                  resultlist.append(new String(buffer,0,bytelength[j]-1),null); // Zeilenende entfernen
                  n++; k=bytelength[j];
                }
              }            
            }              
          }
          // lastline advances with every line read, so after the loop it is the last line
          // examined, including the one that produced the 128th hit.
          lastline=j;
          if (--x==0) {x=gaugestep; searchgauge.setValue(j+1);}
        }
        }
        // Sets the gauge to where the loop stopped, so it ends at the last line examined rather
        // than the last multiple of gaugestep.
        searchgauge.setValue(j+1);
        is.close(); is=null;
      } catch (Exception e) {}

      // A search cancelled from the gauge form still runs to the end but shows nothing, because
      // the user has already been returned to the TextBox.
      if (!canceled) {
        if (n>0) {
          // Hitting 128 results drops the 128th and adds "..." in its place, so 127 real results
          // are shown and picking "..." continues from that dropped line.
          if (n==128) {
            resultlist.delete(127);
            resultlist.append("...",null);
            resultlist.setTitle(textbox.getString()+" (127+)");
          }
          else resultlist.setTitle(textbox.getString()+" ("+n+")");
          resultlist.setCommandListener(Jalrino.this);
          // The artist filter command is offered only when the first result contains " - ".
          if (resultlist.getString(0).indexOf(" - ")>=0) resultlist.addCommand(new Command(" ",Command.HELP,1));
          resultlist.addCommand(new Command("Exit",Command.BACK,2));
          display.setCurrent(resultlist);
        } else {
          Alert alert = new Alert(option[2]?"No data found.":"Keine Daten gefunden.");
          textbox.setString(textbox.getString());
          display.setCurrent(alert,textbox);
        } // kein Ergebnis
      } // nicht canceled
      // Set last so a queued search in commandAction waits until this one has finished building
      // and showing its list.
      searchready=true;
    } // run() -> von Thread
  } // Such Thread

} // Jalrino
