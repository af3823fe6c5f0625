/*
 * Shows the comments of one place record and lets the current user post new ones and report
 * existing ones. onCreate fetches the place named by the "objectID" extra, then callQuery starts
 * the paged load. queryComments keeps loading pages into commentsArray, newest first, and then
 * showDataInListView attaches an adapter over that list. The adapter reads commentsArray on every
 * call, so posting a comment (which prepends to the list) and reporting one (which removes it)
 * only need invalidateViews to show the change. A successful post also bumps the place's comment
 * counter and sends a push message to the place's owner.
 */
package com.bradevex.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static com.bradevex.app.Configurations.*;

@SuppressLint("Registered")
public class Comments extends AppCompatActivity {
	
	Context ctx;
	TextView titleTxt;
	Button backButt;
	ListView commentsListView;
	EditText commentTxt;
	Button sendCommentButt;
	
	/**
	 * Starts as an id-only pointer from createWithoutData; fields such as the place name are
	 * filled only by the fetch in onCreate.
	 */
	ParseObject pObj;
	
	/**
	 * Backing list for the adapter; callQuery replaces it with a fresh list before each load.
	 */
	List<ParseObject> commentsArray;
	/**
	 * Offset for the next page request; queryComments advances it by 100 per full page.
	 */
	int skip = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        
        ctx = this;
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Objects.requireNonNull(getSupportActionBar()).hide();
		getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        
        commentsArray = new ArrayList<>();
        
		titleTxt = findViewById(R.id.cTitleTxt);
		titleTxt.setTypeface(popBold);
		backButt = findViewById(R.id.cBackButt);
		commentsListView = findViewById(R.id.cCommentsListView);
		commentTxt = findViewById(R.id.cCommentTxt);
		commentTxt.setTypeface(popRegular);
		
		sendCommentButt = findViewById(R.id.cSendCommentButt);
		// Stays hidden until the text watcher sees at least one character, so an empty comment
		// can't be sent.
		sendCommentButt.setVisibility(View.INVISIBLE);
		
