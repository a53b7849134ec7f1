/*
 * Shows the voicemail greetings list and lets the user add, record, play, rename, delete, activate
 * and deactivate greetings, or dial out to record one by phone. onActivate calls init, which
 * builds the list through loadGreetings and appendStorageGreetings, and may start a greeting sync
 * whose result comes back through requestOnComplete. Menu actions chain modal dialogs through the
 * shared dialog field. Recording goes through PlayerRecorder callbacks in a fixed order: record,
 * play back, then keep or discard. Any edit sets needSync, so Back and the external call sync
 * first, and a business/after-hours pair of types can be scheduled, with its started state stored
 * in VVMSettings.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.ReportCollector;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.util.Vector;

/**
 * One instance serves as list listener, storage listener for "GREETINGS", sync callback and
 * player/recorder listener, so every asynchronous result returns to this object's fields.
 */
public class GreetingsView extends ViewBase implements ControlList.ListListener, VVMApp.EngineListener, VVMApp.RequestCallback, PlayerRecorder.PlayerRecorderListener {
	/**
	 * Negative ids tag the synthetic rows that loadGreetings builds instead of reading them from
	 * storage; nameExists and sameItems both compare rows by id.
	 */
	private static final int ID_DEFAULT_GREETING = -3;
	private static final int ID_NEW_GREETING = -4;
	private static final int ID_NEW_EXTERNAL_GREETING = -5;
	
	/**
	 * Pseudo greeting types for the "add greeting" and "external greeting" rows; getMenu,
	 * getItemIcon and getItemText branch on them instead of on a protocol type.
	 */
	private static final int TYPE_NEW_GREETING = 0x111;
	private static final int TYPE_NEW_EXTERNAL_GREETING = 0x112;
	/**
	 * Set on a new recording that replaces an already recorded entry; once the new take is kept,
	 * playerRecorderPlayResult deletes the entry with this id.
	 */
	private static final String FIELD_OLD_ENTRY_ID = "OLD_ENTRY_ID";

	private static final String VVM_GREETING_EXTERNAL_NUMBER = "VVM_GREETING_EXTERNAL_NUMBER";
	/**
	 * Running counter used to auto-name unnamed multiple greetings; it is stored so numbering
	 * keeps rising across sessions.
	 */
	private static final String VVM_GREETING_MULTIPLE_NUMBER = "VVM_GREETING_MULTIPLE_NUMBER";
	private static final String VVM_GREETING_SCHEDULING_ENABLED = "VVM_GREETING_SCHEDULING_ENABLED";
	private static final String VVM_GREETING_SCHEDULING_STARTED = "VVM_GREETING_SCHEDULING_STARTED";
	/**
	 * Comma-separated pair "business,after-hours" of greeting types; init turns scheduling off
	 * unless the value splits into exactly two parts.
	 */
	private static final String VVM_GREETING_SCHEDULING_TYPES = "VVM_GREETING_SCHEDULING_TYPES";
	static final String VVM_GREETING_WORKING_DAYS = "VVM_GREETING_WORKING_DAYS";
	static final String VVM_GREETING_WORKING_START_HOUR = "VVM_GREETING_WORKING_START_HOUR";
	static final String VVM_GREETING_WORKING_END_HOUR = "VVM_GREETING_WORKING_END_HOUR";

	/**
	 * Decides what requestOnComplete does after a successful sync: ACTION_INIT stays on the view,
	 * ACTION_EXTERNAL_CALL goes on to the dial query, and anything else returns to the previous
	 * view.
	 */
	private static final int	ACTION_NONE = 0;
	private static final int	ACTION_EXTERNAL_CALL = 1;
	private static final int	ACTION_INIT = 2;
	
