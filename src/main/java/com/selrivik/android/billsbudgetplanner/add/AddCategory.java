/*
 * The category form keeps its chosen colour in categoryColor, shared by the load step, the colour
 * dialog callback and both save paths. onCreate reads the requested row, fills the name, colour
 * and modified date, and wires the colour button to a HoloColorChooser dialog. It wires the save
 * button to saveCategory or updateCategory through is_update. Saving rejects empty names and
 * case-insensitive duplicates among non-deleted categories, writes through the content resolver,
 * and finishes without refreshing any widgets.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.colorchooser.HoloColorChooser;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

/**
 * Screen that creates or edits a category. It goes into edit mode only when the "_id" extra
 * matches a row not marked deleted. Only the name, colour and (when new) created date are written.
 */
public class AddCategory extends Activity {
	TextView lastModifiedDate;
	TextView categoryTextView;
	EditText categoryName;
	EditText categoryDescription;
	Button categoryColorView;
	TextView colorTextView;
	Button save;
	boolean is_update = false;
	long Id = 0;
	private Resources resources;
	Context mContext;
	AlertDialog.Builder builder;
	String packageName;
	int type;
	ImageView icon;
	Toolbar toolbar;
	TextView mTitle;

    String iconFileName = "cat_no_category";
	/**
	 * Starts at Utils.DEFAULT_CATEGORY_COLOR. It is replaced by a stored colour while loading and
	 * by the dialog's OK button, and both save methods write it.
	 */
	int categoryColor = Utils.DEFAULT_CATEGORY_COLOR;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView. Any exception it throws is
		// ignored, so the screen still opens.
		if(!isNoTitleCalled)
		{
			try
			{
			  requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch(Exception ex){
				
			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.add_category);

		
		 Intent intent = getIntent();
		// Queries and the update URI use the intent data, so a launch without data falls back to
		// the category table URI.
		if (intent.getData() == null) {
			intent.setData(Category.CONTENT_URI);
		}
		toolbar = findViewById(R.id.toolbar);
			mTitle = toolbar.findViewById(R.id.toolbar_title);
			mTitle.setText(R.string.categories);
			toolbar.setNavigationIcon(R.drawable.ic_action_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			(findViewById(R.id.header_line)).setVisibility(View.GONE);
		save = (Button) findViewById(R.id.save);
		resources = getResources();

		
		categoryName = (EditText) findViewById(R.id.category_name);
        categoryColorView = (Button) findViewById(R.id.category_color);

		categoryTextView = (TextView) findViewById(R.id.nameTextView);
		colorTextView = (TextView) findViewById(R.id.colorTextView);

		lastModifiedDate = (TextView) findViewById(R.id.last_modified);
		lastModifiedDate.setVisibility(View.GONE);

		// Edit mode is entered only when a non-deleted row with this _id exists; otherwise the
		// form stays blank with the default colour.
		if (intent.hasExtra("_id")) {
			String id = getIntent().getStringExtra("_id");
			String[] projection = new String[] {
					"_id", Category.CATERGORY_NAME
					, Category.CATERGORY_TYPE, Category.CATERGORY_DESCRIPTION, Category.COLOR,"modified_date"};

			// The IS NULL test keeps rows whose is_deleted column was never set, which the !=
			// comparison alone would drop.
			String where = "( "+Category.IS_DELETED + " IS NULL  OR "+Category.IS_DELETED +" != "+ Utils.IS_DELETED+" )" + "  AND " + "_id"+ " = "+ id;

			Cursor cursor = getContentResolver().query(getIntent().getData(), projection, where, null,
					Category.DEFAULT_SORT_ORDER);
			
			
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				is_update = true;
				categoryName.setText(cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME)));

                // A stored colour of 0 is treated as unset, so such a row shows and re-saves the
                // default colour.
                int color = cursor.getInt(cursor.getColumnIndex(Category.COLOR));
                if(color != 0)
                    categoryColor = color;


                lastModifiedDate.setVisibility(View.VISIBLE);

                // The label text is set only when a modified date exists; the view is shown in
                // either case.
                if(cursor.getString(cursor.getColumnIndex("modified_date"))!=null){
                    String text = getString(R.string.LetzteAenderungen)+" : " +
                            cursor.getString(cursor.getColumnIndex("modified_date"));
                    lastModifiedDate.setText(text);
                }

				Id = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			
			
			
			try{
				cursor.close();
			}catch(Exception ex)
			{
				
			}
		}
		
		
		
		
		// Runs after loading so the button shows either the stored colour or the default one.
		categoryColorView.setBackgroundColor(categoryColor);
		
		
		
		
		categoryColorView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCategoryColorDialog();
				
			}
		});
		
		// The flag set while loading decides between inserting a new row and updating the row with
		// Id.
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(is_update)
				{
					
					updateCategory();
				} else {
					saveCategory();
				}
			}
		});


		updateUI();
	}

	/**
	 * Applies colours from the current AppTheme. A font colour of 0 is treated as unset and leaves
	 * the layout default. Dark mode also recolours the layout, header, toolbar and the name and
	 * colour rows.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		Context context = getBaseContext();
		AppTheme appTheme = Preferences.getAppTheme(context);
		if(appTheme.getEditTextFontColor() != 0) {
			categoryName.setTextColor(appTheme.getEditTextFontColor());
		}

		if(appTheme.getTextColor() != 0) {
			categoryTextView.setTextColor(appTheme.getTextColor());
			colorTextView.setTextColor(appTheme.getTextColor());
			lastModifiedDate.setTextColor(appTheme.getTextColor());
		}

		if(appTheme.isMainButtonImage()){
			save.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			save.setBackgroundColor(appTheme.getMainButtonColor());
		}

		save.setTextColor(appTheme.getMainButtonTextColor());

		if(Preferences.getIsDarkTheme(getBaseContext()))//Check is Dark
		{
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
				toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
				mTitle.setTextColor(appTheme.getTextColor());
			TableRow categoryNameRow = (TableRow) findViewById(R.id.name_row);
			TableRow categoryColorRow = (TableRow) findViewById(R.id.color_row);
			categoryNameRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			categoryColorRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		}
	}

    /**
     * Opens the chooser preset to the current colour. OK copies the chooser's colour into
     * categoryColor and repaints the button. Cancel has an empty handler, so the previous colour
     * stays.
     */
    public void showCategoryColorDialog()
    {
    	final HoloColorChooser cc = new HoloColorChooser(this, categoryColor, resources.getString(R.string.select_color));
    	cc.setButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				categoryColor = cc.getColor();
				categoryColorView.setBackgroundColor(categoryColor);
			}
		});
    	cc.setButton3(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	
    	
    	cc.show();
    }
    
    
	
	/**
	 * Inserts a new category after two checks, empty name and then duplicate name. Each failure
	 * shows a toast and returns without finishing.
	 */
	public void saveCategory()
	{
		String category_name = categoryName.getText().toString().trim();
		if(category_name.length() == 0)
		{
			
			Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Doubling single quotes lets the name sit inside the SQL literal, e.g. Kid's becomes
		// Kid''s. COLLATE NOCASE makes "Food" clash with an existing "food".
		String escapedName = category_name.replaceAll("'", "''");
		String where = "( "+Category.IS_DELETED + " IS NULL  OR "+Category.IS_DELETED +" != "+ Utils.IS_DELETED+" )" + "  AND " + Category.CATERGORY_NAME
				+ " = '" + escapedName + "' COLLATE NOCASE";
		
		Cursor cursor = getContentResolver().query(getIntent().getData(),new String[]{"_id"}, where, null,
				Category.DEFAULT_SORT_ORDER);
		
		// The cursor is closed on both the duplicate path and the continuing path before anything
		// else runs.
		if(cursor.getCount() > 0)
		{
			try{
				cursor.close();
			}catch(Exception ex) {

			}
			Toast.makeText(getBaseContext(), R.string.alert_duplicate_name_msg, Toast.LENGTH_SHORT).show();
			return;
		}

		try{
			cursor.close();
		}catch(Exception ex) {

		}
		
		DateSerializer ser = new DateSerializer();

		ContentValues values = new ContentValues();

		// The trimmed name is stored unescaped; the escaped copy is used only in the query.
		values.put(Category.CATERGORY_NAME, category_name);
		values.put(Category.COLOR, categoryColor);
		values.put(Category.CREATED_DATE, ser.getSerializedDate());
		getContentResolver().insert(Category.CONTENT_URI, values);

		finish();
	}
	
	
	/**
	 * Same checks as saveCategory, except that the duplicate query excludes the row being edited,
	 * so renaming a category to its own name is allowed. The created date is not rewritten.
	 */
	public void updateCategory()
	{
		String category_name = categoryName.getText().toString().trim();
		
		if(category_name.length() == 0)
		{
			
			Toast.makeText(getBaseContext(), resources.getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String escapedName = category_name.replaceAll("'", "''");
		String where = "( "+Category.IS_DELETED + " IS NULL  OR "+Category.IS_DELETED +" != "+ Utils.IS_DELETED+" )" + "  AND " + Category.CATERGORY_NAME
				+ " = '" + escapedName + "' COLLATE NOCASE AND "+"_id"+" != "+Id;
		
		Cursor cursor = getContentResolver().query(getIntent().getData(),new String[]{"_id"}, where, null,
				Category.DEFAULT_SORT_ORDER);
		
		if(cursor.getCount() > 0)
		{
			try{
				cursor.close();
			}catch (Exception ex)
			{

			}
			Toast.makeText(getBaseContext(), resources.getString(R.string.alert_duplicate_name_msg), Toast.LENGTH_SHORT).show();
			return;
		}

		try{
			cursor.close();
		}catch (Exception ex)
		{
			
		}

		ContentValues values = new ContentValues();

		values.put(Category.CATERGORY_NAME, category_name);
		values.put(Category.COLOR, categoryColor);
		
		// Targets the single edited row by appending Id to the data URI, e.g. Id 4 adds "/4".
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
		
		getContentResolver().update(uri, values, null, null);

		finish();
	}
	
	
	boolean isNoTitleCalled = false;


	
	
}
