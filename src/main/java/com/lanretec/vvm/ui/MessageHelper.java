/*
 * Wraps one VVMStorage and carries out per-message work: display text for names, dates and sizes,
 * and user actions such as call back, reply, forward, delete, restore, save and contact linking.
 * Many actions change an entry's flag bits, write the entry back with storage.updateEntry, ask
 * VVMApp to sync the storage when the storage and entry flags allow it, refresh the notification
 * and then report through MessageHelperListener. Actions that need a confirmation or a choice open
 * dialogs and finish inside the dialog callbacks, so the listener is called from those callbacks.
 * Behavior toggles come from the VVM_MSG_BEHAVIOR_FLAGS setting, read once in the constructor, and
 * formatted date and info strings are cached per entry id in hashtables held by the instance.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.ReportCollector;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class MessageHelper {
	/**
	 * Callback through which actions report an entry that was removed or moved to trash
	 * (helperOnEntryDeleted) or whose flags or contact data changed (helperOnEntryUpdated);
	 * callers check it for null before use.
	 */
	interface MessageHelperListener {
		void helperOnEntryDeleted(VVMEntry entry);
		void helperOnEntryUpdated(VVMEntry entry);
	}
	
	/**
	 * Setting key whose value is a '|' separated list of the flag names below; the constructor ORs
	 * the matching bits into msgBehaviorFlags.
	 */
	private static final String VVM_MSG_BEHAVIOR_FLAGS = "VVM_MSG_BEHAVIOR_FLAGS";

	// flags for VVM_MSG_BEHAVIOR_FLAGS 
	private static final int READ_WHEN_PLAY = 0x0001;
	/**
	 * The DISABLE_ bits stop entryForwarded, entryCalled and entryReplied from setting the entry's
	 * forwarded (4), called (0x10) and replied (8) bits; ENTRY_OP_MASK, 0x1c, is exactly those
	 * three entry bits.
	 */
	private static final int DISABLE_FORWARDED = 0x0002;
	private static final int DISABLE_CALLED = 0x0004;
	private static final int DISABLE_REPLIED = 0x0008;
	/**
	 * ALWAYS_SHOW_REPLY makes canReply return true even when the entry has neither a phone number
	 * nor a contact email.
	 */
	private static final int ALWAYS_SHOW_REPLY = 0x0010;

	// clear mask for forwarded, called etc policies
	private static final int ENTRY_OP_MASK = 0x001c;

	/**
	 * Time spans in milliseconds used by getDisplayDate to bucket a message's age; MINUTE_MS also
	 * turns an age under an hour into whole minutes, e.g. 150000 ms gives 2.
	 */
	private static final long MINUTE_MS = 60000;
	
	private static final long HOUR_MS = MINUTE_MS * 60;
	private static final long DAY_MS = HOUR_MS * 24;
	private static final long WEEK_MS = DAY_MS * 7;
	
	private static final String LOG_TAG = "APP_MH";
	
	/**
	 * Used by replyByVM as the maximum recording length passed to PlayerRecorder.record.
	 */
	private static final int MAX_VVM_LENGTH = 30; // 30 seconds
	/**
	 * Choice value for sending as a voice message; it lies outside the 1, 2, 4 and 8 values used
	 * for the other send choices, so the switches in send and markEntrySent can tell it apart.
	 */
	private static final int MESSAGE_TYPE_VVM = 0x1000;
	
	/**
	 * Reused by getDisplayDate to read the current day of week, so no new Calendar is built for
	 * the current time on each call.
	 */
	private Calendar clNow = Calendar.getInstance();
	private VVMStorage storage;
	private UIManager uiManager = FactoryUIManager.getUIManager();
	private Phonebook phonebook;
	/**
	 * Set from storage flag bit 0x20; when true, offerSend adds the voice-message choice.
	 */
	private boolean hasVVMDeposit;
	/**
	 * Read from the protocol-specific PROTO_LOCAL_SEEN_MANAGEMENT setting; when true,
	 * updateAndSyncIfNeeded drops the read bit 1 from the protocol's supported flags, so a change
	 * of the read bit alone does not trigger a server sync.
	 */
	private boolean localSeenManagement;
	/**
	 * Per-entry caches of formatted strings keyed by Integer entry id: full and yesterday
	 * timestamps in long and short form, filled by getDisplayDate, and the type info text filled
	 * by getDisplayInfo.
	 */
	private Hashtable fullDateHashLong;
	private Hashtable fullDateHashShort;
	private Hashtable yesterdayHashLong;
	private Hashtable yesterdayHashShort;
	private Hashtable displayInfoHash;
	private int msgBehaviorFlags;

	/**
	 * Builds the helper over the named storage and reads all behavior settings up front, so later
	 * setting changes do not reach an existing instance.
	 */
	public MessageHelper(String storageName) {
		storage = VVMStorageFactory.createStorage(storageName);	 	
		phonebook = FactoryPhonebook.getPhonebook();
		hasVVMDeposit = (storage.getFlags() & 0x20) != 0;
		int protocol = VVMSettings.get("VVM_PROTOCOL", 0);
		localSeenManagement = VVMSettings.get("PROTO_LOCAL_SEEN_MANAGEMENT", 0, protocol) == 1;
		fullDateHashLong = new Hashtable();
		fullDateHashShort = new Hashtable();
		yesterdayHashLong = new Hashtable();
		yesterdayHashShort = new Hashtable();
		displayInfoHash = new Hashtable();
		msgBehaviorFlags = 0;
		// Tokens are matched case-insensitively and unknown ones are ignored; for example
		// read_when_play|DISABLE_CALLED yields msgBehaviorFlags 0x0005.
		String[] tokens = CommonUtils.split(VVMSettings.get(VVM_MSG_BEHAVIOR_FLAGS, ""), '|');
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equalsIgnoreCase("READ_WHEN_PLAY"))
				msgBehaviorFlags |= READ_WHEN_PLAY;
			else if (tokens[i].equalsIgnoreCase("DISABLE_FORWARDED"))
				msgBehaviorFlags |= DISABLE_FORWARDED;
			else if (tokens[i].equalsIgnoreCase("DISABLE_CALLED"))
				msgBehaviorFlags |= DISABLE_CALLED;
			else if (tokens[i].equalsIgnoreCase("DISABLE_REPLIED"))
				msgBehaviorFlags |= DISABLE_REPLIED;
			else if (tokens[i].equalsIgnoreCase("ALWAYS_SHOW_REPLY"))
				msgBehaviorFlags |= ALWAYS_SHOW_REPLY;
		}
	}
	
	public VVMStorage getStorage() {
		return storage;
	}
	
	/**
	 * handleContactUpdate calls this with 0 to get the entries it scans for matching numbers.
	 */
	public VVMEntry[] getEntriesExcluding(int excludedFlags) {
		return storage.getEntriesExcluding(excludedFlags);
	}

	public VVMEntry[] getEntriesHaving(int includedFlags) {
		return storage.getEntriesHaving(includedFlags);
	}
	
	public VVMEntry[] getEntries(int includedFlagsMask, int excludedFlagsMask) {
		return storage.getEntries(includedFlagsMask, excludedFlagsMask);
	}

	public VVMEntry getEntry(int id) {
		return storage.getEntry(id);
	}
	
	/**
	 * Picks the first non-empty value among the linked contact name, the sender's
	 * FROM_DISPLAY_NAME and the localized private-number text; a null entry yields an empty
	 * string.
	 */
	public String getDisplayName(VVMEntry entry) {
		if (entry != null) {
			String name = entry.getValue("CONTACT_NAME", "");
			if (name == null || name.length() <= 0) {
				name = entry.getValue("FROM_DISPLAY_NAME", "");
				if (name.length() == 0) {
					name = ResourceBundle.getString("TXT_PRIVATE_NUMBER");
				}
			}
			return name;
		}
		return "";
	}
	
	public boolean hasContact(VVMEntry entry) {
		if (entry != null) {
			String contactName = entry.getValue("CONTACT_NAME", "");
			return (contactName != null && contactName.length() > 0);
		}
		return false;
	}

	/**
	 * Treats FROM_DISPLAY_NAME as the sender number and asks the phonebook whether it is a phone
	 * number; getPhoneNumber, canReply and the reply paths rely on this test.
	 */
	public boolean hasPhoneNumber(VVMEntry entry) {
		if (entry != null) {
			String displayName = entry.getValue("FROM_DISPLAY_NAME", "");
			return phonebook.isPhoneNumber(displayName);
		}
		return false;
	}

	public boolean canReply(VVMEntry entry) {
		return (msgBehaviorFlags & ALWAYS_SHOW_REPLY) != 0 || hasPhoneNumber(entry) || hasEmailAddress(entry);
	}

	/**
	 * True only when the entry is linked to a contact through CONTACT_ID and the phonebook lists
	 * at least one email for that contact; the address itself is picked later in send.
	 */
	public boolean hasEmailAddress(VVMEntry entry) {
		boolean ret = false;
		if (entry != null) {
			String contactId = entry.getValue("CONTACT_ID", (String)null);
			if (contactId != null && contactId.length() > 0 && phonebook.getEmails(contactId).size() > 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns FROM_DISPLAY_NAME only when hasPhoneNumber accepts it, otherwise an empty string,
	 * which handleContactUpdate treats as no number to match.
	 */
	public String getPhoneNumber(VVMEntry entry) {
		return entry != null && hasPhoneNumber(entry) ? entry.getValue("FROM_DISPLAY_NAME", "") : "";
	}
	
	/**
	 * Formats an entry's DATE either for a list header (forHeader) or for a row. The age buckets
	 * need the message to be in the past and under a week old; lastHour and today also require the
	 * same day of week as now, and yesterday requires the day of week to be one earlier.
	 */
	public String getDisplayDate(VVMEntry entry, boolean forHeader, boolean shortTime) {
		Date dt = new Date();
		Calendar cl;
		// reuse the calendar cached on the entry if it exists
		if (entry != null) {
			if (entry.calendar == null) {
				// A missing DATE defaults to the current time, and the Calendar built from it is
				// kept on the entry for later calls.
				dt.setTime(entry.getValue("DATE", dt.getTime()));
				cl = Calendar.getInstance();
				cl.setTime(dt);
				entry.calendar = cl;
			} else {
				cl = entry.calendar;
				dt = cl.getTime();
			}
		} else {
			cl = Calendar.getInstance();
		}

		Date now = new Date();
		
		boolean lastHour = false;
		boolean today = false;
		boolean yesterday = false;
		boolean lastWeek = false;

		// Example: a message 25 minutes old on the same weekday is lastHour; 5 hours old on the
		// same weekday is today; 20 hours old but dated the previous weekday is yesterday; 3 days
		// old is lastWeek. Future dates and dates a week or more old leave all four false.
		if (now.getTime() > dt.getTime() && now.getTime() - dt.getTime() < WEEK_MS) {
			clNow.setTime(now);
			lastHour = now.getTime() - dt.getTime() < HOUR_MS && clNow.get(Calendar.DAY_OF_WEEK) == cl.get(Calendar.DAY_OF_WEEK);  
			today = !lastHour && now.getTime() - dt.getTime() < DAY_MS && clNow.get(Calendar.DAY_OF_WEEK) == cl.get(Calendar.DAY_OF_WEEK);
			// The -6 case covers the week wrap: a message from Saturday (7) seen on Sunday (1)
			// gives 1 - 7 = -6, so it is still yesterday if under 48 hours old.
			yesterday = !today && now.getTime() - dt.getTime() < DAY_MS * 2 && (clNow.get(Calendar.DAY_OF_WEEK) - cl.get(Calendar.DAY_OF_WEEK) == 1 || clNow.get(Calendar.DAY_OF_WEEK) - cl.get(Calendar.DAY_OF_WEEK) == -6);
			lastWeek = !lastHour && !today && !yesterday;
		}

		String date;
		// Headers treat future dates like today and give every date not within the last week the
		// single TXT_OLDER label.
		if (forHeader) {
			date = (lastHour || today || now.getTime() <= dt.getTime()) ? 
					CommonUtils.format(ResourceBundle.getString("TXT_DATE_TODAY"), new String[]{DateFormatter.format(ResourceBundle.getString("TXT_SHORT_DATE"), cl)}) :
					yesterday ? 
							CommonUtils.format(ResourceBundle.getString("TXT_DATE_YESTERDAY"), new String[]{DateFormatter.format(ResourceBundle.getString("TXT_SHORT_DATE"), cl)}) :
								lastWeek ? DateFormatter.format(ResourceBundle.getString("TXT_HEADER_LAST_WEEK"), cl) :
									ResourceBundle.getString("TXT_OLDER");
		} else {
			// Row text: lastHour shows the whole minutes elapsed, e.g. 25; today and yesterday use
			// time-style formats; everything else, including future dates, uses a full timestamp.
			if (lastHour) {
				date = CommonUtils.format(ResourceBundle.getString("TXT_DATE_LASTHOUR"), new String[]{String.valueOf((now.getTime() - dt.getTime()) / MINUTE_MS)});
			} else if (today) {
				date = shortTime ? DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP_TODAY_SHORT"), cl) : DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP_TODAY"), cl);
			} else if (yesterday) {
				// Yesterday and full timestamps are cached per entry id and per short or long
				// mode; once stored, the string is returned for that id on later calls without
				// reformatting, while lastHour and today text is rebuilt every time.
				Integer id = new Integer(entry.getId());
				if (shortTime) {
					Object cached = yesterdayHashShort.get(id);
					if (cached != null) {
						date = (String)cached;
					} else {
						date = DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP_YESTERDAY_SHORT"), cl);
						yesterdayHashShort.put(id, date);
					}
				} else {
					Object cached = yesterdayHashLong.get(id);
					if (cached != null) {
						date = (String)cached;
					} else {
						date = DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP_YESTERDAY"), cl);
						yesterdayHashLong.put(id, date);
					}
				}
			} else {
				Integer id = new Integer(entry.getId());
				if (shortTime) {
					Object cached = fullDateHashShort.get(id);
					if (cached != null) {
						date = (String)cached;
					} else {
						date = DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP_SHORT"), cl);
						fullDateHashShort.put(id, date);
					}
				} else {
					Object cached = fullDateHashLong.get(id);
					if (cached != null) {
						date = (String)cached;
					} else {
						date = DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP"), cl);
						fullDateHashLong.put(id, date);
					}
				}
			}
		}
		return date;
	}
	
	/**
	 * Maps the entry type to its localized label: 0 voice message, 1 fax, 2 video, 7 and 8 missed
	 * call; any other type and a null entry give an empty string.
	 */
	public String getEntryTypeName(VVMEntry entry) {
		if (entry != null) {
			switch (entry.getEntryType()) {
			case 0:
				return ResourceBundle.getString("TXT_VOICEMSG");
			case 1:
				return ResourceBundle.getString("TXT_FAXMESSAGE");
			case 2:
				return ResourceBundle.getString("TXT_VIDEOMESSAGE");
			case 7:
			case 8:
				return ResourceBundle.getString("TXT_MISSEDCALL");
			}
		}
		
		return "";
	}
	
	/**
	 * Builds the secondary line for an entry and caches it by id. Voice and video show DURATION
	 * split into two-digit minutes and seconds, e.g. 125 gives 02 and 05; fax shows FAX_PAGES_NO.
	 * Unmatched types return an empty string and are not cached, so they are recomputed on each
	 * call.
	 */
	public String getDisplayInfo(VVMEntry entry) {
		if (entry != null) {
			Integer id = new Integer(entry.getId());
			Object cached = displayInfoHash.get(id);
			if (cached != null) {
				return (String)cached;
			}
			String info = null;
			switch (entry.getEntryType()) {
			case 0:
				{
					int duration = entry.getValue("DURATION", 0);
					String fmt = ResourceBundle.getString("TXT_VOICEMSG_DURATION_J");
					info = CommonUtils.format(fmt, new String[]{getMinutes(duration), getSeconds(duration)});
					break;
				}
			case 1:
				{
					int pages = entry.getValue("FAX_PAGES_NO", 0);
					String fmt = ResourceBundle.getString("TXT_FAXMSG_PAGES_J");
					info = CommonUtils.format(fmt, new String[]{String.valueOf(pages)});
					break;
				}
			case 2:
				{
					int duration = entry.getValue("DURATION", 0);
					String fmt = ResourceBundle.getString("TXT_VIDEOMSG_DURATION_J");
					info = CommonUtils.format(fmt, new String[]{getMinutes(duration), getSeconds(duration)});
					break;
				}
			case 7:
			case 8:
					info = ResourceBundle.getString("TXT_MISSEDCALL");
				break;
			}
			
			if (info != null)  {
				displayInfoHash.put(id, info);
				return info;
			}
		}
		
		return "";
	}
	
	/**
	 * Refuses to dial when the telephony observer reports network status 0 and shows an error
	 * dialog instead. Otherwise dials the sender's number, counts the callback and marks the entry
	 * called (which also sets the read bit) unless DISABLE_CALLED is set, then notifies the
	 * listener.
	 */
	public void call(VVMEntry entry, MessageHelperListener listener) {
		if (FactoryTelephony.getTelephonyObserver().getNetworkStatus() == 0) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "Callback fail");
			DialogBase dialog = FactoryUIManager.getUIManager()
					.createQueryDialog(ResourceBundle.getString("TXT_NETWORK_PROBLEM"), 
							ResourceBundle.getString("TXT_ERROR_NO_OP_NO_NETWORK"), 
							ResourceBundle.getString("TXT_CMDOK"), 
							null);
			dialog.show(null);
		} else {
			UtilsOS.callNumber(getPhoneNumber(entry), 0);
			ReportCollector.increment("MESSAGES_CALLED_BACK");
			entryCalled(entry);
			if (listener != null) listener.helperOnEntryUpdated(entry);
		}
	}

	/**
	 * Reply and forward both go through offerSend, which checks the network and picks the
	 * transport; its boolean selects reply (true) or forward (false).
	 */
	public void reply(VVMEntry entry, MessageHelperListener listener) {
		offerSend(entry, listener, true);
	}
	
	/**
	 * Same network check as call, then replies straight through send type 1, skipping the
	 * transport chooser.
	 */
	public void replySMS(VVMEntry entry, MessageHelperListener listener) {
		if (FactoryTelephony.getTelephonyObserver().getNetworkStatus() == 0) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "SMS send fail");
			DialogBase dialog = FactoryUIManager.getUIManager()
					.createQueryDialog(ResourceBundle.getString("TXT_NETWORK_PROBLEM"), 
							ResourceBundle.getString("TXT_ERROR_NO_OP_NO_NETWORK"), 
							ResourceBundle.getString("TXT_CMDOK"), 
							null);
			dialog.show(null);
		} else {
			send(1, entry, listener, true);
		}
	}

	public void forward(VVMEntry entry, MessageHelperListener listener) {
		offerSend(entry, listener, false);
	}
	
	/**
	 * Without READ_WHEN_PLAY the entry is marked read as soon as it is opened; with it, marking
	 * waits for entryListened. The listener is notified and the open is counted before the view
	 * switch.
	 */
	public void open(VVMEntry entry, MessageHelperListener listener) {
		if ((msgBehaviorFlags & READ_WHEN_PLAY) == 0) {
			entryRead(entry);
		}
		if (listener != null) listener.helperOnEntryUpdated(entry);
		ReportCollector.increment("MESSAGES_OPENED");
		VVMApp.MessageViewParams params = new VVMApp.MessageViewParams(entry);
		VVMApp.getVVMApp().jumpSetView(8, params);		
	}

	/**
	 * Takes the entry out of trash by clearing bit 0x200, the bit isTrashed tests, then asks
	 * VVMApp for a storage sync without the mode argument 2 used by the other syncs here.
	 */
	public void restore(VVMEntry entry, MessageHelperListener listener) {
		entry.setFlags(entry.getFlags() & ~0x200);
		storage.updateEntry(entry);
		VVMApp.getVVMApp().syncStorage(storage);
		if (listener != null) listener.helperOnEntryUpdated(entry);
	}
	
	/**
	 * Asks for confirmation, then either moves the entry to trash or deletes it for good. Trash is
	 * used when trash is supported and the entry is not yet trashed, or is trashed but still
	 * carries the saved bit 0x80; a second delete of an unsaved trashed entry therefore removes it
	 * from storage.
	 */
	public void delete(final VVMEntry entry, final MessageHelperListener listener) {
		final boolean trashSupported = VVMApp.trashSupported();
		final boolean saveDeletesFromServer = VVMSettings.get("VVM_SAVE_DELETES_FROM_SERVER", 0) == 1;
		final boolean deleted = (entry.getFlags() & 0x200) != 0;  
		final boolean saved = (entry.getFlags() & 0x80) != 0;
		final boolean trash = trashSupported && (!deleted || saved);
		FactoryLogger.getLogger().write("deleting entry " + entry.getRefId() + " " + deleted);
		String textRef = trash ? "TXT_TRASHMSG" : "TXT_DELETEMSG"; 
		DialogBase dialog = uiManager.createQueryDialog(
				ResourceBundle.getString("TXT_APP_SHORT_CAPTION"),
				ResourceBundle.getString(textRef),
				ResourceBundle.getString("TXT_CMDYES"),
				ResourceBundle.getString("TXT_CMDNO"));

		dialog.show(new DialogBase.DialogListener() {
			public boolean onResult(int result, Object userData) {
				// Only result 0 acts; any other result leaves the entry untouched and still closes
				// the dialog by returning true.
				if (result == 0) {
					int listened = entry.getValue("ENTRY_LISTEN_COUNT", 0);
					if (listened == 0) {
						ReportCollector.increment("MESSAGES_DELETED_WITHOUT_LISTENING");
					}
					if (trash) {
						// Trashing sets 0x200 and clears the saved bit 0x80 in one write, so a
						// trashed entry no longer counts as saved.
						entry.setFlags((entry.getFlags() | 0x200) & ~0x80);
						storage.updateEntry(entry);
						FactoryLogger.getLogger().write("updateEntry called");
					} else {
						storage.deleteEntry(entry);
						FactoryLogger.getLogger().write("deleteEntry called");
					}
					// A server sync runs only when storage flag bit 4 is set and the entry lacks
					// bit 0x40; the same condition guards the syncs in setSaved and
					// updateAndSyncIfNeeded.
					if ((storage.getFlags() & 4) != 0 && (entry.getFlags() & 0x40) == 0) {
						// sync delete operation to server 
						VVMApp.getVVMApp().syncStorage(storage, 2);
					}
					if (listener != null) listener.helperOnEntryDeleted(entry);
					VVMApp.getVVMApp().ipc.updateNotification();
				}
				return true;
			}
		});
	}
	
	/**
	 * Bulk variant: the enumeration is drained into a Vector first so the dialog callback works on
	 * a fixed list, and an empty enumeration shows nothing. Trash versus permanent delete is
	 * decided from the first entry's flags alone and applied to all of them; here a trashed saved
	 * entry is trashed again rather than deleted only when VVM_SAVE_DELETES_FROM_SERVER is 1.
	 */
	public void delete(final Enumeration list, final MessageHelperListener listener) {
		if (list.hasMoreElements()) {
			final Vector entries = new Vector();
			while (list.hasMoreElements()) {
				entries.addElement(list.nextElement());
			}
			
			final boolean trashSupported = VVMApp.trashSupported();
			final boolean saveDeletesFromServer = VVMSettings.get("VVM_SAVE_DELETES_FROM_SERVER", 0) == 1;
			VVMEntry firstEntry = (VVMEntry)entries.elementAt(0);
			final boolean deleted = (firstEntry.getFlags() & 0x200) != 0;  
			final boolean saved = (firstEntry.getFlags() & 0x80) != 0;
			final boolean trash = trashSupported && (!deleted || (saved && saveDeletesFromServer));
			FactoryLogger.getLogger().write("Deleting " + entries.size() + " entries " + deleted);
			String textRef = trash ? "TXT_TRASHMSGS" : "TXT_DELETEMSGS";
			// The entry count fills the localized template, e.g. 3 selected entries put 3 into the
			// plural text.
			textRef = CommonUtils.format(ResourceBundle.getString(textRef), new Object[]{new Integer(entries.size())});
			DialogBase dialog = uiManager.createQueryDialog(
					ResourceBundle.getString("TXT_APP_SHORT_CAPTION"),
					textRef,
					ResourceBundle.getString("TXT_CMDYES"),
					ResourceBundle.getString("TXT_CMDNO"));

			dialog.show(new DialogBase.DialogListener() {
				public boolean onResult(int result, Object userData) {
					if (result == 0) {
						// isSync becomes true when any entry lacks bit 0x40, so a single sync
						// request after the loop covers the whole batch instead of one per entry.
						boolean isSync = false;
						for (Enumeration e = entries.elements(); e.hasMoreElements();) {
							VVMEntry entry = (VVMEntry)e.nextElement();
							int listened = entry.getValue("ENTRY_LISTEN_COUNT", 0);
							if (listened == 0) {
								ReportCollector.increment("MESSAGES_DELETED_WITHOUT_LISTENING");
							}
							if ((entry.getFlags() & 0x40) == 0) {
								isSync = true;
							}
							if (trash) {
								entry.setFlags((entry.getFlags() | 0x200) & ~0x80);
								storage.updateEntry(entry);
								FactoryLogger.getLogger().write("updateEntry called");
							} else {
								storage.deleteEntry(entry);
								FactoryLogger.getLogger().write("deleteEntry called");
							}
							if (listener != null) listener.helperOnEntryDeleted(entry);
						}
						if ((storage.getFlags() & 4) != 0 && isSync) {
							// sync delete operation to server 
							VVMApp.getVVMApp().syncStorage(storage, 2);
						}
						VVMApp.getVVMApp().ipc.updateNotification();
					}
					return true;
				}
			});
		}
	}

	/**
	 * Opens the add-contact dialog prefilled with the sender number; on result 0 the new contact
	 * is linked to this entry and, through handleContactUpdate, to other entries with a matching
	 * number or the same contact id.
	 */
	public void saveToContacts(final VVMEntry entry, final MessageHelperListener listener) {
		final String phone = getPhoneNumber(entry);
		phonebook.addContactDialog(new Phonebook.Field(4096, phone), new Phonebook.ContactListener() {
			public void onContactResult(String contactId, int result, Object resultData) {
				if (result == 0) {
					Vector phones = new Vector();
					phones.addElement(new Phonebook.Field(4096, phone));
					handleContactUpdate(entry, listener, phones, contactId);
				}
			}
		});		
	}

	/**
	 * Same flow as saveToContacts, but the number is added to a contact the user picks.
	 */
	public void addToExistingContact(final VVMEntry entry, final MessageHelperListener listener) {
		final String phone = getPhoneNumber(entry);
		phonebook.addToExistingContact(new Phonebook.Field(4096, phone), new Phonebook.ContactListener() {
			public void onContactResult(String contactId, int result, Object resultData) {
				if (result == 0) {
					Vector phones = new Vector();
					phones.addElement(new Phonebook.Field(4096, phone));
					handleContactUpdate(entry, listener, phones, contactId);
				}
			}
		});		
	}
	
	/**
	 * Only entries already linked through CONTACT_ID can be opened. When the contact screen
	 * reports back, the contact's current phone list refreshes names on matching entries, whatever
	 * the result code.
	 */
	public void openContact(final VVMEntry entry, final MessageHelperListener listener) {
		final String contactId = entry.getValue("CONTACT_ID", (String)null);
		if (contactId != null && contactId.length() > 0) {
			boolean ret = phonebook.openContact(contactId, new Phonebook.ContactListener() {
				public void onContactResult(String contactId, int result, Object resultData) {
					Vector phones = phonebook.getPhones(contactId);
					handleContactUpdate(entry, listener, phones, contactId);
				}
			});
			if (!ret) {
				// unable to open contact! looks like the contact was deleted!
				// remove the stale contact info from the current entry only
				entry.remove("CONTACT_NAME");
				entry.remove("CONTACT_ID");
				storage.updateEntry(entry);

				DialogBase dlg = uiManager.createQueryDialog(ResourceBundle.getString("TXT_OPENCONTACT"), ResourceBundle.getString("TXT_ERROR_CONTACT_DOES_NOT_EXIST"), ResourceBundle.getString("TXT_CMDOK"), null);
				dlg.show(null);
			}
		}
	}

	/**
	 * Phonebook ability bit 1 gates adding contacts and bit 2 gates opening them.
	 */
	public boolean canAddContact() {
		return (phonebook.getAbilities() & 1) != 0;
	}

	public boolean canOpenContact() {
		return (phonebook.getAbilities() & 2) != 0;
	}

	/**
	 * Records a listen: with READ_WHEN_PLAY the entry becomes read here, and ENTRY_LISTEN_COUNT is
	 * increased and stored; delete uses a count of 0 to report messages deleted without listening.
	 */
	public void entryListened(final VVMEntry entry) {
		if (entry != null) {
			if ((msgBehaviorFlags & READ_WHEN_PLAY) != 0) {
				entryRead(entry);
			}
			
			// proceed listen count
			int listened = entry.getValue("ENTRY_LISTEN_COUNT", 0);
			// The pre-increment stores the new count, e.g. 0 becomes 1 on the first listen.
			entry.setValue("ENTRY_LISTEN_COUNT", ++listened);
			storage.updateEntry(entry);
		}
	}

	/**
	 * Does nothing when the saved bit 0x80 already matches. Otherwise it sets or clears 0x80 and
	 * stores the entry; when VVM_SAVE_DELETES_FROM_SERVER is 1 it then also sets bit 0x200 for
	 * either direction and syncs under the storage bit 4 and entry bit 0x40 condition. The
	 * notification is refreshed after any change.
	 */
	public void setSaved(VVMEntry entry, boolean isSaved) {
		if (isSaved(entry) != isSaved) {
			entry.setFlags((entry.getFlags() & ~0x80) | (isSaved ? 0x80 : 0));			
			storage.updateEntry(entry);
			if (VVMSettings.get("VVM_SAVE_DELETES_FROM_SERVER", 0) == 1) {
				entry.setFlags((entry.getFlags() | 0x200));			
				storage.updateEntry(entry);
				FactoryLogger.getLogger().write("updateEntry called");
				if ((storage.getFlags() & 4) != 0 && 
						(entry.getFlags() & 0x40) == 0) {
					// sync delete operation to server
					VVMApp.getVVMApp().syncStorage(storage, 2);
				}
			}
			
			VVMApp.getVVMApp().ipc.updateNotification();
		}
	}

	/**
	 * The predicates below each read one entry bit: 0x80 saved, read bit 1 clear means unread,
	 * 0x10 called, 4 forwarded, 8 replied, 0x200 trashed; a null entry gives false for all of
	 * them.
	 */
	public boolean isSaved(VVMEntry entry) {
		return entry != null && (entry.getFlags() & 0x80) != 0;
	}

	public boolean isUnread(VVMEntry entry) {
		return entry != null && (entry.getFlags() & 1) == 0;
	}
	
	public boolean isCalled(VVMEntry entry) {
		return entry != null && (entry.getFlags() & 0x10) != 0;
	}
	
	public boolean isForwarded(VVMEntry entry) {
		return entry != null && (entry.getFlags() & 4) != 0;
	}
	
	public boolean isReplied(VVMEntry entry) {
		return entry != null && (entry.getFlags() & 8) != 0;
	}
	
	public boolean isTrashed(VVMEntry entry) {
		return entry != null && (entry.getFlags() & 0x200) != 0;
	}
	
	/**
	 * Marks only unread entries, passing the read bit 1 as the new operation flags.
	 */
	public void entryRead(VVMEntry entry) {
		if (isUnread(entry)) {
			updateAndSyncIfNeeded(entry, 1);
		}
	}

	/**
	 * The called, forwarded and replied markers each add the read bit too, and are skipped when
	 * their DISABLE_ behavior flag is set or the bit is already present.
	 */
	private void entryCalled(VVMEntry entry) {
		if ((msgBehaviorFlags & DISABLE_CALLED) == 0 && !isCalled(entry)) {
			updateAndSyncIfNeeded(entry, 1 | 0x10);
		}
	}
	
	private void entryForwarded(VVMEntry entry) {
		if ((msgBehaviorFlags & DISABLE_FORWARDED) == 0 && !isForwarded(entry)) {
			updateAndSyncIfNeeded(entry, 1 | 4);
		}
	}
	
	private void entryReplied(VVMEntry entry) {
		if ((msgBehaviorFlags & DISABLE_REPLIED) == 0 && !isReplied(entry)) {
			updateAndSyncIfNeeded(entry, 1 | 8);
		}
	}
	
	/**
	 * Replaces the entry's called, forwarded and replied bits with newOpFlags while keeping every
	 * other bit, stores the entry, and syncs only when the storage and entry allow it and the
	 * change touches a bit the current protocol supports.
	 */
	private void updateAndSyncIfNeeded(VVMEntry entry, int newOpFlags) {
		final int oldFlags = entry.getFlags();
		final int flagsToRemove = oldFlags & ENTRY_OP_MASK;
		int supportedFlags = ProtocolManager.getInstance().getCurrentProtocolObject().getSupportedEntryFlags();
		if (localSeenManagement) supportedFlags &= ~1;
		// Example: old flags 0x11 (read, called) with newOpFlags 5 (read, forwarded) give
		// flagsToRemove 0x10, newFlags 0x05 and flagsDiff 0x14, so a sync happens if the protocol
		// supports 0x10 or 4.
		final int newFlags = (oldFlags & ~flagsToRemove) | newOpFlags; 
		final int flagsDiff = oldFlags ^ newOpFlags; 
		FactoryLogger.getLogger().write(3, LOG_TAG, "updateAndSyncIfNeeded flagsToRemove = " + flagsToRemove + " supportedFlags " + supportedFlags + " newOpFlags " + newOpFlags + " new flags " + newFlags + " flags diff " + flagsDiff);
		entry.setFlags(newFlags); 
		storage.updateEntry(entry);
		if ((storage.getFlags() & 4) != 0 && (entry.getFlags() & 0x40) == 0 && ((supportedFlags & flagsToRemove) != 0 || (supportedFlags & flagsDiff) != 0)) {
			// sync modify operation to server
			FactoryLogger.getLogger().write(3, LOG_TAG, "sync required");
			VVMApp.getVVMApp().syncStorage(storage, 2);
		} else {
			FactoryLogger.getLogger().write(3, LOG_TAG, "sync not required");
		}
		// The notification is refreshed whether or not a sync was requested.
		VVMApp.getVVMApp().ipc.updateNotification();
	}

	/**
	 * Builds the send choices from what UtilsOS.supportedMessageTypes reports for the request bits
	 * (2 always, plus 4 for a reply or 1 for a forward). The TXT_REPLY_VIA_SMS (1) and
	 * TXT_REPLY_VIA_VOICESMS (8) choices appear only for replies or when the entry has TEXT; MMS
	 * (2), email (4) and, with hasVVMDeposit, the voice-message choice follow in that order.
	 */
	private void offerSend(final VVMEntry entry, final MessageHelperListener listener, boolean reply) {
		// With network status 0 nothing is offered; an error dialog is shown and the listener is
		// not called.
		if (FactoryTelephony.getTelephonyObserver().getNetworkStatus() == 0) {
			FactoryLogger.getLogger().write(3, LOG_TAG, "SMS send fail");
			FactoryUIManager.getUIManager()
				.createQueryDialog(ResourceBundle.getString("TXT_NETWORK_PROBLEM"), 
						ResourceBundle.getString("TXT_ERROR_NO_OP_NO_NETWORK"), 
						ResourceBundle.getString("TXT_CMDOK"), 
						null)
						.show(null);
			return;
		}

		Vector vec = new Vector();
		int reqs = 2;
		if (reply) reqs |= 4;
		else reqs |= 1;
		
		int supported = UtilsOS.supportedMessageTypes(reqs);
		String text = entry.getValue("TEXT", "");
		if ((reply || !text.equals("")) && ((supported & 1) != 0)) {
			InputItemWrapper.Choice ch = new InputItemWrapper.Choice(
					ResourceBundle.getString("TXT_REPLY_VIA_SMS"),
					new Integer(1));
			vec.addElement(ch);
		}
		
		if ((reply || !text.equals("")) && ((supported & 8) != 0)) {
			InputItemWrapper.Choice ch = new InputItemWrapper.Choice(
					ResourceBundle.getString("TXT_REPLY_VIA_VOICESMS"),
					new Integer(8));
			vec.addElement(ch);
		}
		
		if ((supported & 2) != 0) {
			InputItemWrapper.Choice ch = new InputItemWrapper.Choice(
					ResourceBundle.getString("TXT_REPLY_VIA_MMS"),
					new Integer(2));
			vec.addElement(ch);
		}
		
		if ((supported & 4) != 0) {
			InputItemWrapper.Choice ch = new InputItemWrapper.Choice(
					ResourceBundle.getString("TXT_REPLY_VIA_EMAIL"),
					new Integer(4));
			vec.addElement(ch);
		}
		
		if (hasVVMDeposit) {
			InputItemWrapper.Choice ch = new InputItemWrapper.Choice(
					ResourceBundle.getString("TXT_VIA_VOICEMESSAGE"),
					new Integer(MESSAGE_TYPE_VVM));
			vec.addElement(ch);
		}
		
		// A single choice is sent at once without a dialog; no choices means nothing happens;
		// otherwise a chooser opens with the first choice preselected and sends the picked value
		// on result 0.
		if (vec.size() == 1) {
			InputItemWrapper.Choice choice = (InputItemWrapper.Choice)vec.elementAt(0);
			send(((Integer)choice.value).intValue(), entry, listener, reply);
		} else if (vec.size() > 1) {
			final InputItemWrapper.Choice[] choices = new InputItemWrapper.Choice[vec.size()];
			vec.copyInto(choices);
			final InputItemWrapper input = new InputItemWrapper(8,
					 ResourceBundle.getString("TXT_SENDBY"),
					 choices, 
					 choices[0].value);

			DialogInput dialog = uiManager.createInputDialog(
					reply ? ResourceBundle.getString("TXT_REPLY") :
						ResourceBundle.getString("TXT_FORWARD"),
					input,
					ResourceBundle.getString("TXT_CMDOK"),
					ResourceBundle.getString("TXT_CBACANCEL"));
			dialog.show(new DialogBase.DialogListener() {
				public boolean onResult(int result, Object userData) {
					if (result == 0) {
						send(((Integer)input.value).intValue(), entry, listener, reply);
					}
					return true;
				}
			});
		}
	}
	
	/**
	 Sends the entry through the platform messaging UI or as a voice message
	 */
	public void send(int messageType, final VVMEntry entry, final MessageHelperListener listener, boolean reply) {
		// Replies carry an empty body and the reply subject and go to the sender's number, except
		// email (4), whose address comes from the linked contact: one email is used directly,
		// several open a chooser that sends by itself and returns early, and none or no linked
		// contact leaves the address unset.
		String address = null;
		String subject = null;
		String text = null;
		InputStream is = null;
		String mimeType = null;
		
		if (reply) {
			text = "";
			subject = ResourceBundle.getString("TXT_REPLY_SUBJECT");
			if (messageType == 4) {
				String contactId = entry.getValue("CONTACT_ID", "");
				if (contactId != null && contactId.length() > 0) {
					Vector emails = phonebook.getEmails(contactId);
					if (emails.size() == 1) {
						Phonebook.Field email = (Phonebook.Field)emails.elementAt(0);
						address = email.value;
					} else if (emails.size() > 1) {
						final String mySubject = subject;
						InputItemWrapper.Choice[] choices = new InputItemWrapper.Choice[emails.size()];
						for (int i = 0; i < choices.length; i++) {
							Phonebook.Field email = (Phonebook.Field)emails.elementAt(i);
							choices[i] = new InputItemWrapper.Choice(email.value, email.value);
						}
						final InputItemWrapper input = new InputItemWrapper(8,
								 ResourceBundle.getString("TXT_CHOOSE_EMAIL_ADDRESS"),
								 choices, 
								 null);

						DialogInput dialog = uiManager.createInputDialog(ResourceBundle.getString("TXT_CHOOSE_EMAIL_ADDRESS"), input, ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
						dialog.show(new DialogBase.DialogListener() {
							public boolean onResult(int result, Object userData) {
								// In the chooser path the entry is marked replied and the listener
								// notified before the platform send is invoked, and markEntrySent
								// is not used here, so no MESSAGES_REPLIED_ counter is
								// incremented.
								if (result == 0) {
									entryReplied(entry);
									if (listener != null) {
										listener.helperOnEntryUpdated(entry);
									}									
									UtilsOS.invokeNativeSend(4, 
											(String) input.value, 
											mySubject, 
											"", 
											null, null);
								}
								return true;
							}
						});
						return;
					}
				} 
			} else {
				address  = getPhoneNumber(entry);
			}
		} else {
			// Forwards carry the forward subject, an empty address, the entry TEXT and its
			// MIME_TYPE.
			subject = ResourceBundle.getString("TXT_FORWARD_SUBJECT");
			address = "";
			text = entry.getValue("TEXT", "");
			// Only MMS and e-mail take the attachment stream; the others open none.
			is = (messageType == 2 || messageType == 4) ? storage.getEntryAttachment(entry) : null;
			mimeType = entry.getValue("MIME_TYPE", "");
		}

		// Types 1 and 8 pass body text only; 2 and 4 also pass the subject, attachment stream and
		// MIME type. In both cases the entry is marked sent as soon as invokeNativeSend returns.
		// The voice-message type hands over to the record or forward flows, which mark the entry
		// themselves.
		switch (messageType) {
		case 1:
		case 8:
			UtilsOS.invokeNativeSend(messageType, address, "", text, null, null);
			markEntrySent(entry, reply, messageType, listener);
			break;
		case 2:
		case 4:
			UtilsOS.invokeNativeSend(messageType, address, subject, text, is, mimeType);
			markEntrySent(entry, reply, messageType, listener);
			break;
		case MESSAGE_TYPE_VVM:
			if (reply) replyByVM(entry, listener);
			else forwardByVM(entry, listener);
		}
	}
	
	/**
	 * Copies the entry's type, MIME_TYPE, TEXT, DURATION and attachment into a new entry in
	 * UI_TEMP_STORAGE, which is emptied first so it holds only this draft. A copy failure is
	 * logged and ends the flow, and without an attachment no dialog is shown. Result 0 of the
	 * query opens the contact picker, any other result asks for a typed number; cancelling either
	 * deletes the draft.
	 */
	private void forwardByVM(final VVMEntry entry, final MessageHelperListener listener) {
		VVMStorage tempStorage = VVMStorageFactory.createStorage("UI_TEMP_STORAGE");
		tempStorage.deleteAllEntries();
		final VVMEntry tempEntry = new VVMEntry();
		tempEntry.setEntryType(entry.getEntryType());
		tempEntry.setValue("MIME_TYPE", entry.getValue("MIME_TYPE", ""));
		tempEntry.setValue("TEXT", entry.getValue("TEXT", ""));
		tempEntry.setValue("DURATION", entry.getValue("DURATION", 0));
		tempStorage.addNewEntry(tempEntry);
		
		StorageInputStream is = storage.getEntryAttachment(entry);
		if (is != null) {
			StorageOutputStream os = tempStorage.createEntryAttachment(tempEntry);
			try {
				os.write(is);
				is.close();
				os.close();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(3, LOG_TAG, "forwardByVM exception");
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
				return;
			}

			DialogBase dlgLookup = uiManager.createQueryDialog(
					ResourceBundle.getString("TXT_VM_SEND"),
					ResourceBundle.getString("TXT_SEND_LOOKUP_QUERY"),
					ResourceBundle.getString("TXT_CMDCONTACTS"),
					ResourceBundle.getString("TXT_CONTINUE"));
			
			dlgLookup.show(new DialogBase.DialogListener() {
				public boolean onResult(int result, Object userData) {
					if (result == 0) {				
						Phonebook pb = FactoryPhonebook.getPhonebook();
						pb.chooseContact(4096, new Phonebook.ContactListener() {
							public void onContactResult(String contactId, int result, Object resultData) {
								if (result == 0) {
									// The picker's resultData string becomes TO_RECIPIENTS, and
									// the draft is written back before sendVM deposits it by entry
									// id; only then is the original marked forwarded.
									tempEntry.setValue("TO_RECIPIENTS", (String)resultData);
									tempStorage.updateEntry(tempEntry);
									sendVM(tempEntry);		
									markEntrySent(entry, false, MESSAGE_TYPE_VVM, listener);
								} else {
									tempStorage.deleteEntry(tempEntry);								
								}
							}
						});
					} else {
						final InputItemWrapper inputItem = new InputItemWrapper(4, 
								ResourceBundle.getString("TXT_SMS_PHONE"),
								null,
								"");
						DialogInput dialog = uiManager.createInputDialog(ResourceBundle.getString("TXT_SMS_PHONE"),
								inputItem, ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));
						dialog.show(new DialogBase.DialogListener() {
							public boolean onResult(int result, Object userData) {
								if (result == 0) {
									tempEntry.setValue("TO_RECIPIENTS", (String)inputItem.value);
									tempStorage.updateEntry(tempEntry);
									sendVM(tempEntry);		
									markEntrySent(entry, false, MESSAGE_TYPE_VVM, listener);
								} else {
									tempStorage.deleteEntry(tempEntry);
								}
								return true;
							}
						});
					}
					return true;
				}
			});
		}
	 }

	/**
	 * Records a reply draft into UI_TEMP_STORAGE: a type 0 entry addressed to the original FROM
	 * value with the platform's default audio MIME type. The same listener object drives each
	 * step: a successful recording stores DURATION and plays the draft back, a finished playback
	 * asks whether to send, and yes deposits it and marks the original replied. A failed recording
	 * or a no answer deletes the draft.
	 */
	private void replyByVM(final VVMEntry entry, final MessageHelperListener listener) {
		VVMStorage tempStorage = VVMStorageFactory.createStorage("UI_TEMP_STORAGE");
		tempStorage.deleteAllEntries();
		final VVMEntry tempEntry = new VVMEntry();
		tempEntry.setEntryType(0); // voice mail !!! 
		tempEntry.setValue("TO_RECIPIENTS", entry.getValue("FROM", ""));
		tempEntry.setValue("MIME_TYPE", UtilsOS.getDefaultAudioMime());
		tempStorage.addNewEntry(tempEntry);
		final PlayerRecorder playerRecorder = PlayerRecorder.getPlayerRecorder();
		
		playerRecorder.record(MAX_VVM_LENGTH, tempStorage.createEntryAttachment(tempEntry), 
				ResourceBundle.getString("TXT_CBARECORD"),
				ResourceBundle.getString("TXT_CBASTOP"),
				ResourceBundle.getString("TXT_CBACANCEL"),
				tempEntry,
				new PlayerRecorder.PlayerRecorderListener() {
					public void playerRecorderRecordResult(int result, int duration, Object userData) {
						if (result == 0) {
							tempEntry.setValue("DURATION", duration);
							tempStorage.updateEntry(tempEntry);
							playerRecorder.play(tempStorage.getEntryAttachment(tempEntry), 
									ResourceBundle.getString("TXT_CBASTOP"),
									null,
									tempEntry,
									this);
						} else {
							tempStorage.deleteEntry(tempEntry);
						}
					}
					
					public void playerRecorderPlayResult(int result, Object userData) {
						if (result == 0) {
							DialogBase dialog = uiManager.createQueryDialog(ResourceBundle.getString("TXT_VM_SEND"),ResourceBundle.getString("TXT_SEND_RECORDED_VM_QUERY"), ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
							dialog.show(new DialogBase.DialogListener() {
								public boolean onResult(int result, Object dialogUserData) {
									if (result == 0) {
										sendVM(tempEntry);
										markEntrySent(entry, true, MESSAGE_TYPE_VVM, listener);
									} else {
										tempStorage.deleteEntry(tempEntry);
									}
									return true;
								}
							});
						}
					}
				});
	}
	
	/**
	 * Sends the created VVM message to the network
	 */
	private void sendVM(final VVMEntry entry) {
		// Deposits the draft by its id through VVMApp and removes it from UI_TEMP_STORAGE once the
		// request completes, whatever the response value; a new storage handle with the same name
		// is opened for that.
		VVMApp.getVVMApp().depositMessage(entry.getId(), new VVMApp.RequestCallback() {
			public void requestOnComplete(int response) {
				// the message was sent
				// delete the temp entry
				VVMStorage tempStorage = VVMStorageFactory.createStorage("UI_TEMP_STORAGE");
				tempStorage.deleteEntry(entry);
			}
		});
	}
	
	/**
	 Marks message as replied or forwarded 
	 */
	private void markEntrySent(VVMEntry entry, boolean reply, int means, MessageHelperListener listener) {
		// Types 1 and 8 share the SMS counters. After counting, the entry gets its replied or
		// forwarded bit through entryReplied or entryForwarded, which honor the DISABLE_ flags,
		// and the listener is told in either case.
		if (reply) {
			switch (means) {
			case 1:
			case 8:
				ReportCollector.increment("MESSAGES_REPLIED_SMS");
				break;
			case 2:
				ReportCollector.increment("MESSAGES_REPLIED_MMS");
				break;
			case 4:
				ReportCollector.increment("MESSAGES_REPLIED_EMAIL");
				break;
			case MESSAGE_TYPE_VVM:
				ReportCollector.increment("MESSAGES_REPLIED_VVM");
				break;
			}
			entryReplied(entry);
		} else {
			switch (means) {
			case 1:
			case 8:
				ReportCollector.increment("MESSAGES_FORWARDED_SMS");
				break;
			case 2:
				ReportCollector.increment("MESSAGES_FORWARDED_MMS");
				break;
			case 4:
				ReportCollector.increment("MESSAGES_FORWARDED_EMAIL");
				break;
			case MESSAGE_TYPE_VVM:
				ReportCollector.increment("MESSAGES_FORWARDED_VVM");
				break;
			}
			entryForwarded(entry);
		}

		if (listener != null) listener.helperOnEntryUpdated(entry);
	}

	/**
	 * Two-digit minute part of a duration in seconds, e.g. 125 gives 02; 6000 seconds or more give
	 * three digits, e.g. 100.
	 */
	private String getMinutes(int duration) {
		String ret = String.valueOf(duration / 60);
		if (ret.length() < 2) ret = '0' + ret;

		return ret;
	}
	
	/**
	 * Seconds remainder padded to two digits, e.g. 125 gives 05 and 600 gives 00.
	 */
	private String getSeconds(int duration) {
		String ret = String.valueOf(duration % 60);
		if (ret.length() < 2) ret = '0' + ret;

		return ret;
	}

	/**
	 * Links the given entry to the contact at once and notifies the listener; then, behind a wait
	 * dialog, a background thread scans all entries for those whose sender number matches any of
	 * the contact's phones or whose CONTACT_ID is the same, and rewrites their contact fields.
	 * Listener calls for those entries and the dismissal of the dialog are posted through
	 * UtilsOS.runSerially after the scan. A null contactId, entry or phones list does nothing.
	 */
	private void handleContactUpdate(VVMEntry entry, MessageHelperListener listener, Vector phones, String contactId) {
		FactoryLogger.getLogger().write(3, LOG_TAG, "handleContactUpdate");
		if (contactId != null && entry != null && phones != null) {
			final String displayName = phonebook.getDisplayName(contactId);
			updateContactName(contactId, displayName, entry);
			if (listener != null) {
				listener.helperOnEntryUpdated(entry);
			}
			
			DialogWait dw = FactoryUIManager.getUIManager().createWaitDialog(ResourceBundle.getString("TXT_PLEASEWAIT"), null, null);
			dw.show(null);					
			final Thread th = new Thread() {
				public void run() {
					VVMEntry[] entries = getEntriesExcluding(0);
					final Vector changed = new Vector();
					int phonesCount = phones.size();
					for (int i = 0; i < entries.length; i++) {
						VVMEntry ent = entries[i];
						String ph = getPhoneNumber(ent);
						String id = ent.getValue("CONTACT_ID", (String)null);
						for (int j = 0; j < phonesCount; j++) {
							Phonebook.Field phone = (Phonebook.Field)phones.elementAt(j);
							// Entries without a phone number match only through CONTACT_ID; the
							// first matching phone ends the inner loop, so each entry is added at
							// most once.
							if ((ph.length() > 0 && phonebook.comparePhones(ph, phone.value)) || (id != null && id.equals(contactId))) {
								changed.addElement(ent);
								break;
							}
						}
					}

					int size = changed.size();
					for (int i = 0; i < size; i++) {
						VVMEntry ent = (VVMEntry)changed.elementAt(i);
						updateContactName(contactId, displayName, ent);
						if (UtilsOS.getManufacturer() == 12) {
							if (i < size - 1) {
								// pause between updates on this manufacturer
								synchronized (this) {
									try {
										// wait is called on the anonymous Thread's own monitor,
										// which the synchronized block holds; an interrupt or
										// other exception just ends the pause early.
										wait(700);
									} catch (Exception e) {
									}
								}
							}
						}
					}					
					

					UtilsOS.runSerially(new Runnable() {
						public void run() {
							int size = changed.size();
							for (int i = 0; listener != null && i < size; i++) {
								VVMEntry ent = (VVMEntry)changed.elementAt(i);
								listener.helperOnEntryUpdated(ent);
							}
							dw.dismiss(0);
						}
					});
				}
			};
			th.start();
		}
	}

	/**
	 * When displayName is null both contact keys are removed instead of being set; either way the
	 * entry is written back to storage.
	 */
	private void updateContactName(String contactId, String displayName, VVMEntry ent) {
		if (displayName != null) {
			ent.setValue("CONTACT_NAME", displayName);
			ent.setValue("CONTACT_ID", contactId);
			storage.updateEntry(ent);
		} else {
			ent.remove("CONTACT_NAME");
			ent.remove("CONTACT_ID");
			storage.updateEntry(ent);
		}
	}
}
