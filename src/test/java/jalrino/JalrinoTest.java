/*
 * Runs the Jalrino MIDlet inside MicroEmulator's headless host and drives it through commands,
 * checking each screen it shows. Each test starts a fresh host through restart. Input then goes
 * through press, choose and search, which hand a command to the current screen and wait for the
 * MIDlet's own threads and for the display queue before returning the screen now current. search
 * also clears the MIDlet's loadready flag while a search starts and sets it again afterwards, so
 * results only come once the progress screen is up. Only the options test keeps state between
 * starts, in record stores on disk.
 */
package jalrino;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives Jalrino in MicroEmulator's headless host, key by key, with the bundled files. */
public class JalrinoTest {
  /**
   * These are new instances handed straight to the host's commandAction rather than taken from any
   * screen; each carries the label and type that the test means to press.
   */
  private Command OK,BACK,HELP,PLUS; // made once the host is up
  private MIDlet midlet;

  @Before public void start() throws Exception {
    restart("jalrino.Jalrino");                                 // record stores in memory: no options yet
    OK=new Command("Ok",Command.OK,1); BACK=new Command("Exit",Command.BACK,1);
    HELP=new Command(" ",Command.HELP,1); PLUS=new Command("+",Command.ITEM,1);
  }

  @After public void exit() {
    // Ends the MIDlet so the next test's restart finds a new current MIDlet; tests that restart
    // mid-way call this first themselves.
    midlet.notifyDestroyed();
  }

  private void restart(String... args) throws Exception {
    // Headless.main runs on its own thread and the join bounds the wait to 20 seconds before the
    // current MIDlet is read from MIDletBridge.
    Thread host=new Thread(() -> Headless.main(args));
    host.start(); host.join(20000);
    midlet=MIDletBridge.getCurrentMIDlet();
    settle();
  }

  private DisplayAccess access() {return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();}
  private Displayable screen() {return Display.getDisplay(midlet).getCurrent();}

  /** Waits until the screens that the MIDlet has asked for are shown. */
  private Displayable settle() throws InterruptedException {
    CountDownLatch shown=new CountDownLatch(1);
    // callSerially runs only after the display events already queued, so the latch counting down
    // means the screens asked for so far have been handled; the assert fails the test after 20
    // seconds.
    Display.getDisplay(midlet).callSerially(shown::countDown);
    assertTrue(shown.await(20,TimeUnit.SECONDS));
    return screen();
  }

  /** A key on the screen shown; waits for the scan and search threads that it starts. */
  private Displayable press(Command c) throws InterruptedException {
    access().commandAction(c,screen());
    return idle();
  }

  private Displayable idle() throws InterruptedException {
    // Joins every live thread whose class lies in the jalrino package, up to 20 seconds each, so
    // scans and searches started by the key finish before the screen is read.
    for (Thread t:Thread.getAllStackTraces().keySet()) if (t.getClass().getName().startsWith("jalrino.")) t.join(20000);
    return settle();
  }

  private Displayable choose(int index) throws InterruptedException {
    ((List)screen()).setSelectedIndex(index,true);
    // Selecting an entry is simulated by marking it and then sending the list's select command.
    return press(List.SELECT_COMMAND);
  }

  private Displayable search(String text) throws Exception {return search(text,null);}

  /**
   * OK on the search box, and a key on the progress screen if given. As behind a running scan, the
   * search waits until the progress screen is shown: the host shows an alert at once but other
   * screens in turn, so a quick search could otherwise end with the progress screen over its alert.
   */
  private Displayable search(String text,Command onProgress) throws Exception {
    ((TextBox)screen()).setString(text);
    // getDeclaredField finds the field whatever its access, and setAccessible lets the test write
    // it.
    Field loadready=midlet.getClass().getDeclaredField("loadready");
    loadready.setAccessible(true);
    loadready.setBoolean(midlet,false);
    access().commandAction(OK,screen());
    // The key goes to the screen that settle returns, which by then is the progress screen.
    if (onProgress!=null) access().commandAction(onProgress,settle()); else settle();
    loadready.setBoolean(midlet,true);
    return idle();
  }

