/*
 * Adapts the base IMAP visual-voicemail adapter to an ALU server that keeps greetings as INBOX
 * metadata entries (GETMETADATA/SETMETADATA) and provisions mailboxes by SMS. parseResponse and
 * checkResponse dispatch on imapState, which each command-sending method sets just before it
 * writes to socketEngine, so the next server reply reaches the right branch. Greeting actions
 * (destination type 2) run limits query, audio-type announcement, active-greeting fetch, then body
 * download or upload, and end by committing a changed active greeting. Messages sent with action 2
 * go out through a lazily created SMTPEngine. onIncomingMessage parses the provisioning SMS into
 * per-protocol VVMSettings (host, ports, user, password, token, PROTO_STATE), which login and the
 * setup wizard read back later.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements SMTPListener so the SMTPEngine built in upload reports its outcome through smtpOnSend
 * and keeps the action timer alive through smtpPing.
 */
class ALUAdapter extends IMAPAdapter implements SMTPListener
{
  /**
   * Per-protocol settings key for a login token; login uses it only while the user stored under
   * PROTO_USERNAME_FOR_TOKEN equals the current strUser.
   */
  private static final String PROTO_TOKEN = "PROTO_TOKEN";
  private static final String PROTO_USERNAME_FOR_TOKEN = "PROTO_USERNAME_FOR_TOKEN";
  private static final String PROTO_GET_SMS_TIMESTAMP = "PROTO_GET_SMS_TIMESTAMP";
  private static final String ALU_COMP_REASON_HEADER = "X-ALU-COMP-REASON";
  /**
   * Prepended to every uploaded greeting and counted in its literal size; readGreetingBody skips
   * this header line and its blank line when downloading.
   */
  private static final String CONTENT_TYPE_HEADER_FORMAT = "Content-Type: {0}\n\n";
  // after login set content types accepted
  private static final String AUDIO_ACCEPT_TYPES_PATH = "/private/vendor/vendor.alu/messaging/AudioAcceptTypes";
  private static final String VALUE_ON = "ON";
  private static final String VALUE_OFF = "OFF";
  private static final String GREETING_TYPE_STANDARD_NAME = "StandardWithName";
  private static final String GREETING_TYPE_STANDARD_NUMBER = "StandardWithNumber";
  private static final String GREETING_TYPE_EXTENDED_ABSENCE = "ExtendedAbsence";
  private static final String GREETING_TYPE_PERSONAL = "Personal";
  /**
   * Every command uses the fixed tag "vvmqw"; removeTag strips it from replies before they are
   * compared with " OK" or " NO".
   */
  private static final String GETMETADATA_LIMITS_FORMAT = "vvmqw GETMETADATA INBOX ({0} {1} {2} {3})\r\n";
  private static final String GETMETADATA_EAG_AND_TYPE_FORMAT = "vvmqw GETMETADATA INBOX ({0} {1})\r\n";
  private static final String GETMETADATA_GREETING_FORMAT = "vvmqw GETMETADATA INBOX {0}\r\n";
  private static final String SETMETADATA_UPDATE_FORMAT = "vvmqw SETMETADATA INBOX ({0} \"{1}\")\r\n";
  /**
   * Filled with CommonUtils.replace, not format, so "{{1}}" becomes an IMAP literal size such as
   * "{1025}" once "{1}" is replaced by the byte count.
   */
  private static final String SETMETADATA_UPLOAD_FORMAT = "vvmqw SETMETADATA INBOX ({0} {{1}}\r\n";

  /**
   * Any header value containing this text, in any case, drops the fetched entry in
   * headerToEntryList.
   */
  private static final String NON_VOICE_MARKER = "NONVOICE";
  private static final String X_DURATION_HEADER = "X-DURATION";
  private static final String EAG_STATUS_PATH = "/private/vendor/vendor.alu/messaging/EAGStatus";
  private static final String GREETING_TYPE_PATH = "/private/vendor/vendor.alu/messaging/GreetingType";
  private static final String VTT_COMP_REASON = "VTT";


  private static final String MAX_RECORDED_NAME_LENGTH_PATH = "/private/vendor/vendor.alu/messaging/MaxRecordedNameLength";
  private static final String MAX_PASSWORD_DIGITS_PATH = "/private/vendor/vendor.alu/messaging/MaxPasswordDigits";
  private static final String MIN_PASSWORD_DIGITS_PATH = "/private/vendor/vendor.alu/messaging/MinPasswordDigits";
  private static final String MAX_GREETING_LENGTH_PATH = "/private/vendor/vendor.alu/messaging/MaxGreetingLength";

  private static final String TUI_PASSWORD_PATH = "/private/vendor/vendor.alu/messaging/TUIPassword";


  /**
   * Filled in doSendConfigSMS with a vendor name, the platform and variant 0; replies start with
   * GET_SMS_RESPONSE_PREFIX or GET_SMS_ERROR_PREFIX.
   */
  private static final String GET_SMS_PATTERN = "GET?c={0}:{1}:{2}&v=1.0&AD";
  private static final String GET_SMS_RESPONSE_PREFIX = "GET?AD=";
  private static final String GET_SMS_ERROR_PREFIX = "GET?error";
  private static final String TOKEN_TAG = "Token=";
  private SMTPEngine smtp;

  private static final String GREETING_TYPES_ORDER = "VVM_GREETINGS_TYPES_ORDER";

  private static final String ALU_ALARM_USER_DATA_SMS_TIMEOUT = "ALU_ALARM_USER_DATA_SMS_TIMEOUT";
  
  /**
   * Alarm delays in milliseconds: 180000 for manufacturer 12 during setup, 75000 for the self SMS
   * and its timeout, and 150000 as the general wait, also used by prepareWizardStages.
   */
  private static final long BREW_SMS_TIMEOUT_TIMER = 3 * 60 * 1000;

  private static final long SMS_TIMEOUT_TIMER = 75 * 1000;
  private static final long SMS_RESPONSE_WAIT = 150 * 1000; 
  private static final long SMS_TO_SELF_TIMER = 75 * 1000;
  /**
   * Contains '4', so prepareGreetingsList offers the third (extended absence) greeting slot unless
   * the stored VVM_GREETINGS_TYPES_ORDER leaves 4 out.
   */
  private static final String DEFAULT_MENU_ORDER = "0,1,2,3,4,5,6,7";

  private static final String ALU_ALARM_USER_DATA_SELF_SMS_AND_SMS_TIMEOUT = "ALU_ALARM_USER_DATA_SELF_SMS_AND_SMS_TIMEOUT";
  private static final String ALU_ALARM_USER_DATA_SELF_SMS = "ALU_ALARM_USER_DATA_SELF_SMS";


  /**
   * Body of the SMS sent to the phone's own number; an incoming SMS that starts with the protocol
   * prefix plus this text is dropped without parsing.
   */
  private static final String MAB_PATCH_SMS = "internal (MAB patch) SMS, please ignore. ";

  /**
   * Global, not per-protocol, switch; when it is 1, wizard stages are pruned, alarms are armed
   * after the request SMS and onAlarm acts.
   */
  private static final String VVM_METRO_NUT_KLUDGE = "VVM_METRO_NUT_KLUDGE";



  /**
   * Set to 1 when a login gets NO and there is no server number; while it is 1, parseResponse does
   * not end the session on NO and an incoming SMS reconnects at once. Any other checked response
   * and any timeout reset it to 0.
   */
  private int smsRetryCount;


  /**
   * True only between sending a token LOGIN and checking its reply, so a failed token login clears
   * the token instead of triggering SMS retries.
   */
  private boolean tokenUsed;
  /**
   * True when the server reports EAGStatus ON and the extended absence slot exists;
   * setActiveGreetingIfNeeded uses it to decide whether EAGStatus must be toggled.
   */
  private boolean bEAGOn;
  /**
   * Greeting type the server reports as active (1 personal, 2 standard with name, 4 extended
   * absence, 0 otherwise).
   */
  private int activeGreeting;
  /**
   * Type the user selected; finalizeAction compares it with activeGreeting and writes to the
   * server only when they differ.
   */
  private int newActiveGreeting;
  /**
   * Set when the GETMETADATA for a greeting returns NO, so the download reports an empty result
   * instead of reading a body.
   */
  private boolean noSuchGreeting;




