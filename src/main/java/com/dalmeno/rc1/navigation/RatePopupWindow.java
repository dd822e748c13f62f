/*
 * Shows a popup for rating the road nearest a location with one to five stars. init builds the
 * window once and wires the close, star and OK buttons; show places it, resets its views and
 * starts a road lookup that reports back through getRoadHandling. A found road fills in the name,
 * length and any existing rating, and OK sends the chosen rate with SetRoadRateAsyncTask, while
 * setRoadRateHandling closes the popup with a toast for the submit result. The closing paths here
 * also hide the shadow overlay and re-enable the activity's rate button.
 */
package com.dalmeno.rc1.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Road;
import com.dalmeno.rc1.activity.NavigatorActivity;
import com.dalmeno.rc1.interfaces.GetRoadHandling;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.GetRoadAsyncTask;
import com.dalmeno.rc1.utils.SetRoadRateAsyncTask;
import com.vividsolutions.jts.geom.Coordinate;

public class RatePopupWindow extends PopupWindow implements View.OnClickListener, GetRoadHandling{
    private NavigatorActivity activity;
    private ViewGroup parent;
    //views
    private RelativeLayout shadowLayout;
    private TextView ratePopupQualityTV, ratePopupDistanceTV, ratePopupRoadNameTopTV;
    private Button ratePopupOKBtn;
    private ImageButton[] stars;
    private ProgressBar popupRateProgressBar;
    /**
     * Packs 16 ids in one array: 0 to 5 are star images for ratings 0 to 5, 6 to 10 quality
     * strings and 11 to 15 colours for ratings 1 to 5; updateRating reaches them as rate, rate+5
     * and rate+10.
     */
    private int[] drawables;
    //data
    private Road roadForRate;
    /**
     * Current star choice, 0 meaning none chosen.
     */
    private int rate;
   
    /**
     * Leaves every field unset; init fills them, and the other methods use them without null
     * checks.
     */
    public RatePopupWindow(View contentView, int width, int height) {
	super(contentView, width, height);
    }