	/**
	 * getMenu resets this array on every call and then re-enables only the items that apply to the
	 * selected row.
	 */
	private MenuItemWrapper[] menu = new MenuItemWrapper[] {
			new MenuItemWrapper(4100, MENU_ACTIVATE, ResourceBundle.getString("TXT_ACTIVATE_GREETING"),"ic_menu_mark"),
			new MenuItemWrapper(4100, MENU_DEACTIVATE, ResourceBundle.getString("TXT_DEACTIVATE_GREETING"),"ic_menu_close_clear_cancel"),
			new MenuItemWrapper(4100, MENU_ADD, ResourceBundle.getString("TXT_CMDSELECT"),"ic_menu_add"),
			new MenuItemWrapper(4097, MENU_RECORD, ResourceBundle.getString("TXT_RECORD_GREETING"),"ic_btn_speak_now"),
			new MenuItemWrapper(4097, MENU_PLAY, ResourceBundle.getString("TXT_PLAY_GREETING"),"ic_menu_play_clip"),
			new MenuItemWrapper(4100, MENU_EXTERNAL, ResourceBundle.getString("TXT_CMDSELECT"),"ic_menu_add"),
			new MenuItemWrapper(4097, MENU_DELETE, ResourceBundle.getString("TXT_DELETE_GREETING"),"ic_menu_delete"),
			new MenuItemWrapper(4097, MENU_RENAME, ResourceBundle.getString("TXT_RENAME_GREETING"),"ic_menu_edit"),
			new MenuItemWrapper(65, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
		    new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBASAVE"), "ic_menu_save"),            
	    };
	private static final int MENU_ACTIVATE = 0;
	private static final int MENU_ADD = 1;
	private static final int MENU_RECORD = 2;
	private static final int MENU_PLAY = 3;
	private static final int MENU_EXTERNAL = 4;
	private static final int MENU_DELETE = 5;
	private static final int MENU_RENAME = 6;
	private static final int MENU_HELP = 7;
	private static final int MENU_BACK = 8;
	private static final int MENU_DEACTIVATE = 10;
	
	private ControlList	greetingsList;
	/**
	 * Backing rows in load order, synthetic rows included; loadGreetings refills the same Vector
	 * in place and deleteGreeting removes from it.
	 */
	private Vector	greetings;
	/**
	 * Greeting types of the current protocol in display order; used by both appendStorageGreetings
	 * and ListRecognizer.compare.
	 */
	private int[]	greetingsOrder;
	/**
	 * Types that may have several user-named entries; every other type keeps a single entry.
	 */
	private int[]	multipleGreetings;
	private VVMStorage	greetingsStorage;
	private DialogBase	dialog;
	/**
	 * Set by any change that has to reach the server; MENU_BACK and MENU_EXTERNAL sync first while
	 * it is true.
	 */
	private boolean	needSync;
	private PlayerRecorder	playerRecorder;
	private String	externalNumber;
	private ListRecognizer	recognizer = new ListRecognizer();
	private int	currentAction;
	/**
	 * Ids that were active right after init, which checkGreetingStatistics compares against to
	 * find out whether activation changed.
	 */
	private Vector	activeIdsOnEnter;
	/**
	 * Stay -1 unless init parses the scheduling pair.
	 */
	private int businessType = -1;
	private int afterHoursType = -1;
	private boolean greetingScheduleEnabled = false;
	/**
	 * True only while a scheduling setup flow is running; it is cleared whenever the user declines
	 * a step or the flow finishes.
	 */
	private boolean startSchedulingFeature = false;
	private boolean greetingScheduleStarted = false;
	/**
	 * appendStorageGreetings points these at the last row appended on the pass for each scheduling
	 * type, and processScheduledGreeting replaces them with the entry it is given.
	 */
	VVMEntry businessGreeting;
	VVMEntry afterHoursGreeting;
	
	@Override
	public ControlBase getControl() {
		return greetingsList;
	}

	@Override
	public int getId() {
		return 3;
	}

	@Override
	public void onActivate(Object params) {
		// init runs on every activation, so the list is rebuilt and the listener registered again
		// even on reentry.
		init();
		VVMApp.GreetingsViewParams gvp = (VVMApp.GreetingsViewParams) params;
		// A params object marked reentry skips the sync; the first activation with that object
		// sets the mark.
		if (gvp != null && gvp.reentry) {
			currentAction = ACTION_NONE;
			return;
		} else if (gvp != null) {
			gvp.reentry = true;
		}
		needSync = false;
		// Setting VVM_GREETING_NO_SYNC to 1 turns the entry sync off completely.
		boolean syncOverride = VVMSettings.get("VVM_GREETING_NO_SYNC", 0) == 1;
		if (!syncOverride) {
			boolean hadInitialSync = VVMSettings.get("VVM_GREETING_INITIAL_SYNC", 0) == 1;
			// Storage flag bit 1 requests a sync with mode 1; otherwise mode 0 runs if no initial
			// sync has been recorded or storage flag bit 2 is set. currentAction stays
			// ACTION_INIT, so a successful result keeps the view open.
			if ((greetingsStorage.getFlags() & 1) != 0) {
				VVMApp.getVVMApp().syncGreetings(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"), 1, this);
			} else if (!hadInitialSync || (greetingsStorage.getFlags() & 2) != 0) {
				VVMApp.getVVMApp().syncGreetings(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"), 0, this);
			} else {
				// With no sync running, ACTION_NONE makes a later successful sync started from
				// Back return to the previous view.
				currentAction = ACTION_NONE;
			}
		} else {
			currentAction = ACTION_NONE;
		}
	}
	
	@Override
	public void onDeactivate() {
		// Unregisters before dropping greetingsList, because any storage callback runs
		// loadGreetings, which writes to the list.
		VVMApp.getVVMApp().removeListener("GREETINGS", this);
		greetingsList = null;
		if (dialog != null) {
			// Closes any dialog still on screen.
			dialog.dismiss(1);
			dialog = null;
		}
		// Stops any playback or recording that is still running.
		playerRecorder.cancel();
	}

	@Override
	public void onListEntrySelected(ControlList.ListEntry entry) {
	}

	@Override
	public MenuItemWrapper[] getMenu(Object context) {
		resetMenu(menu, false, false);
		if (context != null) {
			VVMEntry entry = (VVMEntry) ((ControlList.ListEntry) context).getItem();
			boolean recorded = entry.getAttachmentId() != -1;
			int greetingType = entry.getValue("GREETING_TYPE", 0);
			boolean active = (entry.getFlags() & 2) != 0;
			// Type 0 is the default row, which only offers activation, and only while it is
			// inactive.
			if (greetingType == 0) {
				if (!active) {
					setMenuDimmed(menu, MENU_ACTIVATE, false);
				}
			} else if (greetingType == TYPE_NEW_GREETING) {
				setMenuDimmed(menu, MENU_ADD, false);
			} else if (greetingType == TYPE_NEW_EXTERNAL_GREETING) {
				setMenuDimmed(menu, MENU_EXTERNAL, false);
			} else {
				// Delete and rename are offered only for multiple types; each single-type row
				// keeps its fixed slot.
				if (CommonUtils.findIndex(multipleGreetings, greetingType) >= 0) {
					setMenuDimmed(menu, MENU_DELETE, false);
					setMenuDimmed(menu, MENU_RENAME, false);
				}
				// A recorded conditional greeting switches between activate and deactivate. A
				// recorded normal greeting always shows activate, because it is turned off by
				// activating another. An unrecorded one shows activate, which onMenu turns into
				// recording first.
				if (recorded) {
					setMenuDimmed(menu, MENU_PLAY, false);
					if(ProtocolManager.isGreetingConditional(greetingType)){
						if(active) {
							setMenuDimmed(menu,MENU_DEACTIVATE,false);
						} else {
							setMenuDimmed(menu,MENU_ACTIVATE,false);
						}
					} else {
						setMenuDimmed(menu,MENU_ACTIVATE,false);						
					}
				} else {
					setMenuDimmed(menu, MENU_ACTIVATE, false);
				}
				// Record is offered for every real greeting type, recorded or not.
				setMenuDimmed(menu, MENU_RECORD, false);
			}
		}
		return menu;
	}

	@Override
	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	@Override
	public void onMenuOpened() {
	}

	@Override
	public void onMenuClosed() {
	}

	/**
	 * Starts the paired business/after-hours setup for entry. An unrecorded entry gets two chained
	 * yes/no dialogs (schedule, then record) before offerRecord. A recorded one goes straight to
	 * processScheduledGreeting. The startSchedulingFeature flag stays set for the rest of the flow
	 * and is cleared when the user declines.
	 */
	public void startSchedulingFeature(VVMEntry entry){
		int type = entry.getValue("GREETING_TYPE", 0);
		final String greetingName = ProtocolManager.resolveGreetingTypeInResource(type);
		dialog = FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_SCHEDULEGREETING_TITLE"),
				ResourceBundle.getString("TXT_SCHEDULEGREETING_QUERY"), ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
		startSchedulingFeature = true;		
		if(entry.getAttachmentId() == -1) {
			dialog.show(new DialogBase.DialogListener() {
				
				@Override
				public boolean onResult(int result, Object userData) {
					dialog = null;
					if (result == 0) {
						dialog = FactoryUIManager.getUIManager().createQueryDialog(greetingName,
								ResourceBundle.getString("TXT_ADDGREETING_QUERY"), ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
						dialog.show(new DialogBase.DialogListener() {
							
							@Override
							public boolean onResult(int result, Object userData) {
								dialog = null;
								if (result == 0) {
									// Activation isn't forced here; when the take is kept,
									// playerRecorderPlayResult continues the scheduling flow.
									offerRecord(entry,false);
								} else {
									startSchedulingFeature = false;
								}
								return true;
							}
						});
					} else {
						startSchedulingFeature = false;
					}
					return true;
				}
			});
		} else {
			processScheduledGreeting(entry);
		}

	}
	
	@Override
	public void onMenu(int id, Object context) {
		// entry stays null when the command comes without a selected row.
		VVMEntry entry = null;
		if (context != null) {
			entry = (VVMEntry) ((ControlList.ListEntry) context).getItem();
		}
		
		switch (id) {
		case MENU_ACTIVATE:{
			int type = entry.getValue("GREETING_TYPE", 0);
			// An unrecorded real greeting has to be recorded before it can be active. With
			// scheduling enabled, the business type goes into the scheduling flow; every other
			// type gets a record query and offerRecord with activation forced.
			if (entry != null && type != 0 && entry.getAttachmentId() == -1) {
				final String greetingName = ProtocolManager.resolveGreetingTypeInResource(type);
				if(greetingScheduleEnabled && type == businessType){
					startSchedulingFeature(entry);
					break;
				}
				dialog = FactoryUIManager.getUIManager().createQueryDialog(greetingName,
						ResourceBundle.getString("TXT_ADDGREETING_QUERY"), ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
				final VVMEntry entry1 = entry;
				dialog.show(new DialogBase.DialogListener() {
					

					@Override
					public boolean onResult(int result, Object userData) {
						dialog = null;
						if (result == 0) {
							offerRecord(entry1,true);
						}
						return true;
					}
				});
				break;
			} else if (entry.getAttachmentId() != -1 && type == businessType &&
					(afterHoursGreeting == null || afterHoursGreeting.getAttachmentId() == -1)) {
				startSchedulingFeature(entry);
				break;
			} else if(type==businessType && greetingScheduleEnabled){  
				activateScheduledGreeting(entry);
				break;
			} else if(greetingScheduleEnabled && greetingScheduleStarted && type == afterHoursType) {
				activateScheduledGreeting(entry);
				break;
			}
			// Every other activation is permanent, so a running schedule is stopped and saved as
			// stopped before activating.
			greetingScheduleStarted = false;
			VVMSettings.set(VVM_GREETING_SCHEDULING_STARTED, 0);
			VVMSettings.saveSettings();
			
			activateGreeting(entry);
			break;

		}
		case MENU_ADD: {
			addNewGreeting();
			break;
		}
		case MENU_RECORD: {
			offerRecord(entry,false);
			break;
		}
		case MENU_PLAY: {
			// No user data is passed, so playerRecorderPlayResult ignores the end of this
			// playback.
			playerRecorder.play(greetingsStorage.getEntryAttachment(entry), ResourceBundle.getString("TXT_CBASTOP"), null, null, this);
			break;
		}
		case MENU_EXTERNAL: {
			// Set before the sync so that requestOnComplete goes on to callExternal after a
			// successful result.
			currentAction = ACTION_EXTERNAL_CALL;
			if (needSync) {
				// The change counter is updated once, just before the pending sync, on both the
				// Back and the external-call paths.
				checkGreetingStatistics();
				VVMApp.getVVMApp().syncGreetings(ResourceBundle.getString("TXT_GREETING_SYNC_WAIT"), 0, this);
			} else {
				callExternal();
			}
			break;
		}
		case MENU_DELETE: {
			deleteGreeting(entry);
			break;
		}
		case MENU_RENAME: {
			// Rename reuses the name dialog with update set to true, so the entry is saved and
			// refreshed instead of recorded.
			showNewGreetingDialog(entry, true);
			break;
		}
		case MENU_HELP: {
			TheApp.getAppBase().setView(10, "TXT_HELP_GREETINGS");
			break;
		}
		case MENU_DEACTIVATE: {
			deactivateGreeting(entry);
			break;
		}
		case MENU_BACK: {
			// Pending changes are synced before leaving; with currentAction at ACTION_NONE,
			// requestOnComplete then returns to the previous view.
			if (needSync) {
				checkGreetingStatistics();
				VVMApp.getVVMApp().syncGreetings(ResourceBundle.getString("TXT_GREETING_SYNC_ACTIVATE_WAIT"), 0, this);
			} else {
				VVMApp.getVVMApp().setPreviousView();
			}
			break;
		}
		}
	}

	@Override
	public boolean onTouch(int touchEvent, int x, int y) {
		return false;
	}

	@Override
	public void entryAdded(String storageName, int id) {
		// Any storage change rebuilds the whole list instead of patching a single row.
		loadGreetings();
	}

	@Override
	public void entryDeleted(String storageName, int id) {
		loadGreetings();
	}

	@Override
	public void entryUpdated(String storageName, int id) {
		loadGreetings();
	}

	@Override
	public void onEngineBusy() {
	}

	@Override
	public void onEngineIdle() {
	}

	@Override
	public void requestOnComplete(int response) {
		// Response 0 counts as success; any other value leaves the view whatever currentAction
		// holds.
		if (response == 0) {
			boolean hadInitialSync = VVMSettings.get("VVM_GREETING_INITIAL_SYNC", 0) == 1;
			// Recording the first successful sync makes onActivate sync later only when storage
			// flags ask for it.
			if (!hadInitialSync) {
				VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 1);
				VVMSettings.saveSettings();
			}
			if (currentAction == ACTION_EXTERNAL_CALL) {
				callExternal();
			} else if (currentAction == ACTION_INIT){
				currentAction = ACTION_NONE;				
			} else {
				VVMApp.getVVMApp().setPreviousView();
			}
		} else {
			VVMApp.getVVMApp().setPreviousView();
		}
	}

	/**
	 * Resets the per-activation state and rebuilds the list. It sets currentAction to ACTION_INIT,
	 * and onActivate overrides that when it starts no sync.
	 */
	private void init() {
		currentAction = ACTION_INIT;
		greetingScheduleEnabled = VVMSettings.get(VVM_GREETING_SCHEDULING_ENABLED, 0) == 1;
		greetingScheduleStarted = VVMSettings.get(VVM_GREETING_SCHEDULING_STARTED, 0) == 1;
		if(greetingScheduleEnabled){
			// The pair defaults to "8,7" when the key is absent, giving businessType 8 and
			// afterHoursType 7. A value that doesn't split into two parts turns scheduling off for
			// this activation.
			String[] temp = CommonUtils.split(VVMSettings.get(VVM_GREETING_SCHEDULING_TYPES, "8,7"), ',');
			if(temp.length!=2) {
				greetingScheduleEnabled = false;
			} else {
				businessType = Integer.parseInt(temp[0]);
				afterHoursType = Integer.parseInt(temp[1]);
			}
		}
		greetingsStorage = VVMStorageFactory.createStorage("GREETINGS");
		playerRecorder = PlayerRecorder.getPlayerRecorder();
		externalNumber = VVMSettings.get(VVM_GREETING_EXTERNAL_NUMBER, "");
		int currentProtocol = ProtocolManager.getInstance().getCurrentProtocol();
		greetingsOrder = ProtocolManager.getInstance().getProtocolByType(currentProtocol).getGreetingsOrder();
		multipleGreetings = ProtocolManager.getInstance().getProtocolByType(currentProtocol).getMultipleGreetingTypes();
		greetingsList = getUIManager().createControlList(ResourceBundle.getString("TXT_GREETINGS"), this, recognizer);
		// loadGreetings needs the storage, protocol order, multipleGreetings and list control set
		// above.
		loadGreetings();
		// The snapshot is taken after loadGreetings, which may already have activated the default
		// row or cleared extra active flags.
		activeIdsOnEnter = new Vector();
		int size = greetings.size();
		for (int i = 0; i < size; ++i) {
			VVMEntry greeting = (VVMEntry) greetings.elementAt(i);
			if ((greeting.getFlags() & 2) != 0) {
				activeIdsOnEnter.addElement(new Integer(greeting.getId()));
			}
		}
		VVMApp.getVVMApp().addListener("GREETINGS", this);
	}
	
	/**
	 * Increments the report counter at most once, when any current row's active state differs from
	 * the snapshot; for example, default active on entry and a recorded greeting active now.
	 */
	private void checkGreetingStatistics() {
		int size = greetings.size();
		for (int i = 0; i < size; ++i) {
			VVMEntry greeting = (VVMEntry) greetings.elementAt(i);
			boolean wasActive = activeIdsOnEnter.contains(new Integer(greeting.getId()));
			boolean isActive = (greeting.getFlags() & 2) != 0;
			if (wasActive != isActive) {
				ReportCollector.increment("GREETING_CHANGED");
				break;
			}
		}
	}
	
	/**
	 * Appends one block per type in greetingsOrder, taking matching storage entries, then keeps a
	 * single non-conditional active greeting and decides whether a running schedule has to stop.
	 */
	private void appendStorageGreetings() {
		VVMEntry defaultGreeting = null;
		VVMEntry[] entries = greetingsStorage.getEntries();
		int counter = VVMSettings.get(VVM_GREETING_MULTIPLE_NUMBER, 0);
		for (int i = 0; i < greetingsOrder.length; ++i) {
			int currType = greetingsOrder[i];
			// Type 0 is never read from storage; a new default row is created on every load.
			if (currType == 0) {
				defaultGreeting = new VVMEntry();
				defaultGreeting.setValue("GREETING_TYPE", currType);
				defaultGreeting.setId(ID_DEFAULT_GREETING);
				defaultGreeting.setValue("GREETING_NAME", ProtocolManager.resolveGreetingTypeInResource(currType));
				greetings.addElement(defaultGreeting);
				
			} else {
				boolean isMultiple = CommonUtils.findIndex(multipleGreetings, currType) == -1 ? false : true;
				// Index where this type's block starts; rows of other types are only added after
				// the block ends.
				int firstOfType = greetings.size();
				for (int j = 0; j < entries.length; ++j) {
					VVMEntry greeting = entries[j];
					if (greeting != null) {
						// Entries without a stored type count as type 1 here, while the rest of
						// the class defaults to 0.
						int type = greeting.getValue("GREETING_TYPE", 1);
						long date = greeting.getValue("DATE", 0L);
						if (type == currType) {
							if (isMultiple) {
								// newest first within the block of this type
								int index = firstOfType;
								for (; index < greetings.size(); ++index) {
									VVMEntry other = (VVMEntry) greetings.elementAt(index);
									long otherDate = other.getValue("DATE", 0L);
									// The scan stops at the first row that is older or equal. For
									// block dates 30,10, a new date 20 is inserted between them,
									// giving 30,20,10.
									if (otherDate <= date) {
										break;
									}
								}
								greetings.insertElementAt(greeting, index);
								// An unnamed multiple greeting gets the resource name plus the
								// next counter value (counter 2 gives suffix 3), and is saved and
								// marked dirty.
								if (greeting.getValue("GREETING_NAME", "").equals("")) {
									greeting.setValue("GREETING_NAME", ResourceBundle.getString("TXT_EXTERNAL_GREETING_NAME") + (++counter));
									greetingsStorage.updateEntry(greeting);
									greetingsStorage.applyDirtyFlag(greeting);
								}
							} else {
								// A single-type greeting always shows the protocol name,
								// overwriting any stored name.
								greeting.setValue("GREETING_NAME", ProtocolManager.resolveGreetingTypeInResource(type));
								if (firstOfType == greetings.size()) {
									greetings.addElement(greeting);
								} else {
									// only one greeting of this type is kept: the newer one
									VVMEntry otherGreeting = (VVMEntry) greetings.elementAt(firstOfType);
									long otherDate = otherGreeting.getValue("DATE", 0L);
									// On equal dates the row already listed is kept and the
									// newcomer is deleted from storage.
									if (date > otherDate) {
										greetingsStorage.deleteEntry(otherGreeting);
										greetings.removeElementAt(firstOfType);
										greetings.addElement(greeting);
									} else {
										greetingsStorage.deleteEntry(greeting);
									}
								}
							}
							// Taken entries are nulled so later passes skip them; entries whose
							// type isn't in greetingsOrder are never listed.
							entries[j] = null;
						}
					}
				}
				// A single type with no stored entry gets an unsaved placeholder row, so it can
				// still be recorded from the menu.
				if (!isMultiple && firstOfType == greetings.size()) {
					VVMEntry greeting = new VVMEntry();
					greeting.setValue("GREETING_TYPE", currType);
					greeting.setEntryType(3);
					greetings.addElement(greeting);
				}
			}			
			if(currType== businessType) { 
				businessGreeting = (VVMEntry) greetings.elementAt(greetings.size()-1); 
			}
			if(currType== afterHoursType) {
				afterHoursGreeting = (VVMEntry) greetings.elementAt(greetings.size()-1);
			}
		}
		// The counter is stored even when no name was assigned.
		VVMSettings.set(VVM_GREETING_MULTIPLE_NUMBER, counter);
		VVMSettings.saveSettings();
		VVMEntry activeGreeting = null;
		// At most one non-conditional greeting stays active: the first in list order keeps the
		// flag, and later ones lose it in storage too.
		for (int i = 0; i < greetings.size(); ++i) {
			VVMEntry greeting = (VVMEntry) greetings.elementAt(i);
			if ((greeting.getFlags() & 2) != 0 &&
					!ProtocolManager.isGreetingConditional(greeting.getValue("GREETING_TYPE", 0))) {
				if (activeGreeting == null) {
					activeGreeting = greeting;
				} else {
					greeting.setFlags(greeting.getFlags() & ~2);
					greetingsStorage.updateEntry(greeting);
				}
			}
		}
		boolean disablescheduling = false;
		// Scheduling stops unless both the business and the after-hours rows exist and are
		// recorded.
		if(businessGreeting== null || (businessGreeting!=null && businessGreeting.getAttachmentId() == -1) ||
				afterHoursGreeting == null || (afterHoursGreeting!=null && afterHoursGreeting.getAttachmentId() == -1)) {
			disablescheduling = true;
		} 
		// A running schedule also stops when the active non-conditional greeting belongs to
		// neither scheduling type.
		if(greetingScheduleStarted && activeGreeting!= null){
			int activeType = activeGreeting.getValue("GREETING_TYPE", 1);
			if(activeType != businessType && activeType != afterHoursType){
				disablescheduling = true;
			}
		}
		// When no non-conditional greeting is active, the default row is activated, which also
		// ends any schedule.
		if(activeGreeting == null && defaultGreeting != null) {
			activateGreeting(defaultGreeting);
			disablescheduling = true;
		}
		if(disablescheduling) {
			greetingScheduleStarted = false;
			VVMSettings.set(VVM_GREETING_SCHEDULING_STARTED, 0);
			VVMSettings.saveSettings();
		}
	}
	
	/**
	 * Refills greetings with the synthetic add/external rows first, then the storage blocks, and
	 * gives the list an array copy; ListRecognizer asks the list to sort it.
	 */
	private void loadGreetings() {
		if (greetings == null) {
			greetings = new Vector();
		} else {
			greetings.removeAllElements();
		}
		// The add row appears only when the protocol has multiple types, which addNewGreeting
		// relies on to pick a type.
		if (multipleGreetings.length > 0) {
			VVMEntry newGreeting = new VVMEntry();
			newGreeting.setValue("GREETING_TYPE", TYPE_NEW_GREETING);
			newGreeting.setId(ID_NEW_GREETING);
			greetings.addElement(newGreeting);
		}
		// The external row is shown only when an external number is configured.
		if (externalNumber != null && !externalNumber.equals("")) {
			VVMEntry newExternalGreeting = new VVMEntry();
			newExternalGreeting.setValue("GREETING_TYPE", TYPE_NEW_EXTERNAL_GREETING);
			newExternalGreeting.setId(ID_NEW_EXTERNAL_GREETING);
			greetings.addElement(newExternalGreeting);
		}
		appendStorageGreetings();
		VVMEntry[] items = new VVMEntry[greetings.size()];
		greetings.copyInto(items);
		greetingsList.setItems(items);
	}
	
	/**
	 * Builds a template entry stamped with the current time, picks its type (with a choice dialog
	 * only when there is more than one multiple type), then asks for a name. offerRecord later
	 * copies the template into the stored entry.
	 */
	private void addNewGreeting() {
		final VVMEntry entry = new VVMEntry();
		entry.setValue("DATE", System.currentTimeMillis());
		int numberMult = multipleGreetings.length;
		if (numberMult > 1) {
			InputItemWrapper.Choice[] types = new InputItemWrapper.Choice[numberMult];
			for (int i = 0; i < numberMult; ++i) {
				types[i] = new InputItemWrapper.Choice(ProtocolManager.resolveGreetingTypeInResource(multipleGreetings[i]), new Integer(multipleGreetings[i]));
			}
			// The first multiple type is preselected.
			final InputItemWrapper input = new InputItemWrapper(8, ResourceBundle.getString("TXT_SELECT_GREETING_TYPE"), types, new Integer(multipleGreetings[0]));
			dialog = FactoryUIManager.getUIManager().createInputDialog(ResourceBundle.getString("TXT_SELECT_GREETING_TYPE"), input, ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
			dialog.show(new DialogBase.DialogListener() {
				@Override
				public boolean onResult(int result, Object userData) {
					dialog = null;
					if (result == 0) {
						int type = ((Integer) input.value).intValue();
						entry.setValue("GREETING_TYPE", type);
						showNewGreetingDialog(entry, false);
					}
					return true;
				}
			});
		} else {
			entry.setValue("GREETING_TYPE", multipleGreetings[0]);
			showNewGreetingDialog(entry, false);
		}
		
	}
	
	/**
	 * Asks for a name, prefilled with the current name or the type's resource name. An empty or
	 * duplicate name (ignoring case) shows an error and reopens this dialog. A valid name either
	 * starts recording or, when update is true, saves the entry and refreshes its row.
	 */
	private void showNewGreetingDialog(final VVMEntry entry, final boolean update) {
		final int type = entry.getValue("GREETING_TYPE", 0);
		final String greetingName = ProtocolManager.resolveGreetingTypeInResource(type);
		String name = entry.getValue("GREETING_NAME", "");
		String label = ResourceBundle.getString("TXT_NEW_GREETING_NAME");
		if (name.length() <= 0) {
			name = greetingName;
		}
		final InputItemWrapper input = new InputItemWrapper(1, label, name);
		dialog = FactoryUIManager.getUIManager().createInputDialog(ResourceBundle.getString("TXT_NEW_GREETING_NAME"), input, ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
		dialog.show(new DialogBase.DialogListener() {
			@Override
			public boolean onResult(int result, Object userData) {
				dialog = null;
				if (result == 0) {
					// Surrounding blanks are dropped before checking, so " Memo " is tested as
					// "Memo".
					String name = ((String) input.value).trim();
					if (name.length() == 0 || nameExists(name, entry)) {
						String text = ResourceBundle.getString("TXT_GREETING_NAME_EXIST");
						if (name.length() == 0) {
							text = ResourceBundle.getString("TXT_GREETING_NAME_EMPTY");
						}
						dialog = FactoryUIManager.getUIManager().createQueryDialog(greetingName, text,
								ResourceBundle.getString("TXT_CMDOK"), null);
						dialog.show(new DialogBase.DialogListener() {
							@Override
							public boolean onResult(int result, Object userData) {
								dialog = null;
								showNewGreetingDialog(entry, update);
								return true;
							}
						});
					} else {
						entry.setValue("GREETING_NAME", name);
						if (!update) {
							offerRecord(entry,false);
						} else {
							greetingsStorage.updateEntry(entry);
							greetingsList.updateItem(entry);
						}
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * After confirmation, removes the entry from storage, from the backing Vector and from the
	 * list, then marks a sync as needed.
	 */
	private void deleteGreeting(final VVMEntry entry) {
		String greetingName = entry.getValue("GREETING_NAME", "");
		dialog = FactoryUIManager.getUIManager().createQueryDialog(greetingName, ResourceBundle.getString("TXT_DELETE_GREETING_QUERY"),
				ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
		dialog.show(new DialogBase.DialogListener() {
			@Override
			public boolean onResult(int result, Object userData) {
				dialog = null;
				if (result == 0) {
					greetingsStorage.deleteEntry(entry);
					greetings.removeElement(entry);
					greetingsList.removeItem(entry);
					if ((entry.getFlags() & 2) > 0) {
						// fall back to the default greeting when nothing else is active
						VVMEntry defaultGreeting = null;
						// The scan stops at the first active row; the default row gets the flag
						// only when no row is active.
						boolean activeFound = false;
						int size = greetings.size();
						for (int i = 0; i < size; ++i) {
							VVMEntry grt = (VVMEntry) greetings.elementAt(i);
							if ((grt.getFlags() & 2) > 0) {
								activeFound = true;
								break;
							}
							if (grt.getValue("GREETING_TYPE", 0) == 0) {
								defaultGreeting = grt;
							}
						}
						if (!activeFound && defaultGreeting != null) {
							// Only the in-memory flag and the row change here; the pending sync
							// carries the change.
							defaultGreeting.setFlags(defaultGreeting.getFlags() | 2);
							greetingsList.updateItem(defaultGreeting);
						}
					}
					needSync = true;
				}
				return true;
			}
		});
	}
	
	/**
	 * Checks every listed row except the one being named (matched by id), ignoring case; a row
	 * without a stored name compares as empty.
	 */
	private boolean nameExists(String name, VVMEntry greeting) {
		int size = greetings.size();
		for (int i = 0; i < size; ++i) {
			VVMEntry entry = (VVMEntry) greetings.elementAt(i);
			if (greeting.getId() != entry.getId()) {
				String tempName = entry.getValue("GREETING_NAME", "");
				if (tempName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	private void callExternal() {
		// Cleared first so that a later sync result returns to the previous view instead of
		// reaching this method again; the number is dialed only after a yes.
		currentAction = ACTION_NONE;
		dialog = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_DIAL_EXTERNAL_GREETING"),
				ResourceBundle.getString("TXT_EXTERNAL_GREETING_QUERY"), ResourceBundle.getString("TXT_CMDYES"), 
				ResourceBundle.getString("TXT_CMDNO"));
		dialog.show(new DialogBase.DialogListener() {
			@Override
			public boolean onResult(int result, Object userData) {
				dialog = null;
				if (result == 0) {
					UtilsOS.callNumber(externalNumber, 0);
				}
				return true;
			}
		});
	}
	
	/**
	 * Reads the per-type recording limit from the current protocol on each call.
	 */
	private int getMaxDuration(VVMEntry entry){
		int type = entry.getValue("GREETING_TYPE", 0);
		int currentProtocol = ProtocolManager.getInstance().getCurrentProtocol();
        return ProtocolManager.getInstance().
        getProtocolByType(currentProtocol).getMaxGreetingLenSec(type);
	}
	
	private void deactivateGreeting(VVMEntry greeting) {
		// Does nothing when the greeting is already inactive; otherwise clears the flag, saves it
		// and marks a sync as needed.
		if ((greeting.getFlags() & 2) != 0) {
			greeting.setFlags(greeting.getFlags() & ~2);
			greetingsStorage.updateEntry(greeting);
			greetingsList.updateItem(greeting);
			needSync = true;
		}
	}
	
	/**
	 * Sets the active flag in memory and on screen. It saves and marks a sync only when
	 * getAttachmentId isn't -1, and applies the same rule to each greeting it turns off.
	 */
	private void activateGreeting(VVMEntry greeting) {
		greeting.setFlags(greeting.getFlags() | 2);
		greetingsList.updateItem(greeting);
		if (greeting.getAttachmentId() != -1) {
			greetingsStorage.updateEntry(greeting);
			needSync = true;
		}
		int type = greeting.getValue("GREETING_TYPE", 0);
		// In this method, types 5, 6 and 7 form the conditional group.
		boolean isConditional = (type == 5 ||
				type == 7 ||
				type == 6);
		// For example, activating type 6 turns off an active type 6 but leaves an active type 5
		// and every non-conditional greeting alone.
		int size = greetings.size();
		for (int i = 0; i < size; ++i) {
			VVMEntry otherGreeting = (VVMEntry) greetings.elementAt(i);
			int otherType = otherGreeting.getValue("GREETING_TYPE", 0);
			boolean isOtherConditional = (otherType == 5 ||
					otherType == 7 ||
					otherType == 6);
			// deactivate the others of the same group; conditional greetings only clash with their own type
			if (otherGreeting.getId() != greeting.getId() && (otherGreeting.getFlags() & 2) != 0 && 
					isConditional == isOtherConditional &&
					(!isConditional || type == otherType)) {
				otherGreeting.setFlags(otherGreeting.getFlags() & ~2);
				greetingsList.updateItem(otherGreeting);
				if (otherGreeting.getAttachmentId() != -1) {
					greetingsStorage.updateEntry(otherGreeting);
					needSync = true;
				}
			}
		}
	}

	/**
	 * Creates and saves a new entry with the given entry's flags, name and type, stamped with the
	 * current time, and records into its attachment. A recorded original's id is kept under
	 * FIELD_OLD_ENTRY_ID so it can be replaced once the take is kept. The forced active flag is
	 * set after addNewEntry, so only the in-memory copy carries it until the greeting is
	 * activated.
	 */
	private void offerRecord(final VVMEntry entry, boolean activateMandatory) {
		VVMEntry newEntry = new VVMEntry();
		newEntry.setFlags(entry.getFlags());
		newEntry.setEntryType(3);
		newEntry.setValue("GREETING_NAME", entry.getValue("GREETING_NAME", ""));
		newEntry.setValue("GREETING_TYPE", entry.getValue("GREETING_TYPE", 0));
		newEntry.setValue("DATE", System.currentTimeMillis());
		if (entry.getAttachmentId() != -1) {
			newEntry.setValue(FIELD_OLD_ENTRY_ID, entry.getId());
		}
		greetingsStorage.addNewEntry(newEntry);
		if(activateMandatory){
			newEntry.setFlags(newEntry.getFlags() | 2);
		}
		int maxDuration = getMaxDuration(newEntry);
		// newEntry is passed as user data and comes back in playerRecorderRecordResult.
		playerRecorder.record(maxDuration, greetingsStorage.createEntryAttachment(newEntry), ResourceBundle.getString("TXT_CBARECORD"), 
				ResourceBundle.getString("TXT_CBASTOP_RECORDING"), ResourceBundle.getString("TXT_CBACANCEL"), newEntry, this);
	}
	
	@Override
	public void playerRecorderRecordResult(int result, int duration, Object userData) {
		VVMEntry entry = (VVMEntry) userData;
		if (result == 0) {
			entry.setValue("DURATION", duration);
			playerRecorder.play(greetingsStorage.getEntryAttachment(entry), ResourceBundle.getString("TXT_CBASTOP"), null, entry, this);
		} else if (entry != null) {
			greetingsStorage.deleteEntry(entry);
			if(entry.getValue("GREETING_TYPE", 0) == businessType ||
					entry.getValue("GREETING_TYPE", 0) == afterHoursType){
				greetingScheduleStarted = false;
				startSchedulingFeature = false;
				VVMSettings.set(VVM_GREETING_SCHEDULING_STARTED, 0);
				VVMSettings.saveSettings();
			}
		}
	}

	@Override
	public void playerRecorderPlayResult(int result, Object userData) {
		final VVMEntry entry = (VVMEntry) userData;
		// Only playback started after recording carries an entry; MENU_PLAY passes null, so that
		// result is ignored.
		if (entry != null) {
			if (result == 0) {
				int type = entry.getValue("GREETING_TYPE", 0);
				String name = entry.getValue("GREETING_NAME", "");
				if (name.length() == 0) {
					name = ProtocolManager.resolveGreetingTypeInResource(type);
				}
				dialog = getUIManager().createQueryDialog(name, ResourceBundle.getString("TXT_KEEPRECORDING_QUERY"),
						ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
				dialog.show(new DialogBase.DialogListener() {
					@Override
					public boolean onResult(int result, Object userData) {
						dialog = null;
						// Keeping a business take under scheduling reloads the list and continues
						// pairing. Keeping the partner during the setup flow offers the mode
						// choice for the business greeting. Otherwise the old version is deleted
						// and the new one activated, either directly when offerRecord forced it or
						// after asking.
						if (result == 0) {
							final int grType = entry.getValue("GREETING_TYPE", 0);
							if(greetingScheduleEnabled && grType == businessType) {
								loadGreetings();
								processScheduledGreeting(entry);
							} else if(greetingScheduleEnabled && startSchedulingFeature) {
								startSchedulingFeature = false;
								activateScheduledGreeting(businessGreeting);
							
							} else {
								needSync = true;
								int id = entry.getValue(FIELD_OLD_ENTRY_ID, -1);
								if (id != -1) {
									VVMEntry dummy = new VVMEntry();
									dummy.setId(id);
									greetingsStorage.deleteEntry(dummy);
									loadGreetings();
								}
								
								if ((entry.getFlags() & 2) == 0) {
									int type = entry.getValue("GREETING_TYPE", 0);
									String name = entry.getValue("GREETING_NAME", "");
									if (name.length() == 0) {
										name = ProtocolManager.resolveGreetingTypeInResource(type);
									}
									dialog = getUIManager().createQueryDialog(name, ResourceBundle.getString("TXT_ACTIVATE_QUERY"),
											ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));

									dialog.show(new DialogBase.DialogListener() {
										@Override
										public boolean onResult(int result, Object userData) {
											dialog = null;
											if (result == 0) {
												activateGreeting(entry);
											}
											loadGreetings();
											return true;
										}
									});
								} else {
									activateGreeting(entry);
									loadGreetings();
								}
							}
						} else {
							// Discarding deletes only the new take; an original recording, if any,
							// stays.
							startSchedulingFeature = false;
							greetingsStorage.deleteEntry(entry);
						}
						return true;
					}
				});
			} else {
				// Playback that ends with any result other than 0 also discards the new take.
				greetingsStorage.deleteEntry(entry);
			}
		}
	}
	
	/**
	 * Takes a recorded business or after-hours greeting and stores it as its side of the pair. If
	 * the partner is unrecorded, it asks to record the partner. Otherwise it reloads and offers
	 * the mode choice, during setup for the business greeting and otherwise for entry itself,
	 * skipping it when that greeting is already active.
	 */
	void processScheduledGreeting(final VVMEntry entry) {
		String greetingNametmp = null;
		VVMEntry secondEntryTmp = null;

		int grType = entry.getValue("GREETING_TYPE", 0);
		// Set up front so that leaving the view syncs even if the user backs out of the next
		// dialogs.
		needSync = true;
		if(grType==businessType) {
			businessGreeting = entry;
			if(afterHoursGreeting.getAttachmentId()==-1)
				greetingNametmp = ProtocolManager.resolveGreetingTypeInResource(afterHoursType);
			secondEntryTmp = afterHoursGreeting;
		} else if(grType == afterHoursType) {
			afterHoursGreeting = entry;
			if(businessGreeting.getAttachmentId() == -1) 
				greetingNametmp = ProtocolManager.resolveGreetingTypeInResource(businessType);
			secondEntryTmp = businessGreeting;
		}
		if(greetingNametmp != null && secondEntryTmp!=null) {
			final String greetingName = greetingNametmp;
			final VVMEntry secondEntry = secondEntryTmp;
			dialog = FactoryUIManager.getUIManager().createQueryDialog(greetingName,
						ResourceBundle.getString("TXT_ADDGREETING_QUERY"), ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
			
			dialog.show(new DialogBase.DialogListener() {
				
				@Override
				public boolean onResult(int result, Object userData) {
					dialog = null;
					if (result == 0) {
						offerRecord(secondEntry, false);
					}
					else {
						startSchedulingFeature = false;
					}
					return true; 
				}	
			});
		} else {
			VVMEntry activateEntry = entry;
			if(startSchedulingFeature) {
				startSchedulingFeature = false;
				if(grType!=businessType) activateEntry = businessGreeting;
			}
		    // loadGreetings reassigns businessGreeting and afterHoursGreeting from the new rows,
		    // while activateEntry keeps the reference chosen above.
		    loadGreetings();
			if((activateEntry.getFlags() & 2) == 0){
				activateScheduledGreeting(activateEntry);
			}
		}
	}
	
	/**
	 * Offers Permanent (1, preselected) or Scheduled (0). Scheduled sets the started flag and
	 * Permanent clears it; in both cases the greeting is activated through activateGreeting, the
	 * setting is saved and the list reloaded. Cancel changes nothing.
	 */
	private void activateScheduledGreeting(final VVMEntry activateEntry){
		InputItemWrapper.Choice[] modes = new InputItemWrapper.Choice[] {
				new InputItemWrapper.Choice(ResourceBundle.getString("TXT_PERMANENT"), new Integer(1)), 
				new InputItemWrapper.Choice(ResourceBundle.getString("TXT_SCHEDULED"), new Integer(0)) };
		final InputItemWrapper input = new InputItemWrapper(8, ResourceBundle.getString("TXT_ACTIVATE_QUERY"), modes, new Integer(1));
		dialog = FactoryUIManager.getUIManager().createInputDialog(ResourceBundle.getString("TXT_ACTIVATE_QUERY"), input, 
				ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
		dialog.show(new DialogBase.DialogListener() {
			@Override
			public boolean onResult(int result, Object userData) {
				dialog = null;
				if (result == 0) {
					if (result == 0) {
						int mode = ((Integer) input.value).intValue();
						if(mode == 0){
							greetingScheduleStarted = true;
							VVMSettings.set(VVM_GREETING_SCHEDULING_STARTED, 1);
						}
						else {
							greetingScheduleStarted = false;
							VVMSettings.set(VVM_GREETING_SCHEDULING_STARTED, 0);
						}						
						activateGreeting(activateEntry);
						needSync = true;
					} else {
						greetingScheduleStarted = false;
						VVMSettings.set(VVM_GREETING_SCHEDULING_STARTED, 0);
					}
					VVMSettings.saveSettings();
					loadGreetings();
				}
				return true;
			}
		});
	}
	
	/**
	 * Supplies sort order, icons and texts for the list rows from the view's fields.
	 */
	private class ListRecognizer implements ControlList.ItemRecognizer {
		private static final String IMG_RECORDED = "greeting_recorded";
		private static final String IMG_RECORDED_ACTIVE = "greeting_active";
		private static final String IMG_RECORDED_ACTIVE_SCHEDULED = "greeting_scheduled_active";
		private static final String IMG_DEFAULT_ACTIVE = "greeting_default_active";
		private static final String IMG_DEFAULT = "greeting_default";
		private static final String IMG_NEW_GREETING = "greeting_add";
		private static final String IMG_EMPTY = "greeting_empty";
		
		@Override
		public int compare(Object first, Object second) {
			int result = 0;
			VVMEntry firstEntry = (VVMEntry) first;
			VVMEntry secondEntry = (VVMEntry) second;
			int typeFirst = firstEntry.getValue("GREETING_TYPE", 0);
			int typeSecond = secondEntry.getValue("GREETING_TYPE", 0);
			if (typeFirst != typeSecond) {
				int indexFirst = CommonUtils.findIndex(greetingsOrder, typeFirst);
				int indexSecond = CommonUtils.findIndex(greetingsOrder, typeSecond);
				result = indexFirst - indexSecond;
			} else {
				long firstDate = firstEntry.getValue("DATE", 0L);
				long secondDate = secondEntry.getValue("DATE", 0L);
				if (firstDate < secondDate) {
					result = -1;
				} else if (firstDate > secondDate){
					result = 1;
				}
			}
			return result;
		}

		@Override
		public String getHeaderIcon(Object item, int iconId, boolean collapsed) {
			return null;
		}

		@Override
		public String getHeaderText(Object item, int textId, boolean collapsed) {
			return null;
		}

		@Override
		public String getItemIcon(Object item, int iconId) {
			String image = null;
			// Only icon slot 0 gets an image.
			if (iconId == 0) {
				VVMEntry entry = (VVMEntry) item;
				int type = entry.getValue("GREETING_TYPE", 0);
				boolean active = (entry.getFlags() & 2) != 0;
				boolean recorded = (entry.getAttachmentId() != -1);
				if (type == TYPE_NEW_GREETING) {
					image = IMG_NEW_GREETING;
				} else if (type == TYPE_NEW_EXTERNAL_GREETING) {
					image = IMG_NEW_GREETING;
				} else if (type == 0) {
					if (active) {
						image = IMG_DEFAULT_ACTIVE;
					} else {
						image = IMG_DEFAULT;
					}
				} else {
					if (recorded) {
						if (active) {
							// A recorded, active scheduling-type row shows the scheduled icon only
							// while scheduling is both enabled and started.
							if((type == businessType  ||
									type == afterHoursType) && greetingScheduleEnabled && greetingScheduleStarted) {
								image = IMG_RECORDED_ACTIVE_SCHEDULED;
							} else {
								// A conditional greeting is active beside the scheduled one.
								if (!ProtocolManager.isGreetingConditional(type)) {
									// Drawing an active non-conditional row without the scheduled
									// icon stops the schedule and saves that, so rendering changes
									// the stored setting.
									greetingScheduleStarted = false;
									VVMSettings.set(VVM_GREETING_SCHEDULING_STARTED, 0);
									VVMSettings.saveSettings();
								}
								image = IMG_RECORDED_ACTIVE;
							}
						} else {
							image = IMG_RECORDED;
						}
					} else {
						image = IMG_EMPTY;
					}
				}
			}
			return image;
		}

		@Override
		public String getItemText(Object item, int textId) {
			String text = null;
			// Only text slot 0 is filled: synthetic rows get fixed labels, and other rows get
			// their name, or the type's resource name when unnamed.
			if (textId == 0) {
				VVMEntry entry = (VVMEntry) item;
				int type = entry.getValue("GREETING_TYPE", 0);
				if (type == TYPE_NEW_GREETING) {
					text = ResourceBundle.getString("TXT_ADDGREETING");
				} else if (type == TYPE_NEW_EXTERNAL_GREETING) {
					text = ResourceBundle.getString("TXT_EXTERNAL_GREETING");
				} else {
					String name = entry.getValue("GREETING_NAME", "");
					if (name == null || name.equals("")) {
						text = ProtocolManager.resolveGreetingTypeInResource(type);
					} else {
						text = name;
					}
				}
			}
			return text;
		}

		@Override
		public boolean needsHeaders() {
			return false;
		}

		@Override
		public boolean needsSort() {
			// Sorting is requested so that compare decides the display order instead of the
			// insertion order of greetings.
			return true;
		}

		@Override
		public boolean sameHeader(Object first, Object second) {
			return false;
		}

		@Override
		public boolean sameItems(Object first, Object second) {
			// Rows are matched by id, so the synthetic rows with fixed negative ids are recognized
			// again after every reload.
			return ((VVMEntry) first).getId() == ((VVMEntry) second).getId();
		}

	}
}
