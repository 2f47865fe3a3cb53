/*
 * Lets the user pick a currency symbol from a resource list, or type a custom one, and stores the
 * choice in Preferences. onCreate splits each array entry into display text and a bracketed code,
 * and turns each code into a platform symbol. The resulting symbols feed the list adapter. A tap
 * either saves that symbol or, for the custom code, opens a text-entry dialog. Both paths end in
 * finishActivity, which marks a currency as chosen and then either returns a result to a caller
 * that passed "pref_call", or seeds default categories and accounts and opens the home screen.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.adapter.CustomListAdapter;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;
import java.util.Currency;

public class CurrencyList extends ListActivity {
	private ListView listView;
	Context context;
	/**
	 * Entry text with its bracketed code removed, one per array entry, in the same order as
	 * currency.
	 */
	ArrayList<String> currencyList = new ArrayList<String>();
	/**
	 * The value shown and saved for each row: the platform symbol for the code, or the raw code
	 * when it is the custom code or the lookup fails. Index i here is list position i, which
	 * onListItemClick relies on.
	 */
	ArrayList<String> currency = new ArrayList<String>();
	/**
	 * Set when the launching intent carries "pref_call". finishActivity uses it to choose between
	 * returning a result and running first-run setup.
	 */
	boolean is_payment_call = false;
	TextView mTitle;
	Toolbar toolbar;
	AppTheme appTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView. The empty catch keeps a failure
		// here from stopping the rest of setup.
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.lang_listview);
		context = this;
		Intent intent = getIntent();
		if (intent.hasExtra("pref_call"))
			is_payment_call = true;
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.currency);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.header_line).setVisibility(View.GONE);
		ListView lv = getListView();
		lv.setOnCreateContextMenuListener(this);

		// Every entry must hold a code in square brackets. Without both brackets, indexOf returns
		// -1 and substring throws.
		String[] permalink_temp = getResources().getStringArray(R.array.currencies_list);

		for (int i = 0; i < permalink_temp.length; i++) {

			String val = permalink_temp[i];
			String key = val.substring(val.indexOf('[') + 1, val.indexOf(']'));

			String temp = permalink_temp[i].replace("[" + key + "]", "");

			currencyList.add(temp);

			// The custom code is stored as-is so the same case-insensitive check in
			// onListItemClick can recognise that row.
			if (key.equalsIgnoreCase(Preferences.CUSTOM_CURRENCY_CODE)) {
				currency.add(key);
			} else {
				// Currency.getInstance throws for a code that is not an ISO 4217 code. In that
				// case the code itself becomes the row value. getSymbol depends on the default
				// locale, so the same code can show different symbols on different devices.
				try {
					currency.add("" + Currency.getInstance(key).getSymbol());
				} catch (Exception e) {
					currency.add(key);
				}
			}
		}
		CustomListAdapter adapter = new CustomListAdapter(this, currency);
		listView = getListView();
		setListAdapter(adapter);
		// appTheme has to be set before updateUI and before any dialog, since both read it.
		appTheme = Preferences.getAppTheme(context);
		updateUI();
	}
	/**
	 * In the dark theme, recolours the page, header, toolbar and title from the theme and uses the
	 * theme background as the divider. This makes rows look separated by gaps of page colour.
	 * Otherwise the divider uses the resource background colour. In both cases the divider is 12
	 * converted through Utils.getDipsFromPixel.
	 */
	private void updateUI(){
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.background_color));
		if (Preferences.getIsDarkTheme(context)) {

			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());

			sage = new ColorDrawable(appTheme.getBackgroundColor());
		}
		listView.setDivider(sage);
		listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The custom row opens the dialog and saves nothing yet. Any other row saves its symbol
		// straight away and finishes.
		if (currency.get(position).equalsIgnoreCase(Preferences.CUSTOM_CURRENCY_CODE)) {
			showCustomCurrencyDialog();
		} else {
			Preferences.saveCurrencySymbol(context, currency.get(position));
			finishActivity();
		}

	}

	/**
	 * Reuses the password dialog layout to take a free-text currency symbol, prefilled with the
	 * saved custom currency. It is not cancelable, so only its two buttons close it. Every view is
	 * styled from appTheme before the dialog is shown.
	 */
	private void showCustomCurrencyDialog() {
		final Dialog passwordDialog = new Dialog(CurrencyList.this, R.style.FullHeightDialog);
		passwordDialog.setContentView(R.layout.password_dialog);
		passwordDialog.setCancelable(false);
        final TextView title = passwordDialog.findViewById(R.id.title);
        title.setText(R.string.BenutzerdefinierteWaehrung);

		final TextView dialogtext = passwordDialog.findViewById(R.id.tvmessagedialogtext);
		final EditText passwordText = passwordDialog.findViewById(R.id.passwordtext);
		final Button dialogBt_yes = passwordDialog.findViewById(R.id.bmessageDialogYes);
		final Button dialogBt_no = passwordDialog.findViewById(R.id.bmessageDialogNo);

		dialogtext.setText(R.string.Waehrungssymbol);
		dialogBt_no.setText(R.string.cancel);

		passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
		passwordText.setText(Preferences.getCustomCurrency(context));

		LinearLayout mainLayout = passwordDialog.findViewById(R.id.mainLayout);
		LinearLayout titleLayout = (LinearLayout) passwordDialog.findViewById(R.id.titleLayout);
		LinearLayout currencyFrame = (LinearLayout) passwordDialog.findViewById(R.id.footer);
		// Setting a background image can fail for lack of memory. Catching Error as well as
		// Exception covers OutOfMemoryError: the user gets a toast and the dialog still opens
		// without the image.
		if (appTheme.isBackGroundImage()) {
			try {
				mainLayout.setBackgroundResource(appTheme.getBackgroundImage());
			} catch (Exception exception) {
				Toast.makeText(context, R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
			} catch (Error error) {
				Toast.makeText(context, R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}

		} else if (appTheme.getBackgroundColor() != 0)
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());

		title.setTextColor(appTheme.getTitleColor());
		if (appTheme.isMainButtonImage()) {
			dialogBt_yes.setBackgroundResource(appTheme.getMainButtonImage());
		} else
			dialogBt_yes.setBackgroundColor(appTheme.getMainButtonColor());
		dialogBt_yes.setTextColor(appTheme.getMainButtonTextColor());

		if (appTheme.isOtherButtonImage()) {
			dialogBt_no.setBackgroundResource(appTheme.getOtherButtonImage());
		} else
			dialogBt_no.setBackgroundColor(appTheme.getOtherButtonColor());
		dialogBt_no.setTextColor(appTheme.getOtherButtonTexttColor());

		dialogtext.setTextColor(appTheme.getTextColor());
		
		// A zero from the theme is taken as no value, so the layout's own drawable and text colour
		// stay.
		if (appTheme.getEditTextDrawable()!=0)
			passwordText.setBackgroundResource(appTheme.getEditTextDrawable());
		
		if (appTheme.getEditTextFontColor() !=0)
			passwordText.setTextColor(appTheme.getEditTextFontColor());

		dialogBt_no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
				
			}
		});
		dialogBt_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input saves nothing custom, so the previously saved symbol stays.
				// finishActivity still runs, so the currency is still marked as selected.
				if (passwordText.getText().toString().length() == 0) {
					passwordDialog.dismiss();
					finishActivity();
					return;
				}

				// The custom code is saved as the symbol and the typed text under its own key.
				// Both writes happen together, so the marker and its text stay in step.
				Preferences.saveCurrencySymbol(context, Preferences.CUSTOM_CURRENCY_CODE);
				Preferences.saveCustomCurrency(context, passwordText.getText().toString());
				passwordDialog.dismiss();
				finishActivity();
			}
		});

		passwordDialog.show();
	}

	/**
	 * Shared ending for both selection paths. The order matters: the selected flag is written
	 * before anything else, and finish() always runs last.
	 */
	void finishActivity() {
		Preferences.setIsCurrencySelected(context, true);
		if (is_payment_call) {
			Intent returnIntent = new Intent();
			// Sets result code 1893 with an empty intent. The caller receives it only if it
			// started this screen for a result.
			setResult(1893, returnIntent);
		}
		else{
			// First-run path: records the trial start date, inserts default data, then opens the
			// home screen before this screen closes. Each pass through here inserts a fresh set of
			// rows, since nothing checks for existing ones.
			Preferences.setStartTrailDate(context);
			addDefaultData();
			startActivity(new Intent(context, HomeSingleLayout.class));
		}
		finish();
	}
	/**
	 * Instance field, so it is false for every new activity instance when onCreate runs.
	 */
	boolean isNoTitleCalled = false;

	/**
	 * Inserts one global category per entry of maincategories_array and one account per entry of
	 * accounts_array through the content resolver.
	 */
	void addDefaultData(){
		// Exactly 52 fixed colours, taken by category position.
		int[] color_arr={
				Color.parseColor("#a122a9"),
				Color.parseColor("#b8d306"),
				Color.parseColor("#04bfe0"),
				Color.parseColor("#b53b88"),
				Color.parseColor("#6a89cc"),
				Color.parseColor("#e994ca"),
				Color.parseColor("#d8ac9c"),
				Color.parseColor("#e05e02"),
				Color.parseColor("#A39A91"),
				Color.parseColor("#C46328"),
				Color.parseColor("#4a69bd"),
				Color.parseColor("#9ab3f5"),
				Color.parseColor("#0a3d62"),
				Color.parseColor("#f8c291"),
				Color.parseColor("#ed5f07"),
				Color.parseColor("#a3d8f4"),
				Color.parseColor("#4ABE90"),
				Color.parseColor("#86E62C"),
				Color.parseColor("#1D83AE"),
				Color.parseColor("#f1c40f"),
				Color.parseColor("#067fdb"),
				Color.parseColor("#798777"),
				Color.parseColor("#f87aa0"),
				Color.parseColor("#0BBD95"),
				Color.parseColor("#4f60ff"),
				Color.parseColor("#0c68fc"),
				Color.parseColor("#7868e6"),
				Color.parseColor("#413c69"),
				Color.parseColor("#c64ad4"),
				Color.parseColor("#a8fa61"),
				Color.parseColor("#69C641"),
				Color.parseColor("#CB9D00"),
				Color.parseColor("#4d9ea8"),
				Color.parseColor("#ff8a73"),
				Color.parseColor("#04db9a"),
				Color.parseColor("#04c966"),
				Color.parseColor("#d38106"),
				Color.parseColor("#fbaccc"),
				Color.parseColor("#FFD700"),
				Color.parseColor("#003366"),
				Color.parseColor("#06c9bc"),
				Color.parseColor("#71CAAC"),
				Color.parseColor("#9195a0"),
				Color.parseColor("#6e06c9"),
				Color.parseColor("#999966"),
				Color.parseColor("#763939"),
				Color.parseColor("#a5c930"),
				Color.parseColor("#8960a7"),
				Color.parseColor("#d3be04"),
				Color.parseColor("#b5a942"),
				Color.parseColor("#e74c3c"),
				Color.parseColor("#663300")
		};

		String languagecode=Preferences.getLanguageCode(context);
		if (!languagecode.equalsIgnoreCase("en")){

		}
		DateSerializer dtsz = new DateSerializer();
		String[] main_cat_list = getResources().getStringArray(R.array.maincategories_array);

		String[] sub_cat_list = getResources().getStringArray(R.array.accounts_array);
		ContentResolver cr= getContentResolver();
		{
			int color=0;
			for (int i = 0; i < main_cat_list.length; i++) {
				// Positions 0 to 51 take the matching fixed colour. From 52 on, a colour string
				// from Utils.getRandomColor is parsed, so color_arr is never read past its end.
				// For example, the 53rd category (i = 52) gets a random colour.
				if(i>51)
					color = Color.parseColor(Utils.getRandomColor());
				else
					color=color_arr[i];
				ContentValues values = new ContentValues();
				values.clear();
				values.put(Category.CATERGORY_NAME, main_cat_list[i]);
				values.put(Category.COLOR, color);
				values.put(Category.CATERGORY_TYPE, Utils.CATEGORY_TYPE_GLOBAL);
				cr.insert(Category.CONTENT_URI, values);
			}
			for (int i = 0; i < sub_cat_list.length; i++) {
				ContentValues values = new ContentValues();
				values.clear();
				values.put(Account.ACCOUNT_NAME, sub_cat_list[i]);
				// Each account starts with a zero opening balance and an empty description.
				values.put(Account.ACCOUNT_OPENING_BALANCE, 0);
				values.put(Account.ACCOUNT_DESCRIPTION, "");
				cr.insert(Account.CONTENT_URI, values);
			}
		}
	}
}
