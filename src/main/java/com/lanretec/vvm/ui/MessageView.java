/*
 * Shows one stored inbox entry and lets the user act on it: voice and video attachments are played
 * through the MediaManager, fax attachments are shown page by page with zoom, and other types get
 * a plain layout. onActivate sets the shared state (entry params, play state, progress, speaker,
 * fax scale and page) and loads a layout, and onLayout binds the layout items. Button presses
 * (onAction), keys (onKey) and callbacks from the engine and helper all end up in onMenu, which
 * runs the command itself or hands it to MessageHelper. Player events (playerUpdate) and two
 * timers (scTimerOnTimer) keep currentState, indicProgress and the progress bar in step. onPause
 * stores the progress so that the next onActivate for the same entry resumes from there.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutImageViewItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutProgressItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorageFactory;

/**
 * Implements the listener interfaces so that the layout, the media player, the timers, the helper,
 * the engine and telephony all call back into this one object; each callback reads and changes the
 * same play and fax fields.
 */
public class MessageView extends ViewBase  implements ControlLayout.LayoutListener, MediaManager.MediaManagerListener, SCTimer.SCTimerListener, MessageHelper.MessageHelperListener, VVMApp.EngineListener, Telephony.TelephonyListener {

	static final private String LOG_TAG = "APP";
		
	/**
	 * Names of settings read through VVMSettings; each is treated as on only when its value is 1.
	 */
	static final private String VVM_MESSAGE_HIDE_NOT_RELEVANT_BUTTONS = "VVM_MESSAGE_HIDE_NOT_RELEVANT_BUTTONS";
	static final private String VVM_MESSAGE_DISABLE_SILENT_WARNING = "VVM_MESSAGE_DISABLE_SILENT_WARNING";
	static final private String VVM_MESSAGE_MENU_SORT = "VVM_MESSAGE_MENU_SORT";
	
	// default menu order
	static final private String VVM_MESSAGE_MENU_SORT_ORDER = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20";
	
	/**
	 * Menu command ids; every value from 0 to 21 is also that item's index in full_menu, which the
	 * constructor relies on when it maps the configured order. MENU_REPLY_SMS has no entry in
	 * full_menu and is only reached through the "replySMS" action.
	 */
	static final private int MENU_SPEAKER_ON = 0;
	static final private int MENU_SPEAKER_OFF = 1;
	static final private int MENU_PLAY_VOICE = 2;
	static final private int MENU_PLAY_VIDEO = 3;
	static final private int MENU_PAUSE = 4;
	static final private int MENU_ZOOM_IN = 5;
	static final private int MENU_ZOOM_OUT = 6;
	static final private int MENU_NEXT_PAGE = 7;
	static final private int MENU_PREV_PAGE = 8;
	static final private int MENU_TOGGLE_FULLSCREEN = 9;
	static final private int MENU_CALL_BACK = 10;
	static final private int MENU_REPLY = 11;
	static final private int MENU_FORWARD = 12;
	static final private int MENU_SAVE_CONTACT = 13;
	static final private int MENU_OPEN_CONTACT = 14;
	static final private int MENU_SAVE = 15;
	static final private int MENU_UNSAVE = 16;
	static final private int MENU_DELETE = 17;
	static final private int MENU_RESTORE = 18;
	static final private int MENU_HELP = 19;
	static final private int MENU_BACK = 20;
	static final private int MENU_ADD_TO_EXISTING_CONTACT = 21;
	static final private int MENU_REPLY_SMS = 22;
	
	/**
	 * One progress step is 100 player position units. indicProgress and duration are both counted
	 * in steps, and seekTo and getCurrentPosition convert by multiplying or dividing by 100.
	 */
	static final private int PLAY_TIMER_RESOLUTION = 100; //ms
	
	// initial jump for the seek timer
	static final private int PLAY_RESOLUTION_FACTOR = 10;
	
	// delay (ms) before auto play starts
	static final private int AUTOPLAY_DELAY = 500;
	
	/**
	 * currentState holds one of these values. STATE_PAUSED means the player still has the media
	 * loaded, so MENU_PLAY_VOICE resumes it instead of starting it again.
	 */
	static final private int STATE_NONE = 0;
	static final private int STATE_PLAYING = 1;
	static final private int STATE_PAUSED = 2; 

