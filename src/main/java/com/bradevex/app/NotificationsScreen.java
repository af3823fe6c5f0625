/*
 * Keeps the fetched notifications in notificationsArray and the next page offset in skip, both
 * shared by the query and the adapter. callQuery resets both and starts queryNotifications, which
 * calls itself after each full page. When a short page arrives, it hands the collected list to
 * showDataInListView. The adapter and the row-tap handler each fetch the sender stored in
 * NOTIFICATIONS_CURRENT_USER before using it. onCreate also wires three tab buttons and loads an
 * AdMob banner.
 */
package com.bradevex.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Lists notifications addressed to the current user, newest first, fetched in pages of 100.
 * Tapping a row opens the sender's profile, or Account for one's own row.
 */
public class NotificationsScreen extends AppCompatActivity {
	
	TextView titleTxt;
	ListView notificationsListView;
	
	Context ctx = this;
	/**
	 * Grows across pages until showDataInListView reads it; callQuery replaces it with an empty
	 * list.
	 */
	List<ParseObject> notificationsArray = new ArrayList<>();
	/**
	 * Offset of the next page, advanced by 100 after each full page.
	 */
	int skip = 0;
	
	
	
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.notifications_screen);
super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
Objects.requireNonNull(getSupportActionBar()).hide();
	
getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
	
titleTxt = findViewById(R.id.notTitleTxt);
titleTxt.setTypeface(Configurations.popBold);
	
notificationsListView = findViewById(R.id.notNotificationsListView);
	
Button homeButt = findViewById(R.id.tab1);
Button accountButt = findViewById(R.id.tab3);
Button webButt = findViewById(R.id.tab4);
	
	
homeButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
startActivity(new Intent(ctx, Home.class));
}
});
accountButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
Intent intent = new Intent(ctx, Account.class);
Bundle bundle = new Bundle();
// Account opened from the tab bar hides its back button, unlike the one opened from a row tap.
bundle.putBoolean("showBackButton",false);
intent.putExtras(bundle);
startActivity(intent);
}
});
webButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
startActivity(new Intent(ctx, WebViewScreen.class));
}
});
	
	
	
