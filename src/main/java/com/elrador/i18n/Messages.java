/*
 * Maps English message texts to the texts shown for them, as a ResourceBundle whose whole content
 * is one fixed array filled once by the static initializer when the class loads. The array is an
 * open-addressed hash table of key/value pairs. lookup hashes a message id to an even slot and,
 * when that slot holds another key, steps by a second hash-derived stride until it finds the key
 * or an empty slot. handleGetObject wraps lookup for the standard bundle API and reduces plural
 * entries to their singular form, while getKeys walks the even slots in index order. pluralEval
 * and get_msgid_plural_table describe the two-form plural entries, which some odd slots hold as
 * String arrays.
 */
package com.elrador.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keeps no instance fields of its own. Every instance reads the same static table, and the only
 * per-instance state is what ResourceBundle itself keeps, such as the parent returned by
 * getParent.
 */
public class Messages extends ResourceBundle {
	/**
	 * Holds 2710 slots, which is 1355 key/value pairs, or buckets 0 to 1354. A null key slot marks
	 * an empty bucket, and that is what ends a failed search in lookup. A value is either a String
	 * or, for a plural message, a two-element String array with the singular first and the plural
	 * second. It is assigned once, at the end of the static initializer, and never written again
	 * in this class.
	 */
	private static final Object table[];

