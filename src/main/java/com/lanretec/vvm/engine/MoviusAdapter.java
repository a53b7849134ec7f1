/*
 * Speaks a header-driven HTTP voicemail protocol for VVMAdapter: every request is a POST whose
 * command, user, password and argument travel in x-mui-* headers built by prepareHttpHeaders, and
 * every reply comes back through httpOnResponse, which buffers the body or streams a download
 * before processResponse dispatches on the field state. Login takes two rounds: setup sends a
 * get-inbox in STATE_INI_0, setup2 turns the server's public key into an encrypted password and
 * hash key for STATE_INI_1, and setup3 expects a final X-MUI-INI of 2. Each later operation sets
 * state before its request, so the matching branch in processResponse reports back through an
 * adapterOn* callback. An auth failure outside login saves the state in stateBeforeResync,
 * renegotiates the password and reconnects. Greetings (destination type 2) have one active
 * greeting, whose server id is held in currentServerGr.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CRC32;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.SCTimer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Movius Adapter
*/
class MoviusAdapter extends VVMAdapter implements HTTPConnector.HTTPListener
{
    /**
     * Settings key for the encrypted password that setup2 stores; loadSettings reads it back, and
     * reset clears it.
     */
    private static final String PROTO_PASSWORD_ENCRYPTED = "PROTO_PASSWORD_ENCRYPTED";
    /**
     * Settings key for the clear password the cached ciphertext was made from; loadSettings
     * compares it with strPwd to detect a password change.
     */
    private static final String PROTO_PASSWORD_USED_FOR_ENCRYPTED = "PROTO_PASSWORD_USED_FOR ENCRYPTED";
    /**
     * When this setting is 1, an auth failure during login ends the session with -41 instead of -5
     * (see processResponse).
     */
    private static final String VVM_FAKE_PROVISIONING = "VVM_FAKE_PROVISIONING";

	/**
	 * Protocol phases kept in state; processResponse chooses its handler from this value, so each
	 * request method sets it before sending. INI_0 and INI_1 are the two login rounds, and
	 * AFTER_UPLOAD and AFTER_UPDATE mark the follow-up get-grt that asks which greeting the server
	 * holds.
	 */
	private static final int STATE_UNKNOWN = -1;
	private static final int STATE_INI_0 = 0;
	private static final int STATE_INI_1 = 1;
	private static final int STATE_DOWNLOAD = 7;
	private static final int STATE_FETCH_HEADERS = 6;
	private static final int STATE_DELETE = 10;
	private static final int STATE_UPDATE = 11;
	private static final int STATE_UPLOAD = 12;
	private static final int STATE_AFTER_UPLOAD = 14;
    private static final int STATE_AFTER_UPDATE = 15;

	/**
	 * Values sent in the x-mui-cmd header.
	 */
	private static final String CMD_GET_GREETING = "get-grt";
	private static final String CMD_SET_GREETING = "set-grt";
	private static final String CMD_DEL_GREETING = "del-grt";
	private static final String CMD_GET_INBOX = "get-inbox";
	private static final String CMD_GET_MESSAGE = "get-msg";
	/**
	 * Single-letter operations put before the escaped message id in x-mui-arg on a get-inbox
	 * request; for example s plus the id marks that message seen.
	 */
	private static final String OPER_MARK_SEEN = "s";
	private static final String OPER_MARK_UNSEEN = "u";
	private static final String OPER_DELETE_MSG = "d";
    /**
     * After a download for destination type 1, processResponse copies this header into the
     * DURATION of the first pending change; it is looked up with containsKey, so the case must
     * match exactly.
     */
    private static final String MSG_DURATION = "X-MUI-Dur";

	/**
	 * Download headers checked on the first chunk: a base64 transfer encoding turns on decoding,
	 * and a text/xml content type means the body is a reply rather than audio.
	 */
	private static final String STR_BASE64 = "base64";
	private static final String STR_ENCODING = "Content-Transfer-Encoding";
	private static final String STR_CONTENT_TYPE = "Content-Type";
	private static final String STR_CT_XML = "text/xml";

	/**
	 * Sent by SMS to serverNo when no user name is known; the server answers with an SMS that
	 * starts with SERVERSMS_RESPONSE and continues with the user name.
	 */
	private static final String SMSCMD_SEND_MSISDN = "VVMSENDMSISDN";
	private static final String SERVERSMS_RESPONSE = "MSISDN:";

	/**
	 * Values of the X-MUI-RSP response header handled in processResponse; RESP_BAD_REG is compared
	 * with X-MUI-ARG instead, and HOME_URL means the body holds a new host.
	 */
	private static final String RESP_ERROR = "error";
	private static final String RESP_BAD_AUTH = "badenc";
	private static final String RESP_NO_AUTH = "auth";
	private static final String RESP_BAD_REG = "disabled";
	private static final String HOME_URL = "home-url";
	/**
	 * Device values sent on every request as x-mui-mfr, x-mui-mdl, x-mui-ver and x-mui-rt.
	 */
	private String manufacturer = "";
	private String phoneModel = "";
	private String clientVer = "";
	private String javaVer = "Java";
	/**
	 * Uppercase hex CRC32 of the server's decoded public key, sent as x-mui-key once setup2 sets
	 * it; setup and negotiatePassword reset it to empty at the start of each login.
	 */
	private String hashKey = "";
	/**
	 * Created only in reload, so reload must run before any request is made.
	 */
	private HTTPConnector httpEngine;

