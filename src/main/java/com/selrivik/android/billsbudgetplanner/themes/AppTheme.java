package com.selrivik.android.billsbudgetplanner.themes;

/**
 * Every int getter returns either an Android color int or a resource id, and the two kinds can't
 * share a marker for "not set". Color ints use all 32 bits, so a color getter has no spare value:
 * Color.WHITE is 0xFFFFFFFF, which reads as -1, and 0 is fully transparent black. Resource ids are
 * never 0. The implementations here return 0 from the drawable and background getters they don't
 * supply, and -1 from getHomeScreenBackgroundImage. Each is*Image flag must agree with its image
 * getter. In the implementations here, a false flag goes with an image id that is not a real
 * resource, so the matching color getter must return a usable color. getThemeID values must stay
 * unique across implementations; the two here are 10033 and 10044.
 */
public interface AppTheme {
	// A unique ID defined for every theme to uniquely distinguish themes
	long getThemeID();

	// Name of the theme
	String getThemeName();

	// Whether the theme is free to use or not.
	boolean isFreeTheme();

	// Used to get the actionbar theme for every activity
	int getSherlockTheme();

	// Text color for action bar title
	int getTitleColor();

	// Text color of text elements of the app
	int getTextColor();

	// Secondary text color of text elements of the app
	int getSubTextColor();

	// For most of the cases Main application Background color. The background
	// theme takes more piority to display over background color.
	int getBackgroundColor();

	// The header line between header color and background
	int getHeaderLineColor();

	// Th color for income amount in records
	int getCreditAmountColor();

	// Th color for expense amount in records
	int getDebitAmountColor();

	// The editText background image with appropriate drawable. Say if a
	// rectangle answer then get drawable corresponding to rectangle.
	int getEditTextDrawable();

	// The text content color for editext text entry
	int getEditTextFontColor();

	// Returns background drawable for list items in the app
	int getListDrawable();

	// Color for list item divider
	int getListDividerColor();

	// The main button image
	int getMainButtonImage();

	// The main button color if image not defined
	int getMainButtonColor();

	// If the main button has image then this will be true
	boolean isMainButtonImage();

	// The text color for main button
	int getMainButtonTextColor();

	// The secondaru button image
	int getOtherButtonImage();

	// The secondary button color if image not defined
	int getOtherButtonColor();

	// If the secondary button has image then this will be true
	boolean isOtherButtonImage();

	// The text color for secondary button
	int getOtherButtonTexttColor();

	// Home screen background color which will be shown when background
	// image(homeScreenBackgroundImage) can't be loaded or is not defined
	int getHomeScreenBackgroundColor();

	// Home screen background image which will be shown in home screen
	int getHomeScreenBackgroundImage();

	// If true then used 'homeScreenBackgroundImage' for home screen background
	// otherwise uses
	// homeScreenBackgroundColor
	boolean isHomeScreenBackGroundImage();

	// The background image which appears in every activity if
	// isBackGroundImage() is true
	int getBackgroundImage();

	// If true the it will try to load the 'backgroundImage' as background
	// Otherwise it uses 'backgroundColor' as it's activity background
	boolean isBackGroundImage();

	// Summary activity background image drawable
	int getSummaryBackground();

	// Summary activity drawables
	int getSummaryDrawable();

	// Background image for quick view dialog
	int getQuickViewBackground();

	// Income activity drawables
	int getIncomeDrawable();

	// Income activity background image drawable
	int getIncomeBackground();

	// Add Income activity background image drawable
	int getAddIncomeBackground();

	// Add Income activity drawables
	int getAddIncomeDrawable();

	// Expense activity drawables
	int getExpenseDrawable();

	// Expense activity background image drawable
	int getExpenseBackground();

	// Add Expense activity background image drawable
	int getAddExpenseBackground();

	// Add Expense activity drawables
	int getAddExpenseDrawable();

	// Bills activity drawables
	int getBillsDrawable();

	// Bills activity background image drawable
	int getBillsBackground();

	// Recurrent Bills activity drawables
	int getRecurrentBillsDrawable();

	// Recurrent Bills activity background image drawable
	int getRecurrentBillsBackground();

	// Add Bill activity drawables
	int getAddBillDrawable();

	// Add Bill activity background image drawable
	int getAddBillBackground();

	// Budget activity drawables
	int getBudgetDrawable();

	// Budget activity background image drawable
	int getBudgetBackground();

	// Account transfer activity drawables
	int getAccountTransferDrawable();

	// Account transfer activity background image drawable
	int getAccountTransferBackground();

	// Accounts activity drawables
	int getAccountsDrawable();

	// Accounts activity background image drawable
	int getAccountsBackground();

	// Categories activity drawables
	int getCategoryDrawable();

	// Categories activity background image drawable
	int getCategoryBackground();

	// Statistics activity drawables
	int getStatisticsDrawable();

	// Statistics activity background image drawable
	int getStatisticsBackground();

	// Contacts activity drawables
	int getContactsDrawable();

	// Contacts activity background image drawable
	int getContactsBackground();

	// Help activity drawables
	int getHelpDrawable();

	// Help activity background image drawable
	int getHelpBackground();

	// Calculator activity drawables
	int getCalcDrawable();

	// Calculator activity background image drawable
	int getCalcBackground();

	// Preferences activity drawables
	int getPreferencesDrawable();

	// Preferences activity background image drawable
	int getPreferencesBackground();

	// The preview image of the theme
	int previewImage();

	// Get calculator button drawable
	int getCalcButtonsDrawable();

	// Back arrow color
	int getBackArrowBackground();
	
	//Text color for calc buttons
	int getCalcButtonsTextColor();
	
	//Calc layout color
	int getCalcLayoutColor();
}