		// The starting intent must carry extras; without them getExtras() is null and this line
		// throws.
		String objectID = getIntent().getExtras().getString("objectID");
		pObj = ParseObject.createWithoutData(PLACES_CLASS_NAME, objectID);
		// The place loads in the background; the send handler reads its name for the push text.
		// If the load fails, callQuery is skipped, the error shows and the list stays empty.
		pObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) callQuery(); else simpleAlert(e.getMessage(), ctx);
			}
		});
		
		commentTxt.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button shows while there is text to send.
				if (s.length() != 0) sendCommentButt.setVisibility(View.VISIBLE); else sendCommentButt.setVisibility(View.INVISIBLE);
			}
		});
		
		sendCommentButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHUD(ctx);
				final ParseObject cObj = new ParseObject(COMMENTS_CLASS_NAME);
				final ParseUser currentUser = ParseUser.getCurrentUser();
				cObj.put(COMMENTS_USER_POINTER, currentUser);
				cObj.put(COMMENTS_PLACE_POINTER, pObj);
				// Each new comment starts with an empty reporter list, which the report dialog
				// later reads with getList and appends to.
				cObj.put(COMMENTS_REPORTED_BY, new ArrayList<String>());
				cObj.put(COMMENTS_COMMENT, commentTxt.getText().toString());
				cObj.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							hideHUD();
							dismissKeyboard();
                            commentTxt.setText("");
                            // Inserting at index 0 matches the newest-first order of the query, so
                            // the new comment appears on top without reloading.
                            commentsArray.add(0, cObj);
							commentsListView.invalidateViews();
							commentsListView.refreshDrawableState();
							// The counter save has no callback, so a failure here is not shown to
							// the user.
							pObj.increment(PLACES_COMMENTS, 1);
							pObj.saveInBackground();
							String userFullname = currentUser.getString(USER_FULLNAME);
							String placeName = pObj.getString(PLACES_NAME);
							// With a full name X and a place name Y, the message reads "X sent a
							// comment to your Place: 'Y'".
							String pushMessage = userFullname + " sent a comment to your Place: '" + placeName + "'";
							Configurations.sendPushNotification(pObj, PLACES_USER_POINTER, pushMessage, ctx);
						} else {
							hideHUD();
							simpleAlert(e.getMessage(), ctx);
						}
					}
				});
			}
		});
		
		backButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	/**
	 * Resets the offset and the list so that rerunning the load starts from the first page and
	 * adds no duplicates. The HUD shown here is hidden by queryComments on its last page or on an
	 * error.
	 */
	void callQuery() {
		showHUD(ctx);
		skip = 0;
		commentsArray = new ArrayList<>();
		queryComments();
	}
	
	/**
	 * Loads comments one page at a time, calling itself again while a page comes back with exactly
	 * 100 items. For 250 comments: skip 0 returns 100, skip 100 returns 100, and skip 200 returns
	 * 50, which stops the loop with 250 items. For exactly 200, a third request returns 0 and ends
	 * the loop.
	 */
	void queryComments() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(COMMENTS_CLASS_NAME);
		query.whereEqualTo(COMMENTS_PLACE_POINTER, pObj);
		query.orderByDescending(COMMENTS_CREATED_AT);
		query.setSkip(skip);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					commentsArray.addAll(objects);
					if (objects.size() == 100) {
						skip = skip+100;
						queryComments();
					} else {
						hideHUD();
						showDataInListView();
					}
				} else {
					hideHUD();
					simpleAlert(e.getMessage(), ctx);
				}
			}
		});
	}
	
	/**
	 * Builds a new adapter on each call. The local class reads the activity's commentsArray field,
	 * not a copy, so later changes to that list show after invalidateViews.
	 */
	void showDataInListView() {
		class ListAdapter extends BaseAdapter {
			private Context context;
			ListAdapter(Context context) {
				this.context = context;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as they are; a new cell is inflated only when no view
				// is passed in.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.cell_comment, null);
				}

				final CircleImageView avatarImg = convertView.findViewById(R.id.ccAvatarImg);
				final TextView usernameTxt = convertView.findViewById(R.id.ccUsernameTxt);
				usernameTxt.setTypeface(popBold);
				final TextView commTxt = convertView.findViewById(R.id.ccCommentTxt);
				commTxt.setTypeface(popRegular);
				
				final Button reportButt = convertView.findViewById(R.id.ccReportButt);
				
				final ParseObject cObj = commentsArray.get(position);
				final ParseUser currentUser = ParseUser.getCurrentUser();
				final View row = convertView;
				// The fetch callback compares this tag by reference to detect that the row has
				// since been reused for another comment.
				row.setTag(cObj);
				// Drops the listener left on a reused row from its previous comment, so reporting
				// does nothing until this comment's author is loaded.
				reportButt.setOnClickListener(null);
				// Each row fetches its author separately. Text, avatar and the report listener are
				// set only once that fetch succeeds, while the row still shows this comment.
				Objects.requireNonNull(cObj.getParseObject(COMMENTS_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
					public void done(ParseObject object, ParseException e) {
						if (row.getTag() != cObj) {
							return;
						}
						if (e == null) {
							getParseImage(object, USER_AVATAR, avatarImg);
							usernameTxt.setText(object.getString(USER_USERNAME));
							commTxt.setText(cObj.getString(COMMENTS_COMMENT));
							
							reportButt.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
									alert.setMessage("Are you sure you want to report this comment as inappropriate to the Admin?").setTitle(R.string.app_name)
										.setPositiveButton("Report Comment", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface, int i) {
												@SuppressWarnings("unchecked")
												List<String> reportsArray = cObj.getList(COMMENTS_REPORTED_BY);
												if (!reportsArray.contains(currentUser.getObjectId())) reportsArray.add(currentUser.getObjectId());
												cObj.put(COMMENTS_REPORTED_BY, reportsArray);
												// Saved without a callback; the row is removed and
												// the thank-you alert is shown whether or not the
												// save succeeds.
												cObj.saveInBackground();
												
												// Removes the comment from this screen's list only.
												commentsArray.remove(cObj);
												commentsListView.invalidateViews();
												commentsListView.refreshDrawableState();
												
												simpleAlert("Thanks for reporting this comment. We will take action within 24h.", ctx);
											}
										}).setNegativeButton("Cancel", null).setCancelable(false).setIcon(R.drawable.logo);
									alert.create().show();
								}
							});
							
						} else {
							simpleAlert(e.getMessage(), ctx);
						}
					}
				});

				return convertView;
			}
			@Override
			public int getCount() {
				return commentsArray.size();
			}
			@Override
			public Object getItem(int position) {
				return commentsArray.get(position);
			}
			@Override
			public long getItemId(int position) {
				// The list position doubles as the row id.
				return position;
			}
		}
		ListAdapter listadapt = new ListAdapter(ctx);
		commentsListView.setAdapter(listadapt);
	}
	
	/**
	 * Hides the soft keyboard through the comment field's window token and clears its focus so the
	 * field no longer holds the cursor.
	 */
	void dismissKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentTxt.getWindowToken(), 0);
		commentTxt.clearFocus();
	}
}