	/**
	 * Ref id of the greeting the server reports as active (token 1 of X-MUI-ARG), or empty when it
	 * reports none; updateFlags compares local greetings against it.
	 */
	String currentServerGr = "";
	// used while downloading message
	private Base64Encoder encoder;
	/**
	 * Stream that download chunks go to; fetchAttachments sets it, and processResponse hands it to
	 * adapterOnDownload when the response ends.
	 */
	private OutputStream upData;
	private boolean useBase64;
	/**
	 * Stream and entry of a set-grt upload, kept until the follow-up get-grt completes and
	 * adapterOnUpload reports them.
	 */
	private InputStream upIs = null;
	/**
	 * Body of the current response, collected chunk by chunk; it is created on the first 200 chunk
	 * and dropped after processResponse, so each response starts empty.
	 */
	private StringBuffer tempReceived;
	private VVMEntry upEntry;
	/**
	 * Bytes of the current download received so far; zero marks the first chunk, where the content
	 * headers are inspected.
	 */
	private int read;
	/**
	 * Zero-delay timer that upload uses to report a non-greeting upload after upload has returned.
	 */
	private SCTimer delayedTimer;
	/**
	 * List built by prepareHeaders and passed to adapterOnFetchHeaders.
	 */
	protected VVMEntry[] tempMsgs;
    /**
     * State interrupted by an auth failure while a resync runs, or -1 when none; while it is set,
     * setup3 reconnects instead of ending the session.
     */
    private int stateBeforeResync = -1;
	/**
	 * SMS port sent in x-mui-sms; it starts from getSMSPortByProtocol(8) and is replaced when the
	 * server reports a different port.
	 */
	private int portSMS;
	private int state = STATE_UNKNOWN;

    /**
     * Constructor
     */
    public MoviusAdapter()
    {
        this.manufacturer = UtilsOS.getManufacturerName();
		this.phoneModel = UtilsOS.getPlatform();
		clientVer = Variants.getVariant(0);
		portSMS = getSMSPortByProtocol(8);
    }

	/** {@inheritDoc}*/
    public void reset()
    {
		// delete cached password when the account info is being reset
		VVMSettings.set(PROTO_PASSWORD_ENCRYPTED, "", protocol);
		VVMSettings.set(PROTO_PASSWORD_USED_FOR_ENCRYPTED, "", protocol);
		super.reset();
    }

	/** {@inheritDoc}*/
    protected void loadSettings()
    {
        super.loadSettings();
		strPwdEncrypted = VVMSettings.get(PROTO_PASSWORD_ENCRYPTED, "", protocol);

		// re-crypt passwords every login, for every password-change
		String strPwdUsedForEncrypted = VVMSettings.get(PROTO_PASSWORD_USED_FOR_ENCRYPTED, "", protocol);
		// Example: if the stored source password is "1111" and strPwd is now "2222", both settings
		// are cleared, and strPwdEncrypted stays empty until setup2 builds a new one.
		if (!strPwd.equals(strPwdUsedForEncrypted))
		{
			VVMSettings.set(PROTO_PASSWORD_ENCRYPTED, "", protocol);
			VVMSettings.set(PROTO_PASSWORD_USED_FOR_ENCRYPTED, "", protocol);
			strPwdEncrypted = "";
		}
    }

	/** prepare http headers */
	private Hashtable prepareHttpHeaders(String cmd, String arg)
	{
		// prepare headers
		String header;
		String value;
		String state1Phase;
		Hashtable headers = new Hashtable();

		headers.put("Accept-Language", "en-US");
		header = Integer.toString(portSMS);

		// The login round decides the password headers: INI_0 sends neither x-mui-ini nor
		// x-mui-pwd, INI_1 sends ini 1 with the newly encrypted password, and every later state
		// sends ini 2.
		if (state == STATE_INI_0)
		{
			state1Phase = "-1 " + Integer.toString(portSMS);
		}
		else if (state == STATE_INI_1)
		{
			headers.put("x-mui-ini", "1");
			headers.put("x-mui-pwd", strPwdEncrypted);
			state1Phase = "-1 " + Integer.toString(portSMS);
		}
		else
		{
			headers.put("x-mui-ini", "2");
			headers.put("x-mui-pwd", strPwdEncrypted);
		}

		// x-mui-sms is always -1, a space and the current SMS port; a port of 5000 gives "-1
		// 5000".
		value = "-1 " + Integer.toString(portSMS);
		headers.put("x-mui-usr", strUser);
		headers.put("x-mui-mfr", manufacturer);
		headers.put("x-mui-sms", value);
		headers.put("x-mui-mdl", phoneModel);
		headers.put("x-mui-cmd", cmd);
		headers.put("x-mui-rt", javaVer);
		headers.put("x-mui-ver", clientVer);

		// x-mui-key is added once setup2 has set hashKey; setup and negotiatePassword assign the
		// empty literal, so the first login request goes without it.
		if (hashKey != "")
		{
			headers.put("x-mui-key", hashKey);
		}

		if (arg != "")
		{
			headers.put("x-mui-arg", arg);
		}

		// Only greeting uploads carry an audio body, so only set-grt gets a content type.
		if (cmd.equals(CMD_SET_GREETING))
		{
			headers.put("content-type", "audio/amr");
		}

		FactoryLogger.getLogger().write(3, "ENG_ADP", "BEGIN REQUEST:");
		for(Enumeration e = headers.keys(); e.hasMoreElements();)
		{
			header = (String)e.nextElement();
			// keep the password out of the log
			value = header.equals("x-mui-pwd") ? "***" : (String)headers.get(header);
			FactoryLogger.getLogger().write(3, "ENG_ADP", header + " = " + value);
		}
		FactoryLogger.getLogger().write(3, "ENG_ADP", "END REQUEST");

		return headers;
	}

