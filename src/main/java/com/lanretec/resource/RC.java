/*
 * Builds one fixed table of display texts and colour values by storing literal pairs under keys
 * such as TXT_CMDPLAY or COLOR_MSG_TITLE. All pairs go into the inherited resources table from the
 * constructor. Nothing is computed here and no entry reads another, so the meaning of each value
 * comes from the code that looks the key up. Many texts carry positional markers {0} and {1}, and
 * the argument order differs from key to key. Others carry inline markup such as brace groups,
 * bracketed button groups or leading asterisks, which must survive edits unchanged. Several keys
 * form numbered families whose suffixes pair entries up, such as wizard stages, sounds, lock
 * periods and cleanup ages.
 */
package com.lanretec.resource;

/**
 * The superclass resolves to ResourceBundle in this same package, because the file imports
 * nothing, so java.util.ResourceBundle is not the type extended here; that superclass supplies the
 * resources field written below.
 */
public class RC extends ResourceBundle {
    /**
     * All the work happens here. Each call stores one key with one literal, so every new RC starts
     * out holding the complete table. Entries are grouped by topic; lookups by distinct keys do
     * not depend on the order of the calls.
     */
    public RC() {		    
	    // The five _SHORT_CAPTION keys hold identical text, so a change to the caption has to be
	    // made in each of them separately.
	    resources.put("TXT_ABOUT_SHORT_CAPTION", "Acme Visual Voicemail"); //$NON-NLS-1$
	    resources.put("TXT_SOUNDS_SHORT_CAPTION", "Acme Visual Voicemail"); //$NON-NLS-1$
	    resources.put("TXT_INFO_SHORT_CAPTION", "Acme Visual Voicemail"); //$NON-NLS-1$
	    resources.put("TXT_EULA_SHORT_CAPTION", "Acme Visual Voicemail"); //$NON-NLS-1$
	    resources.put("TXT_APP_SHORT_CAPTION", "Acme Visual Voicemail"); //$NON-NLS-1$
	    resources.put("TXT_ABOUT_TRIAL", "About\nVisual Voicemail\nVer {0}\n\\{P^8}\nThis product is NOT REGISTERED.\nTrial period expires in {1} days.\nCopyright \u00A9 Example Software Ltd. All rights reserved.\n\\{L^www.vendor.example^http://www.vendor.example}"); //$NON-NLS-1$
	    // Same layout as the trial text without the expiry line, so only {0}, the version,
	    // appears; the same escaped brace groups are used.
	    resources.put("TXT_ABOUT_REG", "About\nVisual Voicemail\nVer {0}\n\\{P^8}\nThis product is REGISTERED.\nCopyright \u00A9 Example Software Ltd. All rights reserved.\n\\{L^www.vendor.example^http://www.vendor.example}"); //$NON-NLS-1$
	    resources.put("TXT_CHANGE", "Change"); //$NON-NLS-1$
	    // These interval labels are text only, unlike the lock-period and cleanup families further
	    // down, which pair each title with a _VALUE key holding its number.
	    resources.put("TXT_SYNCINTERVAL_NONE", "None"); //$NON-NLS-1$
	    resources.put("TXT_SYNCINTERVAL_30SEC", "30 Seconds"); //$NON-NLS-1$
	    resources.put("TXT_SYNCINTERVAL_5MIN", "5 Minutes"); //$NON-NLS-1$
	    resources.put("TXT_SYNCINTERVAL_30MIN", "30 Minutes"); //$NON-NLS-1$
	    // Whatever the key name suggests, the label stored here asks for a telephone number, and
	    // that is the text any lookup of this key receives.
	    resources.put("TXT_USERNAME", "Telephone Number"); //$NON-NLS-1$
	    resources.put("TXT_PASSWORD", "Password"); //$NON-NLS-1$
	    resources.put("TXT_SERVERADDRESS", "Server address"); //$NON-NLS-1$
	    resources.put("TXT_SERVERPORT", "Server port"); //$NON-NLS-1$
	    resources.put("TXT_SYNCINTERVAL", "Sync interval"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_GENERAL", "General error"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_CAPTION", ""); //$NON-NLS-1$
	    resources.put("TXT_CMD_HELP", "Help"); //$NON-NLS-1$
	    resources.put("TXT_PLEASEWAIT", "Please wait\u2026"); //$NON-NLS-1$
	    resources.put("TXT_PROTOCOL", "Protocol"); //$NON-NLS-1$
	    resources.put("TXT_VOICEMSG", "Voice message"); //$NON-NLS-1$
	    resources.put("TXT_CMDPLAY", "Play"); //$NON-NLS-1$
	    resources.put("TXT_REPLY", "Reply"); //$NON-NLS-1$
	    resources.put("TXT_FORWARD", "Forward"); //$NON-NLS-1$
	    resources.put("TXT_CMDDELETE", "Delete"); //$NON-NLS-1$
	    resources.put("TXT_CMDADD_TO_CONTACTS", "Add to contacts"); //$NON-NLS-1$
	    // CBA-prefixed keys sit beside CMD-prefixed keys with overlapping words: "Delete" is
	    // stored under both TXT_CMDDELETE and TXT_DELETE_GREETING, and "Cancel" under more than
	    // one key. Changing one word on screen can therefore need edits to several keys.
	    resources.put("TXT_CBABACK", "Back"); //$NON-NLS-1$
	    resources.put("TXT_CMDOK", "OK"); //$NON-NLS-1$
	    resources.put("TXT_CBACANCEL", "Cancel"); //$NON-NLS-1$
	    // The same two words return later under TXT_AUDIOROUTINGSPEAKER and
	    // TXT_AUDIOROUTINGHEADSET, where the HEADSET key also reads "Handset", so both pairs need
	    // to change together to stay consistent.
	    resources.put("TXT_LOUD_SPEAKER", "Speakerphone"); //$NON-NLS-1$
	    resources.put("TXT_HANDSET_SPEAKER", "Handset"); //$NON-NLS-1$
	    resources.put("TXT_CMDYES", "Yes"); //$NON-NLS-1$
	    resources.put("TXT_CMDNO", "No"); //$NON-NLS-1$
	    resources.put("TXT_PRIVATE_NUMBER", "Private Number"); //$NON-NLS-1$
	    resources.put("TXT_PROTOCOL_SETTING", "Protocol settings"); //$NON-NLS-1$
	    resources.put("TXT_GREETINGS", "Greetings"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING", "When roaming\u2026"); //$NON-NLS-1$
	    resources.put("TXT_CHANGE_PIN", "Change / Set Password"); //$NON-NLS-1$
	    resources.put("TXT_CMD_ABOUT", "About"); //$NON-NLS-1$
	    // Labels for the choices under the "When roaming…" preference; TXT_ROAMING_LEGACY further
	    // down adds the "SMS notification only" wording that the roaming dialogs quote.
	    resources.put("TXT_ROAMING_NORMAL", "Always allow"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_ASK_ONCE", "Confirm once"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_ALWASY_ASK", "Confirm always"); //$NON-NLS-1$
	    // Going by their text, these three are shown in turn for a new password: the first query,
	    // then the retype query, then the error when the two entries differ.
	    resources.put("TXT_PIN_QUERY", "Enter new password"); //$NON-NLS-1$
	    resources.put("TXT_PIN_RETYPE_QUERY", "Confirm new password"); //$NON-NLS-1$
	    resources.put("TXT_PIN_RETYPE_ERROR", "Password does not match, please try again"); //$NON-NLS-1$
	    // Labels for the greeting kinds; TXT_GREETING_BUSY, TXT_GREETING_NOANSWER and
	    // TXT_GREETING_AFTERHOURS further down and TXT_GREETING_NORMAL_2 to _5 near the end add
	    // more greeting names.
	    resources.put("TXT_GREETING_DEFAULT", "Server default"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_NORMAL", "Normal"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_VS", "Voice signature"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_TEMP", "Temporary"); //$NON-NLS-1$
	    resources.put("TXT_ACTIVATE_GREETING", "Activate"); //$NON-NLS-1$
	    resources.put("TXT_RECORD_GREETING", "Record"); //$NON-NLS-1$
	    resources.put("TXT_DELETE_GREETING", "Delete"); //$NON-NLS-1$
	    resources.put("TXT_PLAY_GREETING", "Play"); //$NON-NLS-1$
	    resources.put("TXT_CBARECORD", "Record"); //$NON-NLS-1$
	    resources.put("TXT_CBASTOP", "Stop"); //$NON-NLS-1$
	    // Yes/no questions for the greeting screens; the answers use TXT_CMDYES and TXT_CMDNO
	    // stored above.
	    resources.put("TXT_ACTIVATE_QUERY", "Set this greeting as active?"); //$NON-NLS-1$
	    resources.put("TXT_ADDGREETING_QUERY", "Record greeting?"); //$NON-NLS-1$
	    resources.put("TXT_DEACTIVATE", "Deactivate"); //$NON-NLS-1$
	    resources.put("TXT_ADDGREETING", "Add greeting"); //$NON-NLS-1$
	    resources.put("TXT_KEEPRECORDING_QUERY", "Keep recorded greeting?"); //$NON-NLS-1$
	    resources.put("TXT_CMDEXIT", "Exit"); //$NON-NLS-1$
	    resources.put("TXT_EXIT", "Exit"); //$NON-NLS-1$
	    resources.put("TXT_CMDSORT", "Sort"); //$NON-NLS-1$
	    resources.put("TXT_CMDBYDATE", "By Date"); //$NON-NLS-1$
	    resources.put("TXT_CMDBYSENDER", "By Sender"); //$NON-NLS-1$
	    // {0} is the minute count; for example, 12 gives "12 mins ago". TXT_DATE_TODAY and
	    // TXT_DATE_YESTERDAY carry no marker and are used as they stand.
	    resources.put("TXT_DATE_LASTHOUR", "{0} mins ago"); //$NON-NLS-1$
	    resources.put("TXT_DATE_TODAY", "Today"); //$NON-NLS-1$
	    resources.put("TXT_DATE_YESTERDAY", "Yesterday"); //$NON-NLS-1$
	    resources.put("TXT_DELETEMSG", "Delete message?"); //$NON-NLS-1$
	    resources.put("TXT_TAB_SERVERMSGS", "Inbox"); //$NON-NLS-1$
	    resources.put("TXT_CMDSETTINGS", "Settings"); //$NON-NLS-1$
	    resources.put("TXT_INVALID_LICENSE", "Invalid license"); //$NON-NLS-1$
	    resources.put("TXT_TIMEBOMP_EXPIRED", "Trial Period Expired"); //$NON-NLS-1$
	    resources.put("TXT_ACTIVATED", "Activated"); //$NON-NLS-1$
	    resources.put("TXT_UNACTIVATED", "Deactivated"); //$NON-NLS-1$
	    resources.put("TXT_ACTIVATION_MSG", "Performing mailbox activation, please wait\u2026"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_SYNC_WAIT", "Synchronizing greetings, please wait\u2026"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_GREETING_SYNC", "Error synchronizing greetings. Please try later."); //$NON-NLS-1$
	    resources.put("TXT_GREETING_BUSY", "Busy"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_NOANSWER", "No answer"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_AFTERHOURS", "After hours"); //$NON-NLS-1$
	    resources.put("TXT_CMDSELECT", "Select"); //$NON-NLS-1$
	    resources.put("TXT_CBASAVE", "Done"); //$NON-NLS-1$
	    // Two offline texts: this one for the install step, TXT_OFFLINE_MSG for everything else.
	    // They share the first sentence, so wording changes usually touch both.
	    resources.put("TXT_ERROR_INSTALL_WHILE_OFFLINE", "Phone is currently out of network coverage, installation will be continued once network connection is back."); //$NON-NLS-1$
	    resources.put("TXT_OFFLINE_MSG", "Phone is currently out of network coverage, please try later."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_CANT_SYNC", "Can't synchronize. Settings are incorrect or server registration incomplete."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_WRONG_SETTINGS", "An error occurred in the configuration of their mailbox. Please try again or contact Customer Service"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_LICENSE_SERVER", "Can't connect to license server. Please check the selected access point."); //$NON-NLS-1$
	    resources.put("TXT_OLD_PIN_QUERY", "Enter old password"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_PIN_CHANGE", "Password change failed. Please try later."); //$NON-NLS-1$
	    // The escaped \" quotes store plain double quotes around the word Call inside the text. No
	    // marker appears, so the text is used as it stands.
	    resources.put("TXT_ROAMING_NEWMSG_CALLIVR","Roaming: New message has arrived. To call your conventional voicemail press \"Call\""); //$NON-NLS-1$
	    // The _OK and _CANCEL keys that follow share this key's prefix and hold the short answer
	    // words for the same question.
	    resources.put("TXT_ROAMING_NEWMSG_ASKONCE","New message arrived while abroad, you will be charged standard data roaming rate to download your messages. If you don't have a data plan , you may register to one in the next page. Please confirm."); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_NEWMSG_ASKONCE_OK","Ok"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_NEWMSG_ASKONCE_CANCEL","Cancel"); //$NON-NLS-1$
	    // \n splits the text into three lines. The quoted words "Open link" and "Ok" match the
	    // values of TXT_ROAMING_NEWMSG_DATAPLAN_OPEN and _OK exactly, so renaming a button means
	    // editing both its label key and this sentence.
	    resources.put("TXT_ROAMING_NEWMSG_DATAPLAN","Messages will be downloaded while roaming.\nIf you wish to purchase a roaming data plan, press on \"Open link\".\nIf you wish to receive the new message based on the normal charging rates or you have already purchased a roaming data plan, press \"Ok\"."); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_NEWMSG_DATAPLAN_OPEN","Open link"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_NEWMSG_DATAPLAN_OK","Ok"); //$NON-NLS-1$
	    resources.put("TXT_MESSAGES_SYNC_WAIT", "Synchronizing messages, please wait\u2026"); //$NON-NLS-1$
	    // The path quoted in the second line names the Preferences screen, whose title is
	    // TXT_PREFERENCES, and the setting whose label is TXT_ROAMING.
	    resources.put("TXT_ROAMING_BLOCKED_MESSAGE","The action being performed is blocked by the currently active roaming policy.\nYou may change the roaming policy in the Preferences."); //$NON-NLS-1$
	    resources.put("TXT_SMSPHONENUMBER", "SMS Phone Number"); //$NON-NLS-1$
	    // TODAY and YESTERDAY differ only in their literal word prefix and share the same token
	    // sequence after the comma. Only the words outside the % tokens are plain display text.
	    resources.put("TXT_TIMESTAMP_TODAY", "Today, %F%I:%T%A"); //$NON-NLS-1$
	    resources.put("TXT_TIMESTAMP_YESTERDAY", "Yesterday, %F%I:%T%A"); //$NON-NLS-1$	      
	    // The general form adds %*N and %D ahead of the time part used by the two keys above;
	    // TXT_TIMESTAMP_SHORT near the end keeps only that leading date part.
	    resources.put("TXT_TIMESTAMP", "%F%*N %D, %I:%T%A"); //$NON-NLS-1$
	    resources.put("TXT_NOT_YET_TRANSCRIBED", "[Message transcription in progress]"); //$NON-NLS-1$
	    resources.put("TXT_PREFERENCES", "Preferences"); //$NON-NLS-1$
	    resources.put("TXT_DEFAULTAUDIOROUTING", "Default audio"); //$NON-NLS-1$  	    
	    resources.put("TXT_AUDIOROUTINGSPEAKER", "Speakerphone"); //$NON-NLS-1$
	    resources.put("TXT_AUDIOROUTINGHEADSET", "Handset"); //$NON-NLS-1$
	    // Title and the two choices for the same preference, ON meaning the client copy is deleted
	    // and OFF that it is kept, going by the text.
	    resources.put("TXT_SYNCDELETED", "When deleted on server"); //$NON-NLS-1$
	    resources.put("TXT_SYNCDELETEDON", "Delete on client"); //$NON-NLS-1$
	    resources.put("TXT_SYNCDELETEDOFF", "Keep on client"); //$NON-NLS-1$	      
	    // SMTP-specific labels. The general server address, port and password labels
	    // (TXT_SERVERADDRESS, TXT_SERVERPORT, TXT_PASSWORD) are stored separately above.
	    resources.put("TXT_SENDSERVERPORT", "SMTP Server port"); //$NON-NLS-1$	      
	    resources.put("TXT_SENDUSERNAME", "SMTP Username"); //$NON-NLS-1$
	    resources.put("TXT_SENDPASSWORD", "SMTP Password"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_ACTIVATION_TIMEOUT", "Service activation is taking too long!\nPlease try again later."); //$NON-NLS-1$
	    resources.put("TXT_PINCHANGE_WAIT", "Changing password, please wait\u2026"); //$NON-NLS-1$
	    // {0} is the length limit; for example, 4 gives "Minimum length is 4." on the second line.
	    // The TXT_ERROR_CODE_TOO_SHORT and _TOO_LONG texts below carry no marker and no number.
	    resources.put("TXT_CODE_TOO_SHORT", "Entered password is too short.\nMinimum length is {0}."); //$NON-NLS-1$
	    resources.put("TXT_CODE_TOO_LONG", "Entered password is too long.\nMaximum length is {0}."); //$NON-NLS-1$
	    resources.put("TXT_CHANGE_LANGUAGE", "TUI Language"); //$NON-NLS-1$
	    resources.put("TXT_PICK_TUI_LANGUAGE", "Pick TUI language"); //$NON-NLS-1$
	    resources.put("TXT_LANGUAGECHANGE_WAIT", "Changing TUI language, please wait\u2026"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_LANGUAGE_CHANGE", "TUI language change failed. Please try later."); //$NON-NLS-1$
	    // Login failure texts: the generic one, then provisioning, pending activation and blocked
	    // user. Each puts its second sentence after a \n.
	    resources.put("TXT_ERROR_LOGIN", "Login failed. Please contact your service provider for assistance."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_LOGIN_NOTPROVISIONED", "Can't login.\nService is not provisioned."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_PENDING_ACTIVATION", "Service is deactivated.\nPlease stand by while service is being re-activated."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_USER_IS_BLOCKED", "You have been blocked by the system.\nPlease contact your service provider for assistance."); //$NON-NLS-1$
		resources.put("TXT_ERROR_CODE_TOO_SHORT", "Entered password is too short."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_CODE_TOO_LONG", "Entered password is too long."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_CODE_TOO_WEAK", "Entered password is too weak."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_CODE_MISMATCH", "Entered old password is wrong."); //$NON-NLS-1$
	    // Wizard texts share one layout: the first line is the title, then the body, then bracket
	    // groups such as [Exit|ic_media_previous|EXIT], split by '|' into a label, a middle field
	    // and a target word. The two literals are joined at compile time, so the \n ending the
	    // first one is what puts {P^8} on its own line.
	    resources.put("TXT_WIZARD_STAGE101", "Welcome!\n{C}Welcome to Acme Visual Voicemail{C}\n"+ //$NON-NLS-1$
	    		"{P^8}\n[Exit|ic_media_previous|EXIT][Next|ic_media_next|NEXT]"); //$NON-NLS-1$
	    // Body paragraphs are separated by \n\n. This stage ends with PREV and NEXT targets where
	    // stage 101 has EXIT and NEXT.
	    resources.put("TXT_WIZARD_STAGE102", "Welcome!\nAcme Visual Voicemail allows you to listen and manage your voicemail messages directly from your mobile phone. With Acme Visual Voicemail there is no need to call your voice mailbox or listen to your messages sequentially. Instead, as soon as a new message is received, Acme Visual Voicemail automatically copies it onto your phone and places it into your Visual Voicemail inbox. This allows you to browse and listen to your voicemail messages in any order and at any time.  \n\nVisual Voicemail may deduct from your data allowance.\n\n"+ //$NON-NLS-1$
	    		"[Previous|ic_media_previous|PREV][Next|ic_media_next|NEXT]"); //$NON-NLS-1$
	    // The Next target is nested. INPUT(...) has five ';'-separated arguments: 4098, the label
	    // "Voicemail Password", the name pin, a SET(...) call, and 103. SET has two NAME=value
	    // assignments, the second using $pin$ (the name INPUT was given) and the first $phone$,
	    // followed by 104;NEXT;104. \n occurs inside the bracket group, so any reader of this text
	    // has to accept line breaks there.
	    resources.put("TXT_WIZARD_STAGE103", "Setup\nIn the next stage please enter your voicemail password.\n\n[Previous|ic_media_previous|PREV][Next|ic_media_next|\nINPUT(4098;Voicemail Password;pin;\nSET(MOVIUS_PROTO_USERNAME=$phone$;MOVIUS_PROTO_PASSWORD=$pin$;104;NEXT;104);\n103)]"); //$NON-NLS-1$
	    // The Try again target 103 matches the suffix of TXT_WIZARD_STAGE103, and stage 103 names
	    // 104 inside its SET call, so renumbering either stage means updating both texts.
	    resources.put("TXT_WIZARD_STAGE104", "Setup failed\nSomething went wrong in the mailbox setup.\nPlease try again or contact customer support at 800-555-0100.\n[Try again|ic_media_previous|103][Exit|ic_media_next|EXIT]"); //$NON-NLS-1$
	    // [Skip|NEXT] has only two '|'-separated fields, so button groups cannot be assumed to
	    // have three. The Next target GREETING_NORMAL_ACTIVATE(NEXT;105) passes this stage's own
	    // number as its second argument.
	    resources.put("TXT_WIZARD_STAGE105", "Personal greeting\nWhen using personalized greetings callers are more likely to leave you voice messages. With Acme Visual Voicemail you can personalize voice mailbox greetings from your phone.\nPress Next to personalize your greetings.\n[Skip|NEXT][Next|ic_media_next|GREETING_NORMAL_ACTIVATE(NEXT;105)]"); //$NON-NLS-1$
	    // END appears as a target only in this stage; the other stages use EXIT, PREV, NEXT or a
	    // stage number.
	    resources.put("TXT_WIZARD_STAGE106", "Thanks!\nWe hope you'll enjoy using Acme Visual Voicemail!\nFor any questions or comments please contact customer support at 800-555-0100.\n[Previous|ic_media_previous|PREV][End|ic_media_next|END]"); //$NON-NLS-1$
	    resources.put("TXT_WIZARD_STAGE107", ""); //$NON-NLS-1$ 	    
	    resources.put("TXT_WIZARD_STAGE108", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE109", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE110", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE111", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE112", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE113", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE114", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE115", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE116", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE117", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE118", ""); //$NON-NLS-1$  
	    resources.put("TXT_WIZARD_STAGE119", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE120", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE121", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE122", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE123", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE124", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE125", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE126", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE127", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE128", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE129", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE130", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE131", ""); //$NON-NLS-1$ 	      
	    resources.put("TXT_WIZARD_STAGE132", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE133", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE134", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE135", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE136", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE137", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE138", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE139", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE140", ""); //$NON-NLS-1$ 
	    resources.put("TXT_WIZARD_STAGE141", ""); //$NON-NLS-1$ 
	    
	    // Repeats the title, centred line and {P^8} part of TXT_WIZARD_STAGE101 without its button
	    // line, so a change to the welcome wording must be made in both keys.
	    resources.put("TXT_WIZARD_START_PLACEHOLDER", "Welcome!\n{C}Welcome to Acme Visual Voicemail{C}\n"+ //$NON-NLS-1$
	    		"{P^8}"); //$NON-NLS-1$

	    resources.put("TXT_EXIT_QUERY", "Are you sure you want to exit?"); //$NON-NLS-1$		
	    resources.put("TXT_ERROR_MAILBOX_UNKNOWN", "Mailbox is unknown.\nPlease contact your service provider for assistance."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_MAILBOX_UNINITIALIZED", "Mailbox is not initialized.\nPlease contact your service provider for assistance."); //$NON-NLS-1$

	    // Here {0} is the current roaming setting's name, shown inside quotes, and {1} is the
	    // number to dial. TXT_ROAMING_MANUALACTIVATION_MSG below puts the dial number in {0}
	    // instead, so the two need different argument lists.
	    resources.put("TXT_VERY_FIRST_TIME_ROAMING_MSG","You are now abroad and your current Visual Voicemail roaming setting is \"{0}\".\n"+ //$NON-NLS-1$
	           "You can change it in Visual Voicemail->Preferences->When roaming.\n"+  //$NON-NLS-1$
	           "To be notified of new voicemail without incurring data charges select \"SMS notification only\".\n"+  //$NON-NLS-1$
	           "Selecting \"Full download\" means you will be charged for downloading voicemail at the standard roaming data rate.\n"+  //$NON-NLS-1$
	           "Please note that whichever roaming option you choose, changing your password or modifying your greeting whilst abroad will incur charges which will be billed at the standard roaming data rate.\n"+  //$NON-NLS-1$
	           "Remember, you can always dial {1} to listen to your voicemail."); //$NON-NLS-1$
	    // Takes no arguments. The three literals join at compile time, and each except the last
	    // ends in \n, giving three lines with the question last.
	    resources.put("TXT_ROAMING_NORMAL_QUERY", "When abroad, \"Full download\" may incur substantial roaming charges.\n" + //$NON-NLS-1$
	    		"To check your download charges whilst abroad, visit www.carrier.example\n" + //$NON-NLS-1$
	    		"Are you sure you'd like to switch \"Full download\" on?"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_ASK_ONCE_QUERY", ""); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_TUI_ONLY_QUERY", ""); //$NON-NLS-1$
	    // {0} is the number to dial, the same role {1} plays in TXT_VERY_FIRST_TIME_ROAMING_MSG.
	    // The quoted option name matches the value of TXT_ROAMING_LEGACY.
	    resources.put("TXT_ROAMING_OFF_QUERY", "Activating \"SMS notification only\" while abroad means you will not incur any charges for Visual Voicemail while travelling.\n" + //$NON-NLS-1$
	    		"You will be notified of new voicemail messages by SMS and will need to dial {0} to listen to them.\n" + //$NON-NLS-1$
	    		"Are you sure you'd like to switch \"SMS notification only\" on?"); //$NON-NLS-1$
	    // Same closing paragraphs as TXT_VERY_FIRST_TIME_ROAMING_MSG, but the first line names
	    // "Full download" as fixed text and the dial number moves to {0}.
	    resources.put("TXT_ROAMING_MANUALACTIVATION_MSG", "You are abroad, and your Visual Voicemail setting has been changed to \"Full download\".\n"+  //$NON-NLS-1$ 
	           "You can change your \"When roaming\" setting from \"Visual Voicemail->Preferences->When roaming.\n"+  //$NON-NLS-1$
	           "To be notified of new voicemail without incurring data charges select \"SMS notification only\".\n"+  //$NON-NLS-1$
	           "Selecting \"Full download\" means you will be charged for downloading voicemail at the standard roaming data rate.\n"+  //$NON-NLS-1$
	           "Please note that whichever roaming option you choose, changing your password or modifying your greeting whilst abroad will incur charges which will be billed at the standard roaming data rate.\n"+  //$NON-NLS-1$
	           "Remember, you can always dial {0} to listen to your voicemail."); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_TITLE", "Using Visual Voicemail abroad"); //$NON-NLS-1$
	    // Success confirmations for the password, language, greeting and later inbox changes, each
	    // ending with an exclamation mark.
	    resources.put("TXT_PIN_CHANGE_SUCCESS", "TUI password was successfully changed!"); //$NON-NLS-1$
	    resources.put("TXT_LANGUAGE_CHANGE_SUCCESS", "TUI language was successfully changed!"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_CHANGE_SUCCESS", "Greetings were successfully updated!"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_SYSTEM", "System error!\nPlease contact your service provider for assistance."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_NOT_ACTIVATED", "Service is not activated!\nPlease contact your service provider for assistance."); //$NON-NLS-1$
	    resources.put("TXT_FAXMESSAGE", "Fax message"); //$NON-NLS-1$
	    resources.put("TXT_VIDEOMESSAGE", "Video message"); //$NON-NLS-1$
	    resources.put("TXT_MISSEDCALL", "Missed call"); //$NON-NLS-1$
	    resources.put("TXT_ZOOMOUT", "Zoom out"); //$NON-NLS-1$
	    resources.put("TXT_OPENCONTACT", "Open contact"); //$NON-NLS-1$
	    resources.put("TXT_OPENFAX", "Open fax"); //$NON-NLS-1$
	    resources.put("TXT_VIA_VOICEMESSAGE", "Via Voice message"); //$NON-NLS-1$
	    resources.put("TXT_PAUSE", "Pause"); //$NON-NLS-1$
	    resources.put("TXT_CONTINUE", "Continue"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_DEPOSITFAILED", "Message deposit has failed!"); //$NON-NLS-1$
	    // {0} follows two line breaks and stands before a \n and the closing sentence, so a list
	    // passed in appears on its own block between them.
	    resources.put("TXT_FAILEDTO_MSG", "The following recipient(s) did not receive you message:"+ //$NON-NLS-1$
	    		"\n\n{0}\nEither the relevant voicemail provider is unreachable, or no such mailbox(es) exist!"); //$NON-NLS-1$
	    resources.put("TXT_CMDCONTACTS", "Contacts"); //$NON-NLS-1$
	    resources.put("TXT_SIM_SWITCH_QUERY", "Visual Voicemail has detected a settings change. "+ //$NON-NLS-1$
	  			 "Do you wish to activate? Please note that if you select Yes, all existing messages on this device "+ //$NON-NLS-1$
	  			 "will be replaced by the messages in the mailbox of the new number.\""); //$NON-NLS-1$ 
	    // Four quota warnings paired as server or client, near or reached; the near forms start
	    // with "Warning:".
	    resources.put("TXT_SERVER_QUOTA_NEAR", "Warning: server quota is near to be reached. Please delete some messages."); //$NON-NLS-1$
	    resources.put("TXT_SERVER_QUOTA_REACHED", "Server quota is reached. Please delete some messages."); //$NON-NLS-1$
	    resources.put("TXT_CLIENT_QUOTA_NEAR", "Warning: client quota is near to be reached. Please delete some messages."); //$NON-NLS-1$
	    resources.put("TXT_CLIENT_QUOTA_REACHED", "Client quota is reached. Please delete some messages."); //$NON-NLS-1$
	    resources.put("TXT_REPLY_VIA_SMS", "Via SMS"); //$NON-NLS-1$
	    resources.put("TXT_REPLY_VIA_MMS", "Via MMS"); //$NON-NLS-1$
	    resources.put("TXT_REPLY_VIA_EMAIL", "Via E-mail"); //$NON-NLS-1$
	    resources.put("TXT_ERROR_ACTION_TIMEOUT", "Server is not responding!\nPlease try again later or contact your service provider for assistance."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_PROTOCOL_STATE", "State change failed\nPlease try again later or contact your service provider for assistance."); //$NON-NLS-1$
	    resources.put("TXT_ERROR_INSTALL_WHILE_ROAMING", "You are currently in roaming network, installation will continue once you are back to your home network."); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_NEWMSG_ASKALWAYS","Roaming: You have new message(s). Allow connection this time only?"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_LEGACY", "SMS notification only"); //$NON-NLS-1$
	    resources.put("TXT_ROAMING_CALL_TUI", "Call TUI"); //$NON-NLS-1$
	    resources.put("TXT_INBOX_CHANGE_SUCCESS", "Inbox was successfully updated!"); //$NON-NLS-1$
	    resources.put("TXT_LICENSE_TAMPERING","License check failed!\nPlease check that the device date & time is set properly or contact your provider helpdesk."); //$NON-NLS-1$
	    resources.put("TXT_CMDBYTYPE", "By Type"); //$NON-NLS-1$
	    resources.put("TXT_EXPAND", "Expand"); //$NON-NLS-1$
	    resources.put("TXT_COLLAPSE", "Collapse"); //$NON-NLS-1$
	    resources.put("TXT_OPENMSG", "Open"); //$NON-NLS-1$
	    resources.put("TXT_SORT_BY", "Sort by"); //$NON-NLS-1$
	    resources.put("TXT_DEACTIVATE_GREETING", "Deactivate"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_NOMESSAGE", "No message"); //$NON-NLS-1$
	    resources.put("TXT_NEW_GREETING_NAME", "New greeting name"); //$NON-NLS-1$
	    resources.put("TXT_GREETING_NAME_EXIST", "Greeting name exists!"); //$NON-NLS-1$
	    resources.put("TXT_TAB_TRASH", "Trash"); //$NON-NLS-1$
	    // Contains the same %F token that starts each timestamp format's token part, with %M and
	    // %D around a literal slash.
	    resources.put("TXT_SHORT_DATE", "%F%M/%D"); //$NON-NLS-1$
	    resources.put("TXT_HEADER_LAST_WEEK", "Last 7 days"); //$NON-NLS-1$
	    resources.put("TXT_OLDER", "Older"); //$NON-NLS-1$	      
	    resources.put("TXT_BB_APN_PASSWORD", "APN Password"); //$NON-NLS-1$
	    resources.put("TXT_BB_APN", "APN"); //$NON-NLS-1$	      
	    resources.put("TXT_BB_APN_USERNAME", "APN username"); //$NON-NLS-1$	      
	    resources.put("TXT_SETTINGS_SOUND", "Sounds"); //$NON-NLS-1$	      
	    resources.put("TXT_DEPOSIT_WAIT", "Depositing message, please wait.."); //$NON-NLS-1$
	    resources.put("TXT_ACTIVE_CHANGE_WAIT", "Please wait\u2026"); //$NON-NLS-1$
	    resources.put("TXT_SETTINGS_CHANGE_WAIT", "Change of settings, please wait\u2026"); //$NON-NLS-1$

	    // Two positional markers around a literal colon; for example, arguments 3 and 07 give
	    // "3:07". TXT_VOICEMSG_DURATION_J and TXT_VIDEOMSG_DURATION_J further down have the same
	    // form.
	    resources.put("TXT_DURATION", "{0}:{1}");
	    
	    // Twelve full month names, then twelve three-letter forms, then seven day names and seven
	    // short ones, each running Sunday to Saturday, then the AM and PM markers.
	    resources.put("TXT_JANUARY","January");
	    resources.put("TXT_FEBRUARY","February");
	    resources.put("TXT_MARCH","March");
	    resources.put("TXT_APRIL","April");
	    resources.put("TXT_MAY","May");
	    resources.put("TXT_JUNE","June");
	    resources.put("TXT_JULY","July");
	    resources.put("TXT_AUGUST","August");
	    resources.put("TXT_SEPTEMBER","September");
	    resources.put("TXT_OCTOBER","October");
	    resources.put("TXT_NOVEMBER","November");
	    resources.put("TXT_DECEMBER","December");
	    resources.put("TXT_SHORT_JANUARY","Jan");
	    resources.put("TXT_SHORT_FEBUARY","Feb");
	    resources.put("TXT_SHORT_MARCH","Mar");
	    resources.put("TXT_SHORT_APRIL","Apr");
	    resources.put("TXT_SHORT_MAY","May");
	    resources.put("TXT_SHORT_JUNE","Jun");
	    resources.put("TXT_SHORT_JULY","Jul");
	    resources.put("TXT_SHORT_AUGUST","Aug");
	    resources.put("TXT_SHORT_SEPTEMBER","Sep");
	    resources.put("TXT_SHORT_OCTOBER","Oct");
	    resources.put("TXT_SHORT_NOVEMBER","Nov");
	    resources.put("TXT_SHORT_DECEMBER","Dec");
	    resources.put("TXT_SUNDAY","Sunday");
	    resources.put("TXT_MONDAY","Monday");
	    resources.put("TXT_TUESDAY","Tuesday");
	    resources.put("TXT_WEDNESDAY","Wednesday");
	    resources.put("TXT_THURSDAY","Thursday");
	    resources.put("TXT_FRIDAY","Friday");
	    resources.put("TXT_SATURDAY","Saturday");
	    resources.put("TXT_SUN","Sun");
	    resources.put("TXT_MON","Mon");
	    resources.put("TXT_TUE","Tue");
	    resources.put("TXT_WED","Wed");
	    resources.put("TXT_THU","Thu");
	    resources.put("TXT_FRI","Fri");
	    resources.put("TXT_SAT","Sat");
	    resources.put("TXT_AM","AM");
	    resources.put("TXT_PM","PM");
	    
	    resources.put("TXT_TRASHMSG","Move a message to Trash folder?");
	    
	    // Neither prefix ends in a space; put directly in front of a subject "Hello" it would read
	    // "Re:Hello".
	    resources.put("TXT_REPLY_SUBJECT","Re:");
	    resources.put("TXT_FORWARD_SUBJECT","Fw:");

	    resources.put("TXT_SETTINGS_WAIT","Applying settings, please wait\u2026");
	    resources.put("TXT_SELECT","Select");
	    resources.put("TXT_AUDIO_ERROR", "Device audio subsystem failed.\nPlease ensure that your device is not in silent mode. Otherwise please contact customer care.");
	    resources.put("TXT_SELECT_GREETING_TYPE", "Select new greeting type");
	    resources.put("TXT_RENAME_GREETING", "Rename");
	    resources.put("TXT_EXTERNAL_GREETING", "External Greeting");
	    // The value 7 equals the number of named sounds stored under TXT_SOUNDS_DEFAULT0 to
	    // TXT_SOUNDS_DEFAULT6. Read as an index, the "1" on the next line picks
	    // TXT_SOUNDS_DEFAULT1, "Harp".
	    resources.put("TXT_SOUNDS_NO", "7");
	    resources.put("TXT_SOUNDS_DEFAULT","1");
	    // {0} is inserted between "not" and ".mp3"; for example, 3 gives "not3.mp3".
	    resources.put("TXT_SOUND_FILE_PATTERN", "not{0}.mp3");
	    resources.put("TXT_SOUNDS_DEFAULT0","Off");
	    resources.put("TXT_SOUNDS_DEFAULT1","Harp");
	    resources.put("TXT_SOUNDS_DEFAULT2","Piano bells");
	    resources.put("TXT_SOUNDS_DEFAULT3","Piano");
	    resources.put("TXT_SOUNDS_DEFAULT4","Sparkle");
	    resources.put("TXT_SOUNDS_DEFAULT5","China");
	    resources.put("TXT_SOUNDS_DEFAULT6","Electric Piano");
	    resources.put("TXT_SOUNDS_DEFAULT7","");
	    resources.put("TXT_SOUNDS_DEFAULT8","");
	    resources.put("TXT_SOUNDS_DEFAULT9","");
	    resources.put("TXT_SOUNDS_DEFAULT10","");
	    resources.put("TXT_CMDOPEN", "Open");
	    resources.put("TXT_RECORDING_J","Recording");
	    resources.put("TXT_PLAYING_J","Playing");
	    resources.put("TXT_CALLBACK", "Call back");
	    resources.put("TXT_ERR_NO_SDCARD","Operation failed because there is no SD Card");
	    resources.put("TXT_INVOKE_ERROR","External API failed");
	    resources.put("TXT_NO_EMAIL_ACCOUNT","Please configure at least one email account");
	    resources.put("TXT_SENDBY", "Send by");
	    resources.put("TXT_DEFAULTMESSAGEPLAYBACK", "Message Playback");
	    resources.put("TXT_AUTOMATIC", "Automatic");
	    resources.put("TXT_MANUAL", "Manual");
	    resources.put("TXT_CHOOSE_EMAIL_ADDRESS","Select email address");
	    resources.put("TXT_DEACTIVATE_WARNING","Your Visual Voicemail client will be turned off and you will not be able to receive new messages. Please confirm.");
	    // The two literals join at compile time, so the trailing space inside the first one is the
	    // only separator before "Visual".
	    resources.put("TXT_ERROR_VVM_NOT_ACTIVE","Note: synchronization withVisual Voicemail server will not be performed since your " 
	        + "Visual Voicemail client was turned off. You can turn it back on in Visual Voicemail Preferences screen.");
	    resources.put("TXT_ACTIVATE_SUGGESTION","Your Visual Voicemail client was turned off. Would you like to turn it on?");
	    // A singular form with no marker, and a plural form where {0} is the count; for example, 3
	    // gives "You have 3 new messages!".
	    resources.put("TXT_ONE_NEW_MSG","You have one new message!");
	    resources.put("TXT_MANY_NEW_MSGS","You have {0} new messages!");
	    resources.put("TXT_HELP_MAIN","Main\n"+
	    		"When opening the Visual Voicemail client the main view is displayed allowing access to any of the client's views.\u00A0\n"+
	    		"*Inbox - this is where all your messages are placed.\n"+
	    		"*Greetings - this is where you can listen and record your greetings.\n"+
	    		"*Preferences - this is where you can change some settings affecting the behavior of the service.");
	    // Here the '*' items follow \n inside a single literal instead of each starting a new
	    // concatenated literal as in TXT_HELP_MAIN.
	    resources.put("TXT_HELP_INBOX","Inbox\n"+
	    		"All voice messages are available to you in the Messaging Inbox (Messaging->Inbox) where you can open the voice messages, play them or perform many more actions.\n"+
	    		"The following actions are available via Messaging Inbox: \n*Delete: delete voice message \n*Open: open a voice message\n*Call back: return a call to the caller \n*Reply: send SMS to the caller\n*Forward: forward message via email\n*Add to contacts: add number to Contacts.\n*Sort by: sort voice messages by Date or Sender");
	    resources.put("TXT_HELP_GREETINGS","Greetings\n"+
	    		"With Visual Voicemail it is possible to record your greeting from your phone and also to select the active greeting, at anytime.\n\n"+
	    		"*Activate the active greeting: Navigate to the selected greeting and use the \"activate\" soft-key in order to select it as your active greeting.\n"+
	    		"*Record a new greeting: To record, navigate to the greeting you want to record and select the recording function from the options menu.\n"+ 
	    		"*Play a greeting you've already recorded: To listen, navigate to the greeting you want to play and select the \"play\" function from the options menu.\n");
	    resources.put("TXT_HELP_MESSAGEVIEWER","Message viewer\n"+
	    		"Voicemails messages are presented in Message view.  The following functionality is available: \n\n"+
	    		"*Call back to the caller.\n"+
	    		"*Reply via SMS\n"+
	    		"*Forward message via email\n"+
	    		"*Add number to Contacts.\n"+
	    		"*Help using Visual Voicemail.\n"+
	    		"*Back to Visual Voicemail inbox.\n Voice Message view\n"+
	    		"*Speaker On/Off: choose playing voice message via handset or speakerphone.\n"+
	    		"*Message Player \u2013 play, pause, backward, forward.");
	    resources.put("TXT_HELP_PREFERENCES","Preferences\n"+
	    		"Here you can change several different parameters that define the behavior of Visual Voicemail.\n"+
	    		"*When deleted on server - allows controlling what happens to messages in the client when they are removed from the server.\n"+
	    		"*Message Playback - play message automatically once opened or not.\n"+
	    		"*Default audio - default routing of message audio (handset or speakerphone)\n"+
	    		"*Client lock - apply secret code every time the client is run.\n"+
	    		"*Remove messages - cleanup policy for old messages.");
	    // Shown with its angle brackets as part of the text.
	    resources.put("TXT_EMPTY_VALUE","<empty>");
	    resources.put("TXT_DELETE_GREETING_QUERY","Delete greeting?");
	    resources.put("TXT_CALL_TUI","Call TUI");
	    resources.put("TXT_HELP_SETTINGS","Visual Voicemail Settings\n" +
	    		"Visual Voicemail Settings - manage running parameters of Visual Voicemail functioning\n"+
	    		"*Greetings: record and activate voicemail greetings of your choice\n" +
	    		"*Visual Voicemail: Activate/Deactivate Visual Voicemail client");
	    resources.put("TXT_CMDOPEN_CONTACT","Open contact");
	    resources.put("TXT_SILENT_MODE","Silent mode");
	    resources.put("TXT_SILENT_MODE_QUERY","Your device is in silent mode. Do you still want to play a message?");
	    resources.put("TXT_ERROR_PIN_OLD_NEW_ARE_SAME","New code is the same as old one.");
	    resources.put("TXT_ERROR_PASSWORD_CHANGE_REQUIRED","Your password is expired. Please change it through Visual Voicemail Preferences.");
	    resources.put("TXT_ERROR_CONTACT_DOES_NOT_EXIST","Contact does not exist");
	    resources.put("TXT_VOICEMSG_DURATION_J","{0}:{1}");
	    // {0} is the page count; for example, 3 gives "3 p.".
	    resources.put("TXT_FAXMSG_PAGES_J","{0} p.");
	    resources.put("TXT_VIDEOMSG_DURATION_J","{0}:{1}");
	    resources.put("TXT_LANGUAGE_CHANGE_CONFIG_ERROR","Configuration error. Please contact customer support for assistance.");
	    resources.put("TXT_ZOOMIN","Zoom in");
	    resources.put("TXT_NEXTPAGE","Next page");
	    resources.put("TXT_PREVPAGE","Previous page");
	    resources.put("TXT_TOGGLEFULLSCREEN","Toggle full screen");
	    resources.put("TXT_SMS_PHONE", "Send SMS to");
	    resources.put("TXT_CMDSHOW","Open");	
	    resources.put("TXT_UPGRADE_AVAILABLE","New version available");
	    resources.put("TXT_VVMLOCKOFF","Off");
	    resources.put("TXT_VVMLOCKON","On");

	    // Lock periods pair a _TITLE with a _VALUE under the same number, where each value is the
	    // minute count written in its title; for example, PERIOD3 pairs "15 Minutes" with "15".
	    // Values are strings, so numeric use needs parsing.
	    resources.put("TXT_VVM_LOCKONOFF", "Client lock");
	    resources.put("TXT_VVM_LOCK_PASSWORD", "Lock Password");
	    resources.put("TXT_VVM_LOCK_PERIOD", "Auto-lock timeout");
	    resources.put("TXT_VVM_LOCK_PERIOD1_TITLE", "None");
	    resources.put("TXT_VVM_LOCK_PERIOD1_VALUE", "0");
	    resources.put("TXT_VVM_LOCK_PERIOD2_TITLE", "5 Minutes");
	    resources.put("TXT_VVM_LOCK_PERIOD2_VALUE", "5");
	    resources.put("TXT_VVM_LOCK_PERIOD3_TITLE", "15 Minutes");
	    resources.put("TXT_VVM_LOCK_PERIOD3_VALUE", "15");
	    resources.put("TXT_VVM_LOCK_PERIOD4_TITLE", "30 Minutes");
	    resources.put("TXT_VVM_LOCK_PERIOD4_VALUE", "30");
	    resources.put("TXT_VVM_LOCK_CONFIRM_PASSWORD", "Confirm new password");
	    resources.put("TXT_VVM_LOCK_CONFIRM_ERROR", "Password mismatch, please retry.");
	    // The 6 in this sentence is fixed wording and is not read from any value here, so a change
	    // to the required length needs this text edited as well.
	    resources.put("TXT_VVM_LOCK_PASSWORD_SHORT", "Password too short. At least 6 characters are required.");
	    resources.put("TXT_VVM_LOCK_PASSWORD_REPEATS", "Password too weak. Repeating characters are not allowed.");
	    resources.put("TXT_VVM_LOCK_SCREEN_TITLE", "Visual Voicemail");
	    resources.put("TXT_VVM_LOCK_UNLOCK", "Unlock");
	    resources.put("TXT_UNLOCK_CODE_QUERY", "Enter unlock code");
	    resources.put("TXT_UNLOCK_CODE_ERROR", "Wrong unlock code!");
	    resources.put("TXT_WARNING_NO_SPACE_AVAILABLE","Warning: available storage space is too low. Please delete applications or data, otherwise unpredictable failures may occur.");
	    // Prompts for sending a recorded message; the contact errors that follow cover a chosen
	    // contact without a phone number or without an email address.
	    resources.put("TXT_SEND_LOOKUP_QUERY","Select a contact from your phone contacts or continue to enter one manually");
	    resources.put("TXT_SEND_RECORDED_VM_QUERY","Send recorded message?");
	    resources.put("TXT_VM_SEND","Voice Message");
	    resources.put("TXT_SELECT_CONTACT","Choose contact");
	    resources.put("TXT_CONTACT_NO_PHONE_ERROR","Selected contact has no phone number.");
	    resources.put("TXT_CONTACT_NO_EMAIL_ERROR","Selected contact has no email address.");
	    resources.put("TXT_DIAL_EXTERNAL_GREETING","External greetings");
	    resources.put("TXT_EXTERNAL_GREETING_QUERY","Dial external greeting service?");
	    resources.put("TXT_SETTINGS","Settings");
	    resources.put("TXT_CALL_QUERY","Call {0}?");	      
	    resources.put("TXT_EXTERNAL_GREETING_NAME","External Greeting");
	    resources.put("TXT_REPLY_VIA_VOICESMS","Via VoiceSMS");
	    resources.put("TXT_CLIENT_LOCK","Client lock");
	    resources.put("TXT_CMDSAVE","Lock");
	    resources.put("TXT_CMDUNSAVE","Unlock");
	    // Cleanup ages pair a _TITLE with a _VALUE holding the day count its title describes; for
	    // example, "Older than a week" pairs with "7", "Older than a month" with "30", and "Don't
	    // remove" with "0".
	    resources.put("TXT_CLEANUP","Remove messages");
	    resources.put("TXT_CLEANUP_AGE1_TITLE","Don't remove");
	    resources.put("TXT_CLEANUP_AGE1_VALUE","0");
	    resources.put("TXT_CLEANUP_AGE2_TITLE","Older than 1 day");
	    resources.put("TXT_CLEANUP_AGE2_VALUE","1");
	    resources.put("TXT_CLEANUP_AGE3_TITLE","Older than 3 days");
	    resources.put("TXT_CLEANUP_AGE3_VALUE","3");
	    resources.put("TXT_CLEANUP_AGE4_TITLE","Older than a week");
	    resources.put("TXT_CLEANUP_AGE4_VALUE","7");
	    resources.put("TXT_CLEANUP_AGE5_TITLE","Older than 2 weeks");
	    resources.put("TXT_CLEANUP_AGE5_VALUE","14");
	    resources.put("TXT_CLEANUP_AGE6_TITLE","Older than a month");
	    resources.put("TXT_CLEANUP_AGE6_VALUE","30");
	    resources.put("TXT_ERROR_LOGIN_GET_SMS_KLUDGE", "");
	    resources.put("TXT_SET_PASSWORD", "Change Password");
	    resources.put("TXT_SET_PASSWORD_QUERY", "Password");
	    resources.put("TXT_RESTOREMSG", "Move to Inbox");

	    // The menu path here includes Settings, while the roaming messages above quote Visual
	    // Voicemail->Preferences->When roaming.
	    resources.put("TXT_ERROR_NO_OP_OFF_ROAMING", "You are now abroad and your current Visual Voicemail roaming setting does not permit this action.\nYou can change it in Visual Voicemail->Settings->Preferences->When roaming.");
	    resources.put("TXT_ERROR_NO_OP_NO_NETWORK", "No network coverage or phone is in flight mode!");
	    resources.put("TXT_NETWORK_PROBLEM", "Network problem");
	    resources.put("TXT_EMPTY_MSG_LIST_TEXT", "There are no messages");
	    resources.put("TXT_CMDPLAY_VIDEO","Play");
	    // Uses the named tokens {curr}, {total} and {zoom} instead of positional ones; for
	    // example, 2, 5 and 150 would give "2 of 5 - 150%". The final % is literal text.
	    resources.put("TXT_FAX_PAGE_STATE","{curr} of {total} - {zoom}%");
	    resources.put("TXT_ACTIVATE","Activation");
	    resources.put("TXT_GREETING_NAME_EMPTY", "Greeting name is empty!");
	    resources.put("TXT_SOUNDS_DEFAULT11","Orchestra");
	    resources.put("TXT_SOUNDS_DEFAULT112","Electric");
	    resources.put("TXT_SMS_SEND_INFO_BODY_FAILURE","Problem sending SMS. Please retry again.");
	    resources.put("TXT_AUDIO_INTERRUPTED","Audio device was interrupted!\nPlease try again.");

	    //============= Start of color definitions ===================
	    resources.put("COLOR_BG", ""); //$NON-NLS-1$
	    // Colour values are text of the form 0x followed by six hex digits. Integer.decode accepts
	    // that prefix, whereas Integer.parseInt(s, 16) would reject it unless the 0x is removed
	    // first.
	    resources.put("COLOR_TEXTVIEW_TEXTCOLOR", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_TEXTVIEW_LINKTEXT", "0x0000FF"); //$NON-NLS-1$
	    resources.put("COLOR_TEXTVIEW_LINKTEXT_FOCUSED", "0xFF0000"); //$NON-NLS-1$
	    resources.put("COLOR_TEXTVIEW_BUTTONTITLE", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_LISTITEM_TITLE", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_LISTITEM_DETAILS", "0xb3b3b3"); //$NON-NLS-1$
	    resources.put("COLOR_LISTITEM_SEPARATOR", ""); //$NON-NLS-1$
	    resources.put("COLOR_MSGSLIST_TITLE_UNREAD", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_MSGSLIST_DETAILS_UNREAD", "0xb3b3b3"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_TITLE", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_TIME", "0xb3b3b3"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_PROGRESS", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_PROGRESS_SHADOW", "0x111111"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_FAXPAGE", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_FAXPAGE_SHADOW", "0x111111"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_BUTTONS_TEXT", "0x000000"); //$NON-NLS-1$
	    resources.put("COLOR_MSG_TRANS", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_PREFITEM_TITLE", "0xffffff"); //$NON-NLS-1$
	    resources.put("COLOR_PREFITEM_VALUE", "0xb3b3b3"); //$NON-NLS-1$
	    resources.put("COLOR_PREFITEM_SEPARATOR", ""); //$NON-NLS-1$
	    resources.put("COLOR_MSGS_TITLE", "0xffffff"); //$NON-NLS-1$
	    // The ';' after the marker sits inside the line comment and has no effect on the code.
	    resources.put("COLOR_MSGS_TIME", "0x949da5"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_INFO", "0x949da5"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_TITLE_UNREAD", "0x86bc40"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_TIME_UNREAD", "0x86bc41"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_INFO_UNREAD", "0x86bc42"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_GROUP", "0xdbdbdb"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_GROUP_OPENED", ""); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_SEARCH", "0x111111"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_SEARCH_EMPTY", "0x888888"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_BUTTONS","0xffffff"); //$NON-NLS-1$;
	    resources.put("COLOR_APP_TITLE", "0xfafafa"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_TAB_SELECTED","0x9bd748"); //$NON-NLS-1$;
	    resources.put("COLOR_MSGS_TAB_NORMAL","0xffffff"); //$NON-NLS-1$;
	    resources.put("COLOR_GRT_NAME","0xffffff"); //$NON-NLS-1$;
	    resources.put("COLOR_GRT_FIELD_TITLE","0x949da5"); //$NON-NLS-1$;
	    resources.put("COLOR_SELECTED_BB","0x1a1a1a"); //$NON-NLS-1$;        
	    resources.put("COLOR_GRT_PROGRESS","0x949da6"); //$NON-NLS-1$;

	    // Nine indexed list text colours, TEXT0 to TEXT8, followed by the two colours for a
	    // selected row.
	    resources.put("COLOR_LIST_TEXT0","0xffffff"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT1","0xffffff"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT2","0xb3b3b3"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT3","0xb3b3b3"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT4","0xffffff"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT5","0xb3b3b3"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT6","0xb3b3b3"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT7","0xb3b3b3"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_TEXT8","0xb3b3b3"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_SEL_TITLE","0x1a1a1a"); //$NON-NLS-1$;
	    resources.put("COLOR_LIST_SEL_DETAILS","0x1a1a1a"); //$NON-NLS-1$;
	    resources.put("COLOR_MENU_TEXT", "");
	    //============= End of color definitions ===================
	    resources.put("TXT_TIMESTAMP_SHORT", "%F%*N %D");
	    resources.put("TXT_TIMESTAMP_TODAY_SHORT", "%F%I:%T %A");
	    resources.put("TXT_TIMESTAMP_YESTERDAY_SHORT", "Yesterday");
	    // Voice-to-text preference title, its setting names and their choice labels.
	    resources.put("TXT_VTT_PREFERENCES","Voice to Text");
	    resources.put("TXT_VTT_LANGUAGE","Language");
	    resources.put("TXT_VTT_CRUDE_LANGUAGE_REMOVE","Remove");
	    resources.put("TXT_VTT_CRUDE_LANGUAGE_INCLUDE","Include");
	    resources.put("TXT_VTT_GUESSING_WORD_DEFAULT","Use '?'");
	    resources.put("TXT_VTT_GUESSING_WORD_NONE","None");
	    resources.put("TXT_VTT_CRUDE_LANGUAGE","Crude Language");
	    resources.put("TXT_VTT_GUESSING_WORD","Guessing Word");
	    // Labels for numbered greeting slots 2 to 5.
	    resources.put("TXT_GREETING_NORMAL_2", "Meeting");
	    resources.put("TXT_GREETING_NORMAL_3", "Abroad");
	    resources.put("TXT_GREETING_NORMAL_4", "Vacation");
	    resources.put("TXT_GREETING_NORMAL_5", "Holiday");
	    resources.put("TXT_CONTACT_NO_FIT","Selected contact does not have phone numbers or email addresses.");
	    // {0} is the message count; for example, 4 gives "Delete 4 message(s)?". The "(s)" covers
	    // both singular and plural in one key, unlike the TXT_ONE_NEW_MSG and TXT_MANY_NEW_MSGS
	    // pair.
	    resources.put("TXT_TRASHMSGS", "Move {0} message(s) to Trash folder?");
	    resources.put("TXT_DELETEMSGS", "Delete {0} message(s)?");
	    resources.put("TXT_AUDIO_ERROR_DEVICE_IN_CALL", "There is an ongoing phone call. Audio is busy. Please try again later.");
	    resources.put("TXT_EMPTY_MSG_LIST_MESSAGES_SYNC", "Synchronizing messages\u2026");
	    resources.put("TXT_TAB_MSGS", "Messages");
	    resources.put("TXT_CALL_TUI_NOTIFICATION", "Call Visual Voicemail to listen new message(s)");
	    resources.put("TXT_SCHEDULEGREETING_QUERY", "");
	    resources.put("TXT_SCHEDULEGREETING_TITLE", "Scheduled greetings");
	    resources.put("TXT_CBASTOP_RECORDING", "Stop & Play");
	    resources.put("TXT_PERMANENT", "");
	    resources.put("TXT_SCHEDULED", "");
	    // Holds the same text as TXT_GREETING_SYNC_WAIT, so a wording change should touch both
	    // keys.
	    resources.put("TXT_GREETING_SYNC_ACTIVATE_WAIT", "Synchronizing greetings, please wait\u2026");
	    resources.put("TXT_EMAIL_EXAMPLE", "Place email here");
	    
	    /************************* PLACEHOLDERS *****************************/
	    resources.put("TXT_ERROR_IMSI_NOT_VALID", "");
	    resources.put("TXT_ERROR_ROAMING_DATA", "");
	    resources.put("TXT_CMDADD_TO_EXISTING_CONTACT", "");
	    resources.put("TXT_ACTIVATION_MSG_TITLE", "");
	    resources.put("TXT_FAQ_SHORT_CAPTION", "");
	    resources.put("TXT_E7_WIFI_ERROR", "");
	    // Each text splits its advice onto a second line with \n.
	    resources.put("TXT_ERROR_DEACTIVATE", "Service activation has failed!\nPlease contact your service provider for assistance.");
	    resources.put("TXT_ADAPTER_RESET_MSG", "Service has been successfully deactivated and the client will now exit.");
  }
}