  /**
   * Reset mailbox state
   */
  public void reset()
  {
    // The timestamp is cleared before the base reset so a later wizard run treats the request SMS
    // as never sent.
    VVMSettings.set(PROTO_GET_SMS_TIMESTAMP, 0L, protocol);
    super.reset();
  }



  /**
   * Prepare the wizard stages suitable for this protocol.
   * @param stages List of Wizardstages to be displayed. List may be changed
   * @param state current wizard state
   * @return String captionSuffix
   */
  public String prepareWizardStages(Vector stages, int state)
  {
    // Only the first wizard state with VVM_METRO_NUT_KLUDGE set is pruned. No request SMS yet
    // removes "welcome_unknown_fail" and "wait"; an SMS younger than 150 s keeps only "wait"; an
    // older one removes "welcome_unknown" and "wait". Example: sent 100000 ms ago keeps only the
    // wait stage.
    if ((state == 0)&&(1 == VVMSettings.get(VVM_METRO_NUT_KLUDGE, 0)))
    {
      String stageToSkip = null;
      String secondStageToSkip = null;
      String stageToLeave = null;
      long smsTime = VVMSettings.get(PROTO_GET_SMS_TIMESTAMP, 0L, protocol);
      long now = System.currentTimeMillis();
      FactoryLogger.getLogger().write(2, "ENG_ADP", "ALU adpter: last SMS sent "+smsTime+" now "+now);
      if (smsTime == 0)
      {
        stageToSkip = "welcome_unknown_fail";
        secondStageToSkip = "wait";
      }
      else 
      {
        if (now - smsTime < SMS_RESPONSE_WAIT)
        {
          FactoryLogger.getLogger().write(2, "ENG_ADP", "ALU adpter: still waiting for SMS");
          stageToLeave = "wait";
        }
        else
        {
          stageToSkip = "welcome_unknown";
          secondStageToSkip = "wait";
        }
      }

      // Each removal is followed by i-- so the element that moved into slot i is checked too.
      for (int i = 0; i < stages.size(); i++)
      {
        VVMAdapter.WizardStage ws = (VVMAdapter.WizardStage) stages.elementAt(i);
        if ((stageToLeave !=  null)&&(!ws.name.equals(stageToLeave)))
        {
          stages.removeElementAt(i);
          i--;
        }
        else if ((stageToSkip !=  null)&&(ws.name.equals(stageToSkip)) || ((secondStageToSkip !=  null)&&(ws.name.equals(secondStageToSkip))))
        {
          stages.removeElementAt(i);
          i--;
        }
      }


    }
    return super.prepareWizardStages(stages, state);
  }



  /**
   * Callback for SMTP component
   * @param error error code. 0 for non-error and negative numbers for error
   */
  public void smtpOnSend(int error, String rcptResults)
  {
    // On success the per-recipient results are stored on the current entry and the upload is
    // reported done with no stream; any nonzero code ends the session with that code.
    if (error == 0)
    {
      curEntry.setValue("TO_RESULTS", rcptResults);
      adapterOnUpload(curEntry, null);
    }
    else
    {
      endSession(error);
    }
  }

  public void smtpPing()
  {
    // Called while SMTP is still working so the adapter's action timer does not fire during a long
    // send.
    resetActionTimer();
  }

  public void onAlarm(String userData)
  {
    // Alarms act only while the adapter is idle (state 0) and the kludge is on. The self-SMS alarm
    // only sends the self SMS; the combined one also arms the timeout alarm 75 s later; the
    // timeout alarm raises a settings change with true.
    if ((null != userData)&&(0 == getState())&&(1 == VVMSettings.get(VVM_METRO_NUT_KLUDGE, 0)))
    {
      if (userData.equals(ALU_ALARM_USER_DATA_SELF_SMS))
      {
        smsToSelf();
      }
      else if (userData.equals(ALU_ALARM_USER_DATA_SELF_SMS_AND_SMS_TIMEOUT))
      {
        smsToSelf();
        requestAlarm(System.currentTimeMillis()+SMS_TIMEOUT_TIMER, ALU_ALARM_USER_DATA_SMS_TIMEOUT);
      }
      else if (userData.equals(ALU_ALARM_USER_DATA_SMS_TIMEOUT))
      {
        adapterSettingsChange(true);
      }
    }
  }




  /**
   * Parse server response - parsed line or tagged line
   * @param response response byte array
   * @param off position of string
   * @param len length of string
   * @return boolean result of parsing 
   */
  protected boolean parseResponse(byte[] response, int off, int len)
  {
    boolean result = true;
    // Each case handles the reply to the command that last set imapState; unlisted states go to
    // the base parser.
    switch (imapState)
    {
      case 3:
        String line = new String(response, off, len);
        line = removeTag(line); 
        // A NO to LOGIN maps the lowercased text to an error: "invalid permissions" -16, "mailbox
        // locked" -10, "password expired" -38, anything else -5. While smsRetryCount is 1 the
        // session is kept open for the SMS-driven reconnect.
        if (line.startsWith(" NO"))
        {
          if (smsRetryCount == 1)
          {
            // connection was reset
          }
          else
          {
            line = line.toLowerCase();
            if (line.indexOf("invalid permissions") >= 0)
            {
              endSession(-16);
            }
            else if (line.indexOf("mailbox locked") >= 0)
            {
            	// Checked inside the "mailbox locked" branch because its text also contains that
            	// phrase; it stores PROTO_STATE 3 and notifies before ending with -10.
            	if (line.indexOf("mailbox locked by admin") >= 0)
            	{
            		VVMSettings.set("PROTO_STATE", 3, protocol);
            		VVMSettings.saveSettings();
            		adapterSettingsChange();
            	}
              endSession(-10);
            }
            else if (line.indexOf("password expired") >= 0)
            {
            	endSession(-38);
            }            
            else
            {
              endSession(-5);
            }
          }
          // Every NO to LOGIN returns false, whether or not the session was ended here.
          result = false;
        }
        else if (line.length() > 0)
        {
          smsRetryCount = 0;
          
          // A Token= value in the login reply is stored with the current user. Example: " OK
          // Token=abc123)" stores "abc123"; the value ends at ')' or else at '\r', and with
          // neither it is not stored.
          int idx = line.indexOf(TOKEN_TAG);
          if (idx >= 0)
          {
        	  String tk = line.substring(idx + TOKEN_TAG.length());
        	  
        	  int end = tk.indexOf(')');
        	  if (end == -1)
            {
          	  end = tk.indexOf('\r');
            }
            if (end != -1)
            {
          	  tk = tk.substring(0,end);
          	  FactoryLogger.getLogger().write(2, "ENG_ADP", "taking token from login response");
          	  VVMSettings.set(PROTO_TOKEN, tk, protocol);
                VVMSettings.set(PROTO_USERNAME_FOR_TOKEN, strUser, protocol);
                VVMSettings.saveSettings();
            }
          }
          
          result = super.parseResponse(response, off, len);
        }
        break;

      // State 7 is the first chunk of a greeting download and 35 its continuation set by
      // readGreetingBody; only greetings are handled here.
      case 7:
      case 35:
        if (getDestinationType() == 2)
        {
          if (noSuchGreeting)
          {
            // checkResponse saw NO for this greeting, so the download completes with no data and
            // the flag is cleared for the next fetch.
            adapterOnDownload(null);
            noSuchGreeting = false;
          }
          else
          {
            readGreetingBody(response, off, len);
          } 
        }
        else
        {
          result = super.parseResponse(response, off, len);
        }
        break;

      // Reply to fetchActiveGreeting: the greeting entries are built from it and handed on as the
      // fetched header list.
      case 13:
      	// active greeting
        prepareGreetingsList(new String(response, off, len));
        adapterOnFetchHeaders(tempMsgs);
        break;

      // Reply to the limits query: during setup (action 7) the limits are all that is needed,
      // otherwise the flow continues by announcing accepted audio types (state 37).
      case 14:
        if (curAction != null && curAction.action == 7)
        {
          parseParams(new String(response, off, len));
          endSession(0);
        }
        else 
        {
          parseParams(new String(response, off, len));
          setDownContentType();
        }
        break;

      // Reply to setting GreetingType, the last step of an active-greeting change.
      case 16:
        endSession(0);
        break;

      // Reply to setting EAGStatus: turning it on for type 4 is enough, any other new type also
      // needs GreetingType written.
      case 18:
        if (newActiveGreeting == 4)
        {
          endSession(0);
        }
        else
        {
          setRegularActiveGreeting();
        }
        break;

      // The greeting SETMETADATA upload finished.
      case 27:
        adapterOnUpload(null, null);
        break;

      // PIN change reply; only an OK ends the session here, and checkResponse has already stored
      // the new PIN.
      case 28:
        String lastLine = new String(lastLineStream.toByteArray());
        lastLine = removeTag(lastLine); 
        if (lastLine.startsWith(" OK"))
        {
        	endSession(0);
        }
          break;

      // After the audio types are announced, greeting actions go on to read which greeting is
      // active.
      case 37:
        if (curAction != null && getDestinationType() == 2)
        {
          fetchActiveGreeting();
        }
        else
        {
          result = super.parseResponse(response, off, len);
        }
        break;

      default:
        result = super.parseResponse(response, off, len);
        break;
    }

    return result;
  }


