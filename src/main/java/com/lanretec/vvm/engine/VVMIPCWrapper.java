/*
 * Bridges the UI and the engine over one IPC session by turning calls into numbered messages that
 * carry a serialized ValuesCollection payload, and turning incoming messages back into listener
 * calls. The same class serves both ends. Public request methods such as startSync, cancelAction
 * and isEngineBusy send UI commands and read the peer's answer. Package-private methods such as
 * actionCompleted, entryAdded and forceExit send engine callbacks. IPCOnMessage decodes every
 * incoming message through whichever listeners are set: the engine side answers synchronously in
 * the response, and the UI side is called later on a serial runner. Requests return
 * INVALID_REQUEST until ipc.peerConnected() is true.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.IPC;
import com.lanretec.framework.ui.impl.FactoryIPC;
import com.lanretec.framework.utils.ValuesCollection;

import java.util.Hashtable;

/**
 * Registers itself as the IPC listener in the constructor, so every incoming message, peer change
 * and session-open event for this channel arrives here.
 */
public class VVMIPCWrapper implements IPC.IPCListener
{
	static final String LOG_TAG = "ENG_IPC";
	/**
	 * These are the result codes the UI sees in actionCompleted; actionCompleted folds every raw
	 * engine error code into one of these three.
	 */
	public static final int IPC_WRAPPER_ERROR_SUCCESS = 0;
	public static final int IPC_WRAPPER_ERROR_ENGINE = -1;
	public static final int IPC_WRAPPER_ERROR_PROVISIONING = -2;
	
	// UI IPC interface
	private static final int UI_CMD_ACTION = 0;
	/**
	 * Together with UI_CMD_ACTION (0), UI_CANCEL_ACTION (1), UI_CMD_LICENSE_DAYS_LEFT (2) and
	 * UI_CMD_UPDATE_NOTIFICATION (3), the UI command codes run from 0 to 5 with no gaps.
	 */
	private static final int UI_CMD_IS_BUSY = 4;
	private static final int UI_CMD_IS_SYNCHRONIZING = 5;
	/**
	 * The single channel created in the constructor; all sending and receiving goes through it.
	 */
	private IPC ipc;
	/**
	 * When set, incoming messages are also read as engine callbacks and replayed to this listener
	 * on the serial runner.
	 */
	private IPCWrapperUIListener uiListener;
	/**
	 * When set, incoming messages are read as UI commands and answered synchronously; while it is
	 * null those commands are ignored.
	 */
	private IPCWrapperEngineListener engineListener;
	/**
	 * Static, so all instances share it and each constructor overwrites it with the same
	 * prefix-plus-identifier value.
	 */
	private static String sessionKey;
	
	/**
	 * Implemented by the engine and called on the IPC callback while UI commands are handled; the
	 * int that addAction or insertAction returns is sent back to the UI as the request id.
	 */
	interface IPCWrapperEngineListener
	{
		public int addAction(Action action);
		public void cancelAction(int requestId);
		public int insertAction(Action action, int index);
		public int isBusy();
		public int isSynchronizing(String storageName);
		public void IPCOnPeerConnected();
		public void IPCOnPeerDisconnected();
		public int getLicenseDaysLeft();
		public void updateNotification();
	}
	
	/**
	 * What the request methods return on failure.
	 */
	public static final int INVALID_REQUEST = -1;
	
	/**
	 * Implemented by the UI; every method except onIPCSessionConnected is called from a Runnable
	 * queued with UtilsOS.runSerially rather than directly on the IPC callback.
	 */
	public interface IPCWrapperUIListener
	{
		public void actionCompleted(int requestId, int error);
		public void actionStartOver(int requestId);
		public void entryAdded(String storageName, int entryId);
		public void entryUpdated(String storageName, int entryId);
		public void entryDeleted(String storageName, int entryId);
		public void forceWizard(String stages);
		public void forceExit();
		public void onEngineBusy();
		public void onEngineIdle();
		public void onIPCSessionConnected();
	}
	