  private Displayable options(boolean caseSensitive,boolean startOnly,boolean english) throws InterruptedException {
    ((List)press(HELP)).setSelectedFlags(new boolean[]{caseSensitive,startOnly,english});
    return press(HELP);
  }

  private static String[] entries(List list) {
    // Copies each entry's text in list order, so whole lists can be compared with
    // assertArrayEquals.
    String[] s=new String[list.size()];
    for (int i=0;i<s.length;i++) s[i]=list.getString(i);
    return s;
  }

  private static String text(Form form,int index) {return ((StringItem)form.get(index)).getText();}

  @Test public void startShowsTheBundledFiles() {
    List files=(List)screen();
    assertEquals("Jalrino",files.getTitle());
    assertArrayEquals(new String[]{"Lieder","Nummern"},entries(files));
  }

  @Test public void optionsRetitleTheSearchBoxAndComeBackAtTheNextStart() throws Exception {
    midlet.notifyDestroyed();
    restart("--rms","file","jalrino.Jalrino");                  // record stores on disk under user.home
    List files=(List)screen();
    // Leaving the options returns to the very list that opened them, and likewise to the search
    // box below.
    assertSame(files,options(false,false,true));
    TextBox box=(TextBox)choose(1);
    assertEquals("Search",box.getTitle());
    box.setString("abc");
    assertSame(box,options(true,true,true));
    assertEquals("Startsearch cases.",box.getTitle());
    options(true,false,false);
    assertEquals("Suche groß/klein",box.getTitle());
    // Changing options retitles the box but keeps its text.
    assertEquals("abc",box.getString());
    press(BACK);
    access().commandAction(BACK,screen());                      // Exit on the file list saves and ends
    restart("--rms","file","jalrino.Jalrino");
    // The file chosen before Exit comes back selected from the saved options.
    assertEquals(1,((List)screen()).getSelectedIndex());
    assertEquals("Suche groß/klein",press(List.SELECT_COMMAND).getTitle());
    RecordStore store=RecordStore.openRecordStore("Options",false);   // a file index that the list no longer has
    store.setRecord(1,new byte[]{(byte)200,1,0,0},0,4);
    store.closeRecordStore();
    midlet.notifyDestroyed();
    restart("--rms","file","jalrino.Jalrino");
    // With a saved index out of range, the start shows the file list with its first entry
    // selected.
    assertEquals("Jalrino",screen().getTitle());
    assertEquals(0,((List)screen()).getSelectedIndex());
  }

  @Test public void searchFoldsCaseAndMatchesLineStartsAsSet() throws Exception {
    choose(0);
    List hits=(List)search("ärzte");
    assertEquals("ärzte (3)",hits.getTitle());
    assertEquals("Die Ärzte - Westerland; 1988; Album: Das ist nicht die ganze Wahrheit",hits.getString(2));
    press(BACK);
    assertTrue(search("ärzten") instanceof Alert);               // every byte of the text counts
    press(Alert.DISMISS_COMMAND);
    assertArrayEquals(new String[]{"Kraftwerk - Radioaktivität; 1975"},entries((List)search("RADIOAKTIVITÄT")));
    press(BACK);
    hits=(List)search("");
    // An empty text matches all 20 lines; the title is the search text followed by the hit count
    // in brackets.
    assertEquals(" (20)",hits.getTitle());
    assertEquals("Die Ärzte - Schrei nach Liebe; 1993; Album: Die Bestie in Menschengestalt",hits.getString(0));
    assertEquals("Fehlfarben - Ein Jahr (Es geht voran); 1980",hits.getString(19));
    TextBox box=(TextBox)press(BACK);
    options(true,false,false);
    // Case-sensitive now, so the lower-case text no longer matches the capitalised name and the
    // German not-found alert appears.
    Alert none=(Alert)search("ärzte");
    assertEquals("Keine Daten gefunden.",none.getTitle());
    // Dismissing the alert returns to the same box with the text kept.
    assertSame(box,press(Alert.DISMISS_COMMAND));
    assertEquals("ärzte",box.getString());
    assertEquals(3,((List)search("Ärzte")).size());
    press(BACK);
    options(false,true,false);
    // Start-only without case sensitivity: all five hits begin with "Die ".
    hits=(List)search("die");
    assertEquals(5,hits.size());
    for (String s:entries(hits)) assertTrue(s,s.startsWith("Die "));
    press(BACK);
    assertTrue(search("ärzte") instanceof Alert);
  }