  /**
   * Verify result of server response.
   * @return error code
   */
  protected int checkResponse()
  {
    // Returning 1 early skips both the base check and the smsRetryCount reset at the end.
    int result = 1;

    String line = new String(lastLineStream.toByteArray());
    line = removeTag(line); 
    
    switch (imapState)
    {
      case 3:
      	// A rejected token login clears the token and reconnects, so the next login falls back to
      	// username and password; an accepted one continues to the base check.
      	if (tokenUsed)
      	{
      		tokenUsed = false;
      		if (line.startsWith(" NO"))
      		{
          	VVMSettings.set(PROTO_TOKEN, "", protocol);
  					VVMSettings.saveSettings();
  					FactoryLogger.getLogger().write(2, "ENG_ADP", "token cleared, using normal login");
  					this.reconnect();
          	return result;
      		} 		
      	}
      	else if (line.startsWith(" NO"))
      	{          	
          // With PROTO_NO_GET_SMS_KLUDGE off, a login NO leads to SMS retries; with it on, a
          // PROTO_STATE of 1 is reset to 0 with the timestamp cleared and a settings change
          // raised.
          boolean kludge = (1 == VVMSettings.get("PROTO_NO_GET_SMS_KLUDGE", 0, protocol));
          if (!kludge)
          {
            if (serverNo.length() == 0)
            {
            	// for case when no-server-number and user enters wrong login/pass
              smsRetryCount++; 
              // No server number means no SMS can be sent, so the failure is only counted;
              // parseResponse then keeps the session open.
              return result;
            }
            else if (smsRetryCount == 0)
            {
              // Only the first failure resends the request SMS.
              resendSMS();
            }
            return result;
          }
          else
          {
            int state = VVMSettings.get("PROTO_STATE", 0, protocol);
            if (state == 1)
            {
              VVMSettings.set("PROTO_STATE", 0, protocol);
              VVMSettings.set(PROTO_GET_SMS_TIMESTAMP, 0L, protocol);
              VVMSettings.saveSettings();
              adapterSettingsChange();
            }
            return result;
          }
      	}
        break;
        
      // A NO for a greeting sets noSuchGreeting and returns early so the base check does not treat
      // it as an error.
      case 7:
        if (getDestinationType() == 2)
        {
          if (line.startsWith(" NO"))
          {
            noSuchGreeting = true;
            return result;
          }
          noSuchGreeting = false;
        }
        break;
        
      case 28:
	      if (line.startsWith(" OK"))
	      {
	        // An accepted PIN change adopts the new PIN as the stored password and clears the
	        // default PIN; uploadCustomCommand has already checked that params exist.
	        Hashtable hash = (Hashtable) curAction.params.get("data");
	        if (hash != null)
	        {
	          String newPIN = (String) hash.get("new");
	          strPwd = newPIN;
	          VVMSettings.set("PROTO_PASSWORD", strPwd, protocol);
	          VVMSettings.set("PROTO_DEFAULT_PIN", "", protocol);
	          VVMSettings.saveSettings();
	        }
	      }
	      break;

      // Greeting replies in state 36 skip the base check.
      case 36:
        if (getDestinationType() == 2)
        {
          return result;
        }
        break;

      default:
        break;
    }
    
    // Any response that reaches here clears the SMS retry count.
    smsRetryCount = 0;
    return super.checkResponse();
  }

  protected void handleMetadata()
  {
    // The base metadata step is replaced by the limits query, which starts the chain 14, 37, 13.
    getSetupMetadata();
  }


  /**
   * Inform server about specific support formats
   */
  private void setDownContentType()
  {
    // State 37 routes the reply to parseResponse, which for greetings then fetches the active
    // greeting.
    imapState = 37;
    String cmd = CommonUtils.format(SETMETADATA_UPDATE_FORMAT, new String[] { AUDIO_ACCEPT_TYPES_PATH, UtilsOS.getDefaultAudioMime() });
    socketEngine.send(cmd.getBytes());

  }

  /**
   * Read body
   * @param entry entry
   * @param attachment stream for attachment to copy to
   */
  protected void fetchAttachments(VVMEntry entry, OutputStream attachment)
  {
    // A greeting is downloaded as one main, non-base64 section written straight to the caller's
    // stream, with the entry's refId used as the metadata path.
    if (getDestinationType() == 2)
    {
      mainPart = attachment;
      imapState = 7;
      
      msgStructure = new MessageSection();
      msgStructure.main = true;
      msgStructure.downData = mainPart;
      msgStructure.base64 = false;
      curAttachment = 0;
      String tmp = GETMETADATA_GREETING_FORMAT; 
      tmp = CommonUtils.format(tmp, new String[] { entry.getRefId() });
      socketEngine.send(tmp.getBytes());
    }
    else
    {
      super.fetchAttachments(entry, attachment);
    }
  }



  protected void updateFlags(VVMEntry entry, VVMEntry remoteEntry)
  {
    if (getDestinationType() == 2)
    {
      // Setting flag bit 2 selects this greeting type; clearing it on the currently active type
      // sets 0, which setRegularActiveGreeting sends as StandardWithNumber. Nothing is sent here;
      // finalizeAction applies the change.
      int type = entry.getValue("GREETING_TYPE", 1);
      if ((entry.getFlags() & 2) > 0)
      {
        newActiveGreeting = type;
      }
      else
      {
        if (newActiveGreeting == activeGreeting)
        {
          newActiveGreeting = 0;
        }
      }
      adapterOnChange();
    }
    else
    {
      super.updateFlags(entry, remoteEntry);
    }
  }