	/**
	 * Keys inside the serialized payload; a sender and its receiver must use the same key for each
	 * value or the receiver falls back to its default.
	 */
	private static final String FIELD_STORAGE_NAME = "STORAGE_NAME";
	private static final String FIELD_ENTRY_ID = "ENTRY_ID";
	private static final String FIELD_CUSTOM_ID = "CUSTOM_ID";
	private static final String FIELD_CUSTOM1 = "CUSTOM1";
	private static final String FIELD_CUSTOM2 = "CUSTOM2";
	private static final String FIELD_ACTION_RESULT = "ACTION_RESULT";
	private static final String FIELD_REQUEST_ID = "REQUEST_ID";
	private static final String FIELD_SYNC_FLAG = "SYNC_FLAG";
	private static final String FIELD_WIZARD_STAGES = "WIZARD_STAGES";
	private static final String FIELD_ACTION_ID = "ACTION_ID";
	private static final String FIELD_NEW_STATE = "NEW_STATE";
	private static final String FIELD_SETUP_FLAG = "FIELD_SETUP_FLAG";
	private static final String FIELD_PS_CHANGE_FLAG = "PS_CHANGE_FLAG";
	
	// engine callback actions
	private static final int ENGINE_CB_ACTION = 0;
	/**
	 * These engine-to-UI codes reuse numbers that also name UI commands, so the listener that is
	 * set decides how a code is read; for example, 0 is an action request to the engine but an
	 * action completion to the UI.
	 */
	private static final int ENGINE_CB_ADD = 1;
	private static final int ENGINE_CB_UPDATE = 2;
	private static final int ENGINE_CB_DELETE = 3;
	private static final int ENGINE_CB_FORCE_WIZARD = 4;
	private static final int ENGINE_CB_FORCE_EXIT = 5;
	private static final int ENGINE_CB_START_OVER = 6;
	private static final int ENGINE_CB_BUSY = 7;
	private static final int ENGINE_CB_IDLE = 8;
	
	// UI actions callback
	private static final int UI_CANCEL_ACTION = 1;
	
	private static final String SESSION_KEY_PREFIX = "APPENG_SESSION";
	private static final int UI_CMD_LICENSE_DAYS_LEFT = 2;
	private static final int UI_CMD_UPDATE_NOTIFICATION = 3;
	
	
	//-------------------------------------------------------------------------
	public VVMIPCWrapper(String appDataDir)
	{
		// The key depends only on the prefix and the product identifier, so every process of the
		// same product computes the same value.
		sessionKey = SESSION_KEY_PREFIX + ProcessBase.getSessionProductIdentifier();
		ipc = FactoryIPC.getIPC(sessionKey, appDataDir);
		// From here on, events reach this instance; a listener that is still null when a message
		// arrives simply misses it.
		ipc.setListener(this);
	}
	
	//-------------------------------------------------------------------------
	public boolean peerConnected()
	{
		// Every request method checks this first and returns its failure value when it is false.
		return ipc.peerConnected();
	}
	
	//-------------------------------------------------------------------------
	public void setUIListener(IPCWrapperUIListener uiListener)
	{
		this.uiListener = uiListener;
	}
	
	//-------------------------------------------------------------------------
	public void setEngineListener(IPCWrapperEngineListener engineListener)
	{
		this.engineListener = engineListener;
	}
	
	//-------------------------------------------------------------------------
	public int openSession()
	{
		// Names the binder class by string and returns whatever IPC.openSession returns; the UI is
		// told later through onSessionOpened.
		return ipc.openSession("com.lanretec.vvm.engine.VVMIPCBinder");
	}
	