    /** {@inheritDoc}*/
    protected void setup()
    {

		resetActionTimer();

		// Without a user name, the MSISDN is requested by SMS and login resumes from
		// onIncomingMessage when the reply arrives; if no server number is set, login goes on with
		// an empty user.
		if (strUser == null || strUser.length() == 0)
		{
			// send SMS to acquire our IMSI

			if (serverNo != null && serverNo.length() > 0)
			{
				smsConnector.sendSms(serverNo, SMSCMD_SEND_MSISDN.getBytes(), true, this);
				return;
			}
		}

        // The first round carries no key or password; processResponse passes its reply to setup2.
        state = STATE_INI_0;
		hashKey = "";
		strPwdEncrypted = "";
		makeWebRequest(strHost, "", prepareHttpHeaders(CMD_GET_INBOX, ""));
    }

	private void negotiatePassword(String response, Hashtable headers)
	{
		// Restarts login from the key exchange with the auth-failure reply itself, which must
		// carry a non-zero X-MUI-INI and an X-MUI-KEY; setup2 then moves to INI_1, and setup3
		// reconnects because stateBeforeResync is set.
		resetActionTimer();
		hashKey = "";
		strPwdEncrypted = "";
		setup2(response, headers);
	}
 
	/** {@inheritDoc}*/
	protected void validatePMChanges()
	{
		// Settings, connector and login are redone in this order because setup sends its request
		// through the connector that reload creates.
		loadSettings();
		reload();
		setup();
	}

	private void setup2(String response, Hashtable headers)
	{
		// make sure the command was OK
		String mDecodedServerPublicKey;
		// A missing or "0" X-MUI-INI in the first reply ends the session with -28.
		String iniStatus = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-INI");
		if ((iniStatus == null) || (iniStatus.equals("0")))
		{
			endSession(-28);
			return;
		}

		state = STATE_INI_1;

		// When UtilsOS.getManufacturer() returns 1, the clear password is sent and cached as if it
		// were the ciphertext.
		if (UtilsOS.getManufacturer() != 1)
		{
			// extract public key from server response
			String fullKey = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-KEY");
			if (fullKey == null)
			{
				FactoryLogger.getLogger().write(2, "ENG_ADP", "X-MUI-KEY == null");
				endSession(-5);
				return;
			}
			// X-MUI-KEY comes with characters escaped as |XX| and is base64 as well; both layers
			// are undone before hashing and encryption.
			mDecodedServerPublicKey = decodeStr(fullKey.trim());

			if (encoder == null)
			{
				encoder = new Base64Encoder();
			}
			// The encoder is shared with the download path, so it is reset before this decode.
			encoder.reset();

			// decode base64 key
			byte[] mBase64DecodedKey;
			try
			{
				mBase64DecodedKey = encoder.decode(mDecodedServerPublicKey.trim().getBytes());

				// do updHashKey
				CRC32 crc = new CRC32();
				crc.update(mBase64DecodedKey);

				// The CRC32 of the raw key bytes becomes uppercase hex without zero padding; a
				// value of 0x0ABCDEF1 gives "ABCDEF1".
				hashKey = Integer.toHexString(crc.value()).toUpperCase();
				strPwdEncrypted = encryptAndEncodePassword(strPwd, mBase64DecodedKey);
			}
			catch (Exception e)
			{
				// A failure is only logged: hashKey and strPwdEncrypted keep what was assigned
				// before the exception, and the saving and second request still follow.
				FactoryLogger.getLogger().write(1, "ENG_ADP", e);
			}

			// Save encrypted the password
			VVMSettings.set(PROTO_PASSWORD_ENCRYPTED, strPwdEncrypted, protocol);
			VVMSettings.set(PROTO_PASSWORD_USED_FOR_ENCRYPTED, strPwd, protocol);
			VVMSettings.saveSettings();
		}
		else
		{
			// Save Un-ecnrypted the password
			strPwdEncrypted = strPwd;
			VVMSettings.set(PROTO_PASSWORD_ENCRYPTED, strPwdEncrypted, protocol);
			VVMSettings.set(PROTO_PASSWORD_USED_FOR_ENCRYPTED, strPwd, protocol);
			VVMSettings.saveSettings();
		}

		// do registration (phase 2)
		makeWebRequest(strHost, "", prepareHttpHeaders(CMD_GET_INBOX, ""));
	}

	/** encrypt the password with the server public key and encode it as base64 */
	public String encryptAndEncodePassword(String clearTextPassword, byte[] publicKey)
		throws Exception
	{
		String passwordEncrypted = null;
		byte[] utf8Array = null;
		try
		{
			utf8Array = clearTextPassword.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			FactoryLogger.getLogger().write(1, "ENG_ADP", e);
		}

		// password-newline-timestamp
		byte[] toEncryptArray = new byte[utf8Array.length + 9]; // 8-for timestamp and 1-for newline
		System.arraycopy(utf8Array, 0, toEncryptArray, 0, utf8Array.length);

		// newline char
		toEncryptArray[toEncryptArray.length-9] = '\n';

		// current time in milliese
		long time = System.currentTimeMillis();
		// The time is stored lowest byte first, so each call encrypts different plaintext.
		toEncryptArray[toEncryptArray.length-8] = (byte) (time >> (8 * 0));
		toEncryptArray[toEncryptArray.length-7] = (byte) (time >> (8 * 1));
		toEncryptArray[toEncryptArray.length-6] = (byte) (time >> (8 * 2));
		toEncryptArray[toEncryptArray.length-5] = (byte) (time >> (8 * 3));
		toEncryptArray[toEncryptArray.length-4] = (byte) (time >> (8 * 4));
		toEncryptArray[toEncryptArray.length-3] = (byte) (time >> (8 * 5));
		toEncryptArray[toEncryptArray.length-2] = (byte) (time >> (8 * 6));
		toEncryptArray[toEncryptArray.length-1] = (byte) (time >> (8 * 7));

		if (publicKey != null)
		{
			// The public exponent is passed as the bytes 01 00 01, which read big-endian give
			// 65537.
			byte[] exponent = new byte[3];
			exponent[0] = 1;
			exponent[2] = 1;

			byte[] passwordEncryptedBytes = UtilsOS.encryptRSA(publicKey, exponent, toEncryptArray);
			// This needs encoder to exist; setup2 creates it before calling. Without a key the
			// method returns null.
			passwordEncrypted = new String(encoder.encode(passwordEncryptedBytes, false));
		}
		return passwordEncrypted;
	}