  /**
   * Upload message to the server via a socket connection
   * @param flag upload flag
   * @param entry entry of the message
   * @param is source stream of the message content
   */
  protected void upload(int flag, VVMEntry entry, InputStream is)
  {
    // Action 2 sends through SMTP; the engine is created once and kept until destroy. Example:
    // "1001;1002" yields two recipients, each passed through appendDomain; a split with no entries
    // ends with -1.
    if ((curAction != null)&&(curAction.action == 2))
    {
      InputStream mess = makeMessage(flag, entry, is);
      if (smtp == null)
      {
        smtp = new SMTPEngine(apn, apnUser, apnPwd, smtpUser, smtpPwd, smtpHost, smtpPort, false, getNetworkMode(), this);
      }
      Vector to = new Vector();

      String list = entry.getValue("TO_RECIPIENTS", "");
      String[] toList = CommonUtils.split(list, ';');
      if (toList.length == 0)
      {
    	  endSession(-1);
      }
      else
      {
    	  for(int i=0; i<toList.length; i++)
    	  {
          to.addElement(appendDomain(toList[i]));
    	  }
    	  smtp.send(mess, strUser, to);
      }
    }
    // greeting
    else if (getDestinationType() == 2)
    {
      // The greeting upload moves to state 27 before the command is sent, so parseResponse case 27
      // completes it.
      imapState = 26;
      int type = entry.getValue("GREETING_TYPE", 1);
      // Uploading a greeting with flag bit 2 also selects it as the new active greeting.
      if ((entry.getFlags() & 2) > 0)
      {
        newActiveGreeting = type;
      }

      String strCT = entry.getValue("MIME_TYPE", "");
      if (strCT.length() == 0)
      {
        strCT = UtilsOS.getDefaultAudioMime();
      }
      
      String contentTypeHeader = CONTENT_TYPE_HEADER_FORMAT;
      contentTypeHeader = CommonUtils.format(contentTypeHeader, new String[] { strCT });
      String uploadCommand = SETMETADATA_UPLOAD_FORMAT;
      // The refId is always replaced by the metadata path mapped from the greeting type, whatever
      // it held before.
      entry.setRefId(VVMGreetingConverter.getInstance().mapGreetingType(type, 3));
      uploadCommand = CommonUtils.replace(uploadCommand, "{0}", entry.getRefId());
      
      try
      {
        // The literal size counts the audio bytes still available plus the Content-Type header.
        // Example: 1000 audio bytes and a 25-character header give "{1025}".
        uploadCommand = CommonUtils.replace(uploadCommand, "{1}", String.valueOf(is.available() + contentTypeHeader.length()));
      }
      catch (Exception e)
      {
        FactoryLogger.getLogger().write(2, "ENG_ADP", e);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
        out.write(uploadCommand.getBytes());
        out.write(contentTypeHeader.getBytes());
        imapState = 27;

        String close = "";
        // The closing ')' ends the parenthesised list opened in the command and travels in upData
        // after the audio stream.
        close += ')';

        upData = new CombinedStream("", is, close, false);

        socketEngine.send(out.toByteArray());
        out.close();
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      super.upload(0, entry, is);
    }

  }



  /**
   * Finalize action and close socket connection
   */
  protected void finalizeAction()
  {
    // For greetings the base finalize is replaced by committing a changed active greeting, which
    // ends the session itself; the temporary greeting list is dropped.
    if (getDestinationType() == 2)
    {
      setActiveGreetingIfNeeded();
      tempMsgs = null;
    }
    else
    {
      super.finalizeAction();
    }
  }


    
  /**
   * Remove unnecessary parts from a phone number.
   * @param from source string
   * @return normalized string
   */ 
  protected String normalizeFrom(String from)
  {
    // Text up to and including '=' is dropped before base normalization. Example: "tel=+15550100"
    // becomes "+15550100"; an empty string is returned unchanged.
    String result = from;
    if (from.length() < 1)
    {
      result = from;
    }
    else
    {
      int idx = from.indexOf('=');
      if (idx != -1)
      {
        from = from.substring(idx + 1);
      }
      result = super.normalizeFrom(from);
    }
    return result;

  }


  protected void deleteEntry(VVMEntry entry)
  {
    // Greetings are not removed on the server; the delete is reported done at once.
    if (getDestinationType() == 2)
    {
      adapterOnDelete();
    }
    else
    {
      super.deleteEntry(entry);
    }
  }



  

  /**
   * Returns folder name
   * @return INBOX for inbox and greetings, otherwise the folder for the given storage
   */
  protected String getFolderName(String folder)
  {
    // Greetings are metadata on INBOX, so destination types 1 and 2 both map to INBOX.
    return (getDestinationType() == 1 || getDestinationType() == 2)? super
        .getFolderName("INBOX") : super.getFolderName(folder);

  }

 
  protected void headerToEntryList(Hashtable headers, int fetchId)
  {
    // The base class builds the entry first; the whole slot is then cleared if any header value
    // contains NONVOICE.
    super.headerToEntryList(headers, fetchId);

    // check for NONVOICE tag in mime header
    boolean valid = true;
    Enumeration eKeys = headers.keys();
    while (eKeys.hasMoreElements())
    {
      String header = (String) eKeys.nextElement();
      String value = (String) headers.get(header);
      if (value.toUpperCase().indexOf(NON_VOICE_MARKER) >= 0)
      {
        valid = false;
      }
    }
    if (!valid)
    {
      tempMsgs[fetchId] = null;
    }
  }


  /**
   * Parse mime headers of attachments (here: detect duration)
   * @param entry message entry
   * @param partSection current Mime part
   */
  protected void fixMessageByAttachmentHeader(VVMEntry entry, MessageSection partSection)
  {
    // X-DURATION is looked up ignoring case; a non-numeric value is logged and the entry keeps its
    // previous duration.
    Object dur = CommonUtils.hashtableGetIgnoreCase(partSection.headers, X_DURATION_HEADER);
    if (dur != null)
    {
      try
      {
        int duration = Integer.parseInt((String) dur);
        entry.setValue("DURATION", duration);
        FactoryLogger.getLogger().write(3, "ENG_ADP", "duration set " + duration);
      }
      catch (Exception e)
      {
        FactoryLogger.getLogger().write(3, "ENG_ADP", "failed to parse duration");
        FactoryLogger.getLogger().write(3, "ENG_ADP", e);
      }
    }
  }

  /**
   * Detect what Mime part is important for message
   * @param section MimeSection for the message
   */
  protected void selectAttachments(MessageSection section)
  {
    // A section without subsections is used itself; otherwise only main subsections and those
    // marked as VTT text by their comp-reason header are kept.
    if (section.subsections == null || section.subsections.length == 0)
    {
      section.useful = true;
    }
    else
    {
      for (int i = 0; i < section.subsections.length; i++)
      {
        if (section.subsections[i].main || V2TAttachment(section.subsections[i]))
        {
          section.subsections[i].useful = true;
        }
        else
        {
          section.subsections[i].useful = false;
        }
      }
    }
  }


  protected void customCommand()
  {
    // Only flag 1 (PIN change) is supported, and anything else ends with -22. With no stored
    // password the old PIN is adopted as the password; otherwise the old PIN must equal it or the
    // session ends with -11.
    if (curAction.flags == 1)
    {
      Hashtable hash = (Hashtable) curAction.params.get("data");
      if (hash != null)
      {
        String oldPIN = (String) hash.get("old");
        if (strPwd.length() == 0 && oldPIN != null)
        {
          strPwd = oldPIN;
          VVMSettings.set("PROTO_PASSWORD", strPwd, protocol);
          VVMSettings.set("PROTO_DEFAULT_PIN", "", protocol);
          VVMSettings.saveSettings();
        }
        else
        {
          if (oldPIN == null || !oldPIN.equals(strPwd))
          {
            endSession(-11);
            return;
          }
        }  
      }
      resetConnectTimer();
      connect();
    }
    else
    {
    	endSession(-22);
    }
  }
  
  protected void uploadCustomCommand()
  {
    // Requires params and flag 1; state 28 is set before sending so the reply reaches the PIN
    // branches. Without both PINs it ends with -22.
    if ((curAction.params == null)||(curAction.flags != 1))
    {
    	endSession(-22);
      return;
    }

    imapState = 28;
    Hashtable hash = (Hashtable) curAction.params.get("data");
    if (hash != null)
    {
      String oldPIN = (String) hash.get("old");
      String newPIN = (String) hash.get("new");
      if (oldPIN != null && newPIN != null)
      {
        sendPINChange(newPIN, oldPIN);
        return;
      }
    }  
	endSession(-22);
  }

  protected void finishAttachments()
  {
    if (msgStructure == null || msgStructure.subsections == null || msgStructure.subsections.length == 0)
    {
      super.finishAttachments();
    }
    else
    {
      for (int i = 0; i < msgStructure.subsections.length; i++)
      {
        // we need text
        if (!msgStructure.subsections[i].main && msgStructure.subsections[i].useful)
        {
          // The first non-main useful subsection is the VTT text kept by selectAttachments; its
          // buffered bytes become the entry's TEXT in the platform default charset.
          String text = new String(((ByteArrayOutputStream) msgStructure.subsections[i].downData).toByteArray());
          curEntry.setValue("TEXT", text);
          break;
        }
      }
      super.finishAttachments();
    }
  }

  /**
   * Verify if local message should be updated with remote data
   * @param local local entry
   * @param remote remote entry
   * @return true if the remote entry has a missing part and the local entry has no text
   */
  protected boolean partMissing(VVMEntry local, VVMEntry remote)
  {
    String localText = local.getValue("TEXT", "");
    String partAddress = remote.getValue("FIELD_MISSING_PART_FLAG", "");
    // Example: remote flag "2" with empty local TEXT gives true; either an empty flag or existing
    // local text gives false.
    return (partAddress.length() > 0 && localText.length() == 0);
  }

  /**
   * Send SMS request depending on the settings
   */
  protected void sendConfigSMS()
  {
    // Nothing is sent without a server number. With the kludge on during setup with flag bit 1,
    // manufacturer 8 gets a self SMS and then a timeout 75 s later, manufacturer 12 a 3-minute
    // timeout, and others a 150 s timeout. Outside setup only manufacturer 8 arms the 75 s self
    // SMS.
    if (serverNo.length() > 0)
    {
      doSendConfigSMS();
      if (1 == VVMSettings.get(VVM_METRO_NUT_KLUDGE, 0))
      {       
        if ((curAction != null)&&(curAction.action == 7)&&((curAction.flags&1) != 0))
        {
          if (UtilsOS.getManufacturer() == 8)
          {
            requestAlarm(System.currentTimeMillis()+SMS_TIMEOUT_TIMER, ALU_ALARM_USER_DATA_SELF_SMS_AND_SMS_TIMEOUT);
          }
          else if (UtilsOS.getManufacturer() == 12)
          {        	
            requestAlarm(System.currentTimeMillis()+BREW_SMS_TIMEOUT_TIMER, ALU_ALARM_USER_DATA_SMS_TIMEOUT);
          }
          else
          {
            requestAlarm(System.currentTimeMillis()+SMS_RESPONSE_WAIT, ALU_ALARM_USER_DATA_SMS_TIMEOUT);
          }
        }
        else // outside the setup wizard
        {
          if (UtilsOS.getManufacturer() == 8)
          {
            requestAlarm(System.currentTimeMillis()+SMS_TIMEOUT_TIMER, ALU_ALARM_USER_DATA_SELF_SMS);
          }
        }
      }
    }
  }
  
 private void smsToSelf()
  {
	// Only for manufacturer 8 with a known own number; the millisecond suffix makes each self SMS
	// differ, and no send listener is passed.
	if (UtilsOS.getManufacturer() == 8)
	{
	  String ownNo = UtilsOS.getPhoneNumber();
	  FactoryLogger.getLogger().write("Android, ownNo "+ownNo+" patching MAB");
	  if ((ownNo != null)&&(ownNo.length() > 0))
	  {
	    smsConnector.sendSms(ownNo, (getSMSPrefixByProtocol(protocol) + MAB_PATCH_SMS+System.currentTimeMillis()).getBytes(), false, null);
	  }
	}
  }
  
 private void doSendConfigSMS()
  {
    if (serverNo.length() > 0)
    {
      // This object is passed as the send listener so smsOnSend can clear the timestamp on
      // failure; the timestamp is stored right after the send is started.
      String getSMS = CommonUtils.format(GET_SMS_PATTERN, new String[] { 
          "ExampleVendor", UtilsOS.getPlatform(), Variants.getVariant(0) });

      smsConnector.sendSms(serverNo, getSMS.getBytes(), false, this);
      VVMSettings.set(PROTO_GET_SMS_TIMESTAMP, System.currentTimeMillis(), protocol);
      VVMSettings.saveSettings();
    }
  }

  
  public void smsOnSend(int state)
  {
    // A failed send clears the timestamp so prepareWizardStages does not hold the user on the wait
    // stage.
    if (state != 0)
    {
      VVMSettings.set(PROTO_GET_SMS_TIMESTAMP, 0L, protocol);
      VVMSettings.saveSettings(); 
    }
    super.smsOnSend(state);
  }

  
	/**
	 * Parses incoming SMS. This function can be called on a NON-active sync
	 * session.
	 * @param data
	 *            incoming message payload
	 * @param smsActions
	 *            list of actions delegated by SMS
	 * @return result code of the SMS handling
	 */
  public int onIncomingMessage(byte[] data, Vector smsActions)
  {
    try
    {
      int ret = 1;

      // Only printable ASCII 32 to 126 is kept, which drops line breaks and any non-ASCII bytes
      // before matching prefixes.
      StringBuffer textBuilder = new StringBuffer("");
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] >= 32 && data[i] <= 126)
        {
          textBuilder.append((char) data[i]);
        }
      }
      String smsText = textBuilder.toString();
      FactoryLogger.getLogger().write(3, "ENG_ADP", "SMS length="+smsText.length());      
      
