package com.elrador.ui;

/**
 * Font size constants for SWT applications
 * 
 */
public class SWTConstants {

	/**
	 * These are compile-time constants, so callers copy the values into their own class files; a
	 * change here only takes effect in classes recompiled against it.
	 */
	public final static int CONSOLE_PAGE_HEADER_BUTTON_FONT_SIZE = 10;

	/**
	 * Fonts for the Central Console
	 * 
	 */
	public final static int CENTRAL_CONSOLE_FONT_SIZE = 8;

	/**
	 * Fonts for the activity page
	 * 
	 */
	public final static int ACTIVITY_PAGE_TITLE_FONT_SIZE = 10;
	public final static int ACTIVITY_PAGE_DEFAULT_FONT_SIZE = 8;
	public final static int ACTIVITY_PAGE_TIME_FONT_SIZE = 7;

	/**
	 * Fonts for the status page
	 * 
	 */
	public final static int STATUS_PAGE_HEADER_TEXT_FONT_SIZE = 10;
	public final static int STATUS_PAGE_LARGE_FONT_SIZE = 10;
	public final static int STATUS_PAGE_SMALL_FONT_SIZE = 8;
	public final static int STATUS_PAGE_DEFAULT_FONT_SIZE = 8;

	/**
	 * Fonts for the settings wizard
	 * 
	 */
	public final static int SETTINGS_WIZARD_LARGE_HEADER_FONT_SIZE = 14;
	public final static int SETTINGS_WIZARD_HEADER_FONT_SIZE = 10;
	public final static int SETTINGS_WIZARD_DEFAULT_FONT_SIZE = 9;
	public final static int SETTINGS_WIZARD_SMALL_FONT_SIZE = 8;

	/**
	 * Fonts for the media selector
	 * 
	 */
	public final static int MEDIA_SELECTOR_LARGEST_FONT_SIZE = 13;
	/**
	 * The named sizes step down 13, 9, 8, 7; keep that order when changing one so the names still
	 * match their sizes.
	 */
	public final static int MEDIA_SELECTOR_LARGE_FONT_SIZE = 9;
	public final static int MEDIA_SELECTOR_SMALL_FONT_SIZE = 8;
	public final static int MEDIA_SELECTOR_SMALLEST_FONT_SIZE = 7;
	/**
	 * The default equals the large size, 9, so both render alike unless one is changed.
	 */
	public final static int MEDIA_SELECTOR_DEFAULT_FONT_SIZE = 9;

	public final static int MEDIA_SELECTOR_HEADER_MARGIN = 0;
	public final static int MEDIA_SELECTOR_NODE_MARGIN = 0;
	public final static int MEDIA_SELECTOR_BUTTON_MARGIN = 0;

	/**
	 * Fonts for the computer name page in the settings wizard
	 * 
	 */
	public final static int COMPUTER_NAME_SETTINGS_HEADER_FONT_SIZE = 13;
	public final static int COMPUTER_NAME_SETTINGS_SUB_HEADER_FONT_SIZE = 9;
	/**
	 * The input field uses the header size, 13, not the 9 of the sub-header.
	 */
	public final static int COMPUTER_NAME_SETTINGS_INPUT_FONT_SIZE = 13;

	/**
	 * Fonts for the iTunes page in the settings wizard
	 * 
	 */
	public final static int ITUNES_SETTINGS_HEADER_FONT_SIZE = 10;

	/**
	 * Fonts for the settings page
	 * 
	 */
	public final static int SETTINGS_PAGE_HEADER_TEXT_FONT_SIZE = 10;
	public final static int SETTINGS_PAGE_SMALL_FONT_SIZE = 7;
	public final static int SETTINGS_PAGE_DEFAULT_FONT_SIZE = 8;

	/**
	 * Fonts for the sign in page
	 * 
	 */
	public final static int SIGNIN_PAGE_DEFAULT_FONT_SIZE = 11;
	public final static int SIGNIN_PAGE_LABEL_FONT_SIZE = 10;

	/**
	 * Fonts for the tiny progress dialog
	 * 
	 */
	public final static int MINI_PROGRESS_DIALOG_TITLE_FONT_SIZE = 10;
	public final static int MINI_PROGRESS_DIALOG_DEFAULT_FONT_SIZE = 8;

	/**
	 * Fonts for the page headers
	 * 
	 */
	public final static int ELRADOR_PAGE_HEADER_TEXT_FONT_SIZE = 10;
	public final static int ELRADOR_PAGE_HEADER_SUB_TEXT_FONT_SIZE = 8;

	/**
	 * Fonts for the uninstaller
	 * 
	 */
	public final static int UNINSTALL_TITLE_FONT_SIZE = 11;

	/**
	 * Fonts used in the iTunes preparation page
	 * 
	 */
	public final static int ITUNES_PREPARATION_FONT_SIZE = 12;

	/**
	 * Fonts used in the iTunes warning page
	 * 
	 */
	public final static int ITUNES_WARNING_HEADER_FONT_SIZE = 12;
	public final static int ITUNES_WARNING_BOX_TITLE_FONT_SIZE = 12;
	public final static int ITUNES_WARNING_BOX_CONTENT_FONT_SIZE = 10;

	/**
	 * Fonts used in the iTunes finish page
	 * 
	 */
	public final static int ITUNES_FINISH_PAGE_FONT_SIZE = 12;

	/**
	 * Fonts used in the conflict dialog
	 * 
	 */
	public final static int CONFLICT_DIALOG_LARGER_FONT_SIZE = 10;
	/**
	 * Both conflict dialog sizes are 10, so larger text looks the same as default text until one
	 * is changed.
	 */
	public final static int CONFLICT_DIALOG_DEFAULT_FONT_SIZE = 10;

	/**
	 * Fonts used in the migration dialog
	 * 
	 */
	public final static int MIGRATION_DIALOG_SMALL_FONT_SIZE = 8;

	/**
	 * Layout constants
	 */
	public final static int CONSOLE_PAGE_BUTTON_HEIGHT_HINT = 30;
}
