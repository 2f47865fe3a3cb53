/*
 * Supplies a fixed light palette for the AppTheme contract: light grey backgrounds, dark grey
 * text, a yellow title color and green and red amount colors. Every getter returns a constant, so
 * the class holds no state and any instance behaves the same. Colors are packed ARGB ints from
 * Color.parseColor or Color constants, and style and drawable getters return generated R resource
 * IDs. Every per-screen drawable and background getter returns 0, as do getBackgroundImage,
 * getOtherButtonImage and previewImage. Of the image flags only isMainButtonImage is true, backed
 * by the button_bg drawable.
 */
package com.selrivik.android.billsbudgetplanner.themes;

import android.graphics.Color;

public class OrangeGradient implements AppTheme
{
   // The application background color which will be overwritten by theme's
   // background image if isBackground image is true
   @Override
   public int getBackgroundColor()
   {
      // "#f3f4f6" parses to an opaque near-white grey; a malformed literal would make
      // Color.parseColor throw IllegalArgumentException when the getter runs, not at compile time.
      return Color.parseColor("#f3f4f6");
   }

   // The actionbar title text color for this theme
   @Override
   public int getTitleColor()
   {
      return Color.parseColor("#fdd922");
   }

   // The actionbar background theme
   @Override
   public int getSherlockTheme()
   {
      // Points at the base R.style.AppTheme, whereas DarkTheme returns R.style.AppThemeDark; the
      // style must exist or the reference fails to compile.
      return com.selrivik.android.billsbudgetplanner.R.style.AppTheme;
   }

   // The main button color for this theme
   @Override
   public int getMainButtonColor()
   {
      // If the button has images then this color will be ignored.
      // Otherwise it used to get the color of the main button in the app
      return Color.YELLOW;
   }

   // The secondary button color for this theme
   @Override
   public int getOtherButtonColor()
   {
      return Color.parseColor("#7F8C8D");
   }

   // The secondary text color
   @Override
   public int getSubTextColor()
   {
      // "#7e7f7f" is a lighter grey than the "#555958" main text color, so secondary text has
      // lower contrast on the light background.
      return Color.parseColor("#7e7f7f");
   }
   
   @Override
   public int getTextColor()
   {
      return Color.parseColor("#555958");
   }

   @Override
   public boolean isFreeTheme()
   {
      return false;
   }

   @Override
   public long getThemeID()
   {
      // Distinct from DarkTheme's 10044, as the unique-ID contract in AppTheme requires.
      return 10033;
   }

   @Override
   public int getHeaderLineColor()
   {
      // "#FF818181" carries an explicit alpha of 0xFF, so it gives the same fully opaque grey as
      // "#818181" would.
      return Color.parseColor("#FF818181");
   }

   // The income text color in different records like, money list, account record add etc
   @Override
   public int getCreditAmountColor()
   {
      // Green for income, kept apart from the red of getDebitAmountColor so the two amount kinds
      // stay distinguishable in the same list.
      return Color.parseColor("#27AE60");
   }

   // Expense text color
   @Override
   public int getDebitAmountColor()
   {
      return Color.parseColor("#E74C3C");
   }

   // Editext text color
   @Override
   public int getEditTextFontColor()
   {
      // Same grey as getTextColor, so typed text matches ordinary text.
      return Color.parseColor("#555958");
   }

   
   @Override
   public int getStatisticsDrawable()
   {
      // 0 is never a valid Android resource ID, so returning it marks that no statistics drawable
      // is supplied; the other per-screen getters below that return 0 follow the same rule.
      return 0;
   }

   @Override
   public int getStatisticsBackground()
   {
      return 0;
   }

   @Override
   public int getContactsDrawable()
   {
      return 0;
   }

   @Override
   public int getContactsBackground()
   {
      return 0;
   }

   @Override
   public int getHelpDrawable()
   {
      return 0;
   }

   @Override
   public int getHelpBackground()
   {
      return 0;
   }

   @Override
   public int getCalcDrawable()
   {
      return 0;
   }

   @Override
   public int getCalcBackground()
   {
      return 0;
   }

   @Override
   public int getPreferencesDrawable()
   {
      return 0;
   }

   @Override
   public int getPreferencesBackground()
   {
      return 0;
   }

   // The theme picture
   @Override
   public int previewImage()
   {
      return 0;
   }

   @Override
   public int getOtherButtonImage()
   {
      return 0;
   }