      if (smsText.startsWith(getSMSPrefixByProtocol(protocol)+MAB_PATCH_SMS))
      {
        // self-sent MAB patch SMS, no need to parse
        return 0;      	
      }

      // remove protocol prefix
      String prefix = getSMSPrefixByProtocol(protocol);
      // The protocol prefix is optional; the rest of the parsing works on the text after it.
      if ((prefix.length() > 0)&&(smsText.startsWith(prefix)))
      {
          smsText = smsText.substring(prefix.length());
      }
      
      FactoryLogger.getLogger().write(3, "ENG_ADP", "SMS text length ="+smsText.length());

      if (smsText.startsWith(GET_SMS_ERROR_PREFIX))
      {
     	// An error reply queues SMSAction 4 during setup with flag bit 4 and SMSAction 3
     	// otherwise, then resets, ends with -18 and returns 2.
     	if (curAction != null && curAction.action == 7 && (curAction.flags & 4) != 0)
    	{
    	  VVMAdapter.SMSAction smsAction = new VVMAdapter.SMSAction(4);
    	  smsActions.addElement(smsAction);
     	}
     	else
     	{
     	  VVMAdapter.SMSAction smsAction = new VVMAdapter.SMSAction(3);
     	  smsActions.addElement(smsAction);  		
     	}
    	
      reset();
      endSession(-18);
      return 2;
      }

      if (smsText.startsWith(GET_SMS_RESPONSE_PREFIX))
      {
        // The rest is expected as host:port?key=value&...; the quotes are dropped wherever they
        // appear.
        smsText = smsText.substring(GET_SMS_RESPONSE_PREFIX.length());
        // strip quotes around the params
        smsText = CommonUtils.replace(smsText, '"', "");
      }
      
