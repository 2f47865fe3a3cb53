/*
 * Activity that creates or edits a recurring transfer between two accounts. onCreate builds the
 * form and, when an "_id" extra names an existing Recursive row, loads that row into the fields;
 * an account-id extra can preset the source account. The source account, destination account and
 * amount come back from child activities through onActivityResult, and the click flags decide
 * which account field a picked account fills. transferAmount validates the form and maps the
 * spinner label to a recurrence code. On edit it deletes the old row, then inserts either a
 * Recursive row or, for "no repeat", a single Payment row, and finally runs the recurrence, budget
 * and widget refreshes.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.AccountFragmentActivity;
import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddRecurrentTransfers extends Activity {
	/**
	 * Selected account ids, where 0 means none is chosen; transferAmount rejects 0 for either one
	 * and rejects the same id on both sides.
	 */
	long fromId = 0;
	long toId = 0;

	EditText fromAccount, toAccount, amount, date, time;
	TextView dateTextView, amountTextView, fromAccountTextView, toAccountTextView, endDate, endDateTextView;
	TextView remindTypeTextView;
	Resources resources;
	Button save;
	/**
	 * month follows Calendar and DatePicker, so it runs 0 to 11, and display code adds 1; hours
	 * and mins are shared by the start and the end date.
	 */
	int year, month, day, hours, mins;
	int endYear, endMonth, endDay;
	Spinner repeat;
	Toolbar toolbar;
	TableRow endDateRow;
	Context context;
	/**
	 * Set by the account field click listeners just before the picker opens; onActivityResult
	 * tests only isFromAccountClick, so any other state fills the destination field.
	 */
	boolean isFromAccountClick = false, isToAccountClick = false;
	/**
	 * Amounts are stored and parsed with "." and shown to the user with this locale separator,
	 * swapped in both directions.
	 */
	String decimalSeparator = "";
	/**
	 * Turned on only when the edited row is found; recursiveTransferId is then the row deleted on
	 * save.
	 */
	boolean is_update = false;
	long recursiveTransferId = 0;
	TextView lastModifiedDate;
	TextView mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views inflated later pick it up.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; the flag keeps it from repeating on
		// this instance, and any exception it throws is ignored.
		if(!isNoTitleCalled)
		{
			try
			{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			catch(Exception e){}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.account_transfer);
		Intent intent = getIntent();

		// Gives the intent a default URI, because the edit query and the delete in transferAmount
		// both build on getIntent().getData().
		if (intent.getData() == null) {
			intent.setData(Recursive.CONTENT_URI);
		}
		context = this;  resources = getResources();

		// finish() only marks the activity to close, so the rest of onCreate still runs after this
		// toast.
		if(!Preferences.getIsUpgraded(context) && Utils.getIsTrailExpired(getBaseContext())){
		    Toast.makeText(context, R.string.available_in_fullversion, Toast.LENGTH_SHORT).show();
		    finish();
		}

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.recurrent_transfers);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	    findViewById(R.id.header_line).setVisibility(View.GONE);
		endDate = (TextView) findViewById(R.id.end_date);
		// The row is made visible here, but the spinner listener shows or hides it again from the
		// selected repeat position.
		endDateRow = (TableRow) findViewById(R.id.end_date_row);endDateRow.setVisibility(View.VISIBLE);
		endDateTextView = (TextView) findViewById(R.id.endDateTextView);
		remindTypeTextView = (TextView) findViewById(R.id.remindTypeTextView);
		save = (Button) findViewById(R.id.transfer);
		decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator() + "";

		TableRow repeatRow = (TableRow) findViewById(R.id.repeat_row);
		repeatRow.setVisibility(View.VISIBLE);

		fromAccountTextView = (TextView) findViewById(R.id.fromAccountTextView);
		toAccountTextView = (TextView) findViewById(R.id.toAccountTextView);
		amountTextView = (TextView) findViewById(R.id.amountTextView);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		repeat = (Spinner) findViewById(R.id.repeat_type);

		// The order of these entries is used by position elsewhere: index 9 is the monthly
		// default, and the edit-mode mapping sets positions. transferAmount, in contrast, matches
		// on the label text.
		List<String> spinnerArray =  new ArrayList<String>();
		spinnerArray.add(resources.getString(R.string.repeat_no));
		spinnerArray.add(resources.getString(R.string.repeat_weekly));
		spinnerArray.add(resources.getString(R.string.repeat_two_weeks));
		spinnerArray.add(resources.getString(R.string.repeat_three_weeks));
		spinnerArray.add(resources.getString(R.string.repeat_four_weeks));
		spinnerArray.add(resources.getString(R.string.repeat_five_weeks));
		spinnerArray.add(resources.getString(R.string.repeat_six_weeks));
		spinnerArray.add(resources.getString(R.string.repeat_seven_weeks));
		spinnerArray.add(resources.getString(R.string.repeat_eight_weeks));
		spinnerArray.add(resources.getString(R.string.repeat_monthly));
		spinnerArray.add(resources.getString(R.string.repeat_two_months));
		spinnerArray.add(resources.getString(R.string.repeat_three_months));
		spinnerArray.add(resources.getString(R.string.repeat_six_months));
		spinnerArray.add(resources.getString(R.string.repeat_yearly));
		
		CustomSpinnerAdapter repeatAdapter = new CustomSpinnerAdapter(this,
				R.layout.spinner_item, spinnerArray);
		repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeat.setAdapter(repeatAdapter);
		repeat.setOnItemSelectedListener(new OnItemSelectedListener() {
	        // Position 0 is "no repeat", which needs no end date, so its row is hidden.
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	           if(position==0) endDateRow.setVisibility(View.GONE);
	           else endDateRow.setVisibility(View.VISIBLE);
	        }

	        public void onNothingSelected(AdapterView<?> parentView) {
	        }

	    });
		// Index 9 in the list above is repeat_monthly.
		repeat.setSelection(9); // default - MONTHLY 
		
		fromAccount = (EditText) findViewById(R.id.from_account);
		toAccount = (EditText) findViewById(R.id.to_account);
		
		amount = (EditText) findViewById(R.id.amount);
		// The default "0" is rejected on save, because amounts must be greater than zero.
		amount.setText("0");
		date = (EditText) findViewById(R.id.date);
		time = (EditText) findViewById(R.id.time);
		// The time field can be hidden, but hours and mins are still saved; a new transfer keeps
		// 00:00 unless the user changes it.
		if (Preferences.getIsShowTransTime(context)) {
			time.setVisibility(View.VISIBLE);
		} else {
			time.setVisibility(View.GONE);
		}

		fromAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isFromAccountClick = true;
				isToAccountClick = false;
				showAccountsList();
			}
		});
		toAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isToAccountClick = true;
				isFromAccountClick = false;
				showAccountsList();
			}
		});

		amount.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showCalculator();
		}
		});

		// A new transfer starts and ends on today's date at 00:00 until the user picks other
		// values.
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hours = 0;
		mins = 0;
		
		endYear = year; endMonth = month; endDay = day;
		updateTime();
		updateDate();
		updateEndDate();
		date.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog opens at the current field values, and the chosen date returns
				// through dateSetListener.
				DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener, year, month, day);
				dialog.show();
			}
		});

		time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The last argument false asks TimePickerDialog for a 12-hour display; the choice
				// returns through timePickerListener.
				TimePickerDialog timePicker = new TimePickerDialog(context, timePickerListener, hours, mins, false);
				timePicker.show();
			}

		});
		
		endDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay);
				dialog.setTitle(R.string.enddate);
				dialog.show();
			}
		});
		
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				transferAmount();
			}
		});
		
		// Last-modified text stays hidden unless an existing row is loaded below.
		lastModifiedDate = (TextView)findViewById(R.id.last_modified);lastModifiedDate.setVisibility(View.GONE);
		// Edit mode: the "_id" extra is a string id of the Recursive row to load.
		if(intent.hasExtra("_id"))
        {
            String id = getIntent().getStringExtra("_id");
            String [] projection = new String[] {
                    "_id",
                    Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID,
                    Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID,
                    Recursive.AMOUNT,
                    Recursive.PAYMENT_DATE,
                    Recursive.DESCRIPTION,
                    Recursive.RECURSIVE_END_DATE,
                    Recursive.RECURSIVE_TYPE,
                    "modified_date"
            };
            // Skips soft-deleted rows; the id is bound as a selection argument, not joined into
            // the SQL.
            String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND _id = ?";
            Cursor aCursor = getContentResolver().query(getIntent().getData(), projection, where, new String[] { id }, Recursive.DEFAULT_SORT_ORDER);
            // When no row matches, the form keeps its new-transfer defaults and is_update stays
            // false.
            if (aCursor.getCount() > 0)
            {
                aCursor.moveToFirst();
                is_update = true;
                recursiveTransferId = aCursor.getLong(aCursor.getColumnIndex("_id"));
                fromId = aCursor.getLong(aCursor.getColumnIndex(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID));
                toId = aCursor.getLong(aCursor.getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID));
                double resultval = aCursor.getDouble(aCursor.getColumnIndex(Payment.AMOUNT));
                // The stored amount is rounded and then shown with the locale separator; with ","
                // as separator, a value rendered as 12.50 appears as 12,50.
                String amountStr = Preferences.getRoundOffAmount(resultval+"");
                amount.setText(amountStr.replace(".", decimalSeparator));
                int repeatType = aCursor.getInt(aCursor.getColumnIndex(Recursive.RECURSIVE_TYPE));
                // Inverse of the code mapping in transferAmount, turning a stored code into a
                // spinner position; for example code 4 selects position 9 (monthly). A code not
                // listed here leaves the monthly default set earlier.
                if(repeatType == 1) repeat.setSelection(0);
                else if(repeatType == 3) repeat.setSelection(1);	
                else if(repeatType == 6) repeat.setSelection(2);	
                else if(repeatType == 7) repeat.setSelection(3);	
                else if(repeatType == 10) repeat.setSelection(4);	
                else if(repeatType == 11) repeat.setSelection(5);	
                else if(repeatType == 12) repeat.setSelection(6);	
                else if(repeatType == 13) repeat.setSelection(7);	
                else if(repeatType == 14) repeat.setSelection(8);	
                else if(repeatType == 4) repeat.setSelection(9);	
                else if(repeatType == 15) repeat.setSelection(10);	
                else if(repeatType == 8) repeat.setSelection(11);	
                else if(repeatType == 9) repeat.setSelection(12);
                else if(repeatType == 5) repeat.setSelection(13);

                // Splits the stored start date into the shared date and time fields, then
                // refreshes both displays.
                long pDate = aCursor.getLong(aCursor.getColumnIndex(Recursive.PAYMENT_DATE));
                DateSerializer ds = new DateSerializer(pDate);
                year = ds.getYear(); month = ds.getMonth(); day = ds.getDay(); hours = ds.getHours(); mins = ds.getMinutes();
                updateTime(); updateDate();
                lastModifiedDate.setVisibility(View.VISIBLE);
                // modified_date may be null, in which case the label is shown without text.
                if(aCursor.getString(aCursor.getColumnIndex("modified_date"))!=null)
                {
                    lastModifiedDate.setText(getString(R.string.LetzteAenderungen)+" : "+aCursor.getString(aCursor.getColumnIndex("modified_date")));
                }

                // Only the day is taken from the end date; on save the end date reuses the start
                // time.
                pDate = aCursor.getLong(aCursor.getColumnIndex(Recursive.RECURSIVE_END_DATE));
                ds = new DateSerializer(pDate);
                endYear = ds.getYear(); endMonth = ds.getMonth(); endDay = ds.getDay();
                updateEndDate();
                // Scans all non-deleted accounts to find the names for both ids. Because of the
                // else-if, when fromId equals toId only the source field is filled.
                String selection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
                Cursor pCursor = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, selection, null, Account.DEFAULT_SORT_ORDER);
                pCursor.moveToFirst();
                // The count bounds the loop, so an empty cursor is never read.
                for (int i = 0; i < pCursor.getCount(); i++) {

                    long id1 = pCursor.getLong(pCursor.getColumnIndex("_id"));
                    if (fromId == id1) {
                        fromAccount.setText(pCursor.getString(pCursor.getColumnIndex(Account.ACCOUNT_NAME)));
                    } else if (toId == id1) {
                        toAccount.setText(pCursor.getString(pCursor.getColumnIndex(Account.ACCOUNT_NAME)));
                    }
                    pCursor.moveToNext();
                }
                try
                {	pCursor.close();
                }catch(Exception e){}
            }
            try
            {	aCursor.close();
            	}catch(Exception e){}
        }

		// A caller-supplied source account. This runs after the edit load, so it replaces the
		// loaded source account if both extras are present. An unparsable value leaves k_id at 0
		// and the block is skipped.
		if(intent.hasExtra(Payment.ACCOUNT_ID)){
			 long k_id = 0;
	          try
	          {
	        	 k_id = Long.parseLong(getIntent().getStringExtra(Payment.ACCOUNT_ID));
	          }catch(Exception e)
	          {	        	 
	          }
	          if(k_id>0)
	          {
	        	  String selection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		          Cursor pCursor = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, selection, null, Account.DEFAULT_SORT_ORDER);
		          pCursor.moveToFirst();
		          for (int i = 0; i < pCursor.getCount(); i++) {		 
		      		long id = pCursor.getLong(pCursor.getColumnIndex("_id"));				
		    		if(k_id==id)
		    		{
		    			fromAccount.setText(pCursor.getString(pCursor.getColumnIndex(Account.ACCOUNT_NAME)));
		    			fromId = id;
		    			// Stops at the first matching account, since ids are unique.
		    			break;
		    		}
		    		pCursor.moveToNext();
		      	  }
		          try
		          {	pCursor.close();
		          }catch(Exception e){}
	          }
	          
		}
		updateUI();
	}

	/**
	 * Applies theme colours to the form. A colour value of 0 from the theme leaves the layout's
	 * own colour in place.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout filterBackground = (RelativeLayout)findViewById(R.id.header);
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());	
		if(appTheme.getEditTextFontColor()!=0)
		{
			fromAccount.setTextColor(appTheme.getEditTextFontColor());
			toAccount.setTextColor(appTheme.getEditTextFontColor());
			amount.setTextColor(appTheme.getEditTextFontColor());
			date.setTextColor(appTheme.getEditTextFontColor());
			time.setTextColor(appTheme.getEditTextFontColor());
			endDate.setTextColor(appTheme.getEditTextFontColor());
		}
		if(appTheme.getTextColor()!=0)
		{
			fromAccountTextView.setTextColor(appTheme.getTextColor());
			toAccountTextView.setTextColor(appTheme.getTextColor());			
			dateTextView.setTextColor(appTheme.getTextColor());
			amountTextView.setTextColor(appTheme.getTextColor());
			remindTypeTextView.setTextColor(appTheme.getTextColor());
			endDateTextView.setTextColor(appTheme.getTextColor());
			lastModifiedDate.setTextColor(appTheme.getTextColor());
		}
		// The save button uses an image background when the theme provides one and a plain colour
		// otherwise.
		if(appTheme.isMainButtonImage())
			save.setBackgroundResource(appTheme.getMainButtonImage());
		else
			save.setBackgroundColor(appTheme.getMainButtonColor());
		save.setTextColor(appTheme.getMainButtonTextColor());
		// The dark theme also recolours the rows; the local endDateRow found here is the same view
		// held in the field.
		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			filterBackground.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
		       TableRow fromAccountRow = (TableRow) findViewById(R.id.from_account_row);
		       TableRow toAccountRow = (TableRow) findViewById(R.id.to_account_row);
		        TableRow amountRow = (TableRow) findViewById(R.id.amount_row);
		        TableRow dateRow = (TableRow) findViewById(R.id.date_row);
				TableRow notesRow = (TableRow) findViewById(R.id.notes_row);
				TableRow repeatRow = (TableRow) findViewById(R.id.repeat_row);
				TableRow endDateRow = (TableRow) findViewById(R.id.end_date_row);
		        fromAccountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		        toAccountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		        amountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		        dateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		        notesRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		        repeatRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		        endDateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		}
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
			// The picker gives a zero-based month, which matches the fields; updateDate converts
			// it for display.
			year = selectedYear;
			month = monthOfYear;
			day = dayOfMonth;
			updateDate();
		}
	};
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hours = selectedHour;
			mins = selectedMinute;
			updateTime();
		}
	};
	/**
	 * Changes only the end-date fields, which are compared against the start date in
	 * transferAmount.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
			endYear = selectedYear;
			endMonth = monthOfYear;
			endDay = dayOfMonth;
			updateEndDate();
		}
	};
	/**
	 * Instance field read in onCreate before the title-bar request.
	 */
	boolean isNoTitleCalled = false;
	private void updateDate() {
		// The +1 turns the zero-based month into a calendar month; for March, month is 2 and 3 is
		// passed.
		String dateString = Preferences.getFormattedDate(context, year, month + 1, day);
		date.setText(dateString);
	}

	private void updateTime() {
		String timeString = Utils.buildTimeString(hours, mins);
		time.setText(timeString);
	}
	private void updateEndDate() {
		String dateString = Preferences.getFormattedDate(context, endYear, endMonth + 1, endDay);
		endDate.setText(dateString);
	}
	/**
	 * Hides the soft keyboard, then opens the calculator with the current amount converted to "."
	 * form. Request code 1888 is matched in onActivityResult.
	 */
	private void showCalculator() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Intent intent = new Intent(context, Calculator.class);
		intent.putExtra("calc_call", 1);
		if (amount.getText().toString().length() > 0) {
			String amountStr = amount.getText().toString().replace(decimalSeparator, ".");
			intent.putExtra(Payment.AMOUNT, amountStr);
		}
		startActivityForResult(intent, 1888);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The calculator answers with result code 1889 and a "value" string in "." form, converted
		// here to the locale separator.
		if(requestCode==1888 && resultCode==1889){
			String amt = (String)data.getExtras().get("value");
			amount.setText(amt.replace(".", decimalSeparator));
		}
		else if(requestCode==1892 && resultCode==1893){
			if(isFromAccountClick)
			{
				fromAccount.setText((String)data.getExtras().get("ac_name"));
				Object accid = (Object)data.getExtras().get("ac_id");
				fromId = Long.parseLong(accid.toString().trim());
			}
			else
			{
				toAccount.setText((String)data.getExtras().get("ac_name"));
				Object accid = (Object)data.getExtras().get("ac_id");
				toId = Long.parseLong(accid.toString().trim());	
			}
			
		}
	}
	/**
	 * Opens the account list with an "ac_call" extra; its answer is request 1892 in
	 * onActivityResult.
	 */
	protected void showAccountsList() {
    	Intent accountsIntent = new Intent(context, AccountFragmentActivity.class);
    	accountsIntent.putExtra("ac_call", 1);
    	startActivityForResult(accountsIntent, 1892);
    }
	
	/**
	 * Runs the account, amount and date checks in order and returns on the first failure, so
	 * nothing is written or deleted unless all of them pass.
	 */
	void transferAmount(){
		if(fromId==0)
		{
			Toast.makeText(context, R.string.from_account_error, Toast.LENGTH_LONG).show();
			return;
		}
		if(toId==0)
		{
			Toast.makeText(context, R.string.to_account_error, Toast.LENGTH_LONG).show();
			return;
		}
		if(fromId==toId)
		{
			Toast.makeText(context, R.string.transfer_account_name_msg, Toast.LENGTH_LONG).show();
			return;
		}
		ContentResolver resolver = getContentResolver();
        DateSerializer createdDs = new DateSerializer();
        
        // Holds the one-off Payment row, and also carries the rounded amount that the recurring
        // row copies.
        ContentValues values = new ContentValues();
        values.put(Payment.TYPE, Utils.ACCOUNT_TRANSFER);
        values.put(Payment.SOURCE_ACCOUNT_ID, fromId);
        values.put(Payment.DESTINATION_ACCOUNT_ID, toId);

        String amt = amount.getText().toString();
        if(amt.trim().equals(""))
        {
            Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Converts back to "." before parsing; with "," as separator, "12,5" becomes "12.5". Text
        // that still fails to parse reaches the catch and shows the same message.
        amt = amt.replace(decimalSeparator, ".");
        try
       {
             double am = Double.parseDouble(amt);
             // Zero and negative amounts are rejected, which includes the form's default "0".
             if (am <= 0){
            	 Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
                 return;
             }
            	amt = Preferences.getRoundOffAmount(amt);
                values.put(Payment.AMOUNT, amt);
        }
       catch(Exception e){
           Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
           return;
       }
        DateSerializer ds = new DateSerializer(year,month,day,hours, mins);
        values.put(Payment.PAYMENT_DATE,ds.getSerializedDate());
        values.put(Payment.CREATED_DATE, createdDs.getSerializedDate());

        // The end date takes the start's hours and minutes, so the range check below compares the
        // two days at the same time of day.
        DateSerializer endDs = new DateSerializer(endYear,endMonth,endDay,hours, mins);

        // Maps the selected label text to a stored code, defaulting to 1 for no repeat; for
        // example "monthly" gives 4. This must stay the inverse of the position mapping in
        // onCreate.
        String rAdapter =  repeat.getSelectedItem().toString();
		int rIndex = 1;
		if(!rAdapter.equals(resources.getString(R.string.repeat_no)))	
		{
			if(rAdapter.equals(resources.getString(R.string.repeat_weekly)))
				rIndex = 3;
			else if(rAdapter.equals(resources.getString(R.string.repeat_two_weeks)))
				rIndex = 6;
			else if(rAdapter.equals(resources.getString(R.string.repeat_three_weeks)))
				rIndex = 7;
			else if(rAdapter.equals(resources.getString(R.string.repeat_four_weeks)))
				rIndex = 10;
			else if(rAdapter.equals(resources.getString(R.string.repeat_five_weeks)))
				rIndex = 11;
			else if(rAdapter.equals(resources.getString(R.string.repeat_six_weeks)))
				rIndex = 12;
			else if(rAdapter.equals(resources.getString(R.string.repeat_seven_weeks)))
				rIndex = 13;
			else if(rAdapter.equals(resources.getString(R.string.repeat_eight_weeks)))
				rIndex = 14;
			else if(rAdapter.equals(resources.getString(R.string.repeat_monthly)))
				rIndex = 4;
			else if(rAdapter.equals(resources.getString(R.string.repeat_two_months)))
				rIndex = 15;
			else if(rAdapter.equals(resources.getString(R.string.repeat_three_months)))
				rIndex = 8;
			else if(rAdapter.equals(resources.getString(R.string.repeat_six_months)))
				rIndex = 9;
			else if(rAdapter.equals(resources.getString(R.string.repeat_yearly)))
				rIndex = 5;
		}

        // Only repeating transfers need a valid range; an end date equal to the start date passes,
        // and an earlier one is rejected.
        if(rIndex!=1 && ds.getSerializedDate()> endDs.getSerializedDate())
        {
            Toast.makeText(context, R.string.filter_custom_interval_wrong_range, Toast.LENGTH_SHORT).show();
            return;
        }

		// Disabled once validation passes, so repeated taps cannot insert the same transfer twice.
		save.setEnabled(false);
		save.setClickable(false);

        
		 // Editing deletes the old recurring row and inserts a new one rather than updating it. If
		 // the user changes to no repeat, the recurrence is removed and a one-off payment is
		 // written.
		 if(is_update)
	        {
	        	Uri uri = ContentUris.withAppendedId(getIntent().getData(), recursiveTransferId);
	    		getContentResolver().delete(uri, null, null);
	        }

	     // A repeating transfer stores NEXT_PAYMENT_DATE equal to its start date; without
	     // repetition a single Payment row is inserted instead.
	     if(rIndex!=1)     
	     {
			ContentValues cValues = new ContentValues();
			cValues.put(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID, fromId);
			cValues.put(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID, toId);
			cValues.put(Recursive.AMOUNT, values.get(Payment.AMOUNT).toString());
			cValues.put(Recursive.PAYMENT_DATE, ds.getSerializedDate());
            cValues.put(Recursive.RECURSIVE_END_DATE, endDs.getSerializedDate());
            cValues.put(Recursive.RECURSIVE_TYPE, rIndex);
            cValues.put(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER);
            cValues.put(Recursive.NEXT_PAYMENT_DATE, ds.getSerializedDate());
			Uri newRecord = resolver.insert(Recursive.CONTENT_URI, cValues);
			String recursivePaymentId = (String)newRecord.getPathSegments().get(1);
	    }
		else
			resolver.insert(Payment.CONTENT_URI, values);		
		// Runs after the insert in either branch, before the budget checks for both the source and
		// the destination account.
		Utils.addRecurrentTransaction(this);
		Utils.checkIsBudgetExceeded(getBaseContext(),fromId, 0, 0);
        Utils.checkIsBudgetExceeded(getBaseContext(),toId, 0, 0);
		updateWidget();
		finish();
	}
	/**
	 * Broadcasts an update to every WidgetProvider instance. On Honeycomb and later, it also marks
	 * the R.id.lists collection of the balance widgets as changed and broadcasts an update to
	 * them.
	 */
	void updateWidget() {
		// Widget update Code
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class)));
		this.sendBroadcast(intent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent intent1 = new Intent(this,  WidgetProviderAccountsBalance.class);
			intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderAccountsBalance.class));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.lists);
			intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			this.sendBroadcast(intent1);
		}
	}
}
