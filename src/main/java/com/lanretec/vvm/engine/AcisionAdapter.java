/*
 * Connects the VVM engine to a message store over HTTP, through the VVMAdapter callbacks. Each
 * protected operation sets state and sends one request through makeWebRequest, and the
 * HTTPConnector answers through httpOnResponse or httpOnError. Text replies are buffered in
 * tempReceived until a chunk of length -1 arrives. processResponse then dispatches on state to
 * parse the XML and call the matching adapterOn callback, issue the next request, or end the
 * session. Downloads skip the buffer and stream bytes into the caller's OutputStream,
 * base64-decoded when the reply says so. The inventory reply read at connect sets newVersion,
 * which picks one of two XML template sets for every later request; destination type 2 works on
 * greetings and other types work on inbox messages.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.StandardDateParser;
import com.lanretec.framework.utils.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

class AcisionAdapter extends VVMAdapter implements HTTPConnector.HTTPListener {

  // state machine
  private static final int EAS_NONE = 0;
  private static final int EAS_CONNECT = 1;
  private static final int EAS_FETCH_HEADERS = 2;
  private static final int EAS_DOWNLOAD_MESSAGE = 3;
  private static final int EAS_DOWNLOAD_PART = 4;
  private static final int EAS_DOWNLOAD_URL = 5;
  private static final int EAS_DELETE = 6;
  private static final int EAS_UPDATE = 7;
  private static final int EAS_UPLOAD = 8;
  private static final int EAS_PIN_CODE = 9;
  private static final int EAS_DOWNLOAD_URL_OLD = 10;
  private static final int EAS_GET_DELETED = 11;
  private static final int EAS_EXPUNGE = 12;
  /**
   * Records which request is in flight. httpOnResponse, httpOnError, reportHttpError and
   * processResponse all branch on it, so every operation sets it before calling makeWebRequest.
   */
  private int state;

  // strings
  private static final String STR_PART = "PART";
  private static final String STR_FILENAME = "FILENAME";
  private static final String STR_DELETED = "folder/Deleted";

  private static final String STR_ACTIVATE = "activate";
  private static final String STR_DELETE = "delete";
  private static final String STR_DEACTIVATE = "deactivate";
  private static final String STR_READ = "read";
  private static final String STR_UNREAD = "unread";
  private static final String STR_UPLOAD = "upload";
  
  private static final String STR_CALLID = "CALLID";                                 
  private static final String STR_AVAILABLE = "AVAILABLE";
  private static final String STR_TRUE = "TRUE";
  private static final String STR_INVENTORY = "inventory";
  private static final String STR_GREETING = "greeting";
  private static final String STR_DATE = "DATE";
  private static final String STR_NO = "NO";
  private static final String STR_UID = "UID";
  private static final String STR_URL = "URL";
  private static final String STR_SETTINGS = "settings";
  private static final String STR_CONTENT_TYPE = "Content-Type";
  private static final String STR_ENCODING = "Content-Transfer-Encoding";
  private static final String STR_TYPE = "TYPE";
  private static final String STR_CONTENT_VOICE = "VOICE";
  private static final String STR_CONTENT_VIDEO = "VIDEO";
  private static final String STR_CONTENT_FAX = "FAX";
  private static final String STR_BASE64 = "base64";
  private static final String STR_CT_XML = "text/xml";
  private static final String STR_FALSE = "FALSE";
  private static final String STR_NAME = "Name";
  private static final String STR_STATUS = "status";
  private static final String STR_STATUS_ACTIVE = "active";
  private static final String STR_STATUS_INACTIVE = "inactive";
  private static final String STR_ATTACHMENT = "attachment";
  private static final String STR_ATTACHMENTS = "attachments";
  private static final String STR_SPACEAVAILABLE = "SPACEAVAILABLE";
  private static final String STR_SPACEUSED = "SPACEUSED";
  private static final String STR_QUOTA = "QUOTA";

  // constants
  private static final String INBOX_UPDATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<REQUEST>\r\n<MSG>\r\n<UID>{0}</UID>\r\n<ACTION>{1}</ACTION>\r\n</MSG>\r\n</REQUEST>\r\n";
  private static final String INBOX_ATTACHMENT_PART = "inbox/{0}";
  /**
   * This is the second download step for inbox messages: {0} is the UID kept in curUID and {1} is
   * the PART value chosen by readBodyPart.
   */
  private static final String INBOX_ATTACHMENT_URL = "inbox/{0}/{1}?codec=amrnb";
  /**
   * readBodyPart only accepts an attachment whose FILENAME is one of these four values, compared
   * ignoring case.
   */
  private static final String ATTACHMENT_FILE = "message.wav";
  private static final String ATTACHMENT_TYPE_VOICE = "Voice-Message";
  private static final String ATTACHMENT_TYPE_FAX = "Fax-Message";
  private static final String ATTACHMENT_TYPE_VIDEO = "Video-Message";
  private static final String GREETING_UPDATE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<greetings>\r\n<greeting>\r\n<name>{0}</name>\r\n<action>{1}</action>\r\n</greeting>\r\n</greetings>\r\n";
  private static final String GREETING_ATTACHMENT = "greeting/{0}?codec=amrnb";
  /**
   * SIZE is the byte count that upload takes from data.available(), and the raw greeting bytes are
   * sent between this header and the matching footer.
   */
  private static final String GREETING_UPLOAD_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GREETINGS><GREETING><NAME>{0}</NAME><ACTION>{1}</ACTION><SIZE>{2}</SIZE><CODEC>amr</CODEC><DATA>";
  private static final String GREETING_UPLOAD_FOOTER = "</DATA></GREETING></GREETINGS>";
  private static final String PIN_CHANGE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<Pin Change>\r\n<New Pin>{0}</New Pin>\r\n</Pin Change>\r\n";

  // new versions
  private boolean newVersion = false;
  private static final String INBOX_UPDATE_NEW = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<messages_update>\r\n<msg>\r\n<uid>{0}</uid>\r\n<action>{1}</action>\r\n</msg>\r\n</messages_update>\r\n";
  /**
   * expunge builds one POST from this header, one INBOX_UPDATE_NEW_BATCH block per entry and the
   * footer.
   */
  private static final String INBOX_UPDATE_NEW_BATCH_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<messages_update>\r\n";
  private static final String INBOX_UPDATE_NEW_BATCH = "<msg>\r\n<uid>{0}</uid>\r\n<action>{1}</action>\r\n</msg>\r\n";
  private static final String INBOX_UPDATE_NEW_BATCH_FOOTER = "</messages_update>\r\n";
  private static final String GREETING_UPDATE_NEW = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<greeting_update>\r\n<greeting>\r\n<name>{0}</name>\r\n<action>{1}</action>\r\n</greeting>\r\n</greeting_update>\r\n";
  private static final String GREETING_UPLOAD_HEADER_NEW = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><greeting_update><greeting><name>{0}</name><action>{1}</action><size>{2}</size><codec>amrnb</codec><data>";
  private static final String GREETING_UPLOAD_FOOTER_NEW = "</data></greeting></greeting_update>";
  private static final String PIN_CHANGE_NEW = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<pinchange>\r\n<newpin>{0}</newpin>\r\n</pinchange>\r\n";

  // regular workspace
  private Base64Encoder   encoder;
  private HTTPConnector   httpEngine;
  /**
   * Holds the UID of the message being fetched, so readBodyPart can build the part URL after the
   * first reply.
   */
  private String          curUID;
  /**
   * Accumulates the text chunks of the current reply. It is created on the first chunk and set
   * back to null once processResponse has run.
   */
  private StringBuffer    tempReceived;
  /**
   * Holds the caller's stream for downloaded bytes; processResponse clears it before handing it
   * back through adapterOnDownload.
   */
  private OutputStream    upData;
  private boolean         useBase64;
  /**
   * Counts the bytes received for the current download; zero marks the first data chunk, which is
   * when the headers are checked.
   */
  private int             read;

  public AcisionAdapter () {
    state = EAS_NONE;
  }

  /**
   * Any incoming notification is answered with one inbox SMSAction, and the return value 1 matches
   * the single action appended.
   */
  public int onIncomingMessage(byte[] data, Vector actions) {
    SMSAction act = new SMSAction(0, 0, "inbox");
    actions.addElement(act);
    return 1;
  }

  /**
   * During a greeting download an error is passed on as a download with no stream, so the session
   * goes on. Otherwise, connector code -4 ends the session with -42 and any other code ends it
   * with -4.
   */
  public void httpOnError(int code) {
    FactoryLogger.getLogger ().write (3, "ENG_ADP", "httpOnError " + code);

    if (getDestinationType() == 2 && state == EAS_DOWNLOAD_MESSAGE)
      adapterOnDownload(null);
    else if (code == -4) {
      // aborted is fine
      endSession(-42);
    }
    else
      endSession(-4);
  }

  /**
   * Called once per chunk of a reply; a non-200 code stops processing at once, and a call with
   * nLength of -1 marks the end of the reply.
   */
  public void httpOnResponse(int nCode, byte[] data, int nLength, Hashtable headers) {
    if (nCode != 200) {
      if (getDestinationType() == 2 && state == EAS_DOWNLOAD_MESSAGE)
        adapterOnDownload(null);
      else
        reportHttpError(nCode);
      return;
    }
    if (tempReceived == null)
       tempReceived = new StringBuffer();

    // At the end of the reply the buffered text goes to processResponse. For a plain download
    // nothing was buffered, so this call only completes the download.
    if (nLength == -1) { // finished
      processResponse(tempReceived.toString().trim());
      tempReceived = null;
    }
    else if (state == EAS_DOWNLOAD_MESSAGE || state == EAS_DOWNLOAD_URL) {
      try {
        // On the first chunk of a download, the transfer encoding and (for part URLs) the content
        // type decide how the rest of the reply is handled.
        if (read == 0) {
          // 1st response with data
          Object obj = CommonUtils.hashtableGetIgnoreCase(headers, STR_ENCODING);
          if (obj != null && ((String)obj).equalsIgnoreCase(STR_BASE64))
            useBase64 = true;

          if (state == EAS_DOWNLOAD_URL) {
            obj = CommonUtils.hashtableGetIgnoreCase(headers, STR_CONTENT_TYPE);
            // A text/xml reply to the part URL carries a URL element instead of audio. The state
            // moves to EAS_DOWNLOAD_URL_OLD so later chunks are buffered as text, and read stays 0
            // so the follow-up request from readUrl checks headers again.
            if (obj != null && ((String)obj).equalsIgnoreCase(STR_CT_XML)) {
              // old version - redirect
              state = EAS_DOWNLOAD_URL_OLD;
              tempReceived.append(new String(data, 0, nLength));
              return;
            }
          }

          if (useBase64) {
            if (encoder == null)
              encoder = new Base64Encoder();
            // The decoder is reset before the first chunk so each download decodes from a fresh
            // start.
            encoder.reset();
          }
          // From here on, an EAS_DOWNLOAD_URL reply counts as a plain download, so its completion
          // goes through the EAS_DOWNLOAD_MESSAGE branch of processResponse.
          state = EAS_DOWNLOAD_MESSAGE;
        }

        read += nLength;

        if (useBase64)
          encoder.decode(data, 0, nLength, upData);
        else
          upData.write(data, 0, nLength);
      }catch(Exception e) {
        FactoryLogger.getLogger ().write (2, "ENG_ADP", e);
        // Any decode or write failure on the caller's stream ends the session with -8.
        endSession(-8);
      }
    }
    else {
      // Non-download replies are XML text; each chunk becomes a String in the platform default
      // charset before it is appended.
      tempReceived.append(new String(data, 0, nLength));
    }
  }

  public void destroy() {
    super.destroy();
    if (httpEngine != null)
      httpEngine.destroy();
    EventDispatcher.cleanListenerQueue(this);
  }

  protected void loadSettings() {
    super.loadSettings();
    // Builds the per-user base URL that makeWebRequest puts in front of every relative path; for
    // example, host h and user u give h/u/.
    if (!strHost.endsWith("/"))
      strHost += '/';
    strHost += strUser + '/';
  }

  protected void reload() {
    super.reload();
    if (httpEngine != null) {
      httpEngine.abort();
      httpEngine.destroy();
    }
    // A new connector replaces the old one each time, after any request in flight is aborted. It
    // must exist before any operation, since makeWebRequest uses it without a null check.
    httpEngine = FactoryHTTPConnector.getHTTPConnector();
    httpEngine.setListener(this);
    httpEngine.setAuthentication(strUser, strPwd);
    httpEngine.setNetworkMode(getNetworkMode());
    httpEngine.setBypassWiFiAPNType(getBypassWiFiAPNType());
  }

  protected void connect() {
    FactoryLogger.getLogger ().write (3, "ENG_ADP", "acision - connect");
    state = EAS_CONNECT;
    // send inventory
    makeWebRequest("GET", STR_INVENTORY);
  }

  protected void getHeaders() {
    state = EAS_FETCH_HEADERS;
    // Type 2 lists greetings and any other type lists the INBOX; prepareHeaders turns either reply
    // into tempMsgs.
    if (getDestinationType() == 2)
      makeWebRequest("GET", STR_GREETING);
    else
      makeWebRequest("GET", "INBOX");
  }

  protected void fetchAttachments(VVMEntry msg, OutputStream out) {
    curUID = msg.getRefId();
    String strReq;
    upData = out;
    // The per-download fields are reset before the request, so httpOnResponse treats the first
    // chunk of this reply as new.
    useBase64 = false;
    read = 0;
    // Greetings are fetched in one request. Inbox messages first need the part lookup in
    // readBodyPart, then a request to the part URL.
    if (getDestinationType() == 2) {
      state = EAS_DOWNLOAD_MESSAGE;
      strReq = CommonUtils.format(GREETING_ATTACHMENT, new String[] { curUID } );
    }
    else {
      state = EAS_DOWNLOAD_PART;
      strReq = CommonUtils.format(INBOX_ATTACHMENT_PART, new String[] { curUID } );
    }
    makeWebRequest("GET", strReq);
  }

  protected void deleteEntry(VVMEntry msg) {
    state = EAS_DELETE;
    // Greetings get no delete request here, and completion is reported at once.
    if (getDestinationType() == 2)
      adapterOnDelete();
    else {
      String strReq = makeMsgUpdateRequest(msg.getRefId(), STR_DELETE);
      makeWebRequest("POST", "INBOX", new ByteArrayInputStream(strReq.getBytes()));
    }
  }

  protected void updateFlags(VVMEntry lEntry, VVMEntry sEntry) {
    state = EAS_UPDATE;
    if (getDestinationType() == 2) {
      // <greeting><name>Temporary Greeting</name><action>activate</action></greeting>
      String strAction;
      // Flag bit 2 marks an active greeting and bit 1 a read message; for example, flags 3 on a
      // greeting give activate.
      if ((lEntry.getFlags() & 2) > 0)
        strAction = STR_ACTIVATE;
      else
        strAction = STR_DEACTIVATE;
      String strReq = makeGreetingUpdateRequest(lEntry.getRefId(), strAction);
      makeWebRequest("POST", STR_GREETING, new ByteArrayInputStream(strReq.getBytes()));
    }
    else {
      String strAction;
      if ((lEntry.getFlags() & 1) > 0)
        strAction = STR_READ;
      else
        strAction = STR_UNREAD;

      String strReq = makeMsgUpdateRequest(lEntry.getRefId(), strAction);
      makeWebRequest("POST", "INBOX", new ByteArrayInputStream(strReq.getBytes()));
    }
  }

  protected void disconnect() {
    state = EAS_NONE;
    if (httpEngine != null)
      httpEngine.abort();
  }

  protected void finalizeAction () {
    tempMsgs = null;
    // With a new-version server and destination type 1, the session ends only after the deleted
    // folder is listed and expunged, through EAS_GET_DELETED and EAS_EXPUNGE in processResponse.
    if (newVersion && getDestinationType() == 1) {
      // expunge the 'deleted' folder
      state = EAS_GET_DELETED;
      makeWebRequest("GET", STR_DELETED);
    }
    else
      endSession(0);
  }

  // GREETINGS
  protected void upload(int replaceRef, VVMEntry entry, InputStream data) {
    // The converter turns the entry's GREETING_TYPE, or 1 when it has none, into the name sent in
    // the upload header.
    String strType = VVMGreetingConverter.getInstance().mapGreetingType (entry.getValue("GREETING_TYPE", 1), 1);
    String strAction;
    // Flag bit 2 makes the upload activate the greeting as well; otherwise the action is upload.
    if ((entry.getFlags() & 2) > 0)
      strAction = STR_ACTIVATE;
    else
      strAction = STR_UPLOAD;

    int len = 0;
    try {
      // available() gives the declared size. If it throws, len stays 0 and the upload still goes
      // ahead with SIZE 0.
      len = data.available();
    }catch(Exception e) {
      FactoryLogger.getLogger ().write (2, "ENG_ADP", "Acision upload length error " + e.toString());
      FactoryLogger.getLogger ().write (2, "ENG_ADP", e);
    }
    String fmt;
    if (newVersion)
      fmt = GREETING_UPLOAD_HEADER_NEW;
    else
      fmt = GREETING_UPLOAD_HEADER;
    String strHeader = CommonUtils.format(fmt, new String[] {
            strType,
            strAction,
            String.valueOf(len) } );
    String strFooter;
    if (newVersion)
      strFooter = GREETING_UPLOAD_FOOTER_NEW;
    else
      strFooter = GREETING_UPLOAD_FOOTER;
    state = EAS_UPLOAD;
    makeWebRequest("POST", STR_GREETING, new CombinedStream(strHeader, data, strFooter));
  }

  protected void customCommand() {
    // Flags 1 reruns the inventory request with a reset connect timer, and the reply goes through
    // readInventory and adapterOnConnect like a normal connect; any other flags end the session
    // with -22.
    if (curAction.flags == 1) {
      // create request for inventory - reset of timer
      resetConnectTimer();
      connect();
    }
    else
      endSession(-22);
  }

  protected void uploadCustomCommand() {
    boolean err = false;
    // Only flags 1 with params is a PIN change. The data table must hold both old and new values
    // or the session ends with -22, and a mismatched old value ends it with -11.
    if (curAction.params != null && curAction.flags == 1) {

      // change pin code
      state = EAS_PIN_CODE;
      Hashtable params = (Hashtable)curAction.params.get("data");
      if (params != null) {
        String strOldPIN = (String)params.get("old");
        String strNewPIN = (String)params.get("new");
        if (strOldPIN != null && strNewPIN != null) {
          // test equality
          if (strOldPIN.equals(strPwd)) {
            // <?xml version="1.0" encoding="utf-8" ?> 
            // <Pin Change> 
            // <New Pin>5555</New Pin> 
            // </Pin Change> 
            String fmt;
            if (newVersion)
              fmt = PIN_CHANGE_NEW;
            else
              fmt = PIN_CHANGE;
            String strReq = CommonUtils.format(fmt, new String[] { strNewPIN } );
            // POST 
            makeWebRequest("POST", STR_SETTINGS, new ByteArrayInputStream(strReq.getBytes()));
            
          }
          else {
            endSession(-11);
          }
        }
        else
          err = true;
      }
      else
        err = true;
    }
    else
      err = true;
    if (err)
      endSession(-22);
  }

  /**
   * No request is made; the part download is reported as done at once.
   */
  protected void fetchPart(VVMEntry msg, VVMEntry vmsg) {
    // not implemented
    adapterOnDownloadPart();
  }
  
  // ---------------------- http utility methods ------------------------

  private String makeMsgUpdateRequest(String strID, String strAction) {
    String fmt;
    if (newVersion)
      fmt = INBOX_UPDATE_NEW;
    else
      fmt = INBOX_UPDATE;
    return CommonUtils.format(fmt, new String [] { strID, strAction } );
  }

  private String makeGreetingUpdateRequest(String strID, String strAction) {
    String fmt;
    if (newVersion)
      fmt = GREETING_UPDATE_NEW;
    else
      fmt = GREETING_UPDATE;
    return CommonUtils.format(fmt, new String [] { strID, strAction } );
  }
  
  private void makeWebRequest(String strVerb, String strPath) {
    makeWebRequest(strVerb, strPath, null);
  }

  private void makeWebRequest(String strVerb, String strPath, InputStream data) {
    String strURI;
    // A path that starts with http, in any case, is used as a full URI, as with the URL from
    // readUrl. Any other path is relative to strHost, so inbox/42 becomes h/u/inbox/42.
    if (strPath.toUpperCase().indexOf("HTTP") == 0)
      strURI = strPath;
    else
      strURI = strHost + strPath;
    int len = 0;
    try {
      // The body length comes from available(); with no body it stays 0.
      if (data != null)
        len = data.available();
      httpEngine.makeRequest(strURI, strVerb, null, data, len);
    }catch(Exception e) {
      FactoryLogger.getLogger ().write (3, "ENG_ADP", e);
    }
  }

  private void reportHttpError(int nCode) {
    // A 401 ends the session with -5 in any state. Other codes map by state: -4 while connecting,
    // -11 during a PIN change and -2 otherwise.
    if (nCode == 401)
      endSession(-5);
    else {
      switch(state) {
        case EAS_CONNECT:
          endSession(-4);
          break;
        case EAS_PIN_CODE:
          endSession(-11);
          break;
        default:
          endSession(-2);
          break;
      }
    }
  }

  /**
   * Runs once per completed reply with the trimmed text. Each branch calls the adapterOn callback
   * for the operation, ends the session, or, for multi-step operations, issues the next request.
   */
  private void processResponse(String strData) {
    switch(state) {
      case EAS_CONNECT:
        // process the inventory
        readInventory(strData);
        adapterOnConnect();
        break;

      case EAS_FETCH_HEADERS:
        // get inbox
        if (!prepareHeaders(strData)) {
          // error
          endSession(-2);
        }
        else
          adapterOnFetchHeaders(tempMsgs);
        break;

      case EAS_DELETE:
        adapterOnDelete();
        break;

      case EAS_DOWNLOAD_PART:
        // look for URL
        readBodyPart(strData);
        break;

      case EAS_DOWNLOAD_URL:
      case EAS_DOWNLOAD_URL_OLD:
        readUrl(strData);
        break;

      case EAS_DOWNLOAD_MESSAGE:
        {
          // closed the upData after request is received
          OutputStream tmp = upData;
          // The field is cleared first, so the adapter holds no reference to the stream once it
          // has been handed back.
          upData = null;

          // DONE
          adapterOnDownload(tmp);
        }
        break;

      case EAS_UPDATE:
        adapterOnChange();
        break;

      case EAS_UPLOAD:
          adapterOnUpload(null, null);
        break;

      case EAS_PIN_CODE:
        // copy the new password
        {
          // The new PIN from the pending action becomes the password; it is saved to settings and
          // set on the connector so later requests use it.
          Hashtable params = (Hashtable)curAction.params.get("data");
          if (params != null) {
            String strNewPIN = (String)params.get("new");
            strPwd = strNewPIN;
            VVMSettings.set("PROTO_PASSWORD", strPwd, protocol);
            VVMSettings.saveSettings();
            httpEngine.setAuthentication(strUser, strPwd);
          }
        }
        endSession(0);
        break;

      // new versions
      case EAS_GET_DELETED:
        // The deleted folder is listed with the same parser as the inbox, which fills tempMsgs for
        // expunge.
        if (!prepareHeaders(strData))
          endSession(-2);
        else
          expunge();
        break;
      case EAS_EXPUNGE:
        // just finish
        endSession(0);
        break;
    }
  }

  // to new versions
  private void expunge() {
    // The state is set first so the reply to the batch POST lands in EAS_EXPUNGE and ends the
    // session.
    state = EAS_EXPUNGE;
    if (tempMsgs != null && tempMsgs.length > 0) {
      StringBuffer req = new StringBuffer();
      // header
      req.append(INBOX_UPDATE_NEW_BATCH_HEADER);
      
      for(int i = 0; i < tempMsgs.length; i++) {
        // Null slots are entries that prepareHeaders rejected, and they are skipped. For example,
        // UIDs a and b give the header, two msg blocks with action delete, then the footer.
        if (tempMsgs[i] != null) {
          String internal = CommonUtils.format(INBOX_UPDATE_NEW_BATCH, new String [] { tempMsgs[i].getRefId(), STR_DELETE } );
          req.append(internal);
        }
      }

      // footer
      req.append(INBOX_UPDATE_NEW_BATCH_FOOTER);
      
      // The listing is dropped once the request body is built, so a later finalizeAction starts
      // from a fresh listing.
      tempMsgs = null;

      // now do it
      makeWebRequest("POST", STR_DELETED, new ByteArrayInputStream(req.toString().getBytes()));
    }
    else
      endSession(0);
  }

  /**
   * Follows the XML redirect: the first URL child of the root is fetched as the message body under
   * EAS_DOWNLOAD_MESSAGE. If no URL is found or parsing fails, the session ends with -2.
   */
  private void readUrl(String strData) {
    try {
      Vector aChildren = getXMLChildren(strData);
      for(int i = 0; i < aChildren.size(); i++) {
        XMLParser.XMLElement xElement = (XMLParser.XMLElement)aChildren.elementAt(i);
        if (xElement.getName().equalsIgnoreCase(STR_URL)) {
          // make another request
          state = EAS_DOWNLOAD_MESSAGE;
          makeWebRequest("GET", xElement.getContent());
          return;
        }
      }
    }catch(Exception e) {
      FactoryLogger.getLogger ().write (3, "ENG_ADP", e);
    }
    endSession(-2);
  }

  /**
   * Returns the root element's children, or null when parsing fails or there is no root; callers
   * then throw on size() and fall into their own catch blocks.
   */
  private Vector getXMLChildren(String strData) throws IOException {
    Vector aChildren = null;
    XMLParser engine = new XMLParser(new ByteArrayInputStream(strData.getBytes()));
    try {
    XMLParser.XMLElement xRoot = engine.parseXMLElement();
    if (xRoot != null)
      aChildren = xRoot.getChildren();
    }catch(XMLParser.XMLException e) {
      e.printStackTrace();
    }

    return aChildren;
  }

  /**
   * Looks for an attachments element and, inside it, the first attachment with a PART that passes
   * the FILENAME check. That part's URL is requested next; if none qualifies, the session ends
   * with -2.
   */
  private void readBodyPart(String strData) {
    try {
      Vector aChildren = getXMLChildren(strData);
      for(int i = 0; i < aChildren.size(); i++) {
        XMLParser.XMLElement xElement = (XMLParser.XMLElement)aChildren.elementAt(i);
        if (xElement.getName().equalsIgnoreCase(STR_ATTACHMENTS)) {
          Vector aAttData = xElement.getChildren();
          for(int j = 0; j < aAttData.size(); j++) {
            XMLParser.XMLElement attach = (XMLParser.XMLElement)aAttData.elementAt(j);
            if (attach.getName().equalsIgnoreCase(STR_ATTACHMENT)) {
              // now get PART
              String strPart = "";
              Vector aFields = attach.getChildren();
              for(int k = 0; k < aFields.size(); k++) {
                XMLParser.XMLElement field = (XMLParser.XMLElement)aFields.elementAt(k);
                String strName = field.getName();
                String strValue = field.getContent();
                // The FILENAME check depends on field order: a FILENAME outside the four known
                // values clears a PART seen before it, but a PART that comes after it is kept.
                if (strName.equalsIgnoreCase(STR_PART))
                  strPart = strValue;
                else if (strName.equalsIgnoreCase(STR_FILENAME) &&
                        !strValue.equalsIgnoreCase(ATTACHMENT_FILE) &&
                        !strValue.equalsIgnoreCase(ATTACHMENT_TYPE_VOICE) &&
                        !strValue.equalsIgnoreCase(ATTACHMENT_TYPE_FAX) &&
                        !strValue.equalsIgnoreCase(ATTACHMENT_TYPE_VIDEO))
                  strPart = ""; // this is not the attachment that we seek
              }
              if (strPart.length() > 0) {
                // get this part
                state = EAS_DOWNLOAD_URL;
                String strReq = CommonUtils.format(INBOX_ATTACHMENT_URL, new String [] { curUID, strPart } );
                makeWebRequest("GET", strReq);
                return;
              }
            }
          }
        }
      }
    }catch(Exception e) {
      FactoryLogger.getLogger ().write (3, "ENG_ADP", e);
    }
    endSession(-2);
  }


  /**
   * Reads the inventory reply. A QUOTA element marks a new-version server and gives storage use,
   * and an old-version server loses greeting types 4 and 2 from its protocol's supported list.
   * Parse errors are only logged, so connect still goes on to adapterOnConnect.
   */
  private void readInventory(String strData) {
    // <?xml version="1.0" encoding="UTF-8"?><INVENTORY>
    // <TYPE>GREETINGS</TYPE><FILENAME>UrgentGreeting</FILENAME><DATE>010103054523</DATE></INVENTORY>
    // SPACEUSED, SPACEAVAILABLE
    try {
      long spaceused = -1;
      long spaceavail = -1;
      Vector aChildren = getXMLChildren(strData);
      for(int i = 0; i < aChildren.size(); i++) {
        XMLParser.XMLElement xElement = (XMLParser.XMLElement)aChildren.elementAt(i);
        if (xElement.getName().equalsIgnoreCase(STR_QUOTA)) {
          this.newVersion = true;
          // retrieve quotas
          // <QUOTA><SPACEUSED>474840</SPACEUSED><SPACEAVAILABLE>2000000</SPACEAVAILABLE></QUOTA>
          Vector aFields = xElement.getChildren();
          for(int k = 0; k < aFields.size(); k++) {
            XMLParser.XMLElement field = (XMLParser.XMLElement)aFields.elementAt(k);
            String strName = field.getName();
            String strValue = field.getContent();
            if (strName.equalsIgnoreCase(STR_SPACEUSED))
              spaceused = Long.parseLong(strValue);
            if (strName.equalsIgnoreCase(STR_SPACEAVAILABLE))
              spaceavail = Long.parseLong(strValue);
          }
        }
      }

      // Both values must be present, and the stored figure is the percent used; for example,
      // 474840 used and 2000000 available give 47484000 / 2474840 = 19.
      if (spaceused >= 0 && spaceavail >= 0) {
        long quota = (spaceused * 100) / (spaceavail + spaceused);
        storageQuotas.put(getStorageName(), new Integer((int)quota));
      }
      
      if (!newVersion) {
        // old version: drop greeting types 4 and 2 from the supported list
        int []supported = ProtocolManager.getInstance().getProtocolByType(protocol).getGreetingTypes();
        Vector out = new Vector();
        for(int i = 0; i < supported.length; i++) {
          if (supported[i] != 4 &&
                  supported[i] != 2)
          out.addElement(new Integer(supported[i]));
        }
        // The list is rewritten and stored only when something was removed, so repeated connects
        // don't store it again.
        if (out.size() != supported.length) {
          int []res = new int[out.size()];
          for(int i = 0; i < res.length; i++)
             res[i] = ((Integer)out.elementAt(i)).intValue();

          ProtocolManager.getInstance().getProtocolByType(protocol).setGreetingTypes(res);
          ProtocolManager.getInstance().store();
        }
      }
    }catch(Exception e) {
      FactoryLogger.getLogger ().write (3, "ENG_ADP", e);
    }
  }

  /**
   * Turns each child of the root into one VVMEntry in tempMsgs, with one slot per child; a
   * rejected child leaves a null slot. Returns false only when an exception is thrown, including
   * the null children of a failed parse.
   */
  private boolean prepareHeaders(String strData) {
    try {
      Vector aChildren = getXMLChildren(strData);
      int nCount = aChildren.size();
      tempMsgs = new VVMEntry[nCount];
      for(int i = 0; i < nCount; i++) {
        XMLParser.XMLElement xmlMsg = (XMLParser.XMLElement)aChildren.elementAt(i);
        VVMEntry msg = new VVMEntry();
        Vector aFields = xmlMsg.getChildren();
        for(int j = 0; j < aFields.size(); j++) {
          XMLParser.XMLElement field = (XMLParser.XMLElement)aFields.elementAt(j);
          String strName = field.getName();
          String strValue = field.getContent();

          // For greetings, Name becomes both the ref id and the greeting type; a name that the
          // converter maps to 0 rejects the entry.
          if (strName.equalsIgnoreCase(STR_NAME) && getDestinationType() == 2) {
            msg.setRefId(strValue);
            int nType = VVMGreetingConverter.getInstance().mapGreetingType(strValue);
            if (nType == 0) {
              msg = null;
              break;
            }
            msg.setValue("GREETING_TYPE", nType);
          }

          // Status active sets flags to 2 and inactive sets them to 0. Any other status rejects
          // the entry and skips its remaining fields.
          if (strName.equalsIgnoreCase(STR_STATUS)) {
            // active/inactive
            if (strValue.equalsIgnoreCase(STR_STATUS_ACTIVE)) {
              msg.setFlags(2);
            }
            else if (strValue.equalsIgnoreCase(STR_STATUS_INACTIVE)) {
              msg.setFlags(0);
            }
            else {
              // other status
              msg = null;
              break;
            }
          }
          else if (strName.equalsIgnoreCase(STR_UID))
            msg.setRefId(strValue);
          else if (strName.equalsIgnoreCase(STR_UNREAD)) {
            // UNREAD of NO or FALSE adds the read bit 1; any other value sets flags to 0, which
            // clears bit 2 as well.
            if (strValue.equalsIgnoreCase(STR_NO) || strValue.equalsIgnoreCase(STR_FALSE))
              msg.setFlags(msg.getFlags() | 1);
            else
              msg.setFlags(0);
          }
          else if (strName.equalsIgnoreCase(STR_CALLID))
            msg.setValue("FROM", parseAddress(strValue));
          else if (strName.equalsIgnoreCase(STR_DATE))
            msg.setValue("DATE", new Date(StandardDateParser.parse(strValue)).getTime());
          else if (strName.equalsIgnoreCase(STR_TYPE)) {
            // An empty TYPE leaves the MIME type and entry type unset. An unknown value is a
            // missed call.
            if (strValue.length() > 0) {
              if (strValue.equalsIgnoreCase(STR_CONTENT_VOICE)) {
                msg.setValue("MIME_TYPE", "audio/amr");
                msg.setEntryType(0);
              }
              else if (strValue.equalsIgnoreCase(STR_CONTENT_VIDEO)) {
                msg.setValue("MIME_TYPE", "video/3gpp");
                msg.setEntryType(2);
              }
              else if (strValue.equalsIgnoreCase(STR_CONTENT_FAX)) {
                msg.setValue("MIME_TYPE", "application/pdf");
                msg.setEntryType(1);
              }
              else { // missed call
                msg.setValue("MIME_TYPE", "application/missed-call");
                msg.setEntryType(7);
              }
            }
          }
          else if (strName.equalsIgnoreCase(STR_AVAILABLE)) {
            // Only AVAILABLE of TRUE keeps the entry; any other value rejects it.
            if (!strValue.equalsIgnoreCase(STR_TRUE)) {
              // ignore if not available
              msg = null;
              break;
            }
          }
        }
        // Rejected entries are stored as null, so the array length always equals the number of
        // children.
        tempMsgs[i] = msg;
      }
      return true;
    }catch(Exception e) {
      FactoryLogger.getLogger ().write (2, "ENG_ADP", e);
    }

    return false;
  }
}