      FactoryLogger.getLogger().write(3, "ENG_ADP", "SMS text length ="+smsText.length());
      // Example: "host:143?m=1001&S=C&P=..." yields host "host", port 143 and three parameters.
      // Without a ':' after at least one character nothing is changed and 1 is returned with no
      // actions queued.
      int pos = smsText.indexOf(':');
      boolean bSettingsChange = false;
      if (pos > 0)
      {
        String smsHost = smsText.substring(0, pos);
        FactoryLogger.getLogger().write(3, "ENG_ADP", "host ="+smsHost);
        if (!smsHost.equals(strHost))
        {
          VVMSettings.set("PROTO_HOST", smsHost, protocol);
          bSettingsChange = true;
        }
        smsText = smsText.substring(pos + 1);
        pos = smsText.indexOf('?');
        if (pos > 0)
        {
          // A non-numeric port throws; the outer catch logs it and returns 0.
          int portnum = Integer.parseInt(smsText.substring(0, pos));
          FactoryLogger.getLogger().write(3, "ENG_ADP", "port ="+portnum);
          if (portnum != port)
          {
            VVMSettings.set("PROTO_PORT", portnum, protocol);
            bSettingsChange = true;
          }
          smsText = smsText.substring(pos + 1);

          String[] params = CommonUtils.split(smsText, '&');
          String mailBox = "";
          String pass = "";
          String state = "";
          String token = "";
          
          for (int i = 0; params != null && i < params.length; i++)
          {
            FactoryLogger.getLogger().write(3, "ENG_ADP", "param ="+(params[i].length() > 2 ? params[i].substring(0, 2) : params[i]));
            // Each key needs at least one value character, so "m=" alone is ignored.
            if (params[i].length() > 2 && params[i].startsWith("m="))
            {
              mailBox = params[i].substring(2);
              FactoryLogger.getLogger().write(3, "ENG_ADP", "mailBox="+ mailBox);
            }
            else if (params[i].length() > 2 && params[i].startsWith("P="))
            {
              pass = params[i].substring(2);
              FactoryLogger.getLogger().write(3, "ENG_ADP", "pass length ="+ pass.length());
            }
            else if (params[i].length() > 2 && params[i].startsWith("S="))
            {
              state = params[i].substring(2);
            }
            else if (params[i].length() > 2 && params[i].startsWith("t="))
            {
              token = params[i].substring(2);
            }
            else if (params[i].length() > 2 && params[i].startsWith("d="))
            {
            	// SMTP host and port
            	String val = params[i].substring(2);
            	// d= carries either "host:port" or just a port; an unparsable port keeps the
            	// current SMTP port, and each changed value is stored and marks a settings change.
            	int portValue = smtpPort;
            	if (val.indexOf(':') >= 0)
            	{
            		String[] pair = CommonUtils.split(val, ':');
            		if (!pair[0].equals(smtpHost))
            		{
            			bSettingsChange = true;
            			VVMSettings.set("PROTO_SMTP_HOST", pair[0], protocol); 
            		}
            		val = pair[1];
            	}
            	
            	try
            	{
            		portValue = Integer.parseInt(val);
            	}
            	catch (Exception e)
            	{}
            	
            	if (portValue != smtpPort)
            	{
            		bSettingsChange = true;        					        	
            		VVMSettings.set("PROTO_SMTP_PORT", portValue, protocol); 
            	}            		
            }            
          }
          // State U ends the session with -15 and resets before any credential is stored.
          if (state.equals("U"))
          {
            FactoryLogger.getLogger().write(2, "ENG_ADP", "Status = U");
            endSession(-15);
            reset();
            return 0;          	
          }
          
          // The token is bound to the mailbox from the SMS or, when absent, to the current user,
          // matching the check in login.
          if (token.length() > 0)
          {
        	  FactoryLogger.getLogger().write(2, "ENG_ADP", "token received");
        	  VVMSettings.set(PROTO_TOKEN, token, protocol);
        	  if (mailBox.length() > 0)
        	  	VVMSettings.set(PROTO_USERNAME_FOR_TOKEN, mailBox, protocol);
              else 
            	  VVMSettings.set(PROTO_USERNAME_FOR_TOKEN, strUser, protocol);
          }
                    
          int currentState = VVMSettings.get("PROTO_STATE", 0, protocol);


          // A newly registered account (PROTO_STATE 0) with no password needs no further handling.
          if (pass.equals("") && currentState == 0)
          {
            // no password for a newly registered account
            return 0;
          }
          
          VVMSettings.saveSettings(); 
          if (state.length() > 0)
          {
            boolean localStateManagement = (VVMSettings.get("PROTO_LOCAL_STATE_MANAGEMENT", 0, protocol) == 1);
            // R is handled exactly like I.
            if (state.equals("R"))
            {
              state = "I";
            }
            
            if (state.equals("C"))
            {
              // For state C the mailbox becomes the username and also keys the password
              // decryption; the password is stored as both password and default PIN. PROTO_STATE
              // becomes 1 unless local state management is on and the state is already 2.
              if (mailBox.length() > 0)
              {
                VVMSettings.set("PROTO_USERNAME", mailBox, protocol);
                pass = decryptALUPassword(pass, mailBox);
                bSettingsChange = true;
                FactoryLogger.getLogger().write(3, "ENG_ADP", "password decrypted");
              }
              if (pass.length() > 0)
              {
                VVMSettings.set("PROTO_PASSWORD", pass, protocol);
                VVMSettings.set("PROTO_DEFAULT_PIN", pass, protocol);
                bSettingsChange = true;
              }
              if (!localStateManagement || currentState != 2)
              {
                VVMSettings.set("PROTO_STATE", 1, protocol);
                VVMSettings.set(PROTO_GET_SMS_TIMESTAMP, 0L, protocol);
              }
              
              VVMSettings.saveSettings();
              adapterSettingsChange();
            }
            else if (state.equals("I"))
            {
              if (currentState == 0 && (curAction == null || curAction.action != 7))
              {
                if (pass.length() == 0)
                {
                  // empty password
                  return 0;
                }
                else
                {
                  bSettingsChange = true;
                  VVMSettings.set("PROTO_CHANGE_MANDATORY", 0, protocol);
                }
              }

              String user = strUser;
              if (mailBox.length() > 0)
              {
                user = mailBox;
                VVMSettings.set("PROTO_USERNAME", mailBox, protocol);
              }
              if (pass.length() > 0)
              {                	
                pass = decryptALUPassword(pass, user);
                
                VVMSettings.set("PROTO_PASSWORD", pass, protocol);
                FactoryLogger.getLogger().write(3, "ENG_ADP", "password decrypted");
              }
              VVMSettings.set("PROTO_STATE", 2, protocol);
              VVMSettings.set(PROTO_GET_SMS_TIMESTAMP, 0L, protocol);
              VVMSettings.saveSettings();
              adapterSettingsChange();
            }
            else
            {
              // Any other state ends the session: N with -15 and, outside setup, an
              // unknown-mailbox alert; everything else with -18 and no alert. Both return 0.
              String errorText = null;
              int error;
              if (state.equals("N"))
              {
                error = -15;
                errorText = ResourceBundle.getString("TXT_ERROR_MAILBOX_UNKNOWN");
              }
              else
              {
                error = -18;
              }

              endSession(error);
              reset();
              if ((curAction == null) || (curAction.action != 7))
              {
                if (errorText != null)
                {
                  adapterOnAlert(-1, errorText, "");
                }
              }
              return 0;
            }
          }

          if (curAction != null && curAction.action == 7)
          {
        	// During setup the connection is reinitialised and then INBOX (mode 2 with flag bit 4,
        	// else 1) and GREETINGS syncs are queued, returning 2.
        	finalizeSetup();
        	
            VVMAdapter.SMSAction smsAction;
            smsAction = new VVMAdapter.SMSAction(0, (curAction.flags & 4) == 0 ? 1 : 2, "INBOX");
            
            smsActions.addElement(smsAction);
            smsAction = new VVMAdapter.SMSAction(0, 1, "GREETINGS");
            smsActions.addElement(smsAction);
            ret = 2;
          }
          else
          {
            // Outside setup: after a reset connection it reconnects at once; after a settings
            // change it queues SMSAction 1 plus an INBOX sync and returns 2; otherwise only an
            // INBOX sync and returns 1.
            if (smsRetryCount == 1)
            {
              // connection was reset, start connect right now
              reconnect();
            }
            else if (bSettingsChange)
            {
              // add two msgs
              VVMAdapter.SMSAction smsAction = new VVMAdapter.SMSAction(1);
              smsActions.addElement(smsAction);
              smsAction = new VVMAdapter.SMSAction(0, 0, "INBOX");
              smsActions.addElement(smsAction);
              ret = 2;
            }
            else
            {
              VVMAdapter.SMSAction smsAction = new VVMAdapter.SMSAction(0, 0, "INBOX");
              smsActions.addElement(smsAction);
              ret = 1;
            }
          }
        }
      }
      return ret;
    }
    catch (Exception e)
    {
      // Any exception while parsing, such as a bad port number, is logged and 0 is returned.
      FactoryLogger.getLogger().write(2, "ENG_ADP", "SMS parsing error");
      FactoryLogger.getLogger().write(2, "ENG_ADP", e);
      return 0;
    }
  }

  protected void adapterOnTimeout()
  {
    // A timeout also ends any SMS retry cycle.
    smsRetryCount = 0;
    super.adapterOnTimeout();
  }

  protected void getSetupMetadata()
  {
    imapState = 14;
    String tmp = GETMETADATA_LIMITS_FORMAT;
    // The four paths are requested in this order, and parseParams reads the four quoted values
    // back in the same order.
    tmp = CommonUtils.format(tmp, new String[] 
      { MIN_PASSWORD_DIGITS_PATH, MAX_PASSWORD_DIGITS_PATH,  MAX_GREETING_LENGTH_PATH, MAX_RECORDED_NAME_LENGTH_PATH});
    socketEngine.send(tmp.getBytes());
  }


  protected void finalizeSetup()
  {
			// init runs before connect so the settings just stored by the SMS are used.
			init();
			resetConnectTimer();
		    connect();	
  }
  

  /**
	 * Performs IMAP login authentication action
	 */
	protected void login()
	{
		strPwd = VVMSettings.get("PROTO_PASSWORD", "", protocol);
		// An empty password ends with -5 unless the action is 4.
		if (strPwd.length() == 0 && (curAction == null || curAction.action != 4))
		{
			FactoryLogger.getLogger().write(2, "ENG_ADP", "empty password");
			endSession(-5);
		}
		else
		{
			String token = VVMSettings.get(PROTO_TOKEN, "", protocol);
			String userForToken = VVMSettings.get(PROTO_USERNAME_FOR_TOKEN, "", protocol);
			
			// The token path is used only when a token and its user are both stored and the user
			// equals strUser; it sends the token in the username position with the stored
			// password.
			if ((token.length() == 0) || (userForToken.length() == 0) || (!userForToken.equals(strUser)))
			{
				FactoryLogger.getLogger().write(2, "ENG_ADP", "using normal login");
				super.login();
			}
			else
			{
				imapState = 3;
				tokenUsed = true;
				FactoryLogger.getLogger().write(2, "ENG_ADP", "using token");
				String temp = CommonUtils.format("vvmqw LOGIN {0} {1}\r\n", new String[]
		        { token, strPwd });
				socketEngine.send(temp.getBytes());
			}
		}
	}


  
  protected void disconnect()
  {
    if (smtp != null)
    {
      // The SMTP connection, if one was made, is closed together with the IMAP one.
      smtp.disconnect();
    }
    super.disconnect();
  }
  
  public void destroy()
  {
    if (smtp != null)
    {
      smtp.destroy();
      smtp = null;
    }
    super.destroy();
    // Removes events still queued for this adapter, such as the remainder posted by
    // readGreetingBody.
    EventDispatcher.cleanListenerQueue(this);
  }
  

	private void setRegularActiveGreeting()
	{
		imapState = 16;

    String strActive;
    // 4 maps to ExtendedAbsence, 1 to Personal, 2 to StandardWithName and any other value,
    // including 0, to StandardWithNumber; state 16 ends the session on reply.
    switch(newActiveGreeting)
    {
      case 4:
        strActive = GREETING_TYPE_EXTENDED_ABSENCE;
        break;
      case 1:
        strActive = GREETING_TYPE_PERSONAL;
        break;
      case 2:
        strActive = GREETING_TYPE_STANDARD_NAME;
        break;
      default:
        strActive = GREETING_TYPE_STANDARD_NUMBER;	
        break;                                   
    }
		
		String tmp = SETMETADATA_UPDATE_FORMAT;
		tmp = CommonUtils.format(tmp, new String[]
				{ GREETING_TYPE_PATH, strActive });
		socketEngine.send(tmp.getBytes());
	}

  private void setActiveGreetingIfNeeded()
  {
		// No change ends with 0. EAG on with a new type other than 4 first turns EAG off and then
		// sets the type; EAG off with new type 4 only turns EAG on. Example: active 1, new 4, EAG
		// off sends only EAGStatus ON.
		if (newActiveGreeting != activeGreeting)
		{			
			if (bEAGOn && newActiveGreeting != 4)
			{
				setEAG(false);
			}
			else if (!bEAGOn && newActiveGreeting == 4)
			{
				setEAG(true);
			}
			else
			{
		        setRegularActiveGreeting();
			}
		}
		else
		{
			endSession(0);
		}
  }


	private void setEAG(boolean bOn)
	{
		imapState = 18;
		String tmp = SETMETADATA_UPDATE_FORMAT;
		tmp = CommonUtils.format(tmp, new String[]
				{ EAG_STATUS_PATH, bOn ? VALUE_ON : VALUE_OFF });
		socketEngine.send(tmp.getBytes());
	}


	private void parseParams(String params)
	{
		try
		{
			// Each value is the text between a pair of quotes, and the next search starts after
			// the closing quote. Example: (... "4" ... "8" ... "120" ... "30") gives min PIN 4,
			// max PIN 8, greeting limit 120 and recorded-name limit 30. A missing quote or
			// non-number ends with -2, and saveSettings is reached only after all four parse.
			int start = params.indexOf('(');
			String s = params.substring(start + 1);
			String s1 = s.substring(s.indexOf('"') + 1);
			int end = s1.indexOf('"');
			int paramVal = Integer.parseInt(s1.substring(0, end));
			VVMSettings.set("PROTO_MIN_PIN_LENGTH", paramVal, protocol);

			String s2 = s1.substring(s1.indexOf('"', end + 1) + 1);

			end = s2.indexOf('"');
			paramVal = Integer.parseInt(s2.substring(0, end));
      VVMSettings.set("PROTO_MAX_PIN_LENGTH", paramVal, protocol);

			String s3 = s2.substring(s2.indexOf('"', end + 1) + 1);
			end = s3.indexOf('"');
			paramVal = Integer.parseInt(s3.substring(0, end));
			limitAllNormalGreetings(paramVal);

			String s4 = s3.substring(s3.indexOf('"', end + 1) + 1);
			end = s4.indexOf('"');
			paramVal = Integer.parseInt(s4.substring(0, end));
			VVMSettings.set("PROTO_MAX_VS_GREETING", paramVal, protocol);

			VVMSettings.saveSettings();
		}
		catch (Exception e)
		{
      FactoryLogger.getLogger().write(2, "ENG_ADP", e);
			endSession(-2);
		}
	}


	private void fetchActiveGreeting()
	{
		// Both EAGStatus and GreetingType are read in one command, in that order, as
		// prepareGreetingsList expects.
		imapState = 13;
		String tmp = GETMETADATA_EAG_AND_TYPE_FORMAT;
		tmp = CommonUtils.format(tmp, new String[]
				{ EAG_STATUS_PATH, GREETING_TYPE_PATH });
		socketEngine.send(tmp.getBytes());
	}

	private void fillGreeting(VVMEntry[] aEntries, int idx, int type)
	{
		aEntries[idx] = new VVMEntry();
		// The refId is the metadata path mapped from the greeting type, the same mapping upload
		// uses.
		aEntries[idx].setRefId(VVMGreetingConverter.getInstance().mapGreetingType(type, 3));
		aEntries[idx].setValue("GREETING_TYPE", type);
	}

  private void prepareGreetingsList(String response)
  {
	    // Slot 0 is standard with name (2) and slot 1 personal (1); slot 2 is extended absence (4)
	    // only when the menu order contains '4', otherwise null.
	    tempMsgs = new VVMEntry[3];
	    fillGreeting(tempMsgs, 0, 2);
        fillGreeting(tempMsgs, 1, 1);
        VVMSettings.get(PROTO_TOKEN, "", protocol);
        String order = VVMSettings.get(GREETING_TYPES_ORDER, DEFAULT_MENU_ORDER);
	    if ((order.indexOf('4') >= 0))
	    {                                                     	
	      fillGreeting(tempMsgs, 2, 4);
	    }
	    else
	    {
	      tempMsgs[2] = null;
	    }

		String active = response;
		
		FactoryLogger.getLogger().write(3, "ENG_ADP", "active=" + active);
		int end = 0;
		try
		{
			// The first quoted value after '(' is the EAGStatus; if it is not found the logged
			// exception leaves active holding more text, which matches no greeting name.
			int start = active.indexOf('"', active.indexOf('(') + 1);
			end = active.indexOf('"', start + 1);
			active = active.substring(start + 1, end);
		}
		catch (Exception e)
		{
      FactoryLogger.getLogger().write(2, "ENG_ADP", e);
      }
            
            
            // EAG counts as on only when the extended absence slot exists; it then marks that slot
            // active with flag 2 and sets both active and new to 4.
            bEAGOn = (active.equalsIgnoreCase(VALUE_ON) && tempMsgs[2] != null);
            if (bEAGOn)
            {
            	FactoryLogger.getLogger().write(3, "ENG_ADP", "EAG ON");
            	activeGreeting = 4;
            	newActiveGreeting = 4;
            	
                tempMsgs[2].setFlags(2);
            }
            else
            {
            	try
            	{
            		// The GreetingType value is the next quoted string after the EAGStatus value.
            		active = response.substring(end + 1);
            		int start = active.indexOf('"', 0);
        			end = active.indexOf('"', start + 1);
        			active = active.substring(start + 1, end);
            	}
            	catch (Exception e)
          		{
            		FactoryLogger.getLogger().write(3, "ENG_ADP", e);
                    FactoryLogger.getLogger().write(3, "ENG_ADP", "cannot find active greeting "+e.toString());                    
          		}
                
                
            // An unmatched name, including StandardWithNumber, leaves activeGreeting 0 and no slot
            // flagged; new is set equal to active so finalize writes nothing unless the user
            // changes it.
            activeGreeting = 0;  
           	if (active.equals(GREETING_TYPE_STANDARD_NAME))
            {
              activeGreeting = 2;
              tempMsgs[0].setFlags(2);
            }
           	else if (active.equals(GREETING_TYPE_PERSONAL))
           	{
           		activeGreeting = 1;
           		tempMsgs[1].setFlags(2);
              }
           	else if (active.equals(GREETING_TYPE_EXTENDED_ABSENCE) && tempMsgs[2] != null)
           	{
           		activeGreeting = 4;
           		tempMsgs[2].setFlags(2);
              }
           	newActiveGreeting = activeGreeting;
          }

  }


  private void readGreetingBody(byte[] data, int off, int len)
  {
    try
    {
      int start = 0;
      int end = 0;
      // The first chunk starts with '*' and carries the literal size in braces; end is moved past
      // "}\r\n" to the first literal byte.
      if (imapState == 7 && len > 0 && data[off] == '*')
      {
        // the response carries the literal size as {<size>}
        for (int i = off; i < len; i++)
        {
          if (data[i] == '{' && start == 0)
            start = i+1;
          if (data[i] == '}' && end == 0)
          {
            end = i;
            break;
          }
        }
        if (end > 0 && start > 0)
        {
          String size = new String(data, start, end - start);
          getCurrentMsgSection().attachmentLength = Integer.parseInt(size);
        }
        // attachmentRead starts at -2 so the loop below skips through two '\n', the Content-Type
        // line and the blank line added on upload, decrementing attachmentLength for each skipped
        // byte. Example: {1025} with a 25-byte header leaves 1000 audio bytes.
        getCurrentMsgSection().attachmentRead = -2;
        imapState = 35;

        end += 1;
        end += "\r\n".length();  // crlf                                                 
      }
      int pos = end;
      // In later chunks (state 35) attachmentRead is no longer negative, so nothing is skipped; a
      // header split across chunks is finished here in the next chunk.
      for (; pos < len && getCurrentMsgSection().attachmentRead < 0; pos++)
      {
        getCurrentMsgSection().attachmentLength--;
        if (data[pos + off] == '\n')
        {
          getCurrentMsgSection().attachmentRead++;
        }
      }
      int newLen = len - pos;
      try
      {
        // Writing is capped at the bytes still owed, so the closing part of the reply is not
        // copied into the greeting.
        if (getCurrentMsgSection().attachmentLength < getCurrentMsgSection().attachmentRead + newLen)
        {
          newLen = getCurrentMsgSection().attachmentLength - getCurrentMsgSection().attachmentRead;
        }
        getCurrentMsgSection().downData.write(data, pos, newLen);
        getCurrentMsgSection().attachmentRead += newLen;
      }
      catch (Exception e)
      {
        // could not write to output stream
        FactoryLogger.getLogger().write(2, "ENG_ADP", "write failed");
        FactoryLogger.getLogger().write(2, "ENG_ADP", e);
        endSession(-8);
        return;
      }

      int left = len - pos - newLen;
      // Once the whole literal is read, state 40 is set and the bytes after it are posted as event
      // 100 for this adapter to process.
      if (getCurrentMsgSection().attachmentRead >= getCurrentMsgSection().attachmentLength)
      {        
        imapState = 40;
        byte[] remainder = new byte[left];
        System.arraycopy(data, pos + off + newLen, remainder, 0, left);
        EventDispatcher.postMessage(this, new VVMAdapter.EventWrapper(100, remainder));        
      }          
    }
    catch (Exception e)
    {
      FactoryLogger.getLogger().write(2, "ENG_ADP", "greeting parsing exception " + e.toString());
      FactoryLogger.getLogger().write(2, "ENG_ADP", e);
      // Any parsing failure completes the download with no data.
      adapterOnDownload(null);
    }
  }
  
  private String decryptALUPassword(String base64Pwd, String userName)
  {
	    String passwd = "";
	    try
	    {
	      // A base64 decode failure is logged and leaves the password empty, so an empty string is
	      // returned.
	      byte[] arr = base64Pwd.getBytes();
	      FactoryLogger.getLogger().write(3, "ENG_ADP", "b64 arr length ="+ arr.length);
	      Base64Encoder coder = new Base64Encoder();
	      arr = coder.decode(arr);
	      FactoryLogger.getLogger().write(3, "ENG_ADP", "b64 dec arr length ="+ arr.length);
	      passwd = new String(arr);
	      FactoryLogger.getLogger().write(3, "ENG_ADP", "pass decoded");  
	    }
	    catch (Exception e)
	    {
          FactoryLogger.getLogger().write(1, "ENG_ADP", "ALU password parsing exception " + e.toString());
          FactoryLogger.getLogger().write(1, "ENG_ADP", e);
	    }
	    
	    byte[] key = "ALU_PASSWORD_KEY_PLACEHOLDER".getBytes();
	    byte[] tmpKey = userName.getBytes();
	    // A key is built from the user name: at each position where a user byte differs from the
	    // fixed key byte it is XORed with it and forced into 0x60..0x6F. Example: 0x31 against
	    // 0x41 gives 0x70, then 0x70, then 0x60. Positions past the shorter of the two stay as
	    // they were.
	    for (int i=0; (i< tmpKey.length)&&(i < key.length); i++)
	    {
	      if (tmpKey[i] != key[i])
	      {
	        tmpKey[i] ^= key[i];
	        tmpKey[i] |= 0x60;
	        tmpKey[i] &= 0x6F;
	      }
	    }
	    byte[] output = passwd.getBytes();
	    // Each password byte that differs from the derived key byte is XORed with it; equal bytes
	    // and bytes beyond the key length are kept unchanged.
	    for (int i=0; (i< output.length)&&(i < tmpKey.length); i++)
	    {
	      if (output[i] != tmpKey[i])
	      {
		    output[i] ^= tmpKey[i];  
	      }
	    }
	    FactoryLogger.getLogger().write(3, "ENG_ADP", "outputpass="+ output);
	    return new String(output);
  }  


  
  private boolean V2TAttachment(MessageSection section)
  {
    // True only when the X-ALU-COMP-REASON header, found ignoring case, equals VTT ignoring case.
    Object cr = CommonUtils.hashtableGetIgnoreCase(section.headers, ALU_COMP_REASON_HEADER);
    // current attachment is a V2T text
    return cr != null && ((String)cr).equalsIgnoreCase(VTT_COMP_REASON);
  }


  private void sendPINChange(String newPIN, String oldPIN)
  {
    // Only the new PIN is sent, quoted in the TUIPassword update; the old PIN was already checked
    // against the stored password in customCommand.
    String cmd = CommonUtils.format(SETMETADATA_UPDATE_FORMAT, new String[]
        { TUI_PASSWORD_PATH, newPIN });
    socketEngine.send(cmd.getBytes());
  }

}