// A signed-out user is sent to Intro and no query runs; the banner below loads in either case.
if (ParseUser.getCurrentUser().getObjectId() == null) {
startActivity(new Intent(ctx, Intro.class));
}
else {
callQuery();
}
	
	
	//SHOW ADMOB BANNER
	MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
	AdView mAdView = findViewById(R.id.admobBanner);
	AdRequest adRequest = new AdRequest.Builder().build();
	mAdView.loadAd(adRequest);
	mAdView.setAdListener(
	new AdListener() {
		@Override
		public void onAdLoaded() {
			Log.i(Configurations.TAG, "BANNER LOADED");
		}
		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log.i(Configurations.TAG, "BANNER FAILED LOADING");
		}
		@Override
		public void onAdOpened() {
			Log.i(Configurations.TAG, "BANNER OPENED");
		}
		@Override
		public void onAdClicked() { }
		@Override
		public void onAdLeftApplication() { }
		@Override
		public void onAdClosed() { }
	});
	
	}
	
	
	
	/**
	 * Shows the HUD for the whole chain of pages and clears earlier results, so calling it again
	 * reloads from the newest notification.
	 */
	void callQuery() {
		Configurations.showHUD(ctx);
		skip = 0;
		notificationsArray = new ArrayList<>();
		queryNotifications();
	}
	
	
	
	
	void queryNotifications () {
		
		ParseUser user = ParseUser.getCurrentUser();
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
		// Matches notifications whose NOTIFICATIONS_OTHER_USER pointer is the current user.
		query.whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, user);
		query.orderByDescending(Configurations.NOTIFICATIONS_CREATED_AT);
		// No limit is set, so the page size is Parse's default of 100, which the size check below
		// relies on.
		query.setSkip(skip);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					Configurations.hideHUD();
					// an empty page after full ones still shows what was already fetched
					if (objects.size() == 0 && notificationsArray.size() == 0) {
						// With no notifications at all, the list is hidden and no adapter is set.
						notificationsListView.setVisibility(View.INVISIBLE);
					} else {
						notificationsArray.addAll(objects);
						// Example: 230 matches arrive as pages of 100, 100 and 30 with skip 0, 100
						// and 200; the short third page ends the loop and 230 rows show. With
						// exactly 200, the third page is empty but the list already has rows, so
						// it ends the same way.
						if (objects.size() == 100) {
							skip += 100;
							queryNotifications();
						} else {
							Configurations.hideHUD();
							notificationsListView.setVisibility(View.VISIBLE);
							showDataInListView();
						}}
				} else {
					Configurations.hideHUD();
					Configurations.simpleAlert(e.getMessage(),ctx);
				}}});
	}
	
	
	
	
	void showDataInListView () {
		
		@SuppressLint("SetTextI18n")
		class ListAdapter extends BaseAdapter {
			private Context context;
			
			ListAdapter(Context context) {
				this.context = context;
			}
			
			@Override
			public int getCount() {
				return notificationsArray.size();
			}
			
			@Override
			public Object getItem(int i) {
				return notificationsArray.get(i);
			}
			
			@Override
			public long getItemId(int i) {
				// The row id is just the position.
				return i;
			}
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(final int i, View v, ViewGroup viewGroup) {
			
			// Reuses a recycled row when the list offers one; otherwise it inflates a fresh
			// cell_notification row with no parent.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cell_notification, null);
				}
				
				final CircleImageView avatarImg = v.findViewById(R.id.cnotAvatarImg);
				final TextView fullnameTxt = v.findViewById(R.id.cnotFullnameTxt);
				fullnameTxt.setTypeface(Configurations.popBold);
				final TextView notificationTxt = v.findViewById(R.id.cnotNotificationtxt);
				notificationTxt.setTypeface(Configurations.popRegular);
				
				final ParseObject nObj = notificationsArray.get(i);
				final View row = v;
				// The tag is what the callback checks, since a recycled row may show another item
				// by the time the fetch returns.
				row.setTag(nObj);
				
				// requireNonNull throws if the row has no NOTIFICATIONS_CURRENT_USER pointer.
				// fetchIfNeeded only goes to the network when the user's data is not loaded yet.
				// The row is filled only while it still shows this notification.
				Objects.requireNonNull(nObj.getParseUser(Configurations.NOTIFICATIONS_CURRENT_USER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
					@Override
					public void done(ParseUser user, ParseException e) {
						if (row.getTag() != nObj) {
							return;
						}
						if (e == null) {
							// SET FULLNAME
							fullnameTxt.setText(user.getString(Configurations.USER_FULLNAME));
							// GET AVATAR
							Configurations.getParseImage(user, Configurations.USER_AVATAR, avatarImg);
							// GET NOTIFICATION'S TEXT
							notificationTxt.setText(nObj.getString(Configurations.NOTIFICATIONS_TEXT));
						} else {
							// A failed fetch shows an alert for each row that fails.
							Configurations.simpleAlert(e.getMessage(),ctx);
						}
					}
				});
				
				return v;
			}
			
		}
	
		// A new adapter is set each time the page chain completes, so a reload through callQuery
		// rebuilds the list.
		notificationsListView.setAdapter(new ListAdapter(ctx));
		notificationsListView.setOnItemClickListener(
		new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			
			// query user info
			final ParseObject nObj = notificationsArray.get(i);
			final ParseUser currentUser = ParseUser.getCurrentUser();
			
			Objects.requireNonNull(nObj.getParseUser(Configurations.NOTIFICATIONS_CURRENT_USER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
				@Override
				public void done(ParseUser user, ParseException e) {
					if (e == null) {
						// Text containing the (Anonymous) marker blocks opening the profile,
						// whoever the sender is.
						if (nObj.getString(Configurations.NOTIFICATIONS_TEXT).contains("(Anonymous)")) {
							Configurations.simpleAlert("You are not allowed to see this Profile",ctx);
						} else {
							// matches treats the current user's id as a regular expression. The
							// same test picks Account with isCurrentUser true, or UserProfile with
							// isCurrentUser false and the sender's userID.
							Intent intent = new Intent(ctx, user.getObjectId().matches(currentUser.getObjectId()) ? Account.class : UserProfile.class);
							Bundle bundle = new Bundle();
							if (user.getObjectId().matches(currentUser.getObjectId())) {
								bundle.putBoolean("isCurrentUser", true);
							} else {
								bundle.putBoolean("isCurrentUser", false);
								bundle.putString("userID", user.getObjectId());
							}
							// Both targets show a back button when reached from a row.
							bundle.putBoolean("showBackButton", true);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} else {
						Configurations.simpleAlert(e.getMessage(),ctx);
					}
				}});
			
			}});
	}
	
	
	
	
}