	/**
	 * All menu items available to this view, in command-id order. The first constructor argument
	 * is passed unchanged to MenuItemWrapper.
	 */
	private MenuItemWrapper full_menu[] = {
			new MenuItemWrapper(1, MENU_SPEAKER_ON, ResourceBundle.getString("TXT_LOUD_SPEAKER"),
						"ic_lock_silent_mode_off"),
			new MenuItemWrapper(1, MENU_SPEAKER_OFF, ResourceBundle.getString("TXT_HANDSET_SPEAKER"),
						"ic_lock_silent_mode"),
			new MenuItemWrapper(4, MENU_PLAY_VOICE, ResourceBundle.getString("TXT_CMDPLAY"),
						"ic_menu_play_clip"),
			new MenuItemWrapper(4, MENU_PLAY_VIDEO, ResourceBundle.getString("TXT_CMDPLAY_VIDEO"),
						"ic_menu_play_clip"),
			new MenuItemWrapper(4, MENU_PAUSE, ResourceBundle.getString("TXT_PAUSE"),
						"ic_media_pause"),
			new MenuItemWrapper(4, MENU_ZOOM_IN, ResourceBundle.getString("TXT_ZOOMIN"),
						"ic_menu_zoom_in"),
			new MenuItemWrapper(1, MENU_ZOOM_OUT, ResourceBundle.getString("TXT_ZOOMOUT"),
						"ic_menu_zoom_out"),
			new MenuItemWrapper(1, MENU_NEXT_PAGE, ResourceBundle.getString("TXT_NEXTPAGE"),
						"ic_media_next"),
			new MenuItemWrapper(1, MENU_PREV_PAGE, ResourceBundle.getString("TXT_PREVPAGE"),
						"ic_media_previous"),
			new MenuItemWrapper(1, MENU_TOGGLE_FULLSCREEN,
						ResourceBundle.getString("TXT_TOGGLEFULLSCREEN"), "ic_menu_view"),
			new MenuItemWrapper(1, MENU_CALL_BACK, ResourceBundle.getString("TXT_CALLBACK"),
						"ic_menu_call"),
			new MenuItemWrapper(1, MENU_REPLY, ResourceBundle.getString("TXT_REPLY"),
						"ic_menu_revert"),
			new MenuItemWrapper(1, MENU_FORWARD, ResourceBundle.getString("TXT_FORWARD"),
						"ic_menu_forward"),
			new MenuItemWrapper(1, MENU_SAVE_CONTACT,
						ResourceBundle.getString("TXT_CMDADD_TO_CONTACTS"), "ic_menu_invite"),
			new MenuItemWrapper(1, MENU_OPEN_CONTACT,
						ResourceBundle.getString("TXT_CMDOPEN_CONTACT"), "ic_menu_friendslist"),
			new MenuItemWrapper(1, MENU_SAVE,
						ResourceBundle.getString("TXT_CMDSAVE"), "ic_lock_lock"),
			new MenuItemWrapper(1, MENU_UNSAVE,
						ResourceBundle.getString("TXT_CMDUNSAVE"), "ic_lock_lock"),
			new MenuItemWrapper(1, MENU_DELETE, ResourceBundle.getString("TXT_CMDDELETE"),
						"ic_menu_delete"),
			new MenuItemWrapper(1, MENU_RESTORE,
						ResourceBundle.getString("TXT_RESTOREMSG"), null),
			new MenuItemWrapper(65, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"),
						"ic_menu_help"),
			new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBABACK"),
						"ic_menu_back"),
			new MenuItemWrapper(1, MENU_ADD_TO_EXISTING_CONTACT,
					ResourceBundle.getString("TXT_CMDADD_TO_EXISTING_CONTACT"), "ic_menu_add_contact"),
	};
	
	/**
	 * Static, so it is shared by every MessageView, and each construction rebuilds it from the
	 * configured order.
	 */
	static private MenuItemWrapper menu[];
	
	private ControlLayout messageControl;
	
	private MessageHelper messageHelper;
	
	private MediaManager mediaManager;
	
	/**
	 * Length of the message in progress steps. It starts from the entry's DURATION value times 10
	 * and is replaced by the player's own length once the player reports one.
	 */
	private int duration;
	
	private Telephony telephonyObserver;
	
	/**
	 * Pending auto-play timer. It is non-null only between onActivate scheduling auto-play and
	 * either its firing, a manual play or onDeactivate.
	 */
	private SCTimer timer;
	
	public VVMEntry message;
	
	private LayoutContainerItem container;
	
	private LayoutProgressItem itemProgress;
	private LayoutTextItem itemFrom;
	private LayoutTextItem itemTo;
	private LayoutButtonItem itemPlay;
	private LayoutItem itemVideo;
	private LayoutImageViewItem itemFax;
	private LayoutTextItem itemFaxStatus;
	private LayoutButtonItem itemZoomIn;
	private LayoutButtonItem itemZoomOut;
	private LayoutButtonItem itemNextPage;
	private LayoutButtonItem itemPrevPage;
	private LayoutButtonItem itemSpeaker;
	private LayoutContainerItem itemTranscriptionContainer;
	private LayoutTextViewItem itemTranscription;
	
	private String contactMask;
	
	private boolean isSpeakerOn;
	/**
	 * True when speaker switching must not be offered. onMenu then ignores the speaker commands,
	 * and startPlay forces the speaker on except for manufacturer 12.
	 */
	private boolean SESpeakerControlDisabled;
	private boolean restoreAllowed;
	private boolean isAllowSave;
	private boolean isFullScreenExists;
	
	/**
	 * Current playback position in progress steps. savedIndicProgress and savedEntryId carry it
	 * from onPause to the next onActivate, and -1 means nothing is saved.
	 */
	private int indicProgress = 0;
	private int savedIndicProgress = 0;
	private int savedEntryId = -1;
	private int pagesCount;
	private int page;
	/**
	 * Fax zoom factor, where 1 is full size. Its start value of 0.01 is always raised by onLayout
	 * to at least the fit-to-width scale.
	 */
	private float scale;
	private int msgType;
	
	// playing state 
	private int currentState;
	
	private boolean fullScreen = false;
	
	/**
	 * Step size in progress steps for fast forward and rewind. It restarts at
	 * PLAY_RESOLUTION_FACTOR on each press and grows on every seek tick.
	 */
	private int jumpFactor;

	/**
	 * Both timers report to scTimerOnTimer. The progress timer is armed without data and the seek
	 * timer with the action name, and that is how the callback tells them apart.
	 */
	private SCTimer progressTimer;
	private SCTimer seekTimer;
	
	private VVMApp.MessageViewParams params;
	
	/**
	 * Builds the menu from a comma-separated list of indices into full_menu. An index past the end
	 * of full_menu falls back to the item at the same position, and a non-numeric entry makes
	 * Integer.parseInt throw.
	 */
	MessageView()
	{
		// sort menu in custom order
		String menuOrder[] = CommonUtils.split(VVMSettings.get(VVM_MESSAGE_MENU_SORT, VVM_MESSAGE_MENU_SORT_ORDER), ',');
		
		// The menu has as many slots as the order lists, not as full_menu has. With the default
		// order of 21 indices, 21 items are copied, so MENU_ADD_TO_EXISTING_CONTACT at index 21 is
		// not in the menu. If the order lists more indices than full_menu has items, the extra
		// slots stay null.
		menu = new MenuItemWrapper[menuOrder.length];
		
		for(int i = 0; i < full_menu.length && i < menuOrder.length; i++)
		{
			int idx = Integer.parseInt(menuOrder[i]);
			
			// For example, the order "20,0,99" gives menu[0] = BACK and menu[1] = SPEAKER_ON. For
			// menu[2], 99 is out of range, so full_menu[2], which is PLAY_VOICE, is used.
			if(idx < full_menu.length)
				menu[i] = full_menu[idx];
			else
				menu[i] = full_menu[i];
		}
	}
	
	public ControlBase getControl() {
		return messageControl;
	}
	
	public int getId() {
		return 8;
	}

	/**
	 * Must run before any other handler, because it creates the timers, the media manager, the
	 * helper and params that all other methods use. par must be a VVMApp.MessageViewParams, or the
	 * cast throws.
	 */
	public void onActivate(Object par) {

		// Restore is offered only when the app supports trash and saving does not also delete from
		// the server.
		restoreAllowed = VVMApp.trashSupported() 
				&& (VVMSettings.get("VVM_SAVE_DELETES_FROM_SERVER", 0) != 1);

		String no_speaker = System.getProperty("vm.no_speaker");
		// The speaker control is disabled for manufacturer 9, or when the system property
		// vm.no_speaker is exactly "true".
		SESpeakerControlDisabled = (UtilsOS.getManufacturer() == 9)
			|| ((no_speaker != null) && no_speaker.equals("true"));
			
		telephonyObserver = FactoryTelephony.getTelephonyObserver();
		telephonyObserver.addTelephonyListener(this);

		isAllowSave = (VVMSettings.get("VVM_ALLOW_SAVED", 0) == 1); 
		
		currentState = STATE_NONE;
		fullScreen = false;
		page = 0;
		scale = 0.01f;
		progressTimer = new SCTimer(this);
		seekTimer = new SCTimer(this);
		mediaManager = FactoryMediaManager.getMediaManager();
		params = (VVMApp.MessageViewParams)par;
		messageHelper = new MessageHelper("INBOX");
		
		// Progress is restored only when the same entry comes back after onPause. For example, if
		// the user pauses entry 42 at step 57 and it is activated again, playback resumes at 57;
		// any other entry starts at 0.
		if (savedEntryId == params.entry.getId()) {
			indicProgress = savedIndicProgress;
		}
		else {
			indicProgress = 0;
		}
		
		// The saved values are cleared so that only the first activation after a pause can use
		// them.
		savedEntryId = -1;
		savedIndicProgress = 0;

		FactoryLogger.getLogger().write(3, LOG_TAG, "onActivate indicProgress=" + indicProgress);

		// A missing DURATION value counts as 1, which gives 10 steps and keeps duration above
		// zero.
		duration = params.entry.getValue("DURATION", 1) * 10; 
		pagesCount = params.entry.getValue("FAX_PAGES_NO", 0);
		
		msgType = params.entry.getEntryType();
		isSpeakerOn = true;
		
		// Only entries of type 0 take the speaker preference from the settings; every other type
		// starts with the speaker on.
		if (msgType == 0) {
			isSpeakerOn = (VVMSettings.get("VVM_SPEAKER_ON", 0) == 1);
		}
			
		mediaManager.setSpeaker(isSpeakerOn);
		// The value is read back from the media manager because the requested speaker state may
		// not take effect. isSpeakerOn then reflects what the device actually uses.
		isSpeakerOn = mediaManager.speakerOn();
		
		VVMApp.getVVMApp().addListener("INBOX", this);

		loadControl();
		
		// Auto-play applies only to types 0 and 2 and runs at most once per params object, because
		// autoPlayed stays true when the view is activated again. Other types are marked as
		// listened at once, since they have nothing to play.
		if (msgType == 0
				|| msgType == 2) {
			if ((VVMSettings.get("VVM_AUTO_PLAY", 0) == 1) && !params.autoPlayed) {
				params.autoPlayed = true;
				// The timer has its own anonymous listener, so its tick calls play() instead of
				// going through scTimerOnTimer.
				timer = new SCTimer(new SCTimer.SCTimerListener() {
					public void scTimerOnTimer(Object data) {
						play();
					}
				});
				timer.setTimer(AUTOPLAY_DELAY);
			}
		}
		else {
			messageHelper.entryListened(params.entry);
		}	
	}

	/**
	 * Undoes onActivate. Once messageControl is null, the next loadControl builds a fresh control
	 * instead of reusing the old one.
	 */
	public void onDeactivate() {

		telephonyObserver.removeTelephonyListener(this);

		// The timers are destroyed before the player is stopped, so no progress or seek tick can
		// reach the media manager after it has been closed.
		seekTimer.destroy();
		progressTimer.destroy();
		
		mediaManager.stopPlayer();
		mediaManager.removeListener(this);

		UtilsOS.setProximityScreenLock(false);		
		mediaManager.close();
		
		if (itemFax != null)
			itemFax.clean();
		
		if (timer != null) {
			timer.resetTimer();
			timer = null;
		}

		VVMApp.getVVMApp().removeListener("INBOX", this);
		
		// Cleared so that getControl returns null until the view is activated again.
		messageControl = null;
	}
	
	/**
	 * Remembers the position for onActivate. For types 0 and 2 it also stops any active or paused
	 * playback, so returning to the view starts a new player at the saved step.
	 */
	public void onPause() {
		savedIndicProgress = indicProgress;
		savedEntryId = params.entry.getId();
		
		FactoryLogger.getLogger().write("onPause , savedIndicProgress= " + savedIndicProgress);
		
		if ((currentState != STATE_NONE) 
				&& ((msgType == 2) 
				|| (msgType == 0))) {
			mediaManager.stopPlayer();
			mediaManager.removeListener(this);
			currentState = STATE_NONE;
			stopProgress();
		}
	}
	
	/**
	 * Maps layout item actions to commands, mostly through onMenu when event 2 arrives. It returns
	 * true only for the progress, fast forward and rewind, and play paths and for adding a
	 * contact. All other handled actions still return false.
	 */
	public boolean onAction(String action, int actionEvent) {
		if (action.equals("progress")) {
			switch (actionEvent) {
				case 3:
					// The progress bar value is already in steps, so multiplying by 100 turns it
					// into a player position.
					indicProgress = itemProgress.getProgressValue(); 
					mediaManager.seekTo(indicProgress * 100);					
					setProgressBar();
					if ((progressTimer != null) && (currentState == STATE_PLAYING)) {
							startProgress();
					}
					return true;
			}
		}
		else if (action.equals("fastforward") || action.equals("rewind")) {
			switch (actionEvent) {
			// A press starts the seek timer right away. Playback is paused while seeking so that
			// progress ticks do not overwrite the moving position.
			case 0:
				jumpFactor = PLAY_RESOLUTION_FACTOR;
				if (currentState == STATE_PLAYING) {
					mediaManager.pausePlay();
					progressTimer.resetTimer();
				}
				seekTimer.setTimer(0L, action);
				return true;
			// On release the seek timer stops, the player jumps to the position reached, and
			// playback continues if it was playing before.
			case 2:					
				seekTimer.resetTimer();
				mediaManager.seekTo(indicProgress * 100);
				if (currentState == STATE_PLAYING) {
					mediaManager.resumePlay();
					startProgress();					
				}
				return true;
			default:
				return true;
			}
		}
		else if (action.equals("play")) {
			// The play button toggles between pause and play according to currentState, not
			// according to the button's own value.
			if (actionEvent == 2) {
				if (currentState == STATE_PLAYING) {
					onMenu(MENU_PAUSE, null);
				}
				else {
					onMenu(MENU_PLAY_VOICE, null);
				}
				return true;
			}
		}
		else if (action.equals("speaker")) {
			if (actionEvent == 2) {
				// The button's new value gives the requested speaker state. onMenu may set it back
				// if the switch is not possible.
				if (itemSpeaker.getValue()) {
					onMenu(MENU_SPEAKER_ON, null);
				}
				else {
					onMenu(MENU_SPEAKER_OFF, null);				
				}
			}
		}		
		else if (action.equals("reply")) {
			if (actionEvent == 2) {
				onMenu(MENU_REPLY, null);
			}
		}

		else if (action.equals("replySMS")) {
			if (actionEvent == 2) {
				onMenu(MENU_REPLY_SMS, null);
			}
		}
		
		else if (action.equals("forward")) {
			if (actionEvent == 2) {
				onMenu(MENU_FORWARD, null);
			}
		}
		else if (action.equals("callback")) {
			if (actionEvent == 2) {
				onMenu(MENU_CALL_BACK, null);
			}
		}
		else if (action.equals("voicesms")) {
			if (actionEvent == 2) {
				if (currentState == STATE_PLAYING) {
					pause();
				}
				// Playback is paused first so that the message being answered does not keep
				// playing while the send flow runs.
				messageHelper.send(8, params.entry, this, true);
			}
		}
		else if (action.equals("contact")) {
			if (actionEvent == 2) {
				// An existing contact is opened when possible. Otherwise a new contact is offered,
				// but only when the entry has a phone number and adding is supported.
				if (messageHelper.hasContact(params.entry)
						&& messageHelper.canOpenContact()) {
					onMenu(MENU_OPEN_CONTACT, null);
				}
				else if (!messageHelper.hasContact(params.entry)
						&& messageHelper.hasPhoneNumber(params.entry)
						&& messageHelper.canAddContact()){
					onMenu(MENU_SAVE_CONTACT, null);
					return true;
				}
			}
		}
		else if (action.equals("zoomin")) {
			if (actionEvent == 2) {
				onMenu(MENU_ZOOM_IN, null);
			}
		}
		else if (action.equals("zoomout")) {
			if (actionEvent == 2) {
				onMenu(MENU_ZOOM_OUT, null);
			}
		}
		else if (action.equals("nextpage")) {
			if (actionEvent == 2) {
				onMenu(MENU_NEXT_PAGE, null);
			}
		}
		else if (action.equals("prevpage")) {
			if (actionEvent == 2) {
				onMenu(MENU_PREV_PAGE, null);
			}
		}
		else if (action.equals("togglefullscreen")) {
			if (actionEvent == 2) {
				onMenu(MENU_TOGGLE_FULLSCREEN, null);
			}
		}
		else if (action.equals("delete")) {
			if (actionEvent == 2) {
				onMenu(MENU_DELETE, null);
			}
		}
		else if (action.equals("save")) {
			if (actionEvent == 2) {
				if (messageHelper.isSaved(params.entry)) {
					onMenu(MENU_UNSAVE, null);
				}
				else {
					onMenu(MENU_SAVE, null);
				}
			}
		}
		
		return false;
	}

	/**
	 * Runs whenever the layout items are ready or need a refresh, and rebinds every item field
	 * from the current container. Fields for items missing from the layout become null, and each
	 * use checks for that.
	 */
	public void onLayout() {
		FactoryLogger.getLogger().write(3, LOG_TAG, "onLayout");
		
		container = messageControl.getContainer();
		   
		String contactId = params.entry.getValue("CONTACT_ID", (String)null);
		
		LayoutImageItem itemPicture = (LayoutImageItem)container.findItem("thumb");
		if ((itemPicture != null) && (contactId != null)) {
			if (itemPicture.getImage() == null || !itemPicture.getImage().startsWith("contact://")) {
				contactMask = itemPicture.getImage();
				if (contactMask == null)
					contactMask = "contact";
			}
			
			final String phone = params.entry.getValue("FROM_DISPLAY_NAME", "");
			String contactImage = FactoryPhonebook.getPhonebook().getPicture(contactId, phone);
			if (contactImage != null) {
				// With a picture, the image is set to "picture,mask". Without one, the mask alone
				// is shown.
				itemPicture.setImage(contactImage + "," + contactMask);
			}
			else {
				itemPicture.setImage(contactMask);
			}
		}
		
		LayoutTextItem itemTitle = (LayoutTextItem)container.findItem("title");
		if (itemTitle != null)
			itemTitle.setText(messageHelper.getDisplayName(params.entry));
		
		LayoutTextItem itemDate = (LayoutTextItem)container.findItem("time");
		if (itemDate != null)
			itemDate.setText(messageHelper.getDisplayDate(params.entry, false, false));
		
		// The full-screen menu item is enabled only when the layout offers either of the two
		// toggle buttons.
		isFullScreenExists = (container.findItem("togglefullscreen") != null)
			|| (container.findItem("togglefullscreen_nontouch") != null);
		
		itemProgress = (LayoutProgressItem)container.findItem("progress");
		itemFrom = (LayoutTextItem)container.findItem("from");
		itemTo = (LayoutTextItem)container.findItem("to");

		// The play button's value is carried over when the layout is rebuilt. The check near the
		// end of this method then sets it from currentState again.
		boolean itemPlayState = true;
		if (itemPlay != null) {
			itemPlayState = itemPlay.getValue();
		}
		itemPlay = (LayoutButtonItem)container.findItem("play");
		if (itemPlay != null) {
			itemPlay.setValue(itemPlayState);
		}
	
		// The old fax item releases its image before the field points to the item in the new
		// layout.
		if (itemFax != null)
			itemFax.clean();
		itemFaxStatus = (LayoutTextItem)container.findItem("faxstatus");
		itemFax = (LayoutImageViewItem)container.findItem("fax");

		itemZoomIn = (LayoutButtonItem)container.findItem("zoomin");
		itemZoomOut = (LayoutButtonItem)container.findItem("zoomout");
		itemNextPage = (LayoutButtonItem)container.findItem("nextpage");
		itemPrevPage = (LayoutButtonItem)container.findItem("prevpage");

		// load the fax image and fit at least the page width
		if (msgType == 1) {
			StorageInputStream is = VVMStorageFactory.createStorage("INBOX").getEntryAttachment(params.entry);
			itemFax.setImage(is);
			itemFax.setPage(page);

			// This is the fit-to-width scale. For example, a 1700-wide page in a 480-wide view
			// gives 480 / 1700 ≈ 0.28, which replaces the start value of 0.01.
			float minScale = (float)itemFax.getViewableWidth() / (float)itemFax.getImageWidth(); 
			if (scale < minScale)
				scale = minScale;
			itemFax.setScale(scale, scale);
			// Scrolling starts at the minimum offsets, so a newly loaded page is shown from its
			// start.
			itemFax.setScrollOffset(itemFax.getXMinScrollOffset(), itemFax.getYMinScrollOffset());
						
			setFaxStatus();
		}

		// The player's video surface is placed over the "video" item's absolute bounds, and it is
		// placed again after every layout change.
		itemVideo = container.findItem("video");
		if (itemVideo != null) {
			mediaManager.setupVideoDisplay(itemVideo.getAbsoluteX(), itemVideo.getAbsoluteY(), itemVideo.getWidth(), itemVideo.getHeight());
		}
		
		LayoutItem itemVoiceSMSsOn = container.findItem("voicesmson");
		// Voice SMS is shown only when bit 8 of the supported message types is set and the entry
		// has a phone number or a contact. In that case the "voicesmsoff" item is hidden and
		// disabled in its place.
		if (itemVoiceSMSsOn != null
				&& ((UtilsOS.supportedMessageTypes(3)&8) != 0)
				&& (messageHelper.hasPhoneNumber(params.entry) || messageHelper.hasContact(params.entry))
				) {
			itemVoiceSMSsOn.setVisible(true);
			itemVoiceSMSsOn.setEnabled(true);
			LayoutItem itemVoiceSMSsOff = container.findItem("voicesmsoff");
			itemVoiceSMSsOff.setVisible(false);
			itemVoiceSMSsOff.setEnabled(false);
		}
		
		// Each call returns true when its button exists and is not dimmed. "save" is dimmed once
		// the entry is already saved.
		boolean callbackVisible = setButtonDimmed("callback", !messageHelper.hasPhoneNumber(params.entry));
		boolean replyVisible = setButtonDimmed("reply", !messageHelper.canReply(params.entry));
		boolean saveVisible = setButtonDimmed("save", messageHelper.isSaved(params.entry));
		boolean forwardVisible = setButtonDimmed("forward", false);

		boolean hideNotRelevantButtons = (VVMSettings.get(VVM_MESSAGE_HIDE_NOT_RELEVANT_BUTTONS, 0) == 1);

		LayoutItem itemButtons = container.findItem("buttons"); 
		// When the setting is on, the whole button row is hidden if none of the four buttons is
		// left active.
		if (itemButtons != null && hideNotRelevantButtons) {
			itemButtons.setVisible(callbackVisible || replyVisible || saveVisible || forwardVisible);			
		}
		
		itemSpeaker = (LayoutButtonItem) container.findItem("speaker");
		if (itemSpeaker != null) {
			// With the speaker control disabled, the button always shows the speaker as on, and
			// manufacturer 12 also shows it dimmed. Otherwise it shows the real state, and on
			// touch devices of manufacturer 12 it is disabled.
			if (SESpeakerControlDisabled) {
				// speaker control is disabled on this device
				if (UtilsOS.getManufacturer() == 12) {
					setButtonDimmed(itemSpeaker, true);
				}
				itemSpeaker.setValue(true);
			}
			else {
				itemSpeaker.setValue(isSpeakerOn);			
				if (UtilsOS.getManufacturer() == 12
						&& UtilsOS.isTouch()) {
					itemSpeaker.setEnabled(false);
				}
			}
		}

		// speech-to-text info
		String transcription = params.entry.getValue("TEXT", "");	
		itemTranscriptionContainer = (LayoutContainerItem) container.findItem("transcription_container");
		if (itemTranscriptionContainer != null) {
			itemTranscriptionContainer.setVisible(transcription.length() > 0);
		}
		itemTranscription = (LayoutTextViewItem) container.findItem("transcription");	
		if (itemTranscription != null && transcription.length() > 0) {
			itemTranscription.setText(transcription);
		}
		
		// The progress texts and bar are redrawn from indicProgress and duration, because the
		// items may be new after a layout switch.
		setProgressBar();
		
		if (itemPlay != null)
			if (currentState == STATE_PLAYING)
				itemPlay.setValue(false);
			else
				itemPlay.setValue(true);
			
		container.redraw();
	}

	/**
	 * Dims every playback and fax item first and then enables only those that apply to the message
	 * type and state. The result is never cached, because it depends on the current play state,
	 * zoom, page and entry flags.
	 */
	public MenuItemWrapper[] getMenu(Object context) {
		setMenuDimmed(menu, MENU_PLAY_VOICE, true);
		setMenuDimmed(menu, MENU_PLAY_VIDEO, true);
		setMenuDimmed(menu, MENU_PAUSE, true);
		setMenuDimmed(menu, MENU_SPEAKER_ON, true);
		setMenuDimmed(menu, MENU_SPEAKER_OFF, true);
		setMenuDimmed(menu, MENU_ZOOM_IN, true);
		setMenuDimmed(menu, MENU_ZOOM_OUT, true);
		setMenuDimmed(menu, MENU_NEXT_PAGE, true);
		setMenuDimmed(menu, MENU_PREV_PAGE, true);
		setMenuDimmed(menu, MENU_TOGGLE_FULLSCREEN, !isFullScreenExists);
		
		switch (msgType) {
		case 0:
		case 2:
			switch (currentState) {
			case STATE_NONE:
			case STATE_PAUSED:
				setMenuDimmed(menu, (msgType == 0) ? MENU_PLAY_VOICE : MENU_PLAY_VIDEO, false);
				break;
			case STATE_PLAYING:
				setMenuDimmed(menu, MENU_PAUSE, false);
				break;
			}
			// For video, or with the speaker control disabled, both speaker items stay dimmed.
			// Otherwise only the item that switches to the other state is enabled.
			setMenuDimmed(menu, MENU_SPEAKER_ON, isSpeakerOn || ((msgType == 2) || SESpeakerControlDisabled));
			setMenuDimmed(menu, MENU_SPEAKER_OFF, !isSpeakerOn || ((msgType == 2) || SESpeakerControlDisabled));
		
			break;
		case 1:
			// The zoom rules match setFaxStatus. Zooming in stops at full size, and zooming out
			// stops once the page fits the view width.
			setMenuDimmed(menu, MENU_ZOOM_IN, scale >= 1);
			setMenuDimmed(menu, MENU_ZOOM_OUT, itemFax == null || (itemFax.getImageWidth() * scale <= itemFax.getViewableWidth()));

			setMenuDimmed(menu, MENU_NEXT_PAGE, itemFax == null || page >= itemFax.pagesCount() - 1);
			setMenuDimmed(menu, MENU_PREV_PAGE, page <= 0);
			break;
		default:
			break;
		}
				
		// Restore needs both restoreAllowed and flag 0x200 on the entry.
		setMenuDimmed(menu, MENU_RESTORE, (!restoreAllowed || ((params.entry.getFlags() & 0x200) == 0)));
		setMenuDimmed(menu, MENU_CALL_BACK, !messageHelper.hasPhoneNumber(params.entry));
		setMenuDimmed(menu, MENU_REPLY, !messageHelper.canReply(params.entry));
		// Save and unsave are both dimmed unless VVM_ALLOW_SAVED is 1. Otherwise exactly one of
		// them is enabled, depending on whether the entry is saved.
		setMenuDimmed(menu, MENU_SAVE, !isAllowSave || messageHelper.isSaved(params.entry));
		setMenuDimmed(menu, MENU_UNSAVE, !isAllowSave || !messageHelper.isSaved(params.entry));
		setMenuDimmed(menu, MENU_SAVE_CONTACT, (!messageHelper.canAddContact()
				|| messageHelper.hasContact(params.entry) 
				|| !messageHelper.hasPhoneNumber(params.entry)));
		setMenuDimmed(menu, MENU_ADD_TO_EXISTING_CONTACT, (!messageHelper.canAddContact()
				|| messageHelper.hasContact(params.entry) 
				|| !messageHelper.hasPhoneNumber(params.entry)));
		setMenuDimmed(menu, MENU_OPEN_CONTACT, !messageHelper.canOpenContact() || !messageHelper.hasContact(params.entry));
		
		return menu;
	}

	/**
	 * Handles key events 1 and 2. It returns true only for the two volume keys and the delete key;
	 * the speaker and callback keys run their command and still return false.
	 */
	public boolean onKey(int keyEvent, int keyCode) {
		if (keyEvent == 1) {
			switch (keyCode) {
			case -12:
				if (!itemSpeaker.getValue()) {
					onMenu(MENU_SPEAKER_ON, null);
				}
				else {
					onMenu(MENU_SPEAKER_OFF, null);				
				}
				break;
			case -11: {
				int volume = mediaManager.getVolume();
				FactoryLogger.getLogger().write(3, LOG_TAG, "ControlBase.KEYCODE_VOLUME_DOWN");
				// Volume moves by the media manager's step and only while the current volume is
				// above 0 or below 100.
				if (volume > 0) {
					mediaManager.setVolume(volume - mediaManager.getVolumeStep());
				}
				return true;
			}
			case -10: {
				FactoryLogger.getLogger().write(3, LOG_TAG, "ControlBase.KEYCODE_VOLUME_UP");
				int volume = mediaManager.getVolume();
				if (volume < 100) {
					mediaManager.setVolume(mediaManager.getVolumeStep() + volume);
				}
				return true;
			}
			case -8:
				onMenu(MENU_CALL_BACK, null);
				break;
			}
		}
		else if (keyEvent == 2) {
			switch (keyCode) {
			case -13:
				onMenu(MENU_DELETE, null);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * While the menu is open over a video that is playing or paused, playback is paused and the
	 * video surface is hidden.
	 */
	public void onMenuOpened() {
		if (msgType == 2 && currentState != STATE_NONE) {
			pause();
			mediaManager.hideVideo();
		}
	}

	public void onMenuClosed() {}

	public boolean onTouch(int eventCode, int x, int y) {
		return false;
	}

	/**
	 * Runs one command. Commands that start another flow set isStopSound, so that playback is
	 * paused after the command has run.
	 */
	public void onMenu(int menuID, Object context) {
		boolean isStopSound = false;		
		
		switch (menuID) {
		case MENU_SPEAKER_ON:
			if (SESpeakerControlDisabled) {
				break;
			}
			// The speaker is switched only when the call status is 4. In any other status the
			// button is set back to the current isSpeakerOn, which undoes the toggle the user just
			// made.
			if (telephonyObserver.getCallStatus() == 4) {
			
				mediaManager.setSpeaker(isSpeakerOn = true);
				// fall back to the handset if the speaker could not be switched on
				if (! mediaManager.speakerOn()) {
					mediaManager.setSpeaker(isSpeakerOn = false);
				}
				
				if (itemSpeaker != null) {
					itemSpeaker.setValue(isSpeakerOn);
					if (UtilsOS.getManufacturer() == 12
							&& UtilsOS.isTouch()) {
						itemSpeaker.setEnabled(false);
					}
				}
				break;				
			}
			else {
				// No switch happened, so the button only shows the unchanged state again.
				if (itemSpeaker != null) {
					itemSpeaker.setValue(isSpeakerOn);
				}
			}
			break;
		case MENU_SPEAKER_OFF:
			if (SESpeakerControlDisabled) {
				break;
			}
			if (telephonyObserver.getCallStatus() == 4) {
				mediaManager.setSpeaker(isSpeakerOn = false);
				if (itemSpeaker != null) {
					itemSpeaker.setValue(isSpeakerOn);

					if (UtilsOS.getManufacturer() == 12
							&& UtilsOS.isTouch()) {
						itemSpeaker.setEnabled(false);						
					}					
				}
			}
			else {
				if (itemSpeaker != null) {
					itemSpeaker.setValue(isSpeakerOn);
				}
			}
			break;
		case MENU_PLAY_VOICE:
		case MENU_PLAY_VIDEO:
			// A paused message continues from where it stopped. In any other state a new playback
			// starts, which may first show the silent-mode query.
			if (currentState == STATE_PAUSED)
				resume();
			else
				play();
			break;
		case MENU_PAUSE:
			pause();
			break;
		case MENU_ZOOM_IN:
			if ((itemFax != null) && (scale < 1)){
				// Each step zooms in by 20 percent, up to full size. For example, 0.9 gives 1.08,
				// which is capped at 1.
				scale *= 1.2f;
				if (scale > 1)
					scale = 1;
				itemFax.setScale(scale, scale);
				setFaxStatus();
			}
			break;
		case MENU_ZOOM_OUT:
			// Each step zooms out by 20 percent but never below fit-to-width. For example, with a
			// 1000-wide image and a 480-wide view, 0.55 becomes 0.458, which gives 458 < 480 and
			// is raised to 0.48.
			if ((itemFax != null) && (itemFax.getImageWidth() * scale > itemFax.getViewableWidth())){
				scale /= 1.2F;
				if (itemFax.getImageWidth() * scale < itemFax.getViewableWidth())
					scale = (float)itemFax.getViewableWidth() / (float)itemFax.getImageWidth();
				itemFax.setScale(scale, scale);
				setFaxStatus();
			}
			break;
		case MENU_NEXT_PAGE:
			// Moving to another page applies the fit-to-width minimum again, because it is
			// computed from the current image width. The view is also scrolled back to the start.
			if ((itemFax != null) && (page < itemFax.pagesCount() - 1)) {
				itemFax.setPage(++page);
				float minScale = (float)itemFax.getViewableWidth() / (float)itemFax.getImageWidth(); 
				if (scale < minScale)
					scale = minScale;
				itemFax.setScale(scale, scale);
				itemFax.setScrollOffset(itemFax.getXMinScrollOffset(), itemFax.getYMinScrollOffset());
	
				setFaxStatus();
			}
			break;
		case MENU_PREV_PAGE:
			if ((itemFax != null) && (page > 0)) {
				itemFax.setPage(--page);
				float minScale = (float)itemFax.getViewableWidth() / (float)itemFax.getImageWidth(); 
				if (scale < minScale)
					scale = minScale;
				itemFax.setScale(scale, scale);
				itemFax.setScrollOffset(itemFax.getXMinScrollOffset(), itemFax.getYMinScrollOffset());

				setFaxStatus();
			}
			break;
		// Switching full screen only changes the layout name that loadControl picks, and onLayout
		// then rebinds everything.
		case MENU_TOGGLE_FULLSCREEN:
			fullScreen = !fullScreen;
			loadControl();
			break;
		case MENU_CALL_BACK:
			if (messageHelper.hasPhoneNumber(params.entry)) {
				// Manufacturer 1 asks for confirmation and pauses playback only if the user
				// agrees.
				if (UtilsOS.getManufacturer() == 1) {
					// The callback keeps the entry in params, so it is read when the user answers
					// and not when the dialog opens.
					final DialogBase dialog = getUIManager().createQueryDialog(
							ResourceBundle.getString("TXT_CALLBACK"), CommonUtils.format(
									ResourceBundle.getString("TXT_CALL_QUERY"),
									new String[] {messageHelper.getDisplayName(params.entry)}),
									ResourceBundle.getString("TXT_CMDYES"),
									ResourceBundle.getString("TXT_CMDNO"));

					dialog.show(new DialogBase.DialogListener() {						
						public boolean onResult(int res, Object userData) {
							if (res == 0) {
								if (currentState == STATE_PLAYING) {
									pause();
								}
								
								messageHelper.call(params.entry, MessageView.this);								
							}
							return true;
						}
					});	
				}
				else if (UtilsOS.getManufacturer() == 12) {			
					// stop playing and clean up before calling
					mediaManager.stopPlayer();
					// For manufacturer 12, playback is stopped and reset completely before the
					// call, instead of being paused afterwards.
					mediaManager.removeListener(this);
					
					resetProgress();
					currentState = STATE_NONE;
					
					messageHelper.call(params.entry, this);
				}
				else {				
					// Other manufacturers call at once, and the pause at the end of onMenu stops
					// playback.
					isStopSound = true;
					messageHelper.call(params.entry, this);
				}
			}
			break;
		case MENU_REPLY:
			isStopSound = true;
			messageHelper.reply(params.entry, this);
			break;
		case MENU_FORWARD:
			isStopSound = true;
			messageHelper.forward(params.entry, this);
			break;
		// Only the toolbar button is changed here; the menu items follow on the next getMenu.
		case MENU_SAVE:
			messageHelper.setSaved(params.entry, true);
			setButtonDimmed("save", true);
			break;			
		case MENU_UNSAVE:
			messageHelper.setSaved(params.entry, false);
			setButtonDimmed("save", false);
			break;			
		case MENU_SAVE_CONTACT:
			isStopSound = true;
			messageHelper.saveToContacts(params.entry, this);
			break;
		case MENU_ADD_TO_EXISTING_CONTACT:
			isStopSound = true;
			messageHelper.addToExistingContact(params.entry, this);
			break;
		case MENU_OPEN_CONTACT:
			isStopSound = true;
			messageHelper.openContact(params.entry, this);
			break;
		case MENU_DELETE:
			isStopSound = true;
			messageHelper.delete(params.entry, this);
			break;
		case MENU_BACK:
			mediaManager.stopPlayer();
			mediaManager.removeListener(this);
			
			// The view-2 parameter is true when the entry has flag 0x200, which is the same flag
			// that enables restore.
			if ((params.entry.getFlags() & 0x200) != 0) {
				VVMApp.getVVMApp().jumpSetView(2, new Boolean(true));
			}
			else {
				VVMApp.getVVMApp().jumpSetView(2, new Boolean(false));
			}
			break;
		// After a restore the view goes back at once, through the same steps as MENU_BACK.
		case MENU_RESTORE:
			messageHelper.restore(params.entry, this);
			onMenu(MENU_BACK, null);
			break;
		// An empty help text falls back to the about screen.
		case MENU_HELP:
			if (ResourceBundle.getString("TXT_HELP_MESSAGEVIEWER").length() > 0) {
				TheApp.getAppBase().setView(10, "TXT_HELP_MESSAGEVIEWER");
			}
			else {
				VVMApp.getVVMApp().showAbout();
			}
			break;
		case MENU_REPLY_SMS:
			isStopSound = true;
			messageHelper.replySMS(params.entry, this);
			break;
		}

		// pause playback while another action takes over
		if (isStopSound && currentState == STATE_PLAYING) {
			// This pause runs only when a command set isStopSound and playback is still active.
			// Paused or stopped states are left as they are.
			pause();
		} 		
	}

	/**
	 * Player callback. The numeric states are handled as follows: 2 rewinds, 10 stops, 11 and 3/4
	 * stop with an error dialog, 13 syncs the speaker, and 0 starts progress tracking.
	 */
	public void playerUpdate(int state) {
		switch (state) {
		// The player is rewound to 0 and marked paused, not stopped, so the next play command
		// resumes the loaded media from the start.
		case 2:
			resetProgress();
			mediaManager.seekTo(0);
			// set the state as paused
			currentState = STATE_PAUSED;
			UtilsOS.setProximityScreenLock(false);
			break;
		case 10:
			mediaManager.stopPlayer();
			mediaManager.removeListener(this);
			UtilsOS.setProximityScreenLock(false);
			resetProgress();
			currentState = STATE_NONE;
			break;
		// A playing message is paused and keeps its position; any other state is reset to the
		// start. The error dialog is shown in both cases.
		case 11:
			if (currentState == STATE_PLAYING)
				pause();
			else {
				resetProgress();
				currentState = STATE_NONE;
			}
			// show error message to the user
			final DialogBase dialog = getUIManager().createQueryDialog(
					ResourceBundle.getString("TXT_ERROR_CAPTION"),
					ResourceBundle.getString("TXT_AUDIO_ERROR_DEVICE_IN_CALL"),
					ResourceBundle.getString("TXT_CMDOK"), null);
			dialog.show(null);	
			break;
		case 3:
		case 4:
			mediaManager.stopPlayer();
			mediaManager.removeListener(this);
			UtilsOS.setProximityScreenLock(false);
			resetProgress();
			currentState = STATE_NONE;
			// The error dialog appears only when the call status is 4. In any other call status,
			// playback just stops without a message.
			if (telephonyObserver.getCallStatus() == 4) {
				// show error message to the user
				final DialogBase dialog1 = getUIManager().createQueryDialog(
						ResourceBundle.getString("TXT_ERROR_CAPTION"),
						ResourceBundle.getString("TXT_AUDIO_ERROR"),
						ResourceBundle.getString("TXT_CMDOK"), null);
				dialog1.show(null);	
			}
			break;
		// The speaker state is read from the player and written back, so the field, the player and
		// the button agree.
		case 13:
			// update speaker state info - may have been modified by the OS
			isSpeakerOn = mediaManager.speakerOn();
			mediaManager.setSpeaker(isSpeakerOn);				
			if (itemSpeaker != null) {
				itemSpeaker.setValue(isSpeakerOn);
				if (UtilsOS.getManufacturer() == 12
						&& UtilsOS.isTouch()) {
					itemSpeaker.setEnabled(false);
				}					
			}
			break;
		case 0:
			// update speaker state info - may have been modified by the OS
			if (isSpeakerOn != mediaManager.speakerOn()) {
				isSpeakerOn = mediaManager.speakerOn();
				mediaManager.setSpeaker(isSpeakerOn);				
			}
			if (itemSpeaker != null) {
				itemSpeaker.setValue(isSpeakerOn);
				if (UtilsOS.getManufacturer() == 12
						&& UtilsOS.isTouch()) {
					itemSpeaker.setEnabled(false);
				}					
			}
			
			long dur = mediaManager.getDuration();
			// The player's length is converted to steps, for example 34567 / 100 = 345. A length
			// of 0 or less keeps the duration taken from the entry.
			int d = (int)(dur / 100L);
			// keep the message duration if the player reports none
			if (d > 0) {
				duration = d;
			}
		
			// A restored or seeked position is applied to the player that is now ready. With none,
			// the progress display is reset to the start.
			if (indicProgress > 0) {
				mediaManager.seekTo(indicProgress * 100);
			}
			else {
				indicProgress = 0;
				FactoryLogger.getLogger().write(3, LOG_TAG, "itemPlay true 2");
				stopProgress();
			}

			// Progress polling starts here, after the player has reported state 0, and not in
			// startPlay.
			startProgress();
			
			break;
		}
	}

	/**
	 * Shared by the progress timer and the seek timer. Each tick re-arms its own timer, so polling
	 * goes on until stopProgress resets the timers.
	 */
	public void scTimerOnTimer(Object data) {
		if (data == null) {
			// For manufacturer 12, the position is polled with no upper bound. For others, polling
			// ends once indicProgress reaches duration and the timer is not re-armed.
			if (UtilsOS.getManufacturer() == 12) {
				indicProgress = (int)(mediaManager.getCurrentPosition() / 100L);
				setProgressBar();
				progressTimer.setTimer(PLAY_TIMER_RESOLUTION);
			}							
			else {
				if (indicProgress < duration) {
					indicProgress = (int)(mediaManager.getCurrentPosition() / 100L);
					setProgressBar();
					progressTimer.setTimer(PLAY_TIMER_RESOLUTION);
				}
			}
		}
		else {
			// A seek tick moves the position by jumpFactor and clamps it to the range 0 to
			// duration.
			String action = (String)data;
			if (action.equals("fastforward")) {
				indicProgress += jumpFactor;
				if (indicProgress > duration)
					indicProgress = duration;
			}
			else if (action.equals("rewind")) {
				indicProgress -= jumpFactor;
				if (indicProgress < 0)
					indicProgress = 0;
			}
			setProgressBar();
			// The compound assignment truncates back to int, so the steps grow as 10, 12, 14, 16,
			// 19 and so on, and seeking speeds up the longer the key is held.
			jumpFactor *= 1.2f;
			mediaManager.seekTo(indicProgress * 100);
			seekTimer.setTimer(PLAY_TIMER_RESOLUTION, action);
		}
	}

	public void entryAdded(String storage, int id) {
		
	}

	/**
	 * If the shown entry is deleted elsewhere, the view leaves it just as MENU_BACK would.
	 */
	public void entryDeleted(String storage, int id) {
		if (id == params.entry.getId()) {
			onMenu(MENU_BACK, null);
		}
	}

	/**
	 * The entry is fetched again and the layout is reloaded, which may switch layout if, for
	 * example, a transcription has appeared.
	 */
	public void entryUpdated(String storage, int id) {
		if (id == params.entry.getId()) {
			params.entry = messageHelper.getEntry(id);
			loadControl();
		}
	}

	public void helperOnEntryDeleted(VVMEntry entry) {
		if (entry.getId() == params.entry.getId()) {
			onMenu(MENU_BACK, null);
		}
	}

	/**
	 * The cached contact pictures and sized images are cleared before reloading, so that a changed
	 * contact picture is not taken from the cache.
	 */
	public void helperOnEntryUpdated(VVMEntry entry) {
		if (entry.getId() == params.entry.getId()) {
			// drop cached pictures so the updated entry is redrawn
			FactoryPhonebook.getPhonebook().cleanPictureCache();
			getUIManager().cleanupSizedImages();
			
			params.entry = entry;
			loadControl();
		}
	}
	
	/**
	 * Arms the first progress tick; scTimerOnTimer re-arms each later one.
	 */
	private void startProgress()
	{
		progressTimer.setTimer(PLAY_TIMER_RESOLUTION);
		setProgressBar();
	}
	
	/**
	 * Sets the position back to 0 and shows the play button. It expects itemPlay to exist, unlike
	 * the other play-button updates, which check for null.
	 */
	private void resetProgress() {
		indicProgress = 0;
		FactoryLogger.getLogger().write(3, LOG_TAG, "itemPlay true 2");
		itemPlay.setValue(true);
		stopProgress();
	}
	
	/**
	 * Cancels both timers, so no further tick changes indicProgress, and then redraws the
	 * progress.
	 */
	private void stopProgress()
	{
		if (progressTimer != null)
			progressTimer.resetTimer();
		if (seekTimer != null)
			seekTimer.resetTimer();
		setProgressBar();
	}

	/**
	 * Starts playback, first asking the user when the device is in a silent audio mode. Any
	 * pending auto-play is cancelled, so a manual play and the timer cannot both start the player.
	 */
	private void play()
	{
		// cancel a pending auto play
		if (timer != null) {
			timer.resetTimer();
			timer = null;
		}
		
		final int audioMode = mediaManager.getMode();
		String cannotPlayInSilentMode = System.getProperty("vm.cannot_play_in_silent_mode");
		boolean disable = cannotPlayInSilentMode != null && cannotPlayInSilentMode.equals("true");
		boolean disableWarning = VVMSettings.get(VVM_MESSAGE_DISABLE_SILENT_WARNING, 0) == 1;
		
		// ask the user before playing unless the warning is disabled
		if (!disable && audioMode != 0 && !disableWarning) {
			// The query appears only when the mode is not 0, the vm.cannot_play_in_silent_mode
			// property is not "true", and the warning is not turned off. In every other case
			// playback starts at once.
			final DialogBase dialog = getUIManager().createQueryDialog(
					ResourceBundle.getString("TXT_SILENT_MODE"),
					ResourceBundle.getString("TXT_SILENT_MODE_QUERY"),
					ResourceBundle.getString("TXT_CMDYES"), ResourceBundle.getString("TXT_CMDNO"));
			dialog.show(new DialogBase.DialogListener() {
				public boolean onResult(int res, Object userData) {
					if (res == 0) {
						startPlay();
					}	
					else {
						// On No, the button shows play again, because the press may already have
						// changed it.
						itemPlay.setValue(true);
					}
					return true;
				}			
			});
		}
		else {
			startPlay();
		}
	}
	
	/**
	 * Loads the entry's attachment into the media manager and marks the entry as listened even if
	 * playback fails. The UI is switched to the playing state only when startPlay returns true.
	 */
	private void startPlay() {
		FactoryLogger.getLogger().write(3, LOG_TAG, "startPlay()");
		
		// set message status listened 
		messageHelper.entryListened(params.entry);

		// The saved position is passed to the player before it starts and again after it has
		// started, so a resumed message continues from indicProgress.
		if (indicProgress > 0) {
			mediaManager.seekTo(indicProgress * 100);
		}
		
		StorageInputStream is = VVMStorageFactory.createStorage("INBOX").getEntryAttachment(params.entry);
		String mimeType =  params.entry.getValue("MIME_TYPE", "");
		
		boolean startPlay = mediaManager.startPlay(is, mimeType, this, true);

		if (startPlay) {
			// configure proximity lock when playing starts
			UtilsOS.setProximityScreenLock(true);

			// With the speaker control disabled, the speaker is forced on, except for manufacturer
			// 12, where the player keeps its own setting.
			if (!SESpeakerControlDisabled) {
				mediaManager.setSpeaker(isSpeakerOn);
			} else {
				if(UtilsOS.getManufacturer() != 12) {
					mediaManager.setSpeaker(true);	
				}			
			}
			
			if (indicProgress > 0) {
				mediaManager.seekTo(indicProgress * 100);			
			}
				
			currentState = STATE_PLAYING;
			
			if (itemPlay != null)
				itemPlay.setValue(false);
			
			if (msgType == 2 && itemVideo != null)
				mediaManager.setupVideoDisplay(itemVideo.getAbsoluteX(), itemVideo.getAbsoluteY(), itemVideo.getWidth(), itemVideo.getHeight());
		}
	}

	/**
	 * Turns off the proximity lock, pauses the player and stops the progress timers while keeping
	 * indicProgress, so resume() continues from the same step.
	 */
	private void pause() {
		UtilsOS.setProximityScreenLock(false);
		mediaManager.pausePlay();
		currentState = STATE_PAUSED;
		if (itemPlay != null) {
			itemPlay.setValue(true);
		}
		stopProgress();
	}

	/**
	 * The video surface is placed again before resuming, since onMenuOpened may have hidden it
	 * while the menu was open.
	 */
	private void resume() {
		// configure proximity lock when playing resumed
		UtilsOS.setProximityScreenLock(true);
		
		if (msgType == 2 && itemVideo != null)
			mediaManager.setupVideoDisplay(itemVideo.getAbsoluteX(), itemVideo.getAbsoluteY(), itemVideo.getWidth(), itemVideo.getHeight());
		mediaManager.resumePlay();
		currentState = STATE_PLAYING;
		if (itemPlay != null)
			itemPlay.setValue(false);
		startProgress();
	}
	
	
	/**
	 * Writes the elapsed and total times and the bar from the step fields. For example,
	 * indicProgress 125 and duration 300 are passed to formatDuration as 12 and 30.
	 */
	private void setProgressBar() {
		FactoryLogger.getLogger().write(3, LOG_TAG, "setProgressBar()");
		if (itemFrom != null)
			itemFrom.setText(DateFormatter.formatDuration(indicProgress / 10));
		if (itemTo != null)
			itemTo.setText(DateFormatter.formatDuration(duration / 10));
		if (itemProgress != null)
			itemProgress.setProgress(indicProgress, duration);
	}

	private void loadControl()
	{
		String layout;
		// Chooses the layout from the message type and full-screen flag. Voice uses the
		// transcription layouts only when the TEXT value is not empty, and voice ignores full
		// screen when there is no transcription. Unknown types use the miss-call layout.
		switch (msgType) {
		case 0:
			String transcription = params.entry.getValue("TEXT", "");
			if (transcription.length() > 0) {				
				layout = fullScreen ? "message_voice_v2t_full" : "message_voice_v2t";
			}
			else {
				layout = "message_voice";				
			}
 
			break;
		case 1:
			layout = fullScreen ? "message_fax_full" : "message_fax";
			break;
		case 2:
			layout = fullScreen ? "message_video_full" : "message_video";
			break;
		default:
			layout = "message_misscall";
			break;
		}

		// There are three paths: create the control the first time, switch and re-initialise it
		// when the layout name changes, or rebind the current layout by calling onLayout directly.
		if (messageControl == null) {
			messageControl = getUIManager().createControlLayout(messageHelper.getEntryTypeName(params.entry), layout, this);
			messageControl.initControl();
		}
		else if (!messageControl.getLayout().equals(layout)) {
			messageControl.setLayout(layout);
			messageControl.initControl();
		}
		else {
			onLayout();
		}
	}

	/**
	 * Fills the page and zoom text and dims the fax buttons by the same rules getMenu uses. It
	 * needs itemFax to be set, because the zoom-out and next-page checks read it.
	 */
	private void setFaxStatus() {
		if (itemFaxStatus != null) {
			String s = ResourceBundle.getString("TXT_FAX_PAGE_STATE");
			s = CommonUtils.replace(s, "{curr}", "" + (page + 1));
			s = CommonUtils.replace(s, "{total}", "" + pagesCount);
			// The page number is shown starting at 1, and the total comes from the entry's
			// FAX_PAGES_NO value, not from the image. The zoom is a whole percent, so a scale of
			// 0.458 shows 45.
			s = CommonUtils.replace(s, "{zoom}", "" + ((int)(100*scale)));
			itemFaxStatus.setText(s);
		}
		
		if (itemZoomIn != null)
			setButtonDimmed(itemZoomIn, scale >= 1);
		if (itemZoomOut != null)
			setButtonDimmed(itemZoomOut, itemFax.getImageWidth() * scale <= itemFax.getViewableWidth());
		if (itemNextPage != null)
			setButtonDimmed(itemNextPage, page >= itemFax.pagesCount() - 1);
		if (itemPrevPage != null)
			setButtonDimmed(itemPrevPage, page <= 0);
	}
	/**
	 * Set button dimmed state by name 
	 * @param buttonName name attribute value of entry in layout file defining button
	 * @param setToDimmed set or not set button dimmed state
	 * @return true if button is visible, false otherwise
	 *  
	 */
	private boolean setButtonDimmed(String buttonName, boolean setToDimmed) {
		// Needs container, which onLayout sets, so it must not be called before the first layout.
		LayoutItem item = container.findItem(buttonName);
		return setButtonDimmed(item, setToDimmed);
	}
	
	/**
	 * Set button dimmed state by reference 
	 * @param layoutItemRef layout item defining button
	 * @param setToDimmed set or not set button dimmed state
	 * @return true if button is visible, false otherwise
	 *  
	 */
	private boolean setButtonDimmed(LayoutItem layoutItemRef, boolean setToDimmed) {
		// The result is true exactly when the item exists and is not being dimmed, whether or not
		// a dimmed button stays visible.
		boolean res = false;
		if (layoutItemRef != null) {
			if (layoutItemRef instanceof LayoutButtonItem) {
				LayoutButtonItem button = (LayoutButtonItem)layoutItemRef;
				if (! setToDimmed) {
					button.setVisible(true);
					button.setState(0);
				}
				else {
					// A button with a "dimmed" state image stays visible in state 2; one without
					// such an image is hidden instead.
					if (button.getButtonStateImage("dimmed") != null) {
						button.setVisible(true);
						button.setState(2);
					}
					else {
						button.setVisible(false);
					}
				}
			}
			else {
				// Items that are not buttons have no dimmed state, so they are shown and enabled
				// or hidden and disabled together.
				layoutItemRef.setVisible(! setToDimmed);
				layoutItemRef.setEnabled(! setToDimmed);
			}
			
			if (! setToDimmed) {
				res = true;
			}
		}
		
		return res;
	}

	/**
	 * Engine busy and idle changes do not affect this view.
	 */
	public void onEngineBusy() {}
	public void onEngineIdle() {}

	/**
	 * Pause playback when the call status changes
	 */
	public void onCallStatusChange(final int callEvent) {
		FactoryLogger.getLogger().write(3, LOG_TAG, "onCallStatusChange() " + callEvent);
		
		// Any call event other than 4 pauses voice or video that is playing. The pause is queued
		// through UtilsOS.runSerially instead of running inside the telephony callback.
		if (callEvent != 4) {
			UtilsOS.runSerially(new Runnable() {
				public void run() {
					if ((currentState == STATE_PLAYING) && ((msgType == 2) 
							|| (msgType == 0))) {
						pause();
					}
				}
			});	
		}
	}	
}