	private void setup3(String response, Hashtable headers)
	{
		String grtLen;
		String iniStatus = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-INI");
		// The final login reply must report X-MUI-INI "2", or the session ends with -28.
		if ((iniStatus == null) || (!iniStatus.equals("2")))
		{
			endSession(-28);
		}
		else
		{
            // A normal login stores the server's maximum greeting length from X-MUI-Grt and ends
            // the session with 0; after a resync it clears the marker and reconnects through
            // disconnect and connect.
            if (stateBeforeResync == -1)
            {
                // extract greeting len from server response
                grtLen = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-Grt");
                if (grtLen != null)
                {
                    VVMSettings.set("PROTO_MAX_NORMAL_GREETING", Integer.parseInt(grtLen), protocol);
                }
                endSession(0);
            }
            else
            {
                stateBeforeResync = -1;
                disconnect();
                connect();
            }
		}
	}

	protected boolean prepareHeaders(String response, Hashtable headers)
    {
		boolean bResult = false;
		
        // Cleared first, so a failed parse leaves no list from an earlier fetch.
        tempMsgs = null;

        try
        {
			// Inbox replies carry their list in the body as key=value lines; greeting replies
			// carry it in the X-MUI-ARG header.
			if (getDestinationType() != 2)
			{
				String[] resArr = CommonUtils.split(response, '\n');
				String[] str;
				String param ="";
				String value = "";
				int index = -1;

				for (int i = 0; i < resArr.length; ++i)
				{
					// Only the first two '='-separated parts are used, so a value that contains
					// '=' is cut at that '='.
					str = CommonUtils.split(resArr[i], '=');
					if (str.length >= 2)
					{
						param = str[0].trim();
						value = str[1].trim();
						// Lines before count are ignored, count sizes the array once, and each id
						// line starts the next entry, so attribute lines apply to the latest id.
						// Example: count=1, id=7, dur=12, seen=1 gives one entry with ref id 7,
						// DURATION 12 and flag bit 1 set. An attribute before the first id, or
						// more ids than count, throws and makes the result false.
						if (tempMsgs == null)
						{
							if (param.equalsIgnoreCase("count"))
							{
								int total = Integer.parseInt(value);
								tempMsgs = new VVMEntry[total];
							}
						}
						else
						{
							if (param.equalsIgnoreCase("id"))
							{
								tempMsgs[++index] = new VVMEntry();
								tempMsgs[index].setRefId(value);
								tempMsgs[index].setValue("MIME_TYPE", "audio/amr");
							}
							else if (param.equalsIgnoreCase("dur"))
							{
								tempMsgs[index].setValue("DURATION", value);
							}
							else if (param.equalsIgnoreCase("dt"))
							{
								tempMsgs[index].setValue("DATE", value);
							}
							else if (param.equalsIgnoreCase("phn"))
							{
								tempMsgs[index].setValue("FROM", value);
							}
							else if (param.equalsIgnoreCase("pri"))
							{
								// ignore
							}
							else if (param.equalsIgnoreCase("seen"))
							{
								// Bit 1 of the flags is the seen state; any value other than "1"
								// clears it.
								if (value.equals("1"))
								{
									tempMsgs[index].setFlags(tempMsgs[index].getFlags() | 1);
								}
								else
								{
									tempMsgs[index].setFlags(tempMsgs[index].getFlags() & ~1);
								}
							}
						}

						// Any line with an '=' counts as success, so a body without one returns
						// false and processResponse ends with -2; count=0 gives an empty list.
						bResult = true;
					}
				}

			}
			else // Greetings
			{
				VVMEntry entry;
                upEntry = null;
                boolean serverGrFound = false;
                boolean serverGrSameAsDeleted = false;
                boolean serverGrSameAsNew = false;

				// An X-MUI-ARG of three space-separated tokens means the server has a greeting:
				// token 1 is its id and token 2 its duration, and token 0 is not read.
				String arg = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-ARG");
                String[] str = CommonUtils.split(arg, ' ');
				VVMEntry[] locals = ((VVMStorageImpl) curAction.storage).getAllEntries();
				Vector msgV = new Vector();

				if (str.length == 3) // we have a greeting in server
				{
					// prepare the header of server grt.
					currentServerGr = str[1];
					String duration = str[2];
					String date = Long.toString(System.currentTimeMillis());

					for (int i = 0 ; i < locals.length; i++)
					{
						entry = locals[i];

						// Entries with dirty flag 1 or 3 stay out of the list, but a match of
						// their id with the server id is recorded; clones of the rest get
						// attachment id -1 and are active (flag 2) only when their id matches.
						if (!(entry.getDirtyFlag() == 1 ||
							entry.getDirtyFlag() == 3))
						{
							entry = entry.cloneEntry();
							entry.setAttachmentId(-1);

							msgV.addElement(entry);
							if (entry.getRefId().equals(currentServerGr))
							{
								entry.setFlags(2);
                                serverGrFound = true;
							}
							else
							{
								entry.setFlags(0);
							}
						}
                        else
                        {
                            if (entry.getDirtyFlag() == 1 &&
                                entry.getRefId().equals(currentServerGr))
                            {
                                serverGrSameAsDeleted = true;
                            }
                            if (entry.getDirtyFlag() == 3 &&
                                entry.getRefId().equals(currentServerGr))
                            {
                                serverGrSameAsNew = true;
                            }
                        }
					}

					// Only when the server id matches no local entry, dirty or not, is an entry of
					// type 3 built for it, dated now because the reply carries no date.
					if (!serverGrFound && !serverGrSameAsDeleted && !serverGrSameAsNew)
                    {
						// this is server and not sent by client. 
						entry = new VVMEntry();
						entry.setRefId(currentServerGr);
						entry.setEntryType(3);
						entry.setFlags(2);
						entry.setValue("DURATION", duration);
						entry.setValue("DATE", date);
						entry.setValue("GREETING_TYPE", 1);
						msgV.addElement(entry);
					}
					tempMsgs = new VVMEntry[msgV.size()];
					msgV.copyInto(tempMsgs);
				}
				else
				{
					// With no server greeting, every kept local clone is inactive.
					currentServerGr = "";
					for (int i = 0 ; i < locals.length; i++)
					{
						entry = locals[i].cloneEntry();
						entry.setFlags(0);
						if (!(entry.getDirtyFlag() == 1 ||
							entry.getDirtyFlag() == 3))
						{
							msgV.addElement(entry);
						}
					}
					// With no local greetings at all, the list is a single null element rather
					// than empty; when locals exist but all have dirty flag 1 or 3, it is empty.
					if (locals.length > 0)
					{
							tempMsgs = new VVMEntry[msgV.size()];
							msgV.copyInto(tempMsgs);
					}
					else
					{
						tempMsgs = new VVMEntry[1];
						tempMsgs[0] = null;
					}
				}
				
				bResult = true;
			}
        }
        catch (Exception e)
        {
			// Any exception, such as a bad count or an index out of range, is logged and reported
			// as failure.
			FactoryLogger.getLogger().write(1, "ENG_ADP", e);
			bResult = false;
		}

		return (bResult);
    }

