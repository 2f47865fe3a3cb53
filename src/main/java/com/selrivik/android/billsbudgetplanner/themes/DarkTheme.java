/*
 * Supplies a fixed dark palette for the AppTheme contract: black backgrounds, white text and a
 * yellow main button color. Every getter returns a constant, so instances hold no state and can be
 * created or shared freely. Colors are packed ARGB ints from Color.parseColor or Color constants,
 * while style and drawable getters return generated R resource IDs. Every per-screen drawable and
 * background getter returns 0. Of the image flags only isMainButtonImage is true, backed by the
 * button_bg_dark drawable.
 */
package com.selrivik.android.billsbudgetplanner.themes;

import android.graphics.Color;

import com.selrivik.android.billsbudgetplanner.R;

public class DarkTheme implements AppTheme
{
   @Override
   public int getBackgroundColor()
   {
      // Color.parseColor reparses the literal on every call, and a malformed edit would throw
      // IllegalArgumentException when the getter runs, not at compile time.
      return Color.parseColor("#000000");
   }
   
   @Override
   public int getTitleColor()
   {
      return Color.parseColor("#FFFFFF");
   }
   
   @Override
   public int getTextColor()
   {
      return Color.parseColor("#FFFFFF");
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
   public int getMainButtonColor()
   {
      // Color.YELLOW is returned even though isMainButtonImage returns true and getMainButtonImage
      // supplies a drawable, so keep this color and that image consistent when changing either.
      return Color.YELLOW;
   }

   @Override
   public int getOtherButtonColor()
   {
      return Color.parseColor("#9b9a9a");
   }

   @Override
   public boolean isFreeTheme()
   {
      return false;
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

   @Override
   public int getSherlockTheme()
   {
      // Unlike the color getters this returns a style resource ID, and the R.style.AppThemeDark
      // entry must exist or the reference fails to compile.
      return R.style.AppThemeDark;
   }

   @Override
   public int getHeaderLineColor()
   {
      return Color.parseColor("#504f4f");
   }

   @Override
   public long getThemeID()
   {
      // Distinct from OrangeGradient's 10033, as the unique-ID contract in AppTheme requires.
      return 10044;
   }

   @Override
   public int getCreditAmountColor()
   {
      return Color.parseColor("#08e151");
   }

   @Override
   public int getDebitAmountColor()
   {
      return Color.parseColor("#fe4e4e");
   }

   @Override
   public int getEditTextFontColor()
   {
      return Color.WHITE;
   }

   @Override
   public int getSummaryBackground()
   {
      return 0;
   }

   @Override
   public int getSummaryDrawable()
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
   public int previewImage()
   {
      // No preview drawable is supplied for this theme, since 0 names no resource.
      return 0;
   }

   @Override
   public int getOtherButtonImage()
   {
      return 0;
   }

   @Override
   public boolean isOtherButtonImage()
   {
      return false;
   }

   @Override
   public boolean isMainButtonImage()
   {
      return true;
   }

   @Override
   public int getSubTextColor()
   {
      // The literal is in AARRGGBB form: alpha 0xB3 is 179 of 255, about 70% opaque white, so
      // secondary text is dimmer than the opaque white main text.
      return Color.parseColor("#B3FFFFFF");
   }

   @Override
   public int getHomeScreenBackgroundColor()
   {
      return Color.WHITE;
   }

   @Override
   public int getListDrawable()
   {
      // Returns the dark variant of the list selector, as getMainButtonImage and
      // getCalcButtonsDrawable do for their drawables, while getEditTextDrawable uses the same
      // drawable as OrangeGradient.
      return com.selrivik.android.billsbudgetplanner.R.drawable.list_selector_dark;
   }

   @Override
   public int getEditTextDrawable()
   {
      return com.selrivik.android.billsbudgetplanner.R.drawable.edittext_rounded_transparent;
   }

   @Override
   public int getMainButtonImage()
   {
      return com.selrivik.android.billsbudgetplanner.R.drawable.button_bg_dark;
   }

   @Override
   public int getBackgroundImage()
   {
      return 0;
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
      return com.selrivik.android.billsbudgetplanner.R.drawable.calc_key_dark;
   }

   @Override
   public int getOtherButtonTexttColor()
   {
      return Color.WHITE;
   }

   @Override
   public int getListDividerColor()
   {
      // Alpha 0x1F is 31 of 255, about 12% opaque white, giving a faint divider over the black
      // background.
      return Color.parseColor("#1FFFFFFF");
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
   public String getThemeName()
   {
      return "Dark Theme";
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
   public int getCalcButtonsTextColor()
   {
      return Color.WHITE;
   }

   @Override
   public int getBackArrowBackground()
   {
      return Color.WHITE;
   }

   @Override
   public int getCalcLayoutColor()
   {
      // Black calc layout matches getBackgroundColor, with white key text from
      // getCalcButtonsTextColor on the calc_key_dark drawable.
      return Color.BLACK;
   }
   
}