	static {
		// The table is built in a local array and stored in the final field only after every slot
		// is set, so the field never refers to a half-filled table. The length must equal the 2710
		// bound used in lookup and getKeys, and be twice the 1355 modulus. Changing one of these
		// without the others would send probes to the wrong buckets or past the end of the array.
		Object _table[] = new Object[2710];
		// Slots 0 and 1 form the first pair. getKeys starts its scan here, so this key is the
		// first one it reports.
		_table[0] =
"";
		// This value is a multi-line header block, not a text for display. Its Plural-Forms line
		// states the same rule that pluralEval computes: two forms, with the second used whenever
		// n is not 1.
		_table[1] =
"Project-Id-Version: PACKAGE VERSION\n" +
"Report-Msgid-Bugs-To: \n" +
"POT-Creation-Date: 2010-07-26 15:40-0700\n" +
"PO-Revision-Date: 2010-07-26 15:40-0700\n" +
"Last-Translator: Automatically generated\n" +
"Language-Team: none\n" +
"MIME-Version: 1.0\n" +
"Content-Type: text/plain; charset=UTF-8\n" +
"Content-Transfer-Encoding: 8bit\n" +
"Plural-Forms: nplurals=2; plural=(n != 1);\n";
		// For lookup to find an entry, its key must sit in the bucket its hash picks, or at a
		// later stop on that key's probe path with no empty key slot before it. Moving an entry to
		// another even slot can make lookup miss it. In most of this table the value equals its
		// key, so a hit returns the source text unchanged.
		_table[4] =
"Previous";
		_table[5] =
"Previous";
		// Keys that contain {0} and {1} are matched as literal text, braces included. The
		// placeholders stay in the returned value, so a caller can still substitute them.
		_table[16] =
"Are you sure you want to stop sharing {0} with {1}?";
		_table[17] =
"Are you sure you want to stop sharing {0} with {1}?";
		_table[18] =
"{0} is now available.";
		_table[19] =
"{0} is now available.";
		_table[20] =
"Complete the following quick steps carefully";
		_table[21] =
"Complete the following quick steps carefully";
		_table[24] =
"I am streaming a file";
		_table[25] =
"I am streaming a file";
		_table[42] =
"Importing music to iTunes...";
		_table[43] =
"Importing music to iTunes...";
		// equals is exact, so the trailing space is part of this key. A caller that passes the
		// text without the space misses this entry and gets null.
		_table[44] =
"{0} linked. ";
		// This is a plural entry: the key is the singular id, and its value slot holds an array
		// with the singular text at index 0 and the plural text at index 1. handleGetObject
		// returns only index 0, so the plural wording here can be reached only by reading the
		// array, for example through lookup.
		_table[45] =
new String[] {
"{0} linked. ", "{0} new folders linked. " };
		_table[50] =
"Loading...";
		_table[51] =
"Loading...";
		_table[52] =
"Status";
		_table[53] =
"Status";
		_table[54] =
"Privilege:";
		_table[55] =
"Privilege:";
		_table[58] =
"Unlink {0} folders";
		_table[59] =
"Unlink {0} folders";
		// The trailing space belongs to the key as well as the value. Both must match character
		// for character for lookup to succeed.
		_table[64] =
"Save your copy and replace the other file. ";
		_table[65] =
"Save your copy and replace the other file. ";
		_table[68] =
"{0} is a symlink and cannot be linked to {1}.";
		_table[69] =
"{0} is a symlink and cannot be linked to {1}.";
		// This slot is also the first bucket of "hour", whose hash reduces to bucket 36, slot 72.
		// Because this key differs from "hour", lookup leaves this slot and steps on to slot 1500.
		// Removing this entry would leave slot 72 empty, and lookup for "hour" would stop here
		// with null.
		_table[72] =
"In Advanced tab, uncheck copy files";
		_table[73] =
"In Advanced tab, uncheck copy files";
		_table[80] =
"Storage";
		_table[81] =
"Storage";
		_table[82] =
"Add music & photos to {0}";
		_table[83] =
"Add music & photos to {0}";
		_table[84] =
"Email: ";
		_table[85] =
"Email: ";
		_table[90] =
"Language";
		_table[91] =
"Language";
		_table[96] =
"Calculating...";
		_table[97] =
"Calculating...";
		_table[98] =
"Always cache my files";
		_table[99] =
"Always cache my files";
		_table[104] =
"Authentication failed, please check your network settings.  If this problem persists, please contact support@zumodrive.com ";
		_table[105] =
"Authentication failed, please check your network settings.  If this problem persists, please contact support@help.example ";
		_table[106] =
"Input name here";
		_table[107] =
"Input name here";
		// The escaped quotes are ordinary characters of the key. A caller must pass them exactly
		// for equals to match.
		_table[114] =
"\"Always Cache\" mode is on";
		_table[115] =
"\"Always Cache\" mode is on";
		_table[116] =
"Documents";
		_table[117] =
"Documents";
		_table[120] =
"Always keep local";
		_table[121] =
"Always keep local";
		_table[126] =
"We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!";
		_table[127] =
"We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!";
		_table[130] =
"Ok to disable the {0} to {1}?";
		_table[131] =
"Ok to disable the {0} to {1}?";
		// A worked hash for a one-letter key: "B".hashCode() is 66, 66 % 1355 is 66, and shifting
		// left by one doubles that to slot 132. lookup therefore finds this key on its first
		// probe.
		_table[132] =
"B";
		_table[133] =
"B";
		_table[136] =
"Click here to install the update";
		_table[137] =
"Click here to install the update";
		_table[144] =
"Cancel";
		_table[145] =
"Cancel";
		_table[146] =
"No Other folders found.";
		_table[147] =
"No Other folders found.";
		_table[154] =
"Message sent";
		_table[155] =
"Message sent";
		_table[162] =
"Proxy Host:";
		_table[163] =
"Proxy Host:";
		_table[166] =
"Slower";
		_table[167] =
"Slower";
		_table[168] =
"{0} - Share...";
		_table[169] =
"{0} - Share...";
		_table[170] =
"{0} ago";
		_table[171] =
"{0} ago";
		_table[172] =
"Opening {0}";
		_table[173] =
"Opening {0}";
		_table[178] =
"Welcome to {0}";
		_table[179] =
"Welcome to {0}";
		_table[188] =
"Uploading";
		_table[189] =
"Uploading";
		_table[198] =
"Other:";
		_table[199] =
"Other:";
		_table[202] =
"Automatic";
		_table[203] =
"Automatic";
		_table[210] =
"Advanced";
		_table[211] =
"Advanced";
		_table[214] =
"A new version of {0} is available";
		_table[215] =
"A new version of {0} is available";
		_table[230] =
"{0}/sec";
		_table[231] =
"{0}/sec";
		_table[236] =
"Change local storage drive permanently";
		_table[237] =
"Change local storage drive permanently";
		_table[238] =
"Name your computer.  You may not use any of the following characters: {0}";
		_table[239] =
"Name your computer.  You may not use any of the following characters: {0}";
		_table[240] =
"Version {0}";
		_table[241] =
"Version {0}";
		_table[248] =
"Upgrade";
		_table[249] =
"Upgrade";
		_table[252] =
"Loading folder structure";
		_table[253] =
"Loading folder structure";
		_table[260] =
"(After applying the settings you will need to restart {0} to change the drive letter.)";
		_table[261] =
"(After applying the settings you will need to restart {0} to change the drive letter.)";
		_table[268] =
"Cannot complete copy.  Cannot copy symlinks.";
		_table[269] =
"Cannot complete copy.  Cannot copy symlinks.";
		_table[286] =
"Streaming pop-ups";
		_table[287] =
"Streaming pop-ups";
		_table[288] =
"Error while getting {0} to the file. Please try again later.";
		_table[289] =
"Error while getting {0} to the file. Please try again later.";
		_table[296] =
"Storage updated on {0}";
		_table[297] =
"Storage updated on {0}";
		_table[300] =
"Please install the update manually";
		_table[301] =
"Please install the update manually";
		_table[302] =
"Ready";
		_table[303] =
"Ready";
		_table[310] =
"You need an internet connection to set up {0}.";
		_table[311] =
"You need an internet connection to set up {0}.";
		_table[318] =
"No Music folders found.";
		_table[319] =
"No Music folders found.";
		_table[334] =
"Get Link";
		_table[335] =
"Get Link";
		_table[336] =
"Computer deauthorized";
		_table[337] =
"Computer deauthorized";
		_table[338] =
"Downloading {0} file";
		_table[339] =
new String[] {
"Downloading {0} file", "Downloading {0} files" };
		_table[344] =
"Importing playlist changes to iTunes...";
		_table[345] =
"Importing playlist changes to iTunes...";
		_table[352] =
"Error saving your file metadata to {0}.";
		_table[353] =
"Error saving your file metadata to {0}.";
		_table[360] =
"{0} files have been updated in the last {1}";
		_table[361] =
"{0} files have been updated in the last {1}";
		_table[362] =
"Size";
		_table[363] =
"Size";
		_table[368] =
"Click Get Embed Code to enable embedding of this {0}";
		_table[369] =
"Click Get Embed Code to enable embedding of this {0}";
		_table[374] =
"{0} will be shared the next time you connect to the internet";
		_table[375] =
"{0} will be shared the next time you connect to the internet";
		_table[380] =
"Choose the amount of space on your hard drive that you will allow {0} to use for caching.  The more space you allow, the faster you will be able to access your commonly used files.";
		_table[381] =
"Choose the amount of space on your hard drive that you will allow {0} to use for caching.  The more space you allow, the faster you will be able to access your commonly used files.";
		_table[386] =
"Add my {0} library to {1}";
		_table[387] =
"Add my {0} library to {1}";
		_table[388] =
"Linked folder {0} does not exist. Please make sure it is accessible.";
		_table[389] =
"Linked folder {0} does not exist. Please make sure it is accessible.";
		_table[390] =
"Restart {0} to apply your new settings now?";
		_table[391] =
"Restart {0} to apply your new settings now?";
		_table[402] =
"Please make sure the copy-files option is unchecked in your iTunes advanced preferences, or the following process could take a very long time.  Continue import process?";
		_table[403] =
"Please make sure the copy-files option is unchecked in your iTunes advanced preferences, or the following process could take a very long time.  Continue import process?";
		_table[404] =
"Estimated Completion: ";
		_table[405] =
"Estimated Completion: ";
		_table[408] =
"Console page was opened to settings page.";
		_table[409] =
"Console page was opened to settings page.";
		_table[410] =
"Copy to clipboard";
		_table[411] =
"Copy to clipboard";
		_table[412] =
"Feedback";
		_table[413] =
"Feedback";
		_table[414] =
"Conflict with copy from your other computer";
		_table[415] =
"Conflict with copy from your other computer";
		_table[420] =
"Scanning for media folders...";
		_table[421] =
"Scanning for media folders...";
		_table[424] =
"Scan For Content";
		_table[425] =
"Scan For Content";
		_table[426] =
"To:";
		_table[427] =
"To:";
		_table[430] =
"{0} file left to download";
		_table[431] =
new String[] {
"{0} file left to download", "{0} files left to download" };
		_table[444] =
"Rename";
		_table[445] =
"Rename";
		_table[448] =
"Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@zumodrive.com to retrieve your file.";
		_table[449] =
"Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@help.example to retrieve your file.";
		_table[450] =
"Starting import...";
		_table[451] =
"Starting import...";
		_table[454] =
"Save your copy and replace {0}'s file. ";
		_table[455] =
"Save your copy and replace {0}'s file. ";
		// "Apply" hashes to 63476558, which reduces to bucket 228 and slot 456. Its key matches on
		// the first comparison, so the probe loop never runs.
		_table[456] =
"Apply";
		_table[457] =
"Apply";
		_table[458] =
"Successfully sent your message for {0}";
		_table[459] =
"Successfully sent your message for {0}";
		_table[462] =
"Unlink this folder";
		_table[463] =
"Unlink this folder";
		_table[474] =
"Preparing the iTunes Import Wizard";
		_table[475] =
"Preparing the iTunes Import Wizard";
		// "Help" hashes to 2245473. That leaves remainder 238 modulo 1355 and doubles to slot
		// 456's neighbour 476, reached directly.
		_table[476] =
"Help";
		_table[477] =
"Help";
		_table[480] =
"Are you sure you want to stop sharing {0} with these users?";
		_table[481] =
"Are you sure you want to stop sharing {0} with these users?";
		_table[492] =
"You do not have permission to save {0} in {1}";
		_table[493] =
"You do not have permission to save {0} in {1}";
		_table[494] =
"Only files that are smaller than {0} can be preserved on {1}.";
		_table[495] =
"Only files that are smaller than {0} can be preserved on {1}.";
		_table[502] =
"Calculating folder sizes...";
		_table[503] =
"Calculating folder sizes...";
		_table[508] =
"Other";
		_table[509] =
"Other";
		_table[510] =
"Upload: ";
		_table[511] =
"Upload: ";
		_table[512] =
"Adding a user to the shared {0}";
		_table[513] =
"Adding a user to the shared {0}";
		_table[518] =
"Download: ";
		_table[519] =
"Download: ";
		_table[520] =
"Error accessing local storage drive";
		_table[521] =
"Error accessing local storage drive";
		_table[522] =
"Save the copy from this computer and replace the copy from {0}. ";
		_table[523] =
"Save the copy from this computer and replace the copy from {0}. ";
		_table[526] =
"Successfully added music into iTunes!";
		_table[527] =
"Successfully added music into iTunes!";
		_table[530] =
"{0} folders have been unlinked from {1}";
		_table[531] =
"{0} folders have been unlinked from {1}";
		_table[532] =
"{0} millisecond";
		_table[533] =
new String[] {
"{0} millisecond", "{0} milliseconds" };
		_table[540] =
"Could not aggregate {0} library.";
		_table[541] =
"Could not aggregate {0} library.";
		_table[558] =
"Bring your files everywhere";
		_table[559] =
"Bring your files everywhere";
		_table[560] =
"Status page was opened.";
		_table[561] =
"Status page was opened.";
		_table[570] =
"Linked Folders";
		_table[571] =
"Linked Folders";
		_table[574] =
"{0} - More";
		_table[575] =
"{0} - More";
		_table[586] =
"{0} has been updated.";
		_table[587] =
"{0} has been updated.";
		_table[588] =
"Port:";
		_table[589] =
"Port:";
		_table[590] =
"Setup finished";
		_table[591] =
"Setup finished";
		_table[598] =
"We can automatically add all of your music from {0} into iTunes.  All of your music will then be streamed as you play it from iTunes.";
		_table[599] =
"We can automatically add all of your music from {0} into iTunes.  All of your music will then be streamed as you play it from iTunes.";
		_table[600] =
"Cannot connect to server.";
		_table[601] =
"Cannot connect to server.";
		_table[610] =
"This item is not on the server, cannot get link";
		_table[611] =
"This item is not on the server, cannot get link";
		_table[618] =
"Certain settings you changed require a restart of {0} to take effect.";
		_table[619] =
"Certain settings you changed require a restart of {0} to take effect.";
		_table[622] =
"View and edit";
		_table[623] =
"View and edit";
		_table[624] =
"Not enough space";
		_table[625] =
"Not enough space";
		_table[626] =
"Files will be shared";
		_table[627] =
"Files will be shared";
		_table[628] =
"No proxy server";
		_table[629] =
"No proxy server";
		_table[634] =
"You are almost out of space on {0} ({1} left). Click here to upgrade your storage.";
		_table[635] =
"You are almost out of space on {0} ({1} left). Click here to upgrade your storage.";
		_table[638] =
"Please authorize the update when asked.";
		_table[639] =
"Please authorize the update when asked.";
		_table[652] =
"Notifications";
		_table[653] =
"Notifications";
		_table[656] =
"You have new songs and playlists ready to be imported into iTunes.";
		_table[657] =
"You have new songs and playlists ready to be imported into iTunes.";
		_table[660] =
"Remove selected user from the shared {0}";
		_table[661] =
"Remove selected user from the shared {0}";
		_table[664] =
"Downloading music metadata...";
		_table[665] =
"Downloading music metadata...";
		_table[668] =
"Storage Usage";
		_table[669] =
"Storage Usage";
		_table[674] =
"Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.";
		_table[675] =
"Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.";
		_table[678] =
"{0} - Authentication failed";
		_table[679] =
"{0} - Authentication failed";
		_table[680] =
"({0} local changes)";
		_table[681] =
"({0} local changes)";
		// Case matters here. "Free" hashes to 2198156 and lands at slot 692, while "free" hashes
		// to 3151468 and lands at slot 2186. Both String.hashCode and equals are case-sensitive,
		// so the two keys are separate entries.
		_table[692] =
"Free";
		_table[693] =
"Free";
		_table[694] =
"Transfer Status";
		_table[695] =
"Transfer Status";
		_table[702] =
"Settings";
		_table[703] =
"Settings";
		_table[706] =
"If you have disconnected this drive, please reconnect it and try again. ";
		_table[707] =
"If you have disconnected this drive, please reconnect it and try again. ";
		_table[720] =
"Another operation requested for this to stop";
		_table[721] =
"Another operation requested for this to stop";
		// Only the braced numbers are placeholders. The percent sign and the parentheses are
		// literal characters in both the key and the value.
		_table[724] =
"Use {0}({1}%)";
		_table[725] =
"Use {0}({1}%)";
		_table[726] =
"Hybrid Cloud Storage";
		_table[727] =
"Hybrid Cloud Storage";
		_table[730] =
"Others:";
		_table[731] =
"Others:";
		_table[740] =
"example: David Work Laptop.";
		_table[741] =
"example: David Work Laptop.";
		_table[744] =
"Choose the policy you would like for caching different file types.";
		_table[745] =
"Choose the policy you would like for caching different file types.";
		_table[746] =
"Upload my iTunes playlists (refreshed hourly)";
		_table[747] =
"Upload my iTunes playlists (refreshed hourly)";
		_table[750] =
"Moving Cache Directory...";
		_table[751] =
"Moving Cache Directory...";
		_table[754] =
"Resume";
		_table[755] =
"Resume";
		_table[758] =
"Don't worry, you can upgrade your account";
		_table[759] =
"Don't worry, you can upgrade your account";
		_table[766] =
"Moving Cache Directory";
		_table[767] =
"Moving Cache Directory";
		_table[768] =
"You can right click this icon to start {0}, change settings, or check the transfer status of your files.";
		_table[769] =
"You can right click this icon to start {0}, change settings, or check the transfer status of your files.";
		_table[772] =
"Permissions updated";
		_table[773] =
"Permissions updated";
		_table[774] =
"Uploading files";
		_table[775] =
"Uploading files";
		_table[776] =
"Install Software Update";
		_table[777] =
"Install Software Update";
		_table[796] =
"folder";
		_table[797] =
"folder";
		_table[800] =
"{0} selected";
		_table[801] =
"{0} selected";
		_table[810] =
"{0} Console";
		_table[811] =
"{0} Console";
		_table[822] =
"Please specify proxy settings";
		_table[823] =
"Please specify proxy settings";
		// "used" hashes to 3599293. 3599293 % 1355 is 413, so the key sits at slot 826 and lookup
		// finds it on the first probe.
		_table[826] =
"used";
		_table[827] =
"used";
		_table[828] =
"Import complete!";
		_table[829] =
"Import complete!";
		_table[832] =
"Tour";
		_table[833] =
"Tour";
		_table[838] =
"Thank you!";
		_table[839] =
"Thank you!";
		_table[840] =
"less than 1 minute";
		_table[841] =
"less than 1 minute";
		_table[846] =
"Your playlists have been refreshed and uploaded.";
		_table[847] =
"Your playlists have been refreshed and uploaded.";
		_table[852] =
"Start up";
		_table[853] =
"Start up";
		_table[856] =
"{0} files have been updated";
		_table[857] =
"{0} files have been updated";
		// "photo" hashes to 106642994, which reduces to bucket 429 and slot 858. Its value at slot
		// 859 is a bare singular and plural pair with no placeholder. handleGetObject returns
		// "photo", and "photos" exists only at index 1 of the array.
		_table[858] =
"photo";
		_table[859] =
new String[] {"photo" , "photos" };
		_table[860] =
"{0} is a system directory and cannot be linked to {1}.";
		_table[861] =
"{0} is a system directory and cannot be linked to {1}.";
		_table[866] =
"Updating ZumoDrive to {0}";
		_table[867] =
"Updating ZumoDrive to {0}";
		_table[880] =
"Change storage drive";
		_table[881] =
"Change storage drive";
		_table[884] =
"{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.";
		_table[885] =
"{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.";
		_table[890] =
"Shared {0}";
		_table[891] =
"Shared {0}";
		_table[894] =
"Network";
		_table[895] =
"Network";
		// "Quit" hashes to 2528879, which reduces to bucket 449 and slot 898. "Exit" lands far
		// away at slot 1700, because placement follows the hash, not the meaning or order of the
		// texts.
		_table[898] =
"Quit";
		_table[899] =
"Quit";
		_table[910] =
"Large files cannot be read from the server";
		_table[911] =
"Large files cannot be read from the server";
		_table[912] =
"Streaming {0} file...";
		_table[913] =
new String[] {
"Streaming {0} file...", "Streaming {0} files..." };
		_table[914] =
"Paused";
		_table[915] =
"Paused";
		_table[918] =
"Photo Gallery";
		_table[919] =
"Photo Gallery";
		_table[920] =
"Support";
		_table[921] =
"Support";
		_table[926] =
"{0} is already linked to {1}.";
		_table[927] =
"{0} is already linked to {1}.";
		_table[946] =
"Total Selected:";
		_table[947] =
"Total Selected:";
		_table[962] =
"Import new songs";
		_table[963] =
"Import new songs";
		// Adjacent string literals with + are joined into one constant, so the key is a single
		// string that contains two line breaks. A caller must pass the same \n characters to match
		// it.
		_table[968] =
"Would you like to continue showing these pop-ups when you stream files in the future?\n\n" +
"To change your preference in the future, please right click the {0} tray icon and go to Settings...";
		_table[969] =
"Would you like to continue showing these pop-ups when you stream files in the future?\n\n" +
"To change your preference in the future, please right click the {0} tray icon and go to Settings...";
		_table[980] =
"Done";
		_table[981] =
"Done";
		_table[984] =
"A new update is available";
		_table[985] =
"A new update is available";
		_table[994] =
"Embed";
		_table[995] =
"Embed";
		// The count form "{0} month" is a plural entry with an array value. The bare word "month"
		// further on is a separate plain String entry with no plural array.
		_table[998] =
"{0} month";
		_table[999] =
new String[] {
"{0} month", "{0} months" };
		_table[1000] =
"Idle";
		_table[1001] =
"Idle";
		_table[1012] =
"ZumoDrive is mounted at {0}. This may be different from the standard location";
		_table[1013] =
"ZumoDrive is mounted at {0}. This may be different from the standard location";
		_table[1026] =
"Link {0} folders to {1}";
		_table[1027] =
"Link {0} folders to {1}";
		_table[1032] =
"Link folder to {0}";
		_table[1033] =
"Link folder to {0}";
		_table[1040] =
"A new {0} will be generated if this is enabled again.\n\n";
		_table[1041] =
"A new {0} will be generated if this is enabled again.\n\n";
		_table[1052] =
"Modified: {0}";
		_table[1053] =
"Modified: {0}";
		_table[1054] =
"Opening iTunes...";
		_table[1055] =
"Opening iTunes...";
		_table[1060] =
"Discard any changes you have made.";
		_table[1061] =
"Discard any changes you have made.";
		_table[1068] =
"Upgrade Account";
		_table[1069] =
"Upgrade Account";
		_table[1076] =
"Music and Photo Integration";
		_table[1077] =
"Music and Photo Integration";
		_table[1080] =
"Next";
		_table[1081] =
"Next";
		_table[1084] =
"Detecting iTunes Settings";
		_table[1085] =
"Detecting iTunes Settings";
		_table[1086] =
"Owner";
		_table[1087] =
"Owner";
		_table[1094] =
"{0} of {1} songs imported...";
		_table[1095] =
"{0} of {1} songs imported...";
		_table[1096] =
"You have new songs ready to be imported into iTunes.";
		_table[1097] =
"You have new songs ready to be imported into iTunes.";
		_table[1104] =
"General";
		_table[1105] =
"General";
		_table[1106] =
"A new version of {0} ({1}) is available.";
		_table[1107] =
"A new version of {0} ({1}) is available.";
		_table[1108] =
"Cannot move {0} to {1}.";
		_table[1109] =
"Cannot move {0} to {1}.";
		_table[1112] =
"Please wait while we retrieve your file structure, this may take a few minutes.";
		_table[1113] =
"Please wait while we retrieve your file structure, this may take a few minutes.";
		_table[1118] =
"{0} cannot be linked to {1}.  It may exist on a network drive.";
		_table[1119] =
"{0} cannot be linked to {1}.  It may exist on a network drive.";
		_table[1126] =
"{0} file left to upload";
		_table[1127] =
new String[] {
"{0} file left to upload", "{0} files left to upload" };
		_table[1130] =
"Tutorial";
		_table[1131] =
"Tutorial";
		_table[1132] =
"Please check your connection and try again.";
		_table[1133] =
"Please check your connection and try again.";
		_table[1138] =
"Error getting chunk";
		_table[1139] =
"Error getting chunk";
		_table[1144] =
"Overwrite";
		_table[1145] =
"Overwrite";
		_table[1148] =
"Add other folder";
		_table[1149] =
"Add other folder";
		_table[1150] =
"Link a folder";
		_table[1151] =
"Link a folder";
		_table[1154] =
"File saving conflict";
		_table[1155] =
"File saving conflict";
		_table[1160] =
"Automatically locate your music and photos and link them to {0}.";
		_table[1161] =
"Automatically locate your music and photos and link them to {0}.";
		_table[1166] =
"Password: ";
		_table[1167] =
"Password: ";
		_table[1170] =
"Share files easily";
		_table[1171] =
"Share files easily";
		_table[1172] =
"Enjoy streaming your music from {0}.";
		_table[1173] =
"Enjoy streaming your music from {0}.";
		_table[1180] =
"Username:";
		_table[1181] =
"Username:";
		_table[1198] =
"{0} is a subfolder of {1}, which is already linked to {2}.";
		_table[1199] =
"{0} is a subfolder of {1}, which is already linked to {2}.";
		// "Edit" hashes to 2155050. The remainder 600 doubles to slot 1200, a direct hit.
		_table[1200] =
"Edit";
		_table[1201] =
"Edit";
		_table[1204] =
"This may take up to a minute.";
		_table[1205] =
"This may take up to a minute.";
		_table[1212] =
"Add Folder";
		_table[1213] =
"Add Folder";
		_table[1216] =
"You can now start using {0}, here are some things you may want to explore.";
		_table[1217] =
"You can now start using {0}, here are some things you may want to explore.";
		// The leading space is part of the key. Text without it hashes differently and will not
		// find this entry.
		_table[1224] =
" and {0} more.";
		_table[1225] =
" and {0} more.";
		// The <A> and </A> tags are plain characters to lookup. They form part of the key that
		// must be matched, and they are returned unchanged in the value.
		_table[1236] =
"<A>Refresh</A> my playlists now";
		_table[1237] =
"<A>Refresh</A> my playlists now";
		_table[1242] =
"Current:";
		_table[1243] =
"Current:";
		_table[1246] =
"{0} was revealed.";
		_table[1247] =
"{0} was revealed.";
		_table[1248] =
"Please sign in to your {0} account";
		_table[1249] =
"Please sign in to your {0} account";
		_table[1250] =
"{0} folders are now linked to {1}";
		_table[1251] =
"{0} folders are now linked to {1}";
		_table[1254] =
"An error occurred refreshing your playlists.  Please try again later.";
		_table[1255] =
"An error occurred refreshing your playlists.  Please try again later.";
		_table[1256] =
"Disable Link";
		_table[1257] =
"Disable Link";
		_table[1268] =
"Subject:";
		_table[1269] =
"Subject:";
		_table[1276] =
"Loading file...";
		_table[1277] =
"Loading file...";
		_table[1278] =
"Conflict with {0}'s copy";
		_table[1279] =
"Conflict with {0}'s copy";
		_table[1290] =
"Select your iTunes Preferences";
		_table[1291] =
"Select your iTunes Preferences";
		_table[1306] =
"Shares removed";
		_table[1307] =
"Shares removed";
		_table[1316] =
"AutoUpdate failed";
		_table[1317] =
"AutoUpdate failed";
		_table[1318] =
"Sharing is just a right click away";
		_table[1319] =
"Sharing is just a right click away";
		_table[1330] =
"{0}'s";
		_table[1331] =
"{0}'s";
		_table[1334] =
"Use grayscale menu bar icon";
		_table[1335] =
"Use grayscale menu bar icon";
		_table[1346] =
"View and download";
		_table[1347] =
"View and download";
		_table[1348] =
"{0} - Share - {1}";
		_table[1349] =
"{0} - Share - {1}";
		_table[1352] =
"{0} Tray Icon";
		_table[1353] =
"{0} Tray Icon";
		_table[1360] =
"To change transfer speed, please go to settings.";
		_table[1361] =
"To change transfer speed, please go to settings.";
		_table[1364] =
"You currently will need {0} (you have {1} available).";
		_table[1365] =
"You currently will need {0} (you have {1} available).";
		_table[1368] =
"Progress";
		_table[1369] =
"Progress";
		_table[1372] =
"We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.";
		_table[1373] =
"We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.";
		_table[1378] =
"Local Storage Size";
		_table[1379] =
"Local Storage Size";
		_table[1386] =
"{0} free of {1}";
		_table[1387] =
"{0} free of {1}";
		_table[1388] =
"{0} now has {1} privileges on {2}";
		_table[1389] =
"{0} now has {1} privileges on {2}";
		_table[1390] =
"Cannot create file";
		_table[1391] =
"Cannot create file";
		// "Yes" hashes to 88775. 88775 % 1355 is 700, which doubles to slot 1400.
		_table[1400] =
"Yes";
		_table[1401] =
"Yes";
		// This key differs from "Previous" at slot 4 only by its prefix. Each is found separately
		// because equals compares whole strings.
		_table[1404] =
"< Previous";
		_table[1405] =
"< Previous";
		_table[1406] =
"Privilege of the share";
		_table[1407] =
"Privilege of the share";
		_table[1416] =
"Try Again";
		_table[1417] =
"Try Again";
		_table[1418] =
"Save the copy from this computer and replace the copy from the other computer. ";
		_table[1419] =
"Save the copy from this computer and replace the copy from the other computer. ";
		_table[1420] =
"Server does not have versions for this file";
		_table[1421] =
"Server does not have versions for this file";
		// "over" hashes to 3423444, which reduces to bucket 714 and slot 1428.
		_table[1428] =
"over";
		_table[1429] =
"over";
		_table[1430] =
"My files have changed";
		_table[1431] =
"My files have changed";
		_table[1432] =
"Select a folder to be linked to {0}.";
		_table[1433] =
"Select a folder to be linked to {0}.";
		_table[1434] =
"Please enter your password to authorize the update.";
		_table[1435] =
"Please enter your password to authorize the update.";
		_table[1440] =
"Download";
		_table[1441] =
"Download";
		_table[1442] =
"Cannot move file";
		_table[1443] =
"Cannot move file";
		_table[1448] =
"View Only";
		_table[1449] =
"View Only";
		_table[1452] =
"Remove User";
		_table[1453] =
"Remove User";
		_table[1456] =
"Prepare iTunes to add your music";
		_table[1457] =
"Prepare iTunes to add your music";
		_table[1458] =
"Applying configuration changes...";
		_table[1459] =
"Applying configuration changes...";
		_table[1466] =
"{0} day";
		_table[1467] =
new String[] {
"{0} day", "{0} days" };
		_table[1468] =
"iPhoto";
		_table[1469] =
"iPhoto";
		_table[1472] =
"You do not have permission to share {0}";
		_table[1473] =
"You do not have permission to share {0}";
		_table[1474] =
"{0} is too large";
		_table[1475] =
"{0} is too large";
		_table[1480] =
"{0} has been renamed to {1}";
		_table[1481] =
"{0} has been renamed to {1}";
		_table[1482] =
"Someone";
		_table[1483] =
"Someone";
		// This slot is the first bucket on the probe path of "link": that key's hash reduces to
		// 745, which doubles to 1490. Because this key differs, lookup for "link" continues.
		// Clearing this entry would end that search here with null.
		_table[1490] =
"Successfully shared {0} with {1}";
		_table[1491] =
"Successfully shared {0} with {1}";
		// Reached after one clash. "hour" hashes to 3208676, and its first bucket, 36, gives slot
		// 72, which holds a different key. The stride is (3208676 % 1353 + 1) << 1, which is (713
		// + 1) << 1 = 1428, and 72 + 1428 = 1500. The count form "{0} hour" is a separate entry.
		_table[1500] =
"hour";
		_table[1501] =
new String[] {
"hour", "hours" };
		_table[1516] =
"{0} has been unlinked from {1}";
		_table[1517] =
"{0} has been unlinked from {1}";
		_table[1524] =
"Nothing changed recently";
		_table[1525] =
"Nothing changed recently";
		_table[1540] =
"We are now detecting your iTunes settings";
		_table[1541] =
"We are now detecting your iTunes settings";
		_table[1548] =
"iTunes";
		_table[1549] =
"iTunes";
		_table[1550] =
"Computer Name";
		_table[1551] =
"Computer Name";
		_table[1562] =
"Please click here to install the update.";
		_table[1563] =
"Please click here to install the update.";
		_table[1566] =
"Failing to do so could cause iTunes to import your music incorrectly, causing playback issues.";
		_table[1567] =
"Failing to do so could cause iTunes to import your music incorrectly, causing playback issues.";
		_table[1572] =
"{0} contains characters that are not supported in {1}: {2}";
		_table[1573] =
"{0} contains characters that are not supported in {1}: {2}";
		_table[1576] =
"Open {0}";
		_table[1577] =
"Open {0}";
		// "album" hashes to 92896879, which reduces to bucket 789 and slot 1578. Its value is a
		// singular and plural array like "photo".
		_table[1578] =
"album";
		_table[1579] =
new String[] {
"album", "albums" };
		// "file" hashes to 3143036, which reduces to bucket 791 and slot 1582. Unlike "photo", its
		// value is a plain String, so there is no plural form for it in this table.
		_table[1582] =
"file";
		_table[1583] =
"file";
		_table[1586] =
"We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.";
		_table[1587] =
"We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.";
		_table[1600] =
"However, we were unable to update storage information for this computer.  We will try again in a few minutes.";
		_table[1601] =
"However, we were unable to update storage information for this computer.  We will try again in a few minutes.";
		_table[1612] =
"Successfully removed shares for {0}";
		_table[1613] =
"Successfully removed shares for {0}";
		_table[1614] =
"Add User";
		_table[1615] =
"Add User";
		_table[1616] =
"Setup error";
		_table[1617] =
"Setup error";
		// This value is a plain String with no plural array. handleGetObject therefore returns the
		// same text for every count.
		_table[1618] =
"{0} have been updated in the last {1}";
		_table[1619] =
"{0} have been updated in the last {1}";
		_table[1624] =
"Access your music and photos anywhere";
		_table[1625] =
"Access your music and photos anywhere";
		_table[1626] =
"New files available on {0}";
		_table[1627] =
"New files available on {0}";
		_table[1628] =
"* Note: only mp3 and aac(m4a,m4p) files will be added";
		_table[1629] =
"* Note: only mp3 and aac(m4a,m4p) files will be added";
		_table[1630] =
"Stop sharing file";
		_table[1631] =
"Stop sharing file";
		_table[1642] =
"Automatically link your music and photos with {0}. Your content will be accessible from all your devices.";
		_table[1643] =
"Automatically link your music and photos with {0}. Your content will be accessible from all your devices.";
		_table[1644] =
"Local Storage Drive";
		_table[1645] =
"Local Storage Drive";
		_table[1646] =
"{0} is now linked to {1}";
		_table[1647] =
"{0} is now linked to {1}";
		_table[1648] =
"You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?";
		_table[1649] =
"You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?";
		_table[1652] =
"Next >";
		_table[1653] =
"Next >";
		_table[1656] =
"Experience";
		_table[1657] =
"Experience";
		_table[1660] =
"{0} year";
		_table[1661] =
new String[] {
"{0} year", "{0} years" };
		_table[1668] =
"Ignore";
		_table[1669] =
"Ignore";
		_table[1674] =
"{0} second";
		_table[1675] =
new String[] {
"{0} second", "{0} seconds" };
		_table[1676] =
"Faster";
		_table[1677] =
"Faster";
		_table[1678] =
"You have changed this file on another computer before we could save it back.";
		_table[1679] =
"You have changed this file on another computer before we could save it back.";
		_table[1686] =
"Run on start up";
		_table[1687] =
"Run on start up";
		_table[1688] =
"Could not connect to {0} server, please make sure you are connected to the internet";
		_table[1689] =
"Could not connect to {0} server, please make sure you are connected to the internet";
		_table[1692] =
"What would you like to do?";
		_table[1693] =
"What would you like to do?";
		// "Exit" hashes to 2174270. The remainder 850 modulo 1355 gives slot 1700, a direct hit.
		_table[1700] =
"Exit";
		_table[1701] =
"Exit";
		_table[1710] =
"Click here if you are behind a corporate firewall";
		_table[1711] =
"Click here if you are behind a corporate firewall";
		_table[1718] =
"Shares will be removed";
		_table[1719] =
"Shares will be removed";
		_table[1730] =
"Upload";
		_table[1731] =
"Upload";
		_table[1732] =
"Folders linked with {0} are accessible from all your other devices.";
		_table[1733] =
"Folders linked with {0} are accessible from all your other devices.";
		_table[1736] =
"Please wait..";
		_table[1737] =
"Please wait..";
		_table[1738] =
"Transfer Speed";
		_table[1739] =
"Transfer Speed";
		_table[1742] =
"Please wait until {0} has finished calculating folder sizes to continue.";
		_table[1743] =
"Please wait until {0} has finished calculating folder sizes to continue.";
		_table[1744] =
"Less hard drive space";
		_table[1745] =
"Less hard drive space";
		// The 0 in this key is literal text, not a placeholder, because it has no braces around
		// it.
		_table[1768] =
"Manual (0 is unthrottled)";
		_table[1769] =
"Manual (0 is unthrottled)";
		_table[1770] =
"Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.";
		_table[1771] =
"Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.";
		_table[1772] =
"{0} has been moved to {1}";
		_table[1773] =
"{0} has been moved to {1}";
		_table[1774] =
"Write failed";
		_table[1775] =
"Write failed";
		_table[1790] =
"Don't show this again";
		_table[1791] =
"Don't show this again";
		_table[1800] =
"Picasa";
		_table[1801] =
"Picasa";
		_table[1804] =
"Password:";
		_table[1805] =
"Password:";
		_table[1810] =
"Drag files here";
		_table[1811] =
"Drag files here";
		_table[1812] =
"Discard";
		_table[1813] =
"Discard";
		_table[1814] =
"playlist";
		_table[1815] =
new String[] {
"playlist", "playlists" };
		_table[1816] =
"Share {0}";
		_table[1817] =
"Share {0}";
		_table[1822] =
"Manual proxy setup";
		_table[1823] =
"Manual proxy setup";
		// The unit keys are short enough to check by hand. "GB" hashes to 71 * 31 + 66 = 2267,
		// 2267 % 1355 is 912, and 912 << 1 is 1824. "KB", "MB", "TB" and "PB" land the same way,
		// directly on slots 2072, 2196, 2630 and 2382.
		_table[1824] =
"GB";
		_table[1825] =
"GB";
		_table[1830] =
"{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\n" +
"Click OK to install the update now.";
		_table[1831] =
"{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\n" +
"Click OK to install the update now.";
		_table[1838] =
"Settings error";
		_table[1839] =
"Settings error";
		_table[1846] =
"{0} has been deleted.";
		_table[1847] =
"{0} has been deleted.";
		_table[1848] =
"The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.";
		_table[1849] =
"The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.";
		_table[1854] =
"iTunes Import Wizard";
		_table[1855] =
"iTunes Import Wizard";
		_table[1856] =
"No Document folders found.";
		_table[1857] =
"No Document folders found.";
		_table[1858] =
"Uploading {0} file";
		_table[1859] =
new String[] {
"Uploading {0} file", "Uploading {0} files" };
		_table[1868] =
"We could not connect to our server. If you are connecting through a proxy server please specify the settings";
		_table[1869] =
"We could not connect to our server. If you are connecting through a proxy server please specify the settings";
		_table[1874] =
"No Photo folders found.";
		_table[1875] =
"No Photo folders found.";
		_table[1880] =
"Drive Letter";
		_table[1881] =
"Drive Letter";
		_table[1882] =
"Linking folder {0} unsuccessful ";
		_table[1883] =
"Linking folder {0} unsuccessful ";
		_table[1884] =
"Desktop";
		_table[1885] =
"Desktop";
		_table[1886] =
"Preparing your files";
		_table[1887] =
"Preparing your files";
		_table[1890] =
"By choosing to download a local copy, you are telling {0} to temporarily download the file for offline use.  Would you like to continue?";
		_table[1891] =
"By choosing to download a local copy, you are telling {0} to temporarily download the file for offline use.  Would you like to continue?";
		_table[1892] =
"Error selecting folder";
		_table[1893] =
"Error selecting folder";
		_table[1896] =
"Add music from your {0} to iTunes";
		_table[1897] =
"Add music from your {0} to iTunes";
		_table[1904] =
"Would you like to automatically add your music now?";
		_table[1905] =
"Would you like to automatically add your music now?";
		_table[1908] =
"song";
		_table[1909] =
new String[] {
"song", "songs" };
		_table[1916] =
"Transfer Summary";
		_table[1917] =
"Transfer Summary";
		_table[1918] =
"Import Into iTunes";
		_table[1919] =
"Import Into iTunes";
		_table[1932] =
"Get links to your files and online photo albums, collaborate on documents with groups of people, or embed files in your blog.";
		_table[1933] =
"Get links to your files and online photo albums, collaborate on documents with groups of people, or embed files in your blog.";
		_table[1934] =
"Close";
		_table[1935] =
"Close";
		_table[1936] =
"Access from browser";
		_table[1937] =
"Access from browser";
		_table[1948] =
"You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.";
		_table[1949] =
"You are running out of space on your computer. You can free up some space by turning off \"Always Cache\" mode on {0}.";
		_table[1952] =
"{0} Excluded Folders";
		_table[1953] =
"{0} Excluded Folders";
		_table[1958] =
"Finish";
		_table[1959] =
"Finish";
		// This is the count form with a plural array, separate from the bare "hour" entry at slot
		// 1500. A caller picks one by the exact key text it passes.
		_table[1960] =
"{0} hour";
		_table[1961] =
new String[] {
"{0} hour", "{0} hours" };
		// This slot is the second stop on the probe path of "link", at 1490 + 472 = 1962. It is
		// occupied by a different key, so lookup moves on once more to 2434.
		_table[1962] =
"Disabling this {0} will permanently prevent access to the {1}. ";
		_table[1963] =
"Disabling this {0} will permanently prevent access to the {1}. ";
		_table[1964] =
"Error accessing your local storage drive: {0} is no longer available.\n\n";
		_table[1965] =
"Error accessing your local storage drive: {0} is no longer available.\n\n";
		_table[1972] =
"Authentication (if required)";
		_table[1973] =
"Authentication (if required)";
		_table[1976] =
"Sign Up Free";
		_table[1977] =
"Sign Up Free";
		_table[1986] =
"You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.";
		_table[1987] =
"You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.";
		_table[1988] =
"Currently Linked:";
		_table[1989] =
"Currently Linked:";
		_table[1996] =
"Cannot Connect to {0}";
		_table[1997] =
"Cannot Connect to {0}";
		_table[2000] =
"You do not have enough space in your {0} to link the folders you have selected.";
		_table[2001] =
"You do not have enough space in your {0} to link the folders you have selected.";
		_table[2016] =
"Sign in";
		_table[2017] =
"Sign in";
		_table[2022] =
"{0} - Offline for ";
		_table[2023] =
"{0} - Offline for ";
		_table[2026] =
"Are you behind a proxy?";
		_table[2027] =
"Are you behind a proxy?";
		_table[2030] =
"An error occurred while moving your cache directory.  Please free up some more space on {0} and run {1} again to complete the move.";
		_table[2031] =
"An error occurred while moving your cache directory.  Please free up some more space on {0} and run {1} again to complete the move.";
		_table[2034] =
"Cannot complete move.  Symlinks cannot be moved.";
		_table[2035] =
"Cannot complete move.  Symlinks cannot be moved.";
		_table[2036] =
"Plan Recommended:";
		_table[2037] =
"Plan Recommended:";
		_table[2040] =
"To add music properly:";
		_table[2041] =
"To add music properly:";
		_table[2052] =
"Streaming {0}";
		_table[2053] =
"Streaming {0}";
		_table[2056] =
"Notify me when:";
		_table[2057] =
"Notify me when:";
		_table[2060] =
"Could not finish wizard";
		_table[2061] =
"Could not finish wizard";
		_table[2062] =
"Install {0} update now?";
		_table[2063] =
"Install {0} update now?";
		_table[2064] =
"{0} have been updated";
		_table[2065] =
"{0} have been updated";
		_table[2068] =
"Choose which language you would like {0} to display in (requires restart).";
		_table[2069] =
"Choose which language you would like {0} to display in (requires restart).";
		_table[2070] =
"User";
		_table[2071] =
"User";
		_table[2072] =
"KB";
		_table[2073] =
"KB";
		_table[2076] =
"{0} of {1} songs added to playlist: {2}";
		_table[2077] =
"{0} of {1} songs added to playlist: {2}";
		_table[2078] =
"What is a Shared {0}?";
		_table[2079] =
"What is a Shared {0}?";
		_table[2080] =
"You need at least {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		_table[2081] =
"You need at least {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		_table[2088] =
"Files updated on {0}";
		_table[2089] =
"Files updated on {0}";
		_table[2090] =
"All your files in {0} are accessible from all your computers regardless of how much space it has. Now you can bring all your content with you everywhere.";
		_table[2091] =
"All your files in {0} are accessible from all your computers regardless of how much space it has. Now you can bring all your content with you everywhere.";
		_table[2092] =
"Started to install update.";
		_table[2093] =
"Started to install update.";
		_table[2104] =
"Check to cache all of your {0} files on this computer at all times.  Please keep in mind that you will need enough space on your computer to store all of your content.";
		_table[2105] =
"Check to cache all of your {0} files on this computer at all times.  Please keep in mind that you will need enough space on your computer to store all of your content.";
		_table[2106] =
"An error occurred while trying to apply the wizard settings: ";
		_table[2107] =
"An error occurred while trying to apply the wizard settings: ";
		_table[2114] =
"Save your copy of the file with a new name: {0}";
		_table[2115] =
"Save your copy of the file with a new name: {0}";
		_table[2116] =
"Documents:";
		_table[2117] =
"Documents:";
		_table[2118] =
"Faster file access";
		_table[2119] =
"Faster file access";
		_table[2120] =
"Click Get Link to enable link to this {0}";
		_table[2121] =
"Click Get Link to enable link to this {0}";
		_table[2122] =
"Start";
		_table[2123] =
"Start";
		_table[2126] =
"Action";
		_table[2127] =
"Action";
		_table[2138] =
"Abort";
		_table[2139] =
"Abort";
		_table[2142] =
"Conflict with copy from {0}";
		_table[2143] =
"Conflict with copy from {0}";
		_table[2144] =
"Link to this {0}:";
		_table[2145] =
"Link to this {0}:";
		_table[2148] =
"Don't have an account?";
		_table[2149] =
"Don't have an account?";
		_table[2160] =
"Message:";
		_table[2161] =
"Message:";
		_table[2168] =
"Proxy Settings";
		_table[2169] =
"Proxy Settings";
		_table[2186] =
"free";
		_table[2187] =
"free";
		// "month" hashes to 104080000, which reduces to bucket 1095 and slot 2190. It is a plain
		// String, unlike the plural "{0} month" entry.
		_table[2190] =
"month";
		_table[2191] =
"month";
		_table[2194] =
"Select folders to link to {0}";
		_table[2195] =
"Select folders to link to {0}";
		_table[2196] =
"MB";
		_table[2197] =
"MB";
		_table[2198] =
"Choose whether you would like {0} to run when your computer starts up.";
		_table[2199] =
"Choose whether you would like {0} to run when your computer starts up.";
		_table[2202] =
"No linked folders yet. Link a folder to access it on your other computers";
		_table[2203] =
"No linked folders yet. Link a folder to access it on your other computers";
		_table[2206] =
"{0} is a special drive on your computer that is connected to the internet. You can use {0} just like a normal drive. Files you save in {0} are stored securely in the cloud.";
		_table[2207] =
"{0} is a special drive on your computer that is connected to the internet. You can use {0} just like a normal drive. Files you save in {0} are stored securely in the cloud.";
		_table[2212] =
"Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.";
		_table[2213] =
"Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.";
		_table[2214] =
"Upload: Idle";
		_table[2215] =
"Upload: Idle";
		_table[2224] =
"Could not save file";
		_table[2225] =
"Could not save file";
		_table[2226] =
"Importing playlists...";
		_table[2227] =
"Importing playlists...";
		_table[2230] =
"Conflict with another copy";
		_table[2231] =
"Conflict with another copy";
		_table[2234] =
"View photos";
		_table[2235] =
"View photos";
		// The plural form is worded differently from the singular, not just given an extra suffix.
		// Storing both forms whole in the array is what allows that.
		_table[2236] =
"{0} has been unlinked.";
		_table[2237] =
new String[] {
"{0} has been unlinked.", "{0} folders have been unlinked." };
		_table[2238] =
"Account Successfully Updated";
		_table[2239] =
"Account Successfully Updated";
		_table[2242] =
"File Sync Policies";
		_table[2243] =
"File Sync Policies";
		_table[2248] =
"Cannot connect to {0} for download";
		_table[2249] =
"Cannot connect to {0} for download";
		_table[2250] =
"Your {0} contains music from your other computer(s).";
		_table[2251] =
"Your {0} contains music from your other computer(s).";
		_table[2260] =
"The host/port combination is invalid";
		_table[2261] =
"The host/port combination is invalid";
		_table[2262] =
"Automatically detect settings";
		_table[2263] =
"Automatically detect settings";
		_table[2264] =
"Import all of your new songs and playlists from {0} into your iTunes.";
		_table[2265] =
"Import all of your new songs and playlists from {0} into your iTunes.";
		// "Me" hashes to 77 * 31 + 101 = 2488. 2488 % 1355 is 1133, which doubles to slot 2266.
		_table[2266] =
"Me";
		_table[2267] =
"Me";
		_table[2270] =
"{0} Notification";
		_table[2271] =
"{0} Notification";
		_table[2274] =
"Disable {0}";
		_table[2275] =
"Disable {0}";
		_table[2284] =
"Embed code:";
		_table[2285] =
"Embed code:";
		_table[2300] =
"Could not connect to server";
		_table[2301] =
"Could not connect to server";
		_table[2306] =
"{0} of {1} used";
		_table[2307] =
"{0} of {1} used";
		_table[2316] =
"ZumoDrive mounted";
		_table[2317] =
"ZumoDrive mounted";
		_table[2322] =
"Always Cache";
		_table[2323] =
"Always Cache";
		_table[2324] =
"About";
		_table[2325] =
"About";
		_table[2326] =
"Photos:";
		_table[2327] =
"Photos:";
		_table[2330] =
"Select folders you would like to link with {0}";
		_table[2331] =
"Select folders you would like to link with {0}";
		_table[2334] =
"Estimated Completion: Done";
		_table[2335] =
"Estimated Completion: Done";
		_table[2336] =
"Files shared";
		_table[2337] =
"Files shared";
		_table[2340] =
"Calculating number of songs...";
		_table[2341] =
"Calculating number of songs...";
		// "No" hashes to 78 * 31 + 111 = 2529, which reduces to 1174 and doubles to slot 2348.
		_table[2348] =
"No";
		_table[2349] =
"No";
		_table[2350] =
"Click here to upgrade:";
		_table[2351] =
"Click here to upgrade:";
		_table[2354] =
"Import new iTunes content";
		_table[2355] =
"Import new iTunes content";
		_table[2366] =
"Free {0} day trial";
		_table[2367] =
"Free {0} day trial";
		_table[2374] =
"All changes you replace will be kept in a previous version of this file.";
		_table[2375] =
"All changes you replace will be kept in a previous version of this file.";
		_table[2378] =
"Successfully shared {0} with {1} recipients";
		_table[2379] =
"Successfully shared {0} with {1} recipients";
		_table[2382] =
"PB";
		_table[2383] =
"PB";
		_table[2394] =
"Error";
		_table[2395] =
"Error";
		// Two-character keys show the whole formula: "Ok".hashCode() is 79 * 31 + 107 = 2556, 2556
		// % 1355 is 1201, and 1201 << 1 is 2402, the slot used here.
		_table[2402] =
"Ok";
		_table[2403] =
"Ok";
		_table[2404] =
"Download local copy";
		_table[2405] =
"Download local copy";
		_table[2412] =
"Error preparing the file for update";
		_table[2413] =
"Error preparing the file for update";
		_table[2418] =
"Have your content everywhere";
		_table[2419] =
"Have your content everywhere";
		_table[2422] =
"Privilege";
		_table[2423] =
"Privilege";
		_table[2424] =
"Get Embed Code";
		_table[2425] =
"Get Embed Code";
		_table[2430] =
"We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.";
		_table[2431] =
"We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.";
		_table[2432] =
"{0} was opened.";
		_table[2433] =
"{0} was opened.";
		// This key does not sit in its first bucket. "link".hashCode() is 3321850, and 3321850 %
		// 1355 is 745, giving slot 1490, which holds another key. lookup then takes the stride
		// (3321850 % 1353 + 1) << 1 = 472. Slot 1962 is also taken, and the next stop, 2434,
		// matches. Case again matters: "Link" is a separate key.
		_table[2434] =
"link";
		_table[2435] =
"link";
		_table[2436] =
"View online";
		_table[2437] =
"View online";
		_table[2438] =
"Appearance";
		_table[2439] =
"Appearance";
		_table[2440] =
"You have new playlists ready to be imported into iTunes.";
		_table[2441] =
"You have new playlists ready to be imported into iTunes.";
		_table[2444] =
"Upload complete!";
		_table[2445] =
"Upload complete!";
		_table[2456] =
"You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile";
		_table[2457] =
"You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile";
		_table[2458] =
"Retry";
		_table[2459] =
"Retry";
		_table[2468] =
"Signing in...";
		_table[2469] =
"Signing in...";
		_table[2470] =
"Please give a name to this computer";
		_table[2471] =
"Please give a name to this computer";
		_table[2476] =
"Please create {0} directly from the linked folder. Click here to go there.";
		_table[2477] =
"Please create {0} directly from the linked folder. Click here to go there.";
		_table[2484] =
"You need {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		_table[2485] =
"You need {0} of free space on {1} in order to move your {2} cache directory.  Please free up some space and try again.  Would you like to try again now?";
		_table[2486] =
"KB/s";
		_table[2487] =
"KB/s";
		_table[2490] =
"Receiving";
		_table[2491] =
"Receiving";
		_table[2494] =
"We are now uploading your files to {0}.  You will see the {0} icon animate while transfers are in progress.";
		_table[2495] =
"We are now uploading your files to {0}.  You will see the {0} icon animate while transfers are in progress.";
		_table[2496] =
"Disable Embed Access";
		_table[2497] =
"Disable Embed Access";
		_table[2502] =
"Drive letter:";
		_table[2503] =
"Drive letter:";
		_table[2504] =
"Upgrade {0}";
		_table[2505] =
"Upgrade {0}";
		_table[2506] =
"Music";
		_table[2507] =
"Music";
		_table[2516] =
"Music:";
		_table[2517] =
"Music:";
		_table[2518] =
"embed code";
		_table[2519] =
"embed code";
		_table[2520] =
"Name this computer";
		_table[2521] =
"Name this computer";
		_table[2532] =
"Never keep local";
		_table[2533] =
"Never keep local";
		_table[2534] =
"I have new media to import";
		_table[2535] =
"I have new media to import";
		_table[2548] =
"Share";
		_table[2549] =
"Share";
		_table[2554] =
"Recently Changed";
		_table[2555] =
"Recently Changed";
		_table[2562] =
"Linked folder does not exist";
		_table[2563] =
"Linked folder does not exist";
		_table[2564] =
"Select the drive letter you would like {0} to use.";
		_table[2565] =
"Select the drive letter you would like {0} to use.";
		_table[2568] =
"Cannot complete move.  Please close all programs.";
		_table[2569] =
"Cannot complete move.  Please close all programs.";
		_table[2572] =
"Calculating number of photos...";
		_table[2573] =
"Calculating number of photos...";
		_table[2584] =
"This computer has been remotely deauthorized, please sign into ZumoDrive again if this is done by mistake";
		_table[2585] =
"This computer has been remotely deauthorized, please sign into ZumoDrive again if this is done by mistake";
		_table[2590] =
"Please navigate to the folder you want to link, right click on it, and choose Link folder to {0}";
		_table[2591] =
"Please navigate to the folder you want to link, right click on it, and choose Link folder to {0}";
		_table[2598] =
"Cannot complete move because {0} is currently open.  Please close all programs.";
		_table[2599] =
"Cannot complete move because {0} is currently open.  Please close all programs.";
		_table[2600] =
"View Change";
		_table[2601] =
"View Change";
		_table[2602] =
"Sync Policy";
		_table[2603] =
"Sync Policy";
		_table[2610] =
"View online, no download";
		_table[2611] =
"View online, no download";
		_table[2612] =
"({0} local changes {1})";
		_table[2613] =
"({0} local changes {1})";
		_table[2614] =
"Change Computer Name Failed";
		_table[2615] =
"Change Computer Name Failed";
		_table[2628] =
"{0} minute";
		_table[2629] =
new String[] {
"{0} minute", "{0} minutes" };
		_table[2630] =
"TB";
		_table[2631] =
"TB";
		_table[2636] =
"Choose which hard drive you would like {0} to use for caching.";
		_table[2637] =
"Choose which hard drive you would like {0} to use for caching.";
		_table[2640] =
"Download: Idle";
		_table[2641] =
"Download: Idle";
		_table[2650] =
"Pause";
		_table[2651] =
"Pause";
		_table[2654] =
"iTunes Playlists";
		_table[2655] =
"iTunes Playlists";
		_table[2656] =
"Updating {0}...";
		_table[2657] =
"Updating {0}...";
		_table[2666] =
"{0} has changed this file before we could save it back.";
		_table[2667] =
"{0} has changed this file before we could save it back.";
		_table[2670] =
"The users you specified will have their shares removed from {0} the next time you connect to the internet";
		_table[2671] =
"The users you specified will have their shares removed from {0} the next time you connect to the internet";
		_table[2672] =
"If you choose ok, {0} will temporarily be used as your local storage drive.";
		_table[2673] =
"If you choose ok, {0} will temporarily be used as your local storage drive.";
		_table[2680] =
"File Name";
		_table[2681] =
"File Name";
		_table[2682] =
"Link to the photo album:";
		_table[2683] =
"Link to the photo album:";
		// The \n\n is part of the joined key, so both line breaks must be present in the text a
		// caller looks up.
		_table[2684] =
"The computer name you entered is invalid.\n\n" +
"The name must not be empty and must not contain any of the following characters: {0}";
		_table[2685] =
"The computer name you entered is invalid.\n\n" +
"The name must not be empty and must not contain any of the following characters: {0}";
		_table[2688] =
"Awesome!  You can now access your files anywhere using {0}.";
		_table[2689] =
"Awesome!  You can now access your files anywhere using {0}.";
		_table[2690] =
"Pictures:";
		_table[2691] =
"Pictures:";
		_table[2692] =
"You may not use any of the following characters: ";
		_table[2693] =
"You may not use any of the following characters: ";
		_table[2698] =
"<A>Re-import</A> your entire music library into iTunes. This might take a little longer.";
		_table[2699] =
"<A>Re-import</A> your entire music library into iTunes. This might take a little longer.";
		// "Link" hashes to 2368538, whose remainder modulo 1355 is 1353. That gives slot 2706,
		// near the top of the table.
		_table[2706] =
"Link";
		_table[2707] =
"Link";
		// This is the last pair. The largest even index, 2708, keeps idx + 1 = 2709 inside the
		// 2710-slot array, which is why keys only ever sit at even slots.
		_table[2708] =
"{0} Web Access";
		_table[2709] =
"{0} Web Access";
		// Runs once, during class initialization. Java's class-initialization rules make the
		// filled array visible to every thread that later reads the static field.
		table = _table;
	}

