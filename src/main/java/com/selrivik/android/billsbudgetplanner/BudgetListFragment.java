/*
 * Shows the budgets for one period, with a header card that totals every listed budget amount
 * against what was spent in that period. loadContent wires up the views, the optional ad banner
 * and the previous, next and add buttons, then calls updateListContent. updateListContent builds a
 * duration filter, sets the period label and the today marker, and restarts a cursor loader on
 * Budget.CONTENT_URI. When the load finishes, each row's spending is summed and updateProgressBar
 * fills the header. The year, month and date fields hold the displayed period and are shared by
 * the navigation methods, the loader callback, the adapter and the context menu actions.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterBudgetList;
import com.selrivik.android.billsbudgetplanner.add.AddBudget;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.Calendar;

public class BudgetListFragment extends Fragment {
	/**
	 * Columns fetched by the loader; onLoadFinished and onCreateContextMenu read TYPE, TYPE_ID,
	 * AMOUNT and DURATION by name from this set.
	 */
	public static final String[] PROJECTION = new String[] {
		"_id",
		Budget.TYPE,
		Budget.TYPE_ID,
		Budget.AMOUNT,
		Budget.BUDGET_DESCRIPTION,
		Budget.DURATION,
		Budget.START_DATE,
		Budget.END_DATE,
		Budget.CONTACT_NAME
	};
	/**
	 * Views of the header card; they come from an inflated budget_list_item and show totals for
	 * all listed budgets rather than for one budget.
	 */
	ProgressBar budget_progressBar;
	TextView budget_description, budget_summary, budget_amount, budget_type, budget_percentageView, budget_title;
	CardView headerCard;
	
	private SimpleCursorAdapter adapter;
	private ListView listView;
	TextView dateTextView, progressMarker, progressMarkerText;
	Button previous,next,addNew;
	Context context;
    /**
     * Displayed period; month is zero-based (0 = January, 11 = December), as the month+1 in date
     * labels and the 0/11 wraparound in navigation show.
     */
    int month, date, year;
	// 1 = day, 2 = week, 3 = month, 4 = year
	int budgetDuration = 3;
	/**
	 * Screen width in pixels, used to scale the today marker across the days of the month.
	 */
	int markerWidth = 0;
	FrameLayout menuBar;
	/**
	 * Running totals rebuilt on each load in onLoadFinished and read by updateProgressBar; they
	 * hold the last finished load, not a load still in progress.
	 */
	double totalBudgetAmount = 0.0, totalSpentAmount = 0.0;
	LinearLayout headerLine;
	TextView mTitle;
	Toolbar toolbar;
	Resources resources;
	/**
	 * isVietnamese switches the month navigation buttons to arrow symbols instead of month names.
	 */
	boolean isNoTitleCalled = false, isVietnamese = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Lets the fragment take part in the options menu.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.payment_list_expandable, container, false);
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		// Views are looked up once the activity exists, so context is already set before any
		// Preferences or content resolver call.
		loadContent();
	}
	
	
	void loadContent() {
		View rootView = getView();
		
		toolbar = rootView.findViewById(R.id.toolbar);
		mTitle = toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.budget);// Set toolbar title and click listener
		     
		// When the budget screen is hosted as a home-screen tab, the ad banner and back arrow are
		// skipped; otherwise the fragment fills its own activity and gets both.
		if(Preferences.getisTabbedView(context)==true && Preferences.getHomeScreenTabArray(context).contains(R.string.budget)) {
		} else {
			try {
				final RelativeLayout ad_layout = (RelativeLayout) rootView.findViewById(R.id.ad_layout);
				
				// Ads stay hidden for upgraded users and while the trial has not expired; only an
				// expired trial without an upgrade reaches the banner code.
				if(Preferences.getIsUpgraded(context) || !Utils.getIsTrailExpired(context)) { // full version
					ad_layout.setVisibility(View.GONE);
				} else {
					// Initialize the Mobile Ads SDK.
		            MobileAds.initialize(context, new OnInitializationCompleteListener() {
		                @Override
		                public void onInitializationComplete(InitializationStatus initializationStatus) {
		                }
		            });
		            
		            ad_layout.setVisibility(View.VISIBLE);
					
					LayoutInflater inflatorss = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View adView = inflatorss.inflate(R.layout.ad_layout, null);  
					ad_layout.addView(adView);
					final AdView mAdView;
					
					mAdView = (AdView) adView.findViewById(R.id.adView);
					// The banner starts hidden and becomes visible only once an ad has loaded, so
					// a failed request leaves no empty space.
					mAdView.setVisibility(View.GONE);
					mAdView.setAdListener(new AdListener() {
						   @Override
		                   public void onAdLoaded() {
							   mAdView.setVisibility(View.VISIBLE);
		                   }
			               public void onAdFailedToLoad(int errorCode) {  
			                   mAdView.setVisibility(View.GONE);
			               }
			        });
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
				}
			} catch(Exception e){
				
			}
			
			 toolbar.setNavigationIcon(R.drawable.ic_action_back);
			 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// The back arrow closes the whole host activity, not just this fragment.
		            	getActivity().finish();
		            }
		     });
		}
		
        resources = getResources();
        isVietnamese = Utils.getIsVietnameseLang(context);
        listView = (ListView)rootView.findViewById(android.R.id.list);
        // Registers this fragment to build the context menus for list rows; see
        // onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);
        
        menuBar = (FrameLayout)rootView.findViewById(R.id.menu);
        previous = (Button)rootView.findViewById(R.id.previous);
        next = (Button)rootView.findViewById(R.id.next);
        // The marker views start visible; updateListContent and onLoadFinished later size them or
        // hide them.
        progressMarker = (TextView) rootView.findViewById(R.id.overlay_view);
        progressMarker.setVisibility(View.VISIBLE);
        progressMarkerText = (TextView) rootView.findViewById(R.id.overlay_text);
        progressMarkerText.setVisibility(View.VISIBLE);
        Display display = this.getActivity().getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Raw display width in pixels; the marker math in updateListContent divides it by the
		// number of days in the month.
		markerWidth = display.getWidth();
        
        addNew = (Button)rootView.findViewById(R.id.add_to_list);
        addNew.setText(R.string.config2_list4_budget_add);
        dateTextView = (TextView)rootView.findViewById(R.id.monthYear);
        
        DateSerializer dateSerilizer = new DateSerializer();
		month = dateSerilizer.getMonth();
		year = dateSerilizer.getYear();
		date = dateSerilizer.getDay();
		// Every call starts navigation at today's date in month mode.
		budgetDuration = 3;
        
        previous.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					previousDate();
				}
			});
		
		next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nextDate();
				}
			});
		
		addNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, AddBudget.class));
				}
			});
        // set up header budget list item
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // The header reuses the list item layout so the totals line up with the rows; it is
	      // placed into header_line after that container is cleared and padded.
	      final View vi = inflater.inflate(R.layout.budget_list_item, (ViewGroup) rootView.findViewById(R.id.budget_list_item_parent)); 
		  headerLine = (LinearLayout) rootView.findViewById(R.id.header_line);
		  headerLine.removeAllViews();
		  headerLine.setPadding(20, -5, 20, 10);
		  headerLine.addView(vi);  
		  headerCard = rootView.findViewById(R.id.header_card);
		  RelativeLayout budgetItemLayout = (RelativeLayout) vi.findViewById(R.id.budget_list_item_parent);
		  // The transparent background and white text below let the header card's own styling show
		  // through.
		  budgetItemLayout.setBackgroundResource(android.R.color.transparent);
		  
		  budget_title = (TextView) vi.findViewById(R.id.item_title); // total
	      budget_description = (TextView) vi.findViewById(R.id.description);
	      budget_amount = (TextView) vi.findViewById(R.id.amount);
	      budget_type = (TextView) vi.findViewById(R.id.budget_type);
	      budget_progressBar = (ProgressBar)vi.findViewById(R.id.progress);
	      budget_summary=(TextView)vi.findViewById(R.id.summary);
	      budget_percentageView=(TextView) vi.findViewById(R.id.percentage);	        
	      int color= getResources().getColor(android.R.color.white);
	        
	      budget_amount.setTextColor(color);
		  budget_title.setTextColor(color);
		  budget_description.setTextColor(color);
		  budget_type.setTextColor(color);
		  budget_summary.setTextColor(color);
		  budget_percentageView.setTextColor(color);
		  // The title reads as the total; the description and type views are hidden later by
		  // updateProgressBar.
		  budget_title.setText(R.string.total);
		
	      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override			
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// A tap opens the same context menu as a long press, so edit, view and delete
					// are reached with one touch.
					listView.showContextMenuForChild(v);
				}				
			});
	        // Runs the first query; onResume runs it again, so the list also refreshes after
	        // returning from AddBudget.
	        updateListContent();
	}
	
	/**
	 * Moves the displayed period back by one unit of budgetDuration and reloads. The day and week
	 * steps subtract milliseconds from a midnight timestamp and read the fields back, so
	 * DateSerializer handles month and year borders. Month mode wraps by hand: month 0 of 2024
	 * becomes month 11 of 2023.
	 */
	protected void previousDate() {
		if(budgetDuration == 1) {
			DateSerializer dateSerializer = new DateSerializer(year, month, date, 0, 0);
			// One day is 86,400,000 ms and the week step below is 604,800,000 ms; both fit in int
			// range before they are added to the long.
			long previousDay = (long)dateSerializer.getSerializedDate() - (1* 24 * 60 * 60 * 1000); // one day
			dateSerializer = new DateSerializer(previousDay);
			year = dateSerializer.getYear();
			month = dateSerializer.getMonth();
			date = dateSerializer.getDay();
		} else if(budgetDuration == 2) {
			DateSerializer dateSerializer = new DateSerializer(year, month, date, 0, 0);
			long previousWeek = (long)dateSerializer.getSerializedDate() - (7 * 24 * 60 * 60 * 1000); // 7 days
			dateSerializer = new DateSerializer(previousWeek);
			year = dateSerializer.getYear();
			month = dateSerializer.getMonth();
			date = dateSerializer.getDay();
		} else if(budgetDuration == 3) {
			if(month == 0) {
				month = 11;
				year--;
			} else {
				month--;
			}
		} else if(budgetDuration == 4) {
			year--;
		}
		updateListContent();
	}

	/**
	 * Mirror of previousDate: advances by one day, week, month or year, so month 11 of 2023
	 * becomes month 0 of 2024, then reloads.
	 */
	protected void nextDate() {
		if(budgetDuration == 1) {
			DateSerializer dateSerializer = new DateSerializer(year, month, date, 0, 0);
			long nextDay = (long)dateSerializer.getSerializedDate() + (1 * 24 * 60 * 60 * 1000); // add one day
			dateSerializer = new DateSerializer(nextDay);
			year = dateSerializer.getYear();
			month = dateSerializer.getMonth();
			date = dateSerializer.getDay();
		} else if(budgetDuration == 2) {
			DateSerializer dateSerializer = new DateSerializer(year, month, date, 0, 0);
			long nextWeek = (long)dateSerializer.getSerializedDate() + (7 * 24 * 60 * 60 * 1000); // add 7 days
			dateSerializer = new DateSerializer(nextWeek);
			year = dateSerializer.getYear();
			month = dateSerializer.getMonth();
			date = dateSerializer.getDay();
		} else if(budgetDuration == 3) {
			if(month == 11) {
				month = 0;
				year++;
			} else {
				month++;
			}
		} else if(budgetDuration == 4) {
			year++;
		}
		updateListContent();
	}

	/**
	 * Builds the row menu, using the name of the linked account, category or contact as its
	 * header. It returns without a menu when the menu info does not come from an adapter view or
	 * the row has no cursor.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		
		// For a cursor adapter, getItem returns the shared cursor moved to this row, so the
		// columns read below belong to the pressed budget.
		Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);
		if (cursor == null) {
			return;
		}
		
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.budget_context_menu, menu);
		// Setup the menu header
		
		String title = "";
		// budget type: 1 = account, 2 = category, 3 = contact
		int type = cursor.getInt(cursor.getColumnIndex(Budget.TYPE));
		// Each branch looks up the linked record by TYPE_ID and skips soft-deleted rows; if
		// nothing matches, or the type is not 1 to 3, the header stays empty.
		if(type == 1) {
			long accountId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
			String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) "  + " AND " + "_id = " + accountId;
			Cursor mCursor = context.getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, where, null, Account.DEFAULT_SORT_ORDER);
			mCursor.moveToFirst();
			if(mCursor.getCount() > 0 ) {
				title = mCursor.getString(mCursor.getColumnIndex(Account.ACCOUNT_NAME));
			}
			mCursor.close();
		} else if(type == 2) {
			long categoryId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
			String where = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) " + " AND " + "_id = " + categoryId;
			Cursor mCursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, where, null, Category.DEFAULT_SORT_ORDER);
			mCursor.moveToFirst();
			if(mCursor.getCount() > 0 ) {
				title = mCursor.getString(mCursor.getColumnIndex(Category.CATERGORY_NAME));
			}
			mCursor.close();
		} else if(type == 3) {
			long contactId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
			String where = "( " + Contact.IS_DELETED + " IS NULL  OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED + " ) " + " AND " + "_id = " + contactId;
			Cursor mCursor = context.getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, where, null, Contact.DEFAULT_SORT_ORDER);
			mCursor.moveToFirst();
			if(mCursor.getCount() > 0 ) {
				title = mCursor.getString(mCursor.getColumnIndex(Contact.CONTACT_NAME));
			}
			mCursor.close();
		}
		menu.setHeaderTitle(title);

		// Append to the
		// menu items for any other activities that can do stuff with it
		// as well.  This does a query on the system for any activities that
		// implement the ALTERNATIVE_ACTION for our data, adding a menu item
		// for each one that is found.
		Intent intent = new Intent(null, Uri.withAppendedPath(Budget.CONTENT_URI,
				Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(context, BudgetListFragment.class), null, intent, 0, null);
	}

	/**
	 * Handles the three row actions; info.id is the budget row _id from the adapter. It returns
	 * true for handled items and false if the menu info cannot be cast, and it passes unknown ids
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		
		final Uri budgetUri = ContentUris.withAppendedId(Budget.CONTENT_URI, info.id);
		switch (item.getItemId()) {
		    case R.id.context_budget_edit:
			final Intent editIntent = new Intent(context, AddBudget.class);
			// The id is passed as a String extra under "_id"; the add button passes no extra.
			editIntent.putExtra("_id", ""+ info.id);      
			startActivity(editIntent);
			break;
		    case R.id.context_budget_view_trans:
			DateSerializer dateSerializer = new DateSerializer(year, month, date, 0, 0);
			final Intent viewTransIntent = new Intent(context, ViewTransaction.class);
			// The budget id is sent under the Budget.TYPE key, together with the midnight
			// timestamp of the displayed day under CUSTOM_DATE, so the viewer receives both the
			// budget and the period on screen.
			viewTransIntent.putExtra(Budget.TYPE, ""+ info.id);
			viewTransIntent.putExtra(Budget.CUSTOM_DATE, ""+ dateSerializer.getSerializedDate());
			startActivity(viewTransIntent);
			break;
		    case R.id.context_budget_delete:
		    	
		    	// With the prompt preference off, the budget is deleted at once; otherwise a
		    	// themed dialog asks first and only Yes deletes.
		    	if(Preferences.getIsShowDeletePrompt(context)) {
			    	final Dialog dialog = new Dialog(context,R.style.FullHeightDialog);
					dialog.setContentView(R.layout.dialog);
					dialog.setCancelable(true);
					
					TextView title = (TextView) dialog.findViewById(R.id.title);
					TextView message = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
					title.setText(R.string.LDeleteConfirm);
					message.setText(R.string.confirm_message);
					final Button yes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
					final Button no = (Button) dialog.findViewById(R.id.bmessageDialogNo);
					AppTheme appTheme = Preferences.getAppTheme(context);
					LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
					LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);
					
					// Dark theme recolours the dialog background and title bar; the other colours
					// follow the app theme in every case.
					if(Preferences.getIsDarkTheme(context)) {
						mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
						titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
					}
					title.setTextColor(appTheme.getTitleColor());
					
					if(appTheme.isMainButtonImage()) {
						yes.setBackgroundResource(appTheme.getMainButtonImage());
					} else {
						yes.setBackgroundColor(appTheme.getMainButtonColor());
					} 
					yes.setTextColor(appTheme.getMainButtonTextColor());
					
					if(appTheme.isOtherButtonImage()) {
						no.setBackgroundResource(appTheme.getOtherButtonImage());
					} else {
						no.setBackgroundColor(appTheme.getOtherButtonColor());
					} 
					no.setTextColor(appTheme.getOtherButtonTexttColor());
					message.setTextColor(appTheme.getTextColor());
		
					yes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteBudget(budgetUri);
								dialog.dismiss();
							}
						});
		
					no.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					dialog.show();
		    	} else {
		    		deleteBudget(budgetUri);
		    	}
		        break;
		    default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Deletes by content URI and reloads, so both the rows and the header totals drop the removed
	 * budget.
	 */
	void deleteBudget(Uri uri) {
		context.getContentResolver().delete(uri, null, null);
		updateListContent();	
	}
	
	/**
	 * Rebuilds the list for the current period. It picks the DURATION filter and period label from
	 * budgetDuration, places the today marker in month mode, creates a fresh adapter bound to the
	 * period, and restarts loader 0 so the new filter is used. It must run after loadContent has
	 * found the views.
	 */
	void updateListContent() {
		
		String where = null;
		boolean showProgressMarksDays = false;
		if(budgetDuration == 1) {
			// The day label reads day - month - year with a one-based month, for example 5 - 3 -
			// 2024 when the month field is 2.
			dateTextView.setText(date + " - " + (month+1) + " - " + year);
			where = Budget.DURATION + " = 1";
		} else if(budgetDuration == 2) {
			where = Budget.DURATION + " = 2";
			// The week label runs from the week's first day to six days later, so a first day of 1
			// - 7 - 2024 gives 1 - 7 - 2024 to 7 - 7 - 2024.
			DateSerializer firstDayOfTheWeek = new DateSerializer(Utils.getFirstDateOfWeek(year, month, date));
			int startYear = firstDayOfTheWeek.getYear();
			int startMonth = firstDayOfTheWeek.getMonth();
			int startDate = firstDayOfTheWeek.getDay();
			long sixDaysInFuture = firstDayOfTheWeek.getSerializedDate() + (6 * 24 * 60 * 60 * 1000);
			DateSerializer lastDayOfTheWeek = new DateSerializer(sixDaysInFuture);
			int endYear = lastDayOfTheWeek.getYear();
			int endMonth = lastDayOfTheWeek.getMonth();
			int endDate = lastDayOfTheWeek.getDay();
			dateTextView.setText(startDate + " - " + (startMonth+1) +" - " + startYear + " to " + endDate + " - " + (endMonth+1) + " - " + endYear);
		} else if(budgetDuration == 3) {
			where = Budget.DURATION + " = 3";
			dateTextView.setText(Utils.getMonthAsString(month, context) + " "+ year);
			
			// The buttons are labelled with the neighbouring month names, wrapping at the ends of
			// the year: January shows December and February.
			int previousMonth = (month == 0) ? 11 : month - 1;
			int nextMonth = (month == 11) ? 0 : month + 1;
			
			if(isVietnamese) {
				previous.setText("<<");
				next.setText(">>");
			} else {
				previous.setText(Utils.getMonthShortName(previousMonth, context));
				next.setText(Utils.getMonthShortName(nextMonth, context));
			}
			
			DateSerializer currentDateSerilizer = new DateSerializer();
			
			// The today marker is drawn only when the displayed month is the current month; past
			// and future months hide it.
			if(currentDateSerilizer.getYear() == year && currentDateSerilizer.getMonth() == month) {
				showProgressMarksDays = true;
				Calendar mycal = Calendar.getInstance();  
				mycal.set(year, month, 1);  
				int daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Marker width is whole pixels per day times today's day. For example, 1080 px
				// over 30 days is 36 px per day, so day 15 gives 540 px; the integer division
				// drops the remainder first.
				progressMarker.getLayoutParams().width = (markerWidth / daysInMonth) * currentDateSerilizer.getDay();
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) progressMarker.getLayoutParams();
				progressMarker.setLayoutParams(mlp);
				progressMarker.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams tParams = (ViewGroup.MarginLayoutParams) progressMarkerText.getLayoutParams();
				tParams.leftMargin = (markerWidth / daysInMonth) * currentDateSerilizer.getDay();
				// The label's left edge is pulled 21 dp back from the marker's end so that it sits
				// near that edge.
				tParams.leftMargin -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics());
				tParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				progressMarkerText.setLayoutParams(tParams);
				progressMarkerText.setVisibility(View.VISIBLE);
			} else if(currentDateSerilizer.getYear() > year || (currentDateSerilizer.getYear() == year && currentDateSerilizer.getMonth() > month)) {
				showProgressMarksDays = false;
				progressMarker.setVisibility(View.INVISIBLE);
				progressMarker.getLayoutParams().width = 0;
				progressMarkerText.setVisibility(View.INVISIBLE);
			} else if(currentDateSerilizer.getYear() < year || (currentDateSerilizer.getYear() == year && currentDateSerilizer.getMonth() < month)) {
				showProgressMarksDays = false;
				progressMarker.setVisibility(View.INVISIBLE);
				progressMarker.getLayoutParams().width = 0;
				progressMarkerText.setVisibility(View.INVISIBLE);
			} else {
				progressMarker.setVisibility(View.GONE);
			}
		} else if(budgetDuration == 4) {
			where = Budget.DURATION + " = 4";
			dateTextView.setText(year + "");
			
		} else if(budgetDuration == 5) {
			where = Budget.DURATION + " = 5";
			// A height of zero collapses the navigation bar for this duration.
			menuBar.getLayoutParams().height = 0; // hide menu
		}
		
		// Soft-deleted rows are filtered out, as in the context menu lookups, and the duration
		// clause limits the list to budgets with the displayed period length.
		String finalWhere = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) "  + " AND " + where;

        final String[] fromColumns = new String[] { Budget.BUDGET_DESCRIPTION };
        final int[] toViews = new int[] { android.R.id.text1, android.R.id.text2 };
        // A new adapter is made on each call because it receives year, month and date; it starts
        // with no cursor until the loader delivers one.
        adapter = new SimpleCursorAdapterBudgetList(context, R.layout.budget_list_item, null, fromColumns, toViews, year, month, date);
		listView.setAdapter(adapter);

		// Copied to a final local so the anonymous loader callback can read it.
		final boolean finalShowMarksDays = showProgressMarksDays;
        // restartLoader, unlike initLoader, discards the previous query, so the new where clause
        // and period take effect.
        LoaderManager.getInstance(this).restartLoader(0 /* id */, null /* bundle */, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return new CursorLoader(context, 
						Budget.CONTENT_URI, 
						PROJECTION, finalWhere , null, Budget.DEFAULT_SORT_ORDER);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				((SimpleCursorAdapterBudgetList) listView.getAdapter()).swapCursor(data);
				// Totals are reset before summing. Each row adds its amount and the spending
				// DBProvider finds for its TYPE_ID, type and duration in the displayed period. For
				// example, budgets of 300 and 200 with 120 and 90 spent give totals of 500 and
				// 210.
				totalBudgetAmount = 0.0;
				totalSpentAmount = 0.0;
				for(int i = 0; i < data.getCount(); i++) {
					data.moveToPosition(i);
					double budgetAmount = data.getDouble(data.getColumnIndex(Budget.AMOUNT));
					long budgetId = data.getLong(data.getColumnIndex(Budget.TYPE_ID));
					int duration = data.getInt(data.getColumnIndex(Budget.DURATION));
					int type = data.getInt(data.getColumnIndex(Budget.TYPE));
					
					double totalSpent = DBProvider.getPeriodTotalExpenditure(context, budgetId, 
							duration, type, year, month, date, 0, 0, 0);
					totalBudgetAmount += budgetAmount;
					totalSpentAmount += totalSpent;
				}
				
				// With no rows, the header parts are made invisible but keep their space, instead
				// of showing zero totals.
				if(data.getCount() > 0) {
					budget_summary.setVisibility(View.VISIBLE);
					budget_progressBar.setVisibility(View.VISIBLE);
					budget_percentageView.setVisibility(View.VISIBLE);
					budget_amount.setVisibility(View.VISIBLE);
	    	 	   	budget_title.setVisibility(View.VISIBLE);
				} else {
					budget_summary.setVisibility(View.INVISIBLE);
					budget_progressBar.setVisibility(View.INVISIBLE);
					budget_percentageView.setVisibility(View.INVISIBLE);
					budget_amount.setVisibility(View.INVISIBLE);
	    	 	   	budget_title.setVisibility(View.INVISIBLE);
				}
				
				// The marker needs both the current month and at least one budget; bringToFront
				// keeps it above its siblings.
				if(finalShowMarksDays && data.getCount() > 0) {
					progressMarker.setVisibility(View.VISIBLE);
					progressMarkerText.setVisibility(View.VISIBLE);
					progressMarker.bringToFront();
    				progressMarkerText.bringToFront();
				} else {
					progressMarker.setVisibility(View.GONE);
					progressMarkerText.setVisibility(View.GONE);
				}
				// Runs after the totals are final, so the header shows this load's numbers.
				updateProgressBar();
			}
			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				((SimpleCursorAdapterBudgetList) listView.getAdapter()).swapCursor(null);
			}
		});
        
        updateUI();
	}
	
	/**
	 * Applies the app theme to the navigation and add buttons, the date label and the list
	 * divider; dark theme also recolours the backgrounds, the toolbar and the marker. It is called
	 * at the end of each updateListContent.
	 */
	private void updateUI() {
		View rootView = getView();
		LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);
		RelativeLayout top = (RelativeLayout) rootView.findViewById(R.id.header);
		AppTheme appTheme= Preferences.getAppTheme(context);
		
		if(appTheme.isOtherButtonImage()) {
			previous.setBackgroundResource(appTheme.getOtherButtonImage());
			next.setBackgroundResource(appTheme.getOtherButtonImage());
		} else {
			previous.setBackgroundColor(appTheme.getOtherButtonColor());
			next.setBackgroundColor(appTheme.getOtherButtonColor());
		}
		previous.setTextColor(appTheme.getOtherButtonTexttColor());
		next.setTextColor(appTheme.getOtherButtonTexttColor());
		dateTextView.setTextColor(appTheme.getTextColor());
		if(appTheme.isMainButtonImage()) {
			addNew.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			addNew.setBackgroundColor(appTheme.getMainButtonColor());
		}
		addNew.setTextColor(appTheme.getMainButtonTextColor());

		// Default divider colour, replaced by the theme background in dark mode.
		ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.background_color));
		
		if(Preferences.getIsDarkTheme(context)) {// dark theme
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			top.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
			rootView.findViewById(R.id.header_line).setBackgroundColor(appTheme.getHeaderLineColor());
		
			divider =  new ColorDrawable(appTheme.getBackgroundColor());
			progressMarker.setBackgroundColor(Color.parseColor("#34acabab"));
		}

		listView.setDivider(divider);
		// The value 12 is converted through Utils.getDipsFromPixel before it is used as the
		// divider height.
		listView.setDividerHeight(Utils.getDipsFromPixel(12, context));
	}
	
	/**
	 * Fills the header from the running totals. The percentage is spent over budget, rounded up,
	 * and is 100 when there is no budget amount. For example, 210 of 500 is 42.0, so green, and
	 * 400 of 500 is 80.0, so red.
	 */
	void updateProgressBar() {
		
		double percentage = 100.0;

		if(totalBudgetAmount > 0) {
			percentage = ((double)(totalSpentAmount/totalBudgetAmount)) * 100.0;
		}
		
		percentage=Math.ceil(percentage);
		// The bar and the text are capped at 100, while the colour choice below still uses the
		// uncapped value; below the cap the text shows the double, such as 42.0%.
		if(percentage>100.0){
			budget_progressBar.setProgress(100);
			budget_percentageView.setText("100%");
        	}else{
        		budget_progressBar.setProgress((int)percentage);
        		budget_percentageView.setText(percentage+"%");
        	}
 		 
		// Up to 50 is green, above 50 and under 75 is yellow, and 75 or more is red.
		if(percentage <= 50) 
			budget_progressBar.setProgressDrawable((resources.getDrawable(R.drawable.apptheme_progress_horizontal_green)));
		else if(percentage > 50 && percentage < 75)
			budget_progressBar.setProgressDrawable((resources.getDrawable(R.drawable.apptheme_progress_horizontal_yellow)));
		else
			budget_progressBar.setProgressDrawable((resources.getDrawable(R.drawable.apptheme_progress_horizontal_red)));
		 
		// Remaining is negative when spending exceeds the budget, for example 500 - 620 = -120,
		// and it is formatted as it stands.
		double remainingAmount = totalBudgetAmount - totalSpentAmount;
		budget_description.setVisibility(View.GONE);
		
		if(remainingAmount < 0) {
			budget_amount.setText(""+Preferences.getFormattedCurrency(context, remainingAmount + ""));
		} else {
			budget_amount.setText(""+Preferences.getFormattedCurrency(context, "" + remainingAmount));
		}  
		budget_type.setText("");
		
		// The summary reads spent / budget, for example 210 / 500 in the user's currency format.
		budget_summary.setText(Preferences.getFormattedCurrency(context, "" + totalSpentAmount) 
				+ " / " 
				+ Preferences.getFormattedCurrency(context, totalBudgetAmount + ""));
		budget_type.setVisibility(View.GONE);
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume picks up budgets added, edited or deleted in other screens while
		// this one was paused.
		updateListContent();
	}
}