  @Test public void moreThan127HitsContinueWithTheNextBatch() throws Exception {
    choose(1);
    List hits=(List)search("nr.");
    // A batch holds 127 hits plus a "..." entry; 150 matches give "(127+)" first, and choosing
    // "..." at index 127 shows the remaining 23.
    assertEquals("nr. (127+)",hits.getTitle());
    assertEquals(128,hits.size());
    assertEquals("...",hits.getString(127));
    String[] all=new String[150];
    System.arraycopy(entries(hits),0,all,0,127);
    hits=(List)choose(127);
    assertEquals("nr. (23)",hits.getTitle());
    System.arraycopy(entries(hits),0,all,127,23);
    // Joining both batches must give every numbered line once, in file order.
    for (int i=0;i<150;i++) assertEquals("Nr. "+(i+1)+" - Eintrag "+(i+1),all[i]);
  }

  @Test public void detailShowsHeadingAndStepsWithinTheHits() throws Exception {
    choose(0);
    List hits=(List)search("ärzte");
    Form detail=(Form)choose(0);
    // The title counts the current hit within all hits; the part before " - " becomes the label
    // and the rest shows with each "; " turned into a line break.
    assertEquals("Zeile 1/3",detail.getTitle());
    assertEquals("Die Ärzte\n",detail.get(0).getLabel());
    assertEquals("Schrei nach Liebe\n1993\nAlbum: Die Bestie in Menschengestalt",text(detail,1));
    // "-" on the first hit and "+" on the last leave the same form in place.
    assertSame(detail,press(new Command("-",Command.HELP,2)));
    press(PLUS);
    detail=(Form)press(PLUS);
    assertEquals("Zeile 3/3",detail.getTitle());
    assertEquals("Westerland\n1988\nAlbum: Das ist nicht die ganze Wahrheit",text(detail,1));
    assertSame(detail,press(PLUS));
    assertSame(hits,press(BACK));
    // Back on the hit list, the hit last shown is selected.
    assertEquals(2,hits.getSelectedIndex());
  }

  @Test public void artistListGathersOneArtistAndKeepsTheEntryShown() throws Exception {
    choose(0);
    List hits=(List)search("");
    hits.setSelectedIndex(6,true);                              // Herbert Grönemeyer - Bochum, his second
    List artist=(List)press(HELP);
    // HELP on a hit lists all lines of that artist, selected on the entry it came from.
    assertEquals("Herbert Grönemeyer (3)",artist.getTitle());
    assertArrayEquals(new String[]{" Männer; 1984; Album: 4630 Bochum"," Bochum; 1984"," Flugzeuge im Bauch; 1982"},entries(artist));
    assertEquals(1,artist.getSelectedIndex());
    Form detail=(Form)choose(1);
    assertEquals("Zeile 2/3",detail.getTitle());
    assertEquals("Herbert Grönemeyer\n",detail.get(0).getLabel());
    assertEquals(" Bochum\n1984",text(detail,0));
    press(PLUS);
    assertSame(artist,press(BACK));
    // Stepping in the artist list moves its selection, while the hit list keeps its own.
    assertEquals(2,artist.getSelectedIndex());
    assertEquals(6,hits.getSelectedIndex());
    assertSame(hits,press(HELP));
  }

  @Test public void cancelShowsNoResultAndExitGoesBack() throws Exception {
    TextBox box=(TextBox)choose(0);
    // Exit on the progress screen ends the search and returns to the box without a result.
    assertSame(box,search("ärzte",BACK));                      // Exit on the progress screen
    assertTrue(search("ärzte") instanceof List);
    assertSame(box,press(BACK));
    assertEquals("ärzte",box.getString());
    assertEquals("Jalrino",press(BACK).getTitle());
  }
}