	/**
	 * Returns the plural id of every two-form entry: one for each String array value, in ascending
	 * slot order, 19 in all. Each text equals index 1 of the matching array. A new array is built
	 * on each call, so a caller may change the result without affecting later calls.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			"{0} new folders linked. ",
			"Downloading {0} files",
			"{0} files left to download",
			"{0} milliseconds",
			"photos",
			"Streaming {0} files...",
			"{0} months",
			"{0} files left to upload",
			"{0} days",
			"hours",
			"albums",
			"{0} years",
			"{0} seconds",
			"playlists",
			"Uploading {0} files",
			"songs",
			"{0} hours",
			"{0} folders have been unlinked.",
			"{0} minutes",
		};
	}

	/**
	 * Returns the raw stored value for msgid: a String, a two-element String array for a plural
	 * entry, or null when the search reaches an empty key slot. It uses double hashing over 1355
	 * buckets. The masked hash picks the first bucket, and a second remainder, modulo 1353 plus
	 * one, sets the stride. Both are doubled so that probes land only on even key slots. A null
	 * msgid throws NullPointerException from hashCode.
	 */
	public Object lookup(String msgid) {
		// open-addressing hash table: keys at even slots, values at the following odd slot
		int idx = (msgid.hashCode() & 0x7FFFFFFF) % 1355 << 1;
		// The & 0x7FFFFFFF mask clears the sign bit, so a negative hashCode still gives a
		// remainder from 0 to 1354. Because % binds tighter than <<, the bucket is reduced first
		// and then doubled to an even slot from 0 to 2708. For "Ok", 2556 % 1355 is 1201, and 1201
		// << 1 is 2402.
		Object found = table[idx];
		// An empty first bucket ends the search at once. lookup never looks past an empty key
		// slot, so the id is reported as absent.
		if (found == null)
			return null;
		// The match uses msgid.equals, so it is exact and case-sensitive. The value is read from
		// the odd slot just after the key.
		if (msgid.equals(found))
			return table[idx + 1];
		// The stride uses a different modulus from the bucket, so two ids that share a first
		// bucket can follow different probe paths. Adding 1 keeps the stride at least one bucket,
		// never 0. The shift doubles it, giving an even step from 2 to 2708, which keeps idx on
		// key slots. For "link", 3321850 % 1353 is 235, so the stride is 236 << 1 = 472.
		int incr = ((msgid.hashCode() & 0x7FFFFFFF) % 1353 + 1) << 1;
		// The loop has no counter. It returns only when it meets an empty key slot or a matching
		// key.
		for (;;) {
			idx += incr;
			// The stride is at most 2708, so idx stays below twice the table length. One
			// subtraction brings it back into 0 to 2708 and keeps it even. For example, idx 2500
			// with stride 472 becomes 2972, then 262.
			if (idx >= 2710)
				idx -= 2710;
			found = table[idx];
			// The same absent rule as the first probe: an empty key slot anywhere on the path ends
			// the search with null.
			if (found == null)
				return null;
			if (msgid.equals(found))
				return table[idx + 1];
		}
	}