	// decodes characters escaped as |XX| (hex)
	private String decodeStr(String str)
	{
		// Example: "ab|2B|c" becomes "ab+c"; after the two hex digits, i moves onto the closing
		// bar and the loop's increment steps past it. A bad hex pair stops decoding and returns
		// what was built so far.
		StringBuffer ret = new StringBuffer("");

		try
		{
			for (int i = 0; i < str.length(); i++)
			{
				char c = str.charAt(i);
				if (c != '|')
				{
					ret.append(c);
				}
				else
				{
					ret.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
					i += 3;
				}
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}

		return ret.toString();
	}

	private void makeWebRequest(String path, String strReq, Hashtable headers)
	{
		// The string is sent as its default-charset bytes, so an empty string gives an empty body.
		makeWebRequest(path, new ByteArrayInputStream(strReq.getBytes()), headers);
	}

	private void makeWebRequest(String path, InputStream data, Hashtable headers)
	{
	    String strURI;
	    int size = 0;

        // A path starting with "http" in any case is used as a full URL; otherwise it is appended
        // to strHost. Every caller here passes strHost itself.
        if (path.toUpperCase().indexOf("HTTP") == 0)
        {
            strURI = path;
        }
        else
        {
            strURI = strHost + path;
        }

	    try
	    {
			if (data != null)
			{
		    	// The content length comes from available(), which for the ByteArrayInputStream
		    	// above is its full size; every request is a POST.
		    	size = data.available();
			}
            httpEngine.makeRequest(strURI, "POST", headers, data, size);
	    }
	    catch (Exception e)
	    {
	        // A failure to start the request is only logged; httpOnError is not called from here.
	        FactoryLogger.getLogger().write(3, "ENG_ADP", e);
	    }
	}

	/** {@inheritDoc} */
    public int onIncomingMessage(byte[] data, Vector smsActions)
    {
		int handled = 0;
		String sms = new String(data);

		// A reply that starts with "MSISDN:" holds the user name after the prefix; it is saved,
		// login restarts through setup, and the method returns 0. Any other SMS queues an inbox
		// action and returns 1.
		if (sms.startsWith(SERVERSMS_RESPONSE))
		{
			strUser = sms.substring(SERVERSMS_RESPONSE.length());
			VVMSettings.set("PROTO_USERNAME", strUser, protocol);
			VVMSettings.saveSettings();
			setup();
		}
		else
		{
			VVMAdapter.SMSAction action = new SMSAction(0, 0, "inbox");
			smsActions.addElement(action);
			handled = 1;
		}

		return handled;
    }

	/** {@inheritDoc}*/
	public void httpOnError(int errCode)
	{
        FactoryLogger.getLogger().write(3, "ENG_ADP", "httpOnError " + errCode);

		// A failed greeting download is reported as no attachment and does not end the session;
		// otherwise -4 from the connector maps to -42, and anything else to -2.
		if (getDestinationType() == 2 &&
			state == STATE_DOWNLOAD)
		{
            adapterOnDownload(null);
		}
		else
		{
			if (errCode == -4)
			{
				endSession(-42);
			}
			else
			{
				endSession(-2);
			}
		}
	}

	/** {@inheritDoc}*/
	public void httpOnResponse(int code, byte [] received, int length, Hashtable headers)
	{
		FactoryLogger.getLogger().write(3, "ENG_ADP", "httpOnResponse() " + code + " length " + length);
        if (code != 200)
        {
			// Non-200 codes take the same greeting-download exception as httpOnError; everything
			// else goes to reportHttpError.
			if (getDestinationType() == 2 &&
				state == STATE_DOWNLOAD)
			{
				adapterOnDownload(null);
			}
			else
			{
				reportHttpError(code);
			}
        }
        else
        {
			resetActionTimer();
            if (tempReceived == null)
            {
                tempReceived = new StringBuffer();
            }

			// A length of -1 marks the end of the response: the whole buffered body is processed,
			// then the buffer is dropped so the next response starts empty.
			if (length == -1)
            {
				/* content is in tempReceived */
                if (tempReceived != null)
                {
						FactoryLogger.getLogger().write(3, "ENG_ADP", "HttpResponse: " + tempReceived.toString());
                }
                processResponse(tempReceived.toString().trim(), headers);
                tempReceived = null;
            }
			else if (state == STATE_DOWNLOAD)
            {
                try
                {
					// first run. prepared parameters for stream decoding
					if (read == 0)
					{
						// decode the content according to the headers we have
						Object encoding = CommonUtils.hashtableGetIgnoreCase(headers, STR_ENCODING);
						// Only the first chunk inspects the headers; for an XML reply read stays
						// 0, so every chunk of it lands in tempReceived.
						if (encoding != null)
						{
							if (((String)encoding).equalsIgnoreCase(STR_BASE64)) useBase64 = true;
						}
						
						Object contentType = CommonUtils.hashtableGetIgnoreCase(headers, STR_CONTENT_TYPE);
						if (contentType != null)
						{
							if (((String)contentType).equalsIgnoreCase(STR_CT_XML))
							{
								// seems like we get some XML, not content
								tempReceived.append(new String(received, 0, length));
								return;
							}
						}

						if (useBase64)
						{
							if (encoder == null)
							{
								encoder = new Base64Encoder();
							}
							encoder.reset();
						}

						state = STATE_DOWNLOAD;
					}

                    // handle the following chunks
					read += length;
					if (useBase64)
					{
						encoder.decode(received, 0, length, upData);
					}
					else
					{
						upData.write(received, 0, length);
					}
                }
                catch (Exception e)
                {
                    FactoryLogger.getLogger().write(1, "ENG_ADP", e);
                    // A decoding or write failure ends the session with -8.
                    endSession(-8);
                }
            }
            else
            {
                // extend the string with more data
				tempReceived.append(new String(received, 0, length));
            }
        }
	}

	/** {@inheritDoc} */
	public void destroy()
	{
        super.destroy();
		
        if (delayedTimer != null)
        {
            delayedTimer.destroy();
        }
		if (httpEngine != null)
		{
			httpEngine.destroy();
		}     
        
		EventDispatcher.cleanListenerQueue(this);
	}	
	
    /** {@inheritDoc} */
    protected void reload()
    {
        super.reload();
		// A request in flight is aborted before the old connector is destroyed, and the new one
		// gets this object as listener plus the current network settings.
		if (httpEngine != null)
		{
			httpEngine.abort();
			httpEngine.destroy();
		}
		httpEngine = FactoryHTTPConnector.getHTTPConnector();
		httpEngine.setListener(this);
        httpEngine.setNetworkMode(getNetworkMode());
        httpEngine.setBypassWiFiAPNType(getBypassWiFiAPNType());
    }
    
	/** {@inheritDoc} */
	protected void connect()
	{
		FactoryLogger.getLogger().write(3, "ENG_ADP", "Movius - connect1");

        // Clears any resync marker; connect itself sends no request.
        stateBeforeResync = -1;
		adapterOnConnect();
	}

	/** {@inheritDoc} */
	protected void getHeaders()
	{
		// The reply reaches prepareHeaders through processResponse and is reported with
		// adapterOnFetchHeaders.
		state = STATE_FETCH_HEADERS;
		if (getDestinationType() == 2)
		{
			makeWebRequest(strHost, "", prepareHttpHeaders(CMD_GET_GREETING, ""));
		}
		else
		{
			makeWebRequest(strHost, "", prepareHttpHeaders(CMD_GET_INBOX, ""));
		}
	}

	// get oldServerGr as previous action active server greeting
	void checkActiveServerGreetingEnd(Hashtable headers)
	{
		// Refreshes currentServerGr from the follow-up get-grt reply: three tokens set it to token
		// 1 and also give that id to a pending uploaded greeting, and anything else leaves it
		// empty.
		String arg = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-ARG");
		String[] str = CommonUtils.split(arg, ' ');

		currentServerGr = "";

		if (str.length == 3) // we have OldServerGr in server
		{
			// prepare the header of server grt.
			currentServerGr = str[1];
			if (upEntry != null)
			{
				upEntry.setRefId(currentServerGr);
			}
		}
	}


	/** {@inheritDoc} */
	protected void fetchAttachments(final VVMEntry entry, final OutputStream attachment)
	{
		// Download bookkeeping is reset before the request, so httpOnResponse treats the first
		// chunk as new.
		upData = attachment;
		useBase64 = false;
		read = 0;
		state = STATE_DOWNLOAD;

		// Greetings have one server greeting, so get-grt takes no argument; messages pass the ref
		// id unescaped as x-mui-arg.
		if (getDestinationType() == 2)
		{
			FactoryLogger.getLogger().write(3, "ENG_ADP", "CMD_GET_GREETING");
			Hashtable headers = prepareHttpHeaders(CMD_GET_GREETING, "");
			makeWebRequest(strHost, "", headers);
		}
		else
		{
			FactoryLogger.getLogger().write(3, "ENG_ADP", "CMD_GET_MESSAGE");
			Hashtable headers = prepareHttpHeaders(CMD_GET_MESSAGE, entry.getRefId());
			makeWebRequest(strHost, "", headers);
		}
	}

	/** {@inheritDoc} */
	protected void deleteEntry(VVMEntry entry)
	{
		// Messages are deleted by a get-inbox with arg "d" plus the escaped id; greetings by
		// del-grt without an argument.
		state = STATE_DELETE;
		if (getDestinationType() == 2)
		{
			FactoryLogger.getLogger().write(3, "ENG_ADP", "CMD_DEL_GREETING");
			Hashtable headers = prepareHttpHeaders(CMD_DEL_GREETING, "");
			makeWebRequest(strHost, "", headers);
		}
		else
		{
			FactoryLogger.getLogger().write(3, "ENG_ADP", "OPER_DELETE_MSG");
			Hashtable headers = prepareHttpHeaders(CMD_GET_INBOX, OPER_DELETE_MSG + encodeMessageId(entry.getRefId()));
			makeWebRequest(strHost, "", headers);
		}
	}

    /** Do the messageId encoding for movius MsgId */
    private String encodeMessageId(String id)
    {
        // Letters and digits pass through, and any other char becomes its lowercase hex code
        // between bars; "ab.1" becomes "ab|2e|1", the form decodeStr reads back.
        StringBuffer ret = new StringBuffer();
        char ch;

        for (int i = 0; i < id.length(); i++)
        {
            ch = id.charAt(i);
            if ((ch >= 'A') && (ch <= 'Z') ||
                (ch >= 'a') && (ch <= 'z') ||
                (ch >= '0') && (ch <= '9'))
            {
                ret.append(ch);
            }
            else
            {
                ret.append('|');
                ret.append(Integer.toHexString(ch));
                ret.append('|');
            }
        }

        return ret.toString();
    }

	/** {@inheritDoc} */
	protected void updateFlags(VVMEntry entry, VVMEntry remoteEntry)
	{
		String strAction;
		Hashtable headers;

        state = STATE_UPDATE;

		// special case for greetings: we have only 1 active greeting currently
		if (getDestinationType() == 2)
		{
            // 1. if this is not-active greeting and it is on the server - delete it!
            // 2. if this is active greeting but not on the server - upload it
            // 3. otherwise, just set the update flag and get return
			FactoryLogger.getLogger().write(3, "ENG_ADP", "updateFlags - greetings");

            // Flag bit 2 marks a greeting as active.
            if (((entry.getFlags() & 2) == 0) && (entry.getRefId().equals(currentServerGr)))
            {
				FactoryLogger.getLogger().write(3, "ENG_ADP", "this is not-active greeting and it is on the server - delete it!");
				headers = prepareHttpHeaders(CMD_DEL_GREETING, "");
				makeWebRequest(strHost, "", headers);
			}
			else if (((entry.getFlags() & 2) > 0) && !(entry.getRefId().equals(currentServerGr)))
			{
				FactoryLogger.getLogger().write(3, "ENG_ADP", "this is active greeting but not on the server - upload it");
				// The attachment stream is the set-grt body; the STATE_UPDATE reply then triggers
				// a get-grt so currentServerGr and upEntry's id are refreshed.
				InputStream is = ((VVMStorageImpl)curAction.storage).getEntryAttachment(entry);
				headers = prepareHttpHeaders(CMD_SET_GREETING, "");
				makeWebRequest(strHost, is, headers);
                upEntry = entry;
			}
			else
			{
				// No server work is needed, so the change is reported at once while state is
				// STATE_UPDATE.
				adapterOnChange();
			}
		}
		else
		{
			// Flag 0x200 selects delete over the seen state; otherwise bit 1 picks seen or unseen.
			// A seen entry with id "ab.1" sends the arg "sab|2e|1".
			if ((entry.getFlags() & 0x200) > 0)
			{
				strAction = OPER_DELETE_MSG;
			}
			else
			{
				strAction = null;
			}

			if (strAction == null)
			{
				if ((entry.getFlags() & 1) > 0)
				{
					strAction = OPER_MARK_SEEN;
				}
				else
				{
					strAction = OPER_MARK_UNSEEN;
				}
			}

			FactoryLogger.getLogger().write(3, "ENG_ADP", "updateFlags - messages");
			headers = prepareHttpHeaders(CMD_GET_INBOX, strAction + encodeMessageId(entry.getRefId()));
			makeWebRequest(strHost, "", headers);
		}
	}

	/** {@inheritDoc} */
	protected void disconnect()
	{
		// Resets to the first login round, so a later login reply is handled as INI_0.
		state = STATE_INI_0;
		
		if (httpEngine != null)
		{
			httpEngine.abort();
		}	
	}

	/** {@inheritDoc} */
	protected void finalizeAction()
	{
		if (tempMsgs != null)
		{
			tempMsgs = null;
		}

		endSession(0);
	}

	/** {@inheritDoc} */
	protected void upload(int index, final VVMEntry entry, final InputStream is)
	{
		FactoryLogger.getLogger().write(2, "ENG_ADP", "upload()");
		
		Hashtable headers;

		// Only an active greeting (flag bit 2) goes to the server; STATE_UPLOAD makes its reply
		// trigger a get-grt, and the AFTER_UPLOAD reply reports upEntry and upIs.
		if ((entry.getFlags() & 2) > 0)
		{
			headers = prepareHttpHeaders(CMD_SET_GREETING, "");
			makeWebRequest(strHost, is, headers);
            upEntry = entry;
            upIs = is;
            state = STATE_UPLOAD;
		}
		else
		{
			// simulate OK from server, and set ID for the message
			if (entry.getRefId().equals(""))
			{
				// Other entries never reach the server; an empty ref id is replaced by the entry's
				// hash code so it has an id locally.
				entry.setRefId("" + entry.hashCode());
			}

			// report the upload asynchronously
			delayedTimer = new SCTimer(new SCTimer.SCTimerListener()
            {
				public void scTimerOnTimer(Object data)
				{
					adapterOnUpload (entry, is);
				}
				});
			delayedTimer.setTimer(0L);	
		}
	}

	/** {@inheritDoc} */
	protected void fetchPart(final VVMEntry entry, final VVMEntry remoteEntry)
	{
		// movius does not fetch parts of messages. just call the callback
		adapterOnDownloadPart();
	}

	/** report an HTTP error */
	private void reportHttpError(int nCode)
	{
		// 401 maps to -5, like the auth failures in processResponse; other codes map to -2.
		if (nCode == 401)
		{
			endSession(-5);
		}
		else
		{
			endSession(-2);
		}
	}

	/** process the server response */
	private void processResponse(String response, Hashtable headers)
	{
		String header;
		String value;
        String resp;
        String arg;
        String smsPort;

		FactoryLogger.getLogger().write(3, "ENG_ADP", "BEGIN RESPONSE:");
		for(Enumeration e = headers.keys(); e.hasMoreElements();)
		{
			header = (String)e.nextElement();
			value = (String)headers.get(header);
			FactoryLogger.getLogger().write(3, "ENG_ADP", header + " = " + value);
		}
		FactoryLogger.getLogger().write(3, "ENG_ADP", "END RESPONSE");

		// check response code

		resp = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-RSP");
		// X-MUI-RSP is checked before dispatch: error ends with -5, auth failures are handled
		// below, and home-url with a body that differs from strHost (ignoring case) stores the
		// body as the new host and continues.
		if (resp != null)
		{
			if (resp.equalsIgnoreCase(RESP_ERROR))
			{
				endSession(-5);
				return;
			}
			else if (resp.equalsIgnoreCase(RESP_BAD_AUTH) || resp.equalsIgnoreCase(RESP_NO_AUTH))
			{
				// check for real password failure or not registered failure
				arg = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-ARG");

				// Outside login, an auth failure records the current state and renegotiates the
				// password. During login it ends with -5, unless X-MUI-ARG is "disabled" or fake
				// provisioning is 1, which end with -41.
				if ((arg == null || !arg.equalsIgnoreCase(RESP_BAD_REG)) &&
					VVMSettings.get(VVM_FAKE_PROVISIONING, 0) != 1 ||
					(state != STATE_INI_0 && state != STATE_INI_1))
				{
					// negotiatePassword
					if (state != STATE_INI_0 && state != STATE_INI_1)
					{
                        stateBeforeResync = state;
                        negotiatePassword(response, headers);
						return;
					}

					endSession(-5);
					return;
				}
				else
				{
					endSession(-41);
					return;
				}
			}
			else if (resp.equalsIgnoreCase(HOME_URL) && response != null &&
                !response.equalsIgnoreCase(strHost))
            {
				strHost = response;

				VVMSettings.set("PROTO_HOST", response, protocol);
				VVMSettings.saveSettings();
			}
		}

		//check SMS port

        smsPort = (String)CommonUtils.hashtableGetIgnoreCase(headers, "X-MUI-SMS");
		try
		{
			// X-MUI-SMS may hold more text after a space, and only the first token is parsed;
			// "5000 x" gives 5000. A missing or non-numeric value is logged, and handling goes on.
			int idx = smsPort.indexOf(' ');
			if (idx > 0)
			{
				smsPort = smsPort.substring(0, idx);
			}
			FactoryLogger.getLogger().write(3, "ENG_ADP", "received server SMS port " + smsPort +" from X-MUI-SMS");
			final int port = Integer.parseInt(smsPort);
			// portSMS changes only through the runnable passed to smsPortChanged.
			if (port != getSMSPort())
			{
				smsPortChanged(portSMS, port, new Runnable() {
					public void run() {
						portSMS = port;
						}
					});
			}
		}
		catch (Exception e)
		{
			FactoryLogger.getLogger().write(2, "ENG_ADP", "failed to get SMS port");
			FactoryLogger.getLogger().write(2, "ENG_ADP", e);
		}

		// state chooses how the body is used; a state with no case here, such as STATE_UNKNOWN,
		// ignores the reply.
		switch (state)
		{
			case STATE_INI_0:
				setup2(response, headers);
				break;

			case STATE_INI_1:
				setup3(response, headers);
				break;

			case STATE_FETCH_HEADERS:
                if (!prepareHeaders(response, headers))
				{
					endSession(-2);
				}
                else
                {
                    adapterOnFetchHeaders(tempMsgs);
                }
				break;

			case STATE_DOWNLOAD:
                if (getDestinationType() == 1 &&
                    headers.containsKey(MSG_DURATION)) 
                {
                    VVMEntry newMsg = pendingChanges.elementAt(0).entry;
                    newMsg.setValue("DURATION", (String)headers.get(MSG_DURATION));   
                }
				OutputStream stream = upData;
				upData = null;		// to prevent corruption on disconnection
				adapterOnDownload(stream);
				break;

			case STATE_DELETE:
				adapterOnDelete();
				break;

			case STATE_UPDATE:
				// update is done. if we changed "active" greeting, send GET GRT now.
				if (getDestinationType() == 2)
				{
					// Greeting updates are followed by get-grt so checkActiveServerGreetingEnd can
					// refresh currentServerGr before adapterOnChange.
					makeWebRequest(strHost, "", prepareHttpHeaders(CMD_GET_GREETING, ""));
					state = STATE_AFTER_UPDATE;
				}
				else
				{
					adapterOnChange();
				}
				break;

			case STATE_UPLOAD:
                // After set-grt, get-grt is sent so the server's id for the new greeting can be
                // copied into upEntry.
                makeWebRequest(strHost, "", prepareHttpHeaders(CMD_GET_GREETING, ""));
                state = STATE_AFTER_UPLOAD;
                break;

            case STATE_AFTER_UPLOAD:
				checkActiveServerGreetingEnd(headers);
                adapterOnUpload(upEntry, upIs);
  				break;

            case STATE_AFTER_UPDATE:
				checkActiveServerGreetingEnd(headers);
                adapterOnChange();
 				break;

			default:
				break;
		}
	}   
}