   // Has custom button background image
   @Override
   public boolean isOtherButtonImage()
   {
      return false;
   }

   // Has custom main button image
   @Override
   public boolean isMainButtonImage()
   {
      return true;
   }

   @Override
   public int getBudgetDrawable()
   {
      return 0;
   }

   @Override
   public int getBudgetBackground()
   {
      return 0;
   }

   @Override
   public int getAccountTransferDrawable()
   {
      return 0;
   }

   @Override
   public int getAccountTransferBackground()
   {
      return 0;
   }

   @Override
   public int getAccountsDrawable()
   {
      return 0;
   }

   @Override
   public int getAccountsBackground()
   {
      return 0;
   }

   @Override
   public int getCategoryDrawable()
   {
      return 0;
   }

   @Override
   public int getCategoryBackground()
   {
      return 0;
   }

   @Override
   public int getRecurrentBillsDrawable()
   {
      return 0;
   }

   @Override
   public int getRecurrentBillsBackground()
   {
      return 0;
   }

   @Override
   public int getAddBillDrawable()
   {
      return 0;
   }

   @Override
   public int getAddBillBackground()
   {
      return 0;
   }

   @Override
   public int getQuickViewBackground()
   {
      return 0;
   }

   @Override
   public int getAddIncomeDrawable()
   {
      return 0;
   }

   @Override
   public int getAddIncomeBackground()
   {
      return 0;
   }

   @Override
   public int getAddExpenseDrawable()
   {
      return 0;
   }

   @Override
   public int getAddExpenseBackground()
   {
      return 0;
   }

   @Override
   public int getExpenseDrawable()
   {
      return 0;
   }

   @Override
   public int getExpenseBackground()
   {
      return 0;
   }

   @Override
   public int getIncomeDrawable()
   {
      return 0;
   }

   @Override
   public int getIncomeBackground()
   {
      return 0;
   }

   @Override
   public int getSummaryDrawable()
   {
      return 0;
   }

   @Override
   public int getSummaryBackground()
   {
      return 0;
   }

   @Override
   public int getBillsDrawable()
   {
      return 0;
   }

   @Override
   public int getBillsBackground()
   {
      return 0;
   }

   @Override
   public int getHomeScreenBackgroundColor()
   {
      return Color.WHITE;
   }

   @Override
   public int getListDrawable()
   {
      // Light variants of the list selector, main button and calc keys, where DarkTheme returns
      // the dark ones; the edit-text drawable is shared by both themes.
      return com.selrivik.android.billsbudgetplanner.R.drawable.list_selector;
   }

   @Override
   public int getEditTextDrawable()
   {
      return com.selrivik.android.billsbudgetplanner.R.drawable.edittext_rounded_transparent;
   }

   @Override
   public int getMainButtonImage()
   {
      return com.selrivik.android.billsbudgetplanner.R.drawable.button_bg;
   }

   @Override
   public boolean isBackGroundImage()
   {
      return false;
   }

   @Override
   public int getMainButtonTextColor()
   {
      return Color.WHITE;
   }

   @Override
   public int getCalcButtonsDrawable()
   {
      return com.selrivik.android.billsbudgetplanner.R.drawable.calc_key_white;
   }

   @Override
   public int getOtherButtonTexttColor()
   {
      return Color.WHITE;
   }

   @Override
   public int getListDividerColor()
   {
      return Color.parseColor("#d6d7da");
   }

   @Override
   public int getHomeScreenBackgroundImage()
   {
      // Returns -1 rather than 0 for the home screen image, alongside isHomeScreenBackGroundImage
      // returning false and a white getHomeScreenBackgroundColor.
      return -1;
   }

   @Override
   public boolean isHomeScreenBackGroundImage()
   {
      return false;
   }

   @Override
   public String getThemeName()
   {
      return "Blue Water";
   }

   @Override
   public int getCalcButtonsTextColor()
   {
      // "#444444" gives dark grey key text, paired with the calc_key_white drawable and the light
      // grey "#c9c9c9" layout from getCalcLayoutColor.
      return Color.parseColor("#444444");
   }

   @Override
   public int getBackArrowBackground()
   {
      return Color.WHITE;
   }

   @Override
   public int getCalcLayoutColor()
   {
      return Color.parseColor("#c9c9c9");
   }

   @Override
   public int getBackgroundImage()
   {
      // Returns 0 while isBackGroundImage returns false, so getBackgroundColor is the only
      // background value this theme supplies for activities.
      return 0;
   }
   
}