	//-------------------------------------------------------------------------
	public void closeSession()
	{
		ipc.closeSession();
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void IPCOnError(int error)
	{
	}

	//-------------------------------------------------------------------------
	@Override
	public void IPCOnMessage(final IPC.IPCMessage mess, IPC.IPCMessage response)
	{
		// Decoded once and captured by the UI Runnable below, which is why it is final.
		final ValuesCollection valuesCollection = new ValuesCollection();
		valuesCollection.assign(mess.payload);
		
		// engine callback receivers
		if (engineListener != null)
		{
			// Handled synchronously, so response.intPayload is filled before this method returns
			// and the sender's sendMessage can read it.
			switch (mess.intPayload)
			{
			case UI_CMD_ACTION:
				// A missing ACTION_ID gives -1 and falls to the default case; an unknown id leaves
				// response.intPayload as the IPC created it, and that value is still logged.
				int action = valuesCollection.getValue(FIELD_ACTION_ID, -1);
				switch (action)
				{
				case 1:
					// Each starter returns the engine's request id, or -1 when it cannot build the
					// action, for example when the storage or entry is missing.
					response.intPayload = startSync(valuesCollection);
					break;
				case 2:
					response.intPayload = startDeposit(valuesCollection);
					break;
				case 7:
					response.intPayload = startSetup(valuesCollection);
					break;
				case 4:
					response.intPayload = startCustom(valuesCollection);
					break;
				case 10:
					response.intPayload = startVersionCheck(valuesCollection);
					break;
				case 6:
					response.intPayload = startActivate(valuesCollection);
					break;
				case 14:
					response.intPayload = startProtocolSettingsChange(valuesCollection);
					break;
				case 13:
					response.intPayload = startSettingsChange(valuesCollection);
					break;
				case 12:
					response.intPayload = startCloseWizard(valuesCollection);
					break;
				default:
					break;
				}
				FactoryLogger.getLogger().write(3, LOG_TAG, "action placed " + response.intPayload);
				break;
			case UI_CANCEL_ACTION:
				// A missing REQUEST_ID gives -1, which is still passed on to cancelAction.
				int reqId = valuesCollection.getValue(FIELD_REQUEST_ID, -1);
				engineListener.cancelAction(reqId);
				FactoryLogger.getLogger().write(3, LOG_TAG, "action canceled " + reqId);
				break;
			case UI_CMD_LICENSE_DAYS_LEFT:
				response.intPayload = engineListener.getLicenseDaysLeft();
				FactoryLogger.getLogger().write(3, LOG_TAG, "license days left " + response.intPayload);
				break;
			case UI_CMD_IS_BUSY:
				response.intPayload = engineListener.isBusy();
				break;
			case UI_CMD_IS_SYNCHRONIZING:
				// A missing STORAGE_NAME passes an empty string.
				response.intPayload = engineListener.isSynchronizing(valuesCollection.getValue(FIELD_STORAGE_NAME, ""));
				break;
			case UI_CMD_UPDATE_NOTIFICATION:
				// This is fire-and-forget, so response is left untouched.
				engineListener.updateNotification();
				break;
			default:
				break;
			}
		}
		
		// UI callback receivers
		if (uiListener != null)
		{
			// UI callbacks run later on the serial runner, so this branch never writes to
			// response; mess is captured too, which is why the parameter is final.
			UtilsOS.runSerially(new Runnable()
			{
				@Override
				public void run()
				{
					// Read for every code but used only by ENGINE_CB_ACTION; a missing field
					// counts as success.
					int error = valuesCollection.getValue(FIELD_ACTION_RESULT, IPC_WRAPPER_ERROR_SUCCESS);
							
					switch (mess.intPayload)
					{
					case ENGINE_CB_ACTION:	
						int reqId = valuesCollection.getValue(FIELD_REQUEST_ID, -1);
						FactoryLogger.getLogger().write(3, LOG_TAG, "action completion to UI " + reqId);
						uiListener.actionCompleted(reqId, error);
						break;
					case ENGINE_CB_ADD:
						int id = valuesCollection.getValue(FIELD_ENTRY_ID, -1);
						// Entry events without an ENTRY_ID (-1) are dropped instead of being
						// passed on.
						if (id != -1)
							uiListener.entryAdded(valuesCollection.getValue(FIELD_STORAGE_NAME, ""), id);
						break;
					case ENGINE_CB_UPDATE:
						id = valuesCollection.getValue(FIELD_ENTRY_ID, -1);
						if (id != -1)
							uiListener.entryUpdated(valuesCollection.getValue(FIELD_STORAGE_NAME, ""), id);
						break;
					case ENGINE_CB_DELETE:
						id = valuesCollection.getValue(FIELD_ENTRY_ID, -1);
						if (id != -1)
							uiListener.entryDeleted(valuesCollection.getValue(FIELD_STORAGE_NAME, ""), id);
						break;
					case ENGINE_CB_FORCE_WIZARD:
						// An empty string is passed when no stages were sent.
						uiListener.forceWizard(valuesCollection.getValue(FIELD_WIZARD_STAGES, ""));
						break;
					case ENGINE_CB_FORCE_EXIT:
						uiListener.forceExit();
						break;
					case ENGINE_CB_START_OVER:
						reqId = valuesCollection.getValue(FIELD_REQUEST_ID, -1);
						FactoryLogger.getLogger().write(3, LOG_TAG, "action start over to UI " + reqId);
						uiListener.actionStartOver(reqId);
						break;
					case ENGINE_CB_BUSY:
						uiListener.onEngineBusy();
						break;
					case ENGINE_CB_IDLE:
						uiListener.onEngineIdle();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	//-------------------------------------------------------------------------
	@Override
	public void IPCOnPeerConnected(String incomingSessionKey)
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "IPCOnPeerConnected() " + incomingSessionKey);
		// Only the engine side reacts to peer changes; the UI learns of the session through
		// onSessionOpened instead.
		if (engineListener != null)
		{
			FactoryLogger.getLogger().write(3, LOG_TAG, "call engineListener.IPCOnPeerConnected()");
			engineListener.IPCOnPeerConnected();
		}
	}

	//-------------------------------------------------------------------------
	@Override
	public void IPCOnPeerDisconnected(String incomingSessionKey)
	{
		FactoryLogger.getLogger().write(3, LOG_TAG, "IPCOnPeerDisconnected() " + incomingSessionKey);
		if (engineListener != null)
			engineListener.IPCOnPeerDisconnected();
	}
	
	//-------------------------------------------------------------------------
	public int startSync(String storageName, int syncFlag)
	{
		// All request methods share this pattern. With no connected peer, or when sendMessage
		// returns non-zero, they return INVALID_REQUEST. Otherwise they return the engine's
		// answer, usually a request id that later comes back in actionCompleted.
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			// On the engine side, action id 1 reaches the private startSync, which reads SYNC_FLAG
			// and STORAGE_NAME.
			parameters.setValue(FIELD_ACTION_ID, 1);
			parameters.setValue(FIELD_STORAGE_NAME, storageName);
			parameters.setValue(FIELD_SYNC_FLAG, syncFlag);
			
			msg.payload = parameters.serialize();
			// sendMessage fills result_msg with the peer's response; its return value only tells
			// whether that exchange worked.
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;
	}
	
	//-------------------------------------------------------------------------
	public int startSetup(int flags)
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			// On the engine side, the private startSetup reads this back from SETUP_FLAG.
			parameters.setValue(FIELD_ACTION_ID, 7);
			parameters.setValue(FIELD_SETUP_FLAG, flags);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;
	}
	
	//-------------------------------------------------------------------------
	public int startActiveStateChange(int newState)
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			// On the engine side, action id 6 reaches startActivate, which copies NEW_STATE
			// (default 1) into the action's "active" parameter and queues the action at index 0.
			parameters.setValue(FIELD_ACTION_ID, 6);
			parameters.setValue(FIELD_NEW_STATE, newState);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;
	}
	
	//-------------------------------------------------------------------------
	public void updateNotification()
	{
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			// Sends no payload and does no result check; the engine side calls updateNotification
			// and leaves the response unset.
			msg.intPayload = UI_CMD_UPDATE_NOTIFICATION;
			ipc.sendMessage(msg, result_msg);
		}
	}
	
	//-------------------------------------------------------------------------
	public int startCloseWizard()
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_ACTION_ID, 12);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;
	}
	
