import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Main extends MIDlet implements Runnable{

    public static Main instance;
    public static Display display;
    public static boolean stopped;
    public static Desktop canvas = new Desktop();

    /**
     * Holds earlier values of currentPage; openPage pushes and goBack pops, so the top entry is
     * the page to return to.
     */
    public static Stack pageHistory = new Stack();

    public static Thread mainThread;
    public static String errorPageUrl = "package://xml/error.xml";
    /**
     * Extra parameters added after every http URL; stored as record 1 of the record store, and
     * given a "&tid=" session entry when saved.
     */
    public static String queryString = null;
    public static String sessionId = null;

    public static RichState pageContext = new RichState();
    public static ScriptEngine scriptEngine = new ScriptEngine();

    public static String paramSeparator = "&";
    public static String valueSeparator = "=";

    public static String currentPage;
    /**
     * Last URL passed to FormLoader; postPendingPage reloads it unchanged.
     */
    public static String pendingPage;
    /**
     * pendingName and pendingData hold a named stream taken from an OpenDialog by buildParams;
     * they go with the next loadForm call and are then set back to null.
     */
    public static String pendingName;
    public static DataInputStream pendingData;

    /**
     * Eight animation frames; the array becomes null if any one fails to load, which makes
     * showLoading fail and leaves the indicator unset.
     */
    public static Image[] loadingIcons = new Image[8];
    public static Form loadingIndicator;

    public static RecordBuffer buffer;


    public static final void collectGarbage(){
        System.gc();
    }


    public Main() {
        instance = this;
        display = Display.getDisplay(this);
        try{
            for (int i=0; i< loadingIcons.length; ++i){
                loadingIcons[i] = Image.createImage("/resource/" + "medium/" + "oglo"+"/c"+ (i)+".png")  ;
            }
        }catch(Exception e){
            loadingIcons = null;
        }
    }

    public void startApp() {
        // The null check keeps a single event thread even if startApp is called again.
        if (mainThread == null){
            try{
                mainThread = new Thread(this);
                mainThread.start();
            }catch(Exception e){}
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private final void processPendingEvents(){
        // Drains every queued event before the loop sleeps again.
        for (ItemSlot e= canvas.nextEvent(); e != null; e= canvas.nextEvent()){
            dispatchEvent(e);
        }
    }

    public void runEventLoop(){
        stopped = false;
        do{
            processPendingEvents();
            try{
                // Polls every 50 ms, so queued events wait at most about one interval.
                Thread.sleep(50);
            }catch(java.lang.Exception ex){
                FormLoader.errorLog = "mainLoop:" + ex.getMessage();
            }catch(VirtualMachineError v){
                FormLoader.errorLog = "MainLoop:VM:" + v.getMessage();
                collectGarbage();
                stopped = true;
            }
        }while(!stopped);
    }

    /**
     * The item's screen sees every event first; only if the item carries TextFields does the code
     * then pick which URL field to open. Codes 12, 13 and 21 and any others not listed open
     * nothing.
     */
    private final void dispatchEvent(ItemSlot event){
        try{
            if (event.item == null){
                return;
            }
            if (event.item.screen != null){
                event.item.screen.onMessage(event);
            }
            if (event.item.data == null){
                return;
            }
            // each event code opens the page bound to its own text field
            switch (event.code){
                case 1:
                    openPage(((TextFields)event.item.data).on1);
                    break;
                case 2:
                    openPage(((TextFields)event.item.data).on2);
                    break;
                case 3:
                    openPage(((TextFields)event.item.data).on3);
                    break;
                case 4:
                    openPage(((TextFields)event.item.data).on4);
                    break;
                case 5:
                    openPage(((TextFields)event.item.data).on5);
                    break;
                case 6:
                    openPage(((TextFields)event.item.data).on6);
                    break;
                case 7:
                    openPage(((TextFields)event.item.data).on7);
                    break;
                case 8:
                    openPage(((TextFields)event.item.data).on8);
                    break;
                case 9:
                    openPage(((TextFields)event.item.data).on9);
                    break;
                case 10:
                    openPage(((TextFields)event.item.data).on10);
                    break;
                case 11:
                    openPage(((TextFields)event.item.data).on11);
                    break;
                case 14:
                    openPage(((TextFields)event.item.data).on14);
                    break;
                case 15:
                    openPage(((TextFields)event.item.data).on15);
                    break;
                case 16:
                    openPage(((TextFields)event.item.data).on16);
                    break;
                case 17:
                    openPage(((TextFields)event.item.data).on17);
                    break;
                case 18:
                    openPage(((TextFields)event.item.data).on18);
                    break;
                case 19:
                    openPage(((TextFields)event.item.data).on19);
                    break;
                case 20:
                    openPage(((TextFields)event.item.data).on20);
                    break;
                case 22:
                    // Code 22 comes from postPendingPage and reloads the URL as given, with no
                    // history entry and no added parameters.
                    openPendingUrl(((TextFields)event.item.data).on20);
                    break;
            }
        }catch(java.lang.Exception ex){
            // Any exception, including a cast failure when data is not TextFields, is recorded in
            // errorLog so the event loop keeps running.
            FormLoader.errorLog = "ProcessEvent:"+ event.code + " " + ex.getMessage();
        }
    }

    /**
     * Walks the widget tree and returns "&name=value" pieces for named text edits (URL-encoded
     * text), combo boxes (selected index) and check boxes (true or false). A radio group gives its
     * selected index and its children are not visited.
     */
    private static final String buildParams(Widget w){
        String result = "";
        if (w == null){
            return result;
        }
        if (!w.isContainer()){
            if (w.name != null){
                if (w.getTypeName().equals(TextEditItem.typeName())){
                    return paramSeparator + w.name + valueSeparator + SmsTextUtil.urlEncode(((TextEditItem)w).text);
                }else if (w.getTypeName().equals(ComboBox.defaultTypeName())){
                    return paramSeparator + w.name + valueSeparator + ((ComboBox)w).selectedIndex;
                }else if (w.getTypeName().equals(CheckBox.defaultTypeName())){
                    return paramSeparator + w.name + valueSeparator + ((CheckBox)w).checked;
                }
            }
        }else{
            if (w.getTypeName().equals(OpenDialog.staticTypeName())){
                if (w.name != null){
                    if (((OpenDialog)w).inputStream != null){
                        // The stream is removed from the dialog after being taken, so one upload
                        // goes with only one page load.
                        pendingName  = w.name;
                        pendingData = ((OpenDialog)w).inputStream;
                        ((OpenDialog)w).inputStream = null;
                    }
                }
                return "";
            }else if (w.getTypeName().equals(RadioGroup.staticTypeName())){
                if (w.name == null){
                    return result;
                }
                return paramSeparator + w.name + valueSeparator + ((RadioGroup)w).selectedIndex;
            }
            // Other containers join their children's pieces in child order.
            for (int i=0; i<((ContainerComponent)w).childCount(); ++i){
                result += buildParams(((ContainerComponent)w).getChild(i));
            }
        }
        return result;
    }

    /**
     * Adds the stored query string, the screen size, total memory and fixed flags, then each
     * form's values and the name of its focused item. A 240x320 canvas gives "&res=240_320".
     */
    private static final String buildUrl(String url, RichState pageContext){
        String result = url;
        result += (queryString != null ? queryString : "");
        result += "&res="+canvas.getWidth() + "_"+canvas.getHeight();
        result += "&totalmem="+Runtime.getRuntime().totalMemory();
        result += "&loc_img=1";
        result += "&ver=0.2";
        result += "&brandId=1";
        if (pageContext == null){
            return result;
        }
        if (pageContext.elements == null){
            return result;
        }
        try{
            for (Enumeration e= pageContext.elements.elements(); e.hasMoreElements();){
                Form form= (Form)e.nextElement();
                result+= buildParams(form);
                if ((form != null) && (form.focusedItem != null)){
                    if (form.focusedItem.name != null){
                        if (form.focusedItem.name.length() > 0){
                            result+= "&selected=" + form.focusedItem.name;
                        }
                    }
                }
            }
        }catch(java.lang.Exception ex){}
        return result;
    }

    /**
     * Saving may also add the session "tid" entry to the new query string.
     */
    public static final void setQueryString(String query){
        queryString = query;
        saveQueryString();
    }

    /**
     * Returns false without running anything when there is no code or no page context; otherwise
     * returns the engine's result.
     */
    public static final boolean runScript(char[] code){
        if (code == null){
            return false;
        }
        if (pageContext == null){
            return false;
        }
        return scriptEngine.execute(code, pageContext.elements);
    }

    public static final boolean runScript(String code){
        return runScript(code.toCharArray());
    }

    public static final void clearHistory(){
        pageHistory.removeAllElements();
    }

    /**
     * Queues a code-22 event rather than loading here, so the reload runs on the event thread;
     * older events are cleared first. Returns false when an event was queued and true when there
     * was nothing to reload.
     */
    public static final boolean postPendingPage(){
        if (pendingPage == null){
            return true;
        }
        if (pageContext == null){
            return true;
        }
        Link link = new Link();
        link.data = new TextFields();
        ((TextFields)link.data).on20 = pendingPage;
        canvas.clearEvents();
        canvas.postEvent(link, 22, 0,0);
        return false;
    }

    /**
     * Used by code 22: unlike openPage it neither records history nor adds parameters to the URL.
     */
    private static final boolean openPendingUrl(String url){
        if (url == null){
            return true;
        }
        if (pageContext == null){
            return true;
        }
        pendingPage = url;
        if (pendingPage.startsWith("script://")){
            String s = pendingPage.substring("script://".length(), pendingPage.length());
            runScript(s);
            return false;
        }
        Desktop.clearScreens();
        showLoading();
        pageContext.reset();
        // When loadForm returns true the context is reset again, so the error page does not mix
        // with a partly loaded page.
        if (FormLoader.loadForm(pendingPage, pendingName, pendingData, pageContext)){
            pageContext.reset();
            FormLoader.loadForm(errorPageUrl, pendingName, pendingData, pageContext);
            hideLoading();
            pendingName = null;
            pendingData = null;
            return true;
        }
        hideLoading();
        pendingName = null;
        pendingData = null;
        return false;
    }

    /**
     * Queues a code-20 event, which dispatchEvent sends to openPage, so loading happens on the
     * event thread whichever thread calls this.
     */
    public static final boolean postPage(String at){
        if (at == null){
            return true;
        }
        if (pageContext == null){
            return true;
        }
        Link link = new Link();
        link.data = new TextFields();
        ((TextFields)link.data).on20 = at;
        canvas.clearEvents();
        canvas.postEvent(link, 20, 0,0);
        return true;
    }

    private static final boolean openPage(String page){
        if (page == null){
            return true;
        }
        if (pageContext == null){
            return true;
        }
        if (page.startsWith("script://")){
            String s = page.substring("script://".length(), page.length());
            runScript(s);
            return false;
        }
        Desktop.clearScreens();
        showLoading();
        // History gets the previous page only while the context reports a loaded page.
        if (pageContext.loaded){
            pageHistory.push(currentPage);
        }
        // currentPage keeps the plain URL, so going back rebuilds parameters from the forms then
        // on screen rather than reusing old ones.
        currentPage = page;
        if (currentPage.startsWith("http://")){
            page = buildUrl(currentPage, pageContext);
        }
        pendingPage = page;
        // The reset comes after buildUrl, because buildUrl reads the values still held in the
        // current forms.
        pageContext.reset();
        System.out.println("OpenPage:"+pendingPage);
        if (FormLoader.loadForm(pendingPage, pendingName, pendingData, pageContext))
        {
            pageContext.reset();
            FormLoader.loadForm(errorPageUrl, pendingName, pendingData, pageContext);
            hideLoading();
            pendingName = null;
            pendingData = null;
            return true;
        }
        hideLoading();
        pendingName = null;
        pendingData = null;
        return false;
    }

    /**
     * Pops the previous page and queues it through postPage, so it loads through openPage on the
     * event thread.
     */
    public static final void goBack(){
        if (pageHistory.size() < 1){
            return;
        }
        String page = null;
        try{
            page = (String)pageHistory.pop();
        }catch(java.lang.Exception e){
        }
        pageContext.reset();
        postPage(page);
    }

    /**
     * The indicator is built once and sized from the first icon with 8 px extra width and 4 px
     * extra height; frames list image indices in reverse, 7 down to 0 for eight icons.
     */
    public static final void showLoading(){
        try{
            if (loadingIndicator == null){
                loadingIndicator = new Form();
                loadingIndicator.alignMode = 0;
                loadingIndicator.layoutMode = 0;
                loadingIndicator.height = loadingIcons[0].getHeight() + 4;
                loadingIndicator.width = loadingIcons[0].getWidth() + 8;
                loadingIndicator.backColor = 0xFF00FF;

                Animation animation = new Animation();
                for (int i =0; i<loadingIcons.length; ++i){
                    animation.addImage(loadingIcons[i]);
                    animation.addFrame(loadingIcons.length - i-1);
                }
                animation.backColor = 0xFF00FF;
                animation.looping = true;
                animation.frameDelay = 7;

                loadingIndicator.addChild(animation);
            }
            // Shifting right by one halves the free space, so it is centred: a 240 px canvas and
            // 40 px indicator give x = 100.
            loadingIndicator.x = (Desktop.getCanvasWidth() - loadingIndicator.width)>>1;
            loadingIndicator.y =(Desktop.getCanvasHeight() - loadingIndicator.height)>>1;
            loadingIndicator.reset();
            loadingIndicator.showModal();
        }catch(java.lang.Exception e){
            // Leaves the indicator null, so hideLoading then does nothing.
            loadingIndicator = null;
        }

    }

    public static final void hideLoading(){
        if (loadingIndicator == null){
            return;
        }
        loadingIndicator.hide();
    }

    // the first record holds one length byte followed by the query string bytes
    public static final boolean loadQueryString(){
        RecordStore rs = null;
        int size;
        queryString = null;
        try{
            // The store is opened without creating it, so on first run this throws and the method
            // returns false with queryString null.
            rs = RecordStore.openRecordStore("oglodbase", false);
            size = rs.getNumRecords();
            if (size > 0){
                byte[] b = rs.getRecord(1);
                // Skips the length byte and reads every byte after it.
                queryString= new String(b, 1, b.length - 1);
            }
        }catch(java.lang.Exception e){
            queryString = null;
            return false;
        }finally{
            
            try{
                if (rs != null)
                    rs.closeRecordStore();
                rs = null;
            }catch (java.lang.Exception e)
            {
            }
            
        }
        return true;
    }

    /**
     * Makes sure the query string holds the session id before storing it: with no query string and
     * session "123" it becomes "&tid=123"; an existing tid entry is not added again.
     */
    private static final boolean saveQueryString(){
        RecordStore rs = null;
        if ((queryString == null) && (sessionId == null)){
            return false;
        }
        if (queryString == null){
            queryString = "&tid="+sessionId;
        }else if ((sessionId != null) && (getParam("tid") == null)){
            queryString +=  "&tid="+sessionId;
        }
        if (queryString.length() < 1){
            return false;
        }
        try{
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (queryString != null){
                // write(int) keeps only the low 8 bits of the length; loadQueryString skips this
                // byte and does not use it.
                os.write(queryString.length());
                byte[] a = queryString.getBytes();
                os.write(a, 0,a.length);
            }
            byte[] blob = os.toByteArray();
            rs = RecordStore.openRecordStore("oglodbase", true);
            if ((blob != null) && (blob.length > 0)){
                // Record 1 is overwritten when present; otherwise the first record is added.
                if (rs.getNumRecords() > 0){
                    rs.setRecord(1,blob, 0,blob.length);
                }else{
                    rs.addRecord(blob, 0,blob.length);
                }
            }
            rs.closeRecordStore();
            os.close();
            return true;
        }catch(RecordStoreNotOpenException e){
        }catch(RecordStoreNotFoundException e){
        }catch(RecordStoreFullException e){
        }catch(RecordStoreException e){
        }catch(java.lang.Exception e){
        }
        // rs can still be null when opening failed; the exception from that is ignored.
        try{ rs.closeRecordStore(); }catch(java.lang.Exception e){ }
        return false;
        
    }

    public static void stopLoop(){
        stopped= true;
    }

    /**
     * Joins the current time in milliseconds and a random int's absolute value, cut to at most 20
     * characters.
     */
    private static String generateSessionId(){
        Random rnd = new Random(System.currentTimeMillis());
        String id = "" + System.currentTimeMillis();
        id += Math.abs(rnd.nextInt());
        if (id.length() > 20){
            return id.substring(0,20);
        }
        return id;
    }
    
    /**
     * Finds the first place the name occurs anywhere in the query string and reads up to the next
     * '&'. For "&tid=42&uid=7" and "tid", "tid=42" becomes "=42" and then "42"; an empty value
     * after '=' gives null.
     */
    private static String getParam(String name){
        if ((queryString == null) || (name == null)){
            return null;
        }
        int indx = queryString.indexOf(name);
        if (indx == -1){
            return null;
        }
        int end = queryString.indexOf('&', indx);
        if (end == -1){
            end = queryString.length();
        }
        String param = queryString.substring(indx, end);
        if (param == null){
            return null;
        }
        param = param.substring(name.length());
        if (param == null){
            return null;
        }
        if (param.startsWith("=") && (param.length() >= 2)) {
             return param.substring(1);
        }
        return null;
    }

    public static String getSessionId(){
        return sessionId;
    }

    /**
     * The order matters: the stored query string must be loaded before the session id is read from
     * it, and the canvas must be started before the first page is queued for the event loop.
     */
    public void run() {
        try{
            System.out.println("Developed by Ivan Petrov (Project leader) and Oleg Sidorov (programmer)");
            loadQueryString();
            sessionId = getParam("tid");
            if (sessionId == null){
                sessionId = generateSessionId();
                saveQueryString();
            }
            canvas.start(display);
            buffer = new RecordBuffer(256*1024);
            // A stored uid or password leads to the remote catalog page; otherwise the packaged
            // index page opens.
            if ((getParam("uid") != null) || (getParam("password") != null)){
                postPage("http://web2-stable.portal.example/jbox-web/trunk/web/jbox.php?service=catalog&action=first");
            }else{
                postPage("package://xml/index.xml");
            }                        
            runEventLoop();
            buffer.close();
            canvas.stop();
        }catch(java.lang.Exception e){
        }finally{
            // Runs on every path, so the MIDlet is destroyed even after an exception.
            exitApp();
        }
    }

}