	/**
	 * ResourceBundle calls this from getObject and getString. A null return lets getObject move on
	 * to the parent bundle and throw MissingResourceException if no bundle has the key. Plural
	 * entries are reduced to index 0, so "song", found directly at slot 1908, yields "song" and
	 * not its array.
	 */
	public Object handleGetObject(String msgid) throws MissingResourceException {
		Object value = lookup(msgid);
		// Only the singular form survives here. getString casts the result to String, and an array
		// would fail that cast.
		if (value instanceof String[])
			value = ((String[])value)[0];
		// A plain String value and a null miss both pass through unchanged.
		return value;
	}

	/**
	 * Lists only this table's keys, once each, in ascending slot order rather than by text. Keys
	 * of the parent bundle are not added by this enumeration.
	 */
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				// The instance initializer advances to the first non-null key before any call, so
				// hasMoreElements is correct from the start. Stepping by 2 keeps idx on key slots
				// and skips the value slots.
				while (idx < 2710 && table[idx] == null)
				idx += 2;
			}
			public boolean hasMoreElements() {
				// idx always points at the next key to return, or at 2710 once the scan has passed
				// the last even slot, 2708. This test alone therefore decides whether keys remain.
				return (idx < 2710);
			}
			public Object nextElement() {
				// The key is read before idx advances. Calling this after hasMoreElements returns
				// false reads table[2710] and throws ArrayIndexOutOfBoundsException.
				Object key = table[idx];
				// The do-while steps at least once, past the key just read, and then skips empty
				// slots, so idx lands on the next key or on 2710.
				do idx += 2; while (idx < 2710 && table[idx] == null);
				return key;
			}
		};
	}

	/**
	 * Returns 0 for n == 1 and 1 for every other count, including 0 and negative counts:
	 * pluralEval(1) is 0, and pluralEval(0) and pluralEval(5) are 1. These values line up with the
	 * singular and plural positions in the two-element arrays, so for "song" with n = 5, index 1
	 * holds "songs".
	 */
	public static long pluralEval(long n) {
		return (n != 1 ? 1 : 0);
	}

	/**
	 * Exposes the protected parent field inherited from ResourceBundle. It stays null until a
	 * parent is set through setParent, for example when ResourceBundle.getBundle chains bundles.
	 */
	public ResourceBundle getParent() {
		return parent;
	}
}