	//-------------------------------------------------------------------------
	public int startVersionCheck()
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_ACTION_ID, 10);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;
	}
	
	//-------------------------------------------------------------------------
	public int startPINChange(String oldPIN, String newPIN)
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			// Action 4 is dispatched to startCustom; CUSTOM_ID 1 makes it pack CUSTOM1 and CUSTOM2
			// into an "old"/"new" map under "data".
			parameters.setValue(FIELD_ACTION_ID, 4);
			parameters.setValue(FIELD_CUSTOM_ID, 1);
			parameters.setValue(FIELD_CUSTOM1, oldPIN);
			parameters.setValue(FIELD_CUSTOM2, newPIN);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;	
	}
	
	//-------------------------------------------------------------------------
	public int startLanguageChange(String newLanguageCode)
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_ACTION_ID, 4);
			// CUSTOM_ID 3 makes startCustom store CUSTOM1 directly as "data".
			parameters.setValue(FIELD_CUSTOM_ID, 3);
			parameters.setValue(FIELD_CUSTOM1, newLanguageCode);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;	
	}
	
	//-------------------------------------------------------------------------
	public int depositMessage(String storageName, int entryId)
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			// The engine side looks up this entry in the named storage and answers -1 if either
			// the storage or the entry is missing.
			parameters.setValue(FIELD_ACTION_ID, 2);
			parameters.setValue(FIELD_ENTRY_ID, entryId);
			parameters.setValue(FIELD_STORAGE_NAME, storageName);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;
	}

	//-------------------------------------------------------------------------
	public void cancelAction(int requestId)
	{
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			// Uses the cancel code rather than UI_CMD_ACTION; the engine side cancels by request
			// id without setting the response, so no result is read.
			msg.intPayload = UI_CANCEL_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_REQUEST_ID, requestId);
			
			msg.payload = parameters.serialize();
			ipc.sendMessage(msg, result_msg);
		}
	}
	
	//-------------------------------------------------------------------------
	public int startSettingsChange()
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_ACTION_ID, 13);
			
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;
	}		
	
	//-------------------------------------------------------------------------
	public int startProtocolSettingsChange(int flag)
	{
		int result = INVALID_REQUEST;
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = VVMIPCWrapper.UI_CMD_ACTION;
			
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_ACTION_ID, 14);
			parameters.setValue(FIELD_PS_CHANGE_FLAG, String.valueOf(flag));

			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				result = result_msg.intPayload;
		}
		return result;		
	}		
	
	//-------------------------------------------------------------------------
	public int getLicenseDaysLeft()
	{
		// Returns -1 both on failure and when the engine itself answers -1, so callers cannot tell
		// those apart.
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = UI_CMD_LICENSE_DAYS_LEFT;
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
				return result_msg.intPayload;
		}
		return -1;
	}
	
	//-------------------------------------------------------------------------
	public boolean isEngineBusy()
	{
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = UI_CMD_IS_BUSY;
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
			{
				// Only exactly 1 counts as busy; 0, any other value, no peer or a failed send all
				// give false.
				if (result_msg.intPayload == 1)
					return true;
				else
					return false;
			}
		}
		return false;
	}

	//-------------------------------------------------------------------------
	public boolean isSynchronizing(String storage)
	{
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			msg.intPayload = UI_CMD_IS_SYNCHRONIZING;
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_STORAGE_NAME, storage);
			msg.payload = parameters.serialize();
			int per_result = ipc.sendMessage(msg, result_msg);
			if (per_result == 0)
			{
				// Same rule: only an answer of 1 means synchronizing.
				if (result_msg.intPayload == 1)
					return true;
			}
		}
		return false;
	}
	
	//-------------------------------------------------------------------------
	void actionStartOver(int requestId)
	{
		// An engine-side callback; the UI receives it as actionStartOver with the same request id.
		if (ipc.peerConnected())
		{
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_REQUEST_ID, requestId);
			
			msg.intPayload = ENGINE_CB_START_OVER;
			msg.payload = parameters.serialize();
			ipc.sendMessage(msg, result_msg);
		}
	}
	
	//-------------------------------------------------------------------------
	void actionCompleted(int requestId, int errorCode)
	{
		if (ipc.peerConnected())
		{
			ValuesCollection parameters = new ValuesCollection();
			parameters.setValue(FIELD_REQUEST_ID, requestId);
			
			// these engine errors are reported to the UI as provisioning failures
			if (errorCode >= 0)
				parameters.setValue(FIELD_ACTION_RESULT, IPC_WRAPPER_ERROR_SUCCESS);
			else if ((errorCode == -41) ||
					 (errorCode == -18) ||
					 (errorCode == -15))
				parameters.setValue(FIELD_ACTION_RESULT, IPC_WRAPPER_ERROR_PROVISIONING);
			else
				parameters.setValue(FIELD_ACTION_RESULT, IPC_WRAPPER_ERROR_ENGINE);	
				
			IPC.IPCMessage msg = ipc.createMessage();
			IPC.IPCMessage result_msg = ipc.createMessage();
			
			// The UI reads code 0 as ENGINE_CB_ACTION, but an engine listener on the receiving end
			// would read it as UI_CMD_ACTION.
			msg.intPayload = ENGINE_CB_ACTION;
			msg.payload = parameters.serialize();
			ipc.sendMessage(msg, result_msg);
		}
	}
	
	//-------------------------------------------------------------------------
	void entryAdded(VVMEntry entry, String storage)
	{
		// Unlike the request methods and actionCompleted, the entry, wizard, exit and busy/idle
		// callbacks send without checking peerConnected. entry must be non-null because getId is
		// called on it.
		ValuesCollection parameters = new ValuesCollection();
		parameters.setValue(FIELD_ENTRY_ID, entry.getId());
		parameters.setValue(FIELD_STORAGE_NAME, storage);
		
		IPC.IPCMessage msg = ipc.createMessage();
		IPC.IPCMessage result_msg = ipc.createMessage();
		
		msg.intPayload = ENGINE_CB_ADD;
		msg.payload = parameters.serialize();
		ipc.sendMessage(msg, result_msg);
	}

	//-------------------------------------------------------------------------
	void entryUpdated(VVMEntry entry, String storage)
	{
		ValuesCollection parameters = new ValuesCollection();
		parameters.setValue(FIELD_ENTRY_ID, entry.getId());
		parameters.setValue(FIELD_STORAGE_NAME, storage);
		
		IPC.IPCMessage msg = ipc.createMessage();
		IPC.IPCMessage result_msg = ipc.createMessage();
		
		msg.intPayload = ENGINE_CB_UPDATE;
		msg.payload = parameters.serialize();
		ipc.sendMessage(msg, result_msg);
	}

	//-------------------------------------------------------------------------
	void entryDeleted(VVMEntry entry, String storage)
	{
		ValuesCollection parameters = new ValuesCollection();
		parameters.setValue(FIELD_ENTRY_ID, entry.getId());
		parameters.setValue(FIELD_STORAGE_NAME, storage);
		
		IPC.IPCMessage msg = ipc.createMessage();
		IPC.IPCMessage result_msg = ipc.createMessage();
		
		msg.intPayload = ENGINE_CB_DELETE;
		msg.payload = parameters.serialize();
		ipc.sendMessage(msg, result_msg);
	}
	
	//-------------------------------------------------------------------------
	void forceWizard(String stages)
	{
		// The UI passes the stages string on unchanged to forceWizard.
		ValuesCollection parameters = new ValuesCollection();
		parameters.setValue(FIELD_WIZARD_STAGES, stages);
		
		IPC.IPCMessage msg = ipc.createMessage();
		IPC.IPCMessage result_msg = ipc.createMessage();
		
		msg.intPayload = ENGINE_CB_FORCE_WIZARD;
		msg.payload = parameters.serialize();
		ipc.sendMessage(msg, result_msg);
	}
	
	//-------------------------------------------------------------------------
	void forceExit()
	{
		IPC.IPCMessage msg = ipc.createMessage();
		IPC.IPCMessage result_msg = ipc.createMessage();
		// Carries no payload; the code alone identifies the event.
		msg.intPayload = ENGINE_CB_FORCE_EXIT;
		ipc.sendMessage(msg, result_msg);
	}
	
	//-------------------------------------------------------------------------
	void onEngineBusy()
	{
		IPC.IPCMessage msg = ipc.createMessage();
		IPC.IPCMessage result_msg = ipc.createMessage();
		
		msg.intPayload = ENGINE_CB_BUSY;
		ipc.sendMessage(msg, result_msg);
	}
	
	//-------------------------------------------------------------------------
	void onEngineIdle()
	{
		IPC.IPCMessage msg = ipc.createMessage();
		IPC.IPCMessage result_msg = ipc.createMessage();
		
		msg.intPayload = ENGINE_CB_IDLE;
		ipc.sendMessage(msg, result_msg);
	}
	
	//-------------------------------------------------------------------------
	private int startSync(final ValuesCollection params)
	{
		// A missing SYNC_FLAG counts as 0.
		int syncFlags = params.getValue(FIELD_SYNC_FLAG, 0);
		
		// The second argument is 1 unless the 2 bit is set in the flags: flags 1 gives 1 and flags
		// 3 gives 0. The full flags value is also kept on the action.
		Action action = new Action(1, ((syncFlags & 2) == 0) ? 1 : 0);
		action.flags = syncFlags;
		// An unknown storage name yields null, and the request is refused with -1 before anything
		// is queued.
		action.storage = VVMStorageFactory.createStorage(params.getValue(FIELD_STORAGE_NAME, ""));
		if (action.storage == null)
			return -1;
		return engineListener.addAction(action);
	}
	
	//-------------------------------------------------------------------------
	private int startDeposit(final ValuesCollection params)
	{
		Action action = new Action(2, 1);
		action.storage = VVMStorageFactory.createStorage(params.getValue(FIELD_STORAGE_NAME, ""));
		if (action.storage == null)
			return -1;

		// A missing ENTRY_ID looks up id -1; a null result refuses the request.
		VVMEntry entry = action.storage.getEntry(params.getValue(FIELD_ENTRY_ID, -1));	
		if (entry == null)
			return -1;
		
		Hashtable<String, Object> action_params = new Hashtable<String, Object>();
		// The entry object itself goes to the action under the key "entry", not just its id.
		action_params.put("entry", entry);
		action.params = action_params;
		
		return engineListener.addAction(action);
	}
	
	//-------------------------------------------------------------------------
	private int startSetup(final ValuesCollection params)
	{
		Action action = new Action(7, 1);
		// Defaults to 2 when the sender left out SETUP_FLAG.
		action.flags = params.getValue(FIELD_SETUP_FLAG, 2);
		return engineListener.addAction(action);
	}
	
	//-------------------------------------------------------------------------
	private int startSettingsChange(final ValuesCollection params)
	{
		Action action = new Action(13, 1);
		// Uses insertAction at index 0 rather than addAction, as the protocol-settings and
		// activation starters also do.
		return engineListener.insertAction(action, 0);
	}
	
	//-------------------------------------------------------------------------
	private int startProtocolSettingsChange(final ValuesCollection params)
	{
		Action action = new Action(14, 1);
		action.params = new Hashtable<String, Object>();
		
		// A missing flag reads as 0; the value is stored boxed under "flag".
		int flag = params.getValue(FIELD_PS_CHANGE_FLAG, 0);			
		action.params.put("flag", flag);
		
		return engineListener.insertAction(action, 0);
	}
	
	//-------------------------------------------------------------------------
	private int startActivate(final ValuesCollection params)
	{
		Action action = new Action(6, 1);
		action.params = new Hashtable<String, Object>();
		
		int active = params.getValue(FIELD_NEW_STATE, 1);			
		action.params.put("active", active);
		
		return engineListener.insertAction(action, 0);
	}
	
	//-------------------------------------------------------------------------
	private int startCustom(final ValuesCollection params)
	{
		Action action = new Action(4, 1);
		Hashtable<String, Object> action_params = new Hashtable<String, Object>();
		
		int id = params.getValue(FIELD_CUSTOM_ID, -1);
		// The custom id also becomes the action's flags; any id other than 1 or 3 produces an
		// action with empty params.
		action.flags = id;
		switch (id)
		{
		case 1:
			Hashtable<String, Object> values = new Hashtable<String, Object>();
			values.put("old", params.getValue(FIELD_CUSTOM1, ""));
			values.put("new", params.getValue(FIELD_CUSTOM2, ""));
			action_params.put("data", values);
			break;
		case 3:
			action_params.put("data", params.getValue(FIELD_CUSTOM1, ""));
			break;
		}
		action.params = action_params;
		return engineListener.addAction(action);
	}
	
	//-------------------------------------------------------------------------
	private int startVersionCheck(final ValuesCollection params)
	{
		Action action = new Action(10, 1);
		// The network mode is read from the VVM_VER_NETWORK_MODE setting, falling back to 259 when
		// that setting is unset.
		action.networkMode = VVMSettings.get("VVM_VER_NETWORK_MODE", 259);
		return engineListener.addAction(action);
	}
	
	//-------------------------------------------------------------------------
	private int startCloseWizard(final ValuesCollection params)
	{
		Action action = new Action(12, 1);
		return engineListener.addAction(action);
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void onSessionOpened()
	{
		// Only the UI listener hears about the opened session, and nothing happens if it is not
		// yet set.
		if (uiListener != null)
			uiListener.onIPCSessionConnected();
	}
}