    /**
     * The shadow overlay is looked up in the activity, not in the popup, and parent is kept
     * because show anchors the window to parent's own parent.
     */
    public static RatePopupWindow init(final NavigatorActivity activity, ViewGroup parent) {
	LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View v = inflater.inflate(R.layout.popup_navigator_rate_layout, parent,false);
	final RatePopupWindow popupRateWindow = new RatePopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	popupRateWindow.shadowLayout = (RelativeLayout) activity.findViewById(R.id.activity_navigator_shadow_layout);
	popupRateWindow.activity = activity;
	popupRateWindow.parent = parent;
        popupRateWindow.popupRateProgressBar = (ProgressBar) v.findViewById(R.id.popup_navigator_progress_bar);
	//close button
	ImageButton closeBtn = (ImageButton) v.findViewById(R.id.popup__navigator_rate_close_btn);
	closeBtn.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	        popupRateWindow.dismiss();
	        // Also hands the rate button back to the activity, which getRoadHandling disabled.
	        activity.setRateButtonEnabled(true);
	        popupRateWindow.shadowLayout.setVisibility(View.GONE);
	    }
	});
	//data
	popupRateWindow.ratePopupQualityTV 		= (TextView)  v.findViewById(R.id.popup_navigator_rate_quality_textview);
	popupRateWindow.ratePopupDistanceTV 		= (TextView)  v.findViewById(R.id.popup_navigator_rate_distance_textview);
	popupRateWindow.ratePopupRoadNameTopTV		= (TextView)  v.findViewById(R.id.popup_navigator_rate_address_top_textview);
	popupRateWindow.stars				= new ImageButton[] { (ImageButton) v.findViewById(R.id.popup_navigator_rate_star1_btn), 
								      (ImageButton) v.findViewById(R.id.popup_navigator_rate_star2_btn), 
								      (ImageButton) v.findViewById(R.id.popup_navigator_rate_star3_btn), 
								      (ImageButton) v.findViewById(R.id.popup_navigator_rate_star4_btn), 
								      (ImageButton) v.findViewById(R.id.popup_navigator_rate_star5_btn)};
	popupRateWindow.drawables = new int[] {R.drawable.popup_rate_star0_btn_selector,
					       R.drawable.popup_rate_star1_btn_selector,
					       R.drawable.popup_rate_star2_btn_selector, 
					       R.drawable.popup_rate_star3_btn_selector,
					       R.drawable.popup_rate_star4_btn_selector,
					       R.drawable.popup_rate_star5_btn_selector,
					       R.string.popup_rate_quality_1,
					       R.string.popup_rate_quality_2,
					       R.string.popup_rate_quality_3,
					       R.string.popup_rate_quality_4,
					       R.string.popup_rate_quality_5,
					       R.color.rate_1,
					       R.color.rate_2,
					       R.color.rate_3,
					       R.color.rate_4,
					       R.color.rate_5};
	//rate
	for(int i = 0; i < 5; i++) {
	    popupRateWindow.stars[i].setOnClickListener(popupRateWindow);
	    // Tags hold 1 to 5, so onClick knows which star was pressed without searching the array.
	    popupRateWindow.stars[i].setTag((i+1));
	}
	//ok button
	popupRateWindow.ratePopupOKBtn 		= (Button) v.findViewById(R.id.popup_navigator_rate_ok_btn);
	popupRateWindow.ratePopupOKBtn.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        if(AppService.isOnline(activity, activity)) {
	            // Rate and road are read at press time, so the latest star choice is the one sent.
	            new SetRoadRateAsyncTask(activity, popupRateWindow, popupRateWindow.rate).execute(popupRateWindow.roadForRate);
	        } else {
	            Toast.makeText(activity.getApplicationContext(), R.string.no_internet_connection,
	            Toast.LENGTH_SHORT).show();
	        }
	    }
	});
	return popupRateWindow;
    }
    
    public void close() {
	// Does nothing unless the popup is showing, so the rate button is only re-enabled for a real
	// close.
	if(this.isShowing()) {
	    this.dismiss();
	    shadowLayout.setVisibility(View.GONE);
	    activity.setRateButtonEnabled(true);
	}
    }
    
    public void onClick(View v) {
	updateRating((Integer)v.getTag());
    }
    
    /**
     * Example: rate 3 shows drawables[8] in colour drawables[13], gives stars 1 to 3 the image
     * drawables[3] and stars 4 and 5 the empty image drawables[0]; rate 0 shows the prompt and
     * disables OK. Rates must lie in 0 to 5, since other values index outside the arrays.
     */
    private void updateRating(int rate) {
	this.rate = rate;
	if(this.rate > 0){
	    ratePopupQualityTV.setText(this.drawables[this.rate+5]);
	    ratePopupQualityTV.setTextColor(activity.getResources().getColor(this.drawables[this.rate+10]));
	    ratePopupOKBtn.setEnabled(true);
	    ratePopupOKBtn.setBackgroundResource(R.drawable.popup_rate_ok_btn_background_selector);
	} else {
	    ratePopupQualityTV.setText(R.string.popup_rate_your_rate);
	    ratePopupQualityTV.setTextColor(activity.getResources().getColor(R.color.rate_0));
	    ratePopupOKBtn.setEnabled(false);
	    ratePopupOKBtn.setBackgroundResource(R.drawable.popup_rate_ok_btn_disable_background_selector);
	}
	for(int i = 0; i < this.rate; i++) {
	    stars[i].setImageResource(drawables[this.rate]);
	}
	for(int i = this.rate; i < stars.length; i++) {
	    stars[i].setImageResource(drawables[0]);
	}
    }
    
    public void show(Location location) {
	// Clearing the road first means the road of an earlier show is not reused while this lookup
	// runs.
	roadForRate = null;
        shadowLayout.setVisibility(View.VISIBLE);
        int xOffset, yOffset;
        // Landscape sits left of the rate button by its width plus 15 and 10 above the bottom;
        // portrait sits 15 from the right, raised by the description layout and rate button back
        // view heights plus 15, e.g. 120 + 60 + 15 = 195.
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            xOffset = activity.findViewById(R.id.navigator_activity_rate_btn).getMeasuredWidth();
            xOffset += 10 + 5;
            xOffset += 0; //first parent padding
            yOffset = 10;
            this.showAtLocation((ViewGroup)parent.getParent(), Gravity.BOTTOM | Gravity.END, xOffset, yOffset);
        } else {
            xOffset = 15;
            yOffset = activity.findViewById(R.id.navigator_activity_description_layout).getMeasuredHeight()+activity.findViewById(R.id.navigator_activity_rate_btn_back_view).getMeasuredHeight();
            yOffset += 15; // yBottomSpace
            yOffset += 0; //first parent padding
            this.showAtLocation((ViewGroup)parent.getParent(), Gravity.BOTTOM | Gravity.END, xOffset, yOffset);
        }
        //name
	ratePopupRoadNameTopTV.setText("");
	//quality
	ratePopupQualityTV.setText("");
	//distance
	ratePopupDistanceTV.setText("");
	//rate
	for(ImageButton btn : stars) {
	    btn.setImageResource(drawables[0]);
	}
	ratePopupOKBtn.setEnabled(false);
        ratePopupOKBtn.setBackgroundResource(R.drawable.popup_rate_ok_btn_disable_background_selector);
	//get road
	popupRateProgressBar.setVisibility(View.VISIBLE);
	// A JTS Coordinate takes x then y, so longitude goes first; getRoadHandling hides the progress
	// bar again.
	new GetRoadAsyncTask(this, 14, false, activity).execute(new Coordinate(location.getLongitude(), location.getLatitude()));
    }

    /**
     * A missing road or geometry closes the popup the way the close button does, plus a toast;
     * isComingFromLongPress is not used here.
     */
    public void getRoadHandling(Road road, boolean isComingFromLongPress) {
	popupRateProgressBar.setVisibility(View.GONE);
	if(road == null || road.getGeometry() == null) {
	    this.dismiss();
	    shadowLayout.setVisibility(View.GONE);
	    activity.setRateButtonEnabled(true);
	    Toast.makeText(activity, R.string.no_search_result, Toast.LENGTH_SHORT).show();
	} else {
	    // The rate button stays disabled while a road is shown in the popup.
	    activity.setRateButtonEnabled(false);
	    //road
	    roadForRate = road;
	    //name
	    if(road.getName() == null || road.getName().length() == 0) {//hasn't name
		if(road.getRef() == null) {//hasn't ref
		    ratePopupRoadNameTopTV.setText("");
		} else {//has ref
		    ratePopupRoadNameTopTV.setText(road.getRef());
		}
	    } else {//has name
		String s = road.getName();
		// Keeps the text before the first comma, so "Main St, Springfield" shows "Main St"; a
		// comma at index 0 keeps the whole name.
		if(s.indexOf(",") > 0) {
		    ratePopupRoadNameTopTV.setText(s.substring(0, s.indexOf(",")));
		} else {
		    ratePopupRoadNameTopTV.setText(s);
		}
	    }
	    //distance
	    ratePopupDistanceTV.setText(String.valueOf(Math.round(road.getLength()))+" "+activity.getResources().getString(R.string.meters_small));
	    // A stored rating pre-selects its stars and enables OK; a rating of 0 leaves the prompt
	    // showing and OK disabled.
	    updateRating(road.getRating());
	    if(road.getRating() > 0) {
		ratePopupOKBtn.setEnabled(true);
		ratePopupOKBtn.setBackgroundResource(R.drawable.popup_rate_ok_btn_background_selector);
	    }
	}
    }

    /**
     * Closes with a thank-you toast on success or an error toast otherwise, then re-enables the
     * rate button; unlike close it does not check isShowing first.
     */
    public void setRoadRateHandling(boolean result) {
	this.dismiss();
	shadowLayout.setVisibility(View.GONE);
	if(result) {
	    Toast.makeText(activity, R.string.thanks_for_rate, Toast.LENGTH_SHORT).show();
	} else {
	    Toast.makeText(activity, R.string.error_road_rate_message, Toast.LENGTH_SHORT).show();
	}
	activity.setRateButtonEnabled(true);
    }
}
