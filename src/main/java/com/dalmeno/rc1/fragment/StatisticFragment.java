/*
 * Shows road-rating statistics: five bars for rating levels 1 to 5, a detail panel for the tapped
 * bar, overall totals and, for any type other than AppConstants.STATISTIC_MY_FLAG, a circular
 * indicator of how much of the total road length has been rated. setStatistic turns a Statistic
 * into arrays of lengths, shares, counts and bar values without touching any view. onCreateView
 * binds the views and, if data is already present, calls putDataToContent to write texts and start
 * animations. If setStatistic runs after the view exists, the caller must call putDataToContent
 * itself. setStatistic and putDataToContent both lock the fragment instance, so deriving and
 * displaying never interleave.
 */
package com.dalmeno.rc1.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Statistic;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.models.CircularProgressBar;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.utils.AppConstants;
import com.dalmeno.rc1.utils.GA;

import java.util.concurrent.TimeUnit;

/**
 * Class for fragment interactions with GUI
 */
public class StatisticFragment extends Fragment {

    /**
     * Root of the inflated layout; the local findViewById helper searches only this view, so it
     * must be assigned before initControllers runs.
     */
    private View layout;
    
    private TextView allRatesTV;
    private TextView allDistanceTV;
    private TextView kmRatedTV;
    private TextView emptyTV;
    private RelativeLayout circlePrBarLayout;

    private ProgressBar rate1ProgressBar;
    private ProgressBar rate2ProgressBar;
    private ProgressBar rate3ProgressBar;
    private ProgressBar rate4ProgressBar;
    private ProgressBar rate5ProgressBar;

    private TextView rate1ProgressBarTV;
    private TextView rate2ProgressBarTV;
    private TextView rate3ProgressBarTV;
    private TextView rate4ProgressBarTV;
    private TextView rate5ProgressBarTV;
    
    private RelativeLayout prBarDescriptionLayout;

    private TextView percentOfPrBarTV;
    private TextView qualityOfPrBarTV;
    private TextView countRatesPrBarTV;
    private TextView distancePrBarTV;
    
    private ImageView triangleRate1ImV;
    private ImageView triangleRate2ImV;
    private ImageView triangleRate3ImV;
    private ImageView triangleRate4ImV;
    private ImageView triangleRate5ImV;
    
    private CircularProgressBar circularProgressBar;

    /**
     * Length per rating level, with index = level - 1; the value is divided by 1000 before it is
     * shown with the km label.
     */
    private double[] ratesLength;
    /**
     * Sum of the five entries of ratesLength, in the same unit; it is shown divided by 1000 and is
     * the denominator for ratesPercent.
     */
    private double allKMRated;
    /**
     * Each level's share of allKMRated in percent; the five values sum to 100, or are all 0 when
     * nothing is rated.
     */
    private double[] ratesPercent;
    /**
     * Number of assessments per rating level, copied from the Statistic entries.
     */
    private int[] ratesRatings;
    /**
     * Bar fill per level, relative to the largest share: the largest level gets maxProgress and
     * the others are scaled against it.
     */
    private int[] progressBarValues;
    /**
     * Rated length as a percentage of the Statistic's total road length; it drives the circular
     * indicator.
     */
    private double percentOfCirclePrBar = 0;
    private Statistic statistic;
    private int maxProgress = 100;
    /**
     * Stays -1 until setStatistic stores a value; it is compared with STATISTIC_MY_FLAG to pick
     * the layout variant.
     */
    private int type = -1;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("StatisticFragment", "onCreateView");
		// attachToRoot is false because the fragment returns the view and the container attaches
		// it. The host activity must implement ToolbarListener, or the casts below throw
		// ClassCastException.
		layout = inflater.inflate(R.layout.fragment_statistic, container, false);
		((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{R.string.menu_option_search});
		((ToolbarListener) getActivity()).changeTitle(R.string.actionbar_statistic_text);
	
		// Must follow the inflate, since every lookup reads the layout field.
		initControllers();
		DalmenoApplication.screen(GA.STATISTIC_SCREEN);
		// Data set before the view was created, or before it was recreated, is shown now;
		// otherwise the display waits for an explicit putDataToContent call.
		if (statistic != null)
			putDataToContent();
		return layout;
	}
	
    /**
     * Method for findViewById understanding
     * 
     * @param viewId id of the view to get from layout
     */
    private View findViewById(int viewId){
        // Returns null when the id is not in the inflated layout.
        return layout.findViewById(viewId);
    }

    /**
     * Method for initialization alle controllers
     */
    private void initControllers() {
        triangleRate1ImV = (ImageView)findViewById(R.id.statistic_activity_rate1_triangle);
        triangleRate2ImV = (ImageView)findViewById(R.id.statistic_activity_rate2_triangle);
        triangleRate3ImV = (ImageView)findViewById(R.id.statistic_activity_rate3_triangle);
        triangleRate4ImV = (ImageView)findViewById(R.id.statistic_activity_rate4_triangle);
        triangleRate5ImV = (ImageView)findViewById(R.id.statistic_activity_rate5_triangle);

        rate1ProgressBar = (ProgressBar) findViewById(R.id.statistic_activity_rate1_progressbar);
        rate2ProgressBar = (ProgressBar) findViewById(R.id.statistic_activity_rate2_progressbar);
        rate3ProgressBar = (ProgressBar) findViewById(R.id.statistic_activity_rate3_progressbar);
        rate4ProgressBar = (ProgressBar) findViewById(R.id.statistic_activity_rate4_progressbar);
        rate5ProgressBar = (ProgressBar) findViewById(R.id.statistic_activity_rate5_progressbar);

        rate1ProgressBar.setOnClickListener(progressBarsListener);
        rate2ProgressBar.setOnClickListener(progressBarsListener);
        rate3ProgressBar.setOnClickListener(progressBarsListener);
        rate4ProgressBar.setOnClickListener(progressBarsListener);
        rate5ProgressBar.setOnClickListener(progressBarsListener);

        rate1ProgressBarTV = (TextView) findViewById(R.id.statistic_activity_rate1_progressbar_textviw);
        rate2ProgressBarTV = (TextView) findViewById(R.id.statistic_activity_rate2_progressbar_textviw);
        rate3ProgressBarTV = (TextView) findViewById(R.id.statistic_activity_rate3_progressbar_textviw);
        rate4ProgressBarTV = (TextView) findViewById(R.id.statistic_activity_rate4_progressbar_textviw);
        rate5ProgressBarTV = (TextView) findViewById(R.id.statistic_activity_rate5_progressbar_textviw);

        prBarDescriptionLayout = (RelativeLayout) findViewById(R.id.activity_statistic_description_layout);

        percentOfPrBarTV = (TextView) findViewById(R.id.activity_statistic_percent_of_progressbar_tv);
        qualityOfPrBarTV = (TextView) findViewById(R.id.activity_statistic_quality_tv);
        countRatesPrBarTV = (TextView) findViewById(R.id.activity_statistic_all_rates_of_progressbar_tv);
        distancePrBarTV = (TextView) findViewById(R.id.activity_statistic_distance_of_progressbar_tv);

        kmRatedTV = (TextView)findViewById(R.id.activity_statistic_bottom_km_rated_tv);
        allDistanceTV = (TextView)findViewById(R.id.activity_statistic_bottom_distance_tv);
        allRatesTV = (TextView)findViewById(R.id.activity_statistic_bottom_all_rates_tv);
        emptyTV = (TextView)findViewById(R.id.activity_statistic_bottom_centered_tv);
        circlePrBarLayout = (RelativeLayout)findViewById(R.id.activity_statistic_circle_progressbar_layout);
        
        circularProgressBar = (CircularProgressBar)findViewById(R.id.statistic_activity_circularprogressbar);
        // Starts the circle empty with a 0% title, so it reads as empty until putDataToContent
        // animates it.
        circularProgressBar.setMax(100);
        circularProgressBar.setProgress(0);
        circularProgressBar.setSubTitleColor(getResources().getColor(R.color.black));
        circularProgressBar.setSubTitle(getResources().getString(R.string.roads));
        circularProgressBar.setTitleColor(getResources().getColor(R.color.black));
        circularProgressBar.setTitle("0%");
                
        // Non-"my" statistics reveal the centered text and the circle and left-align the bottom
        // totals; the "my" variant keeps the layout defaults.
        if(getType() != AppConstants.STATISTIC_MY_FLAG) {
        	emptyTV.setVisibility(View.VISIBLE);
        	circlePrBarLayout.setVisibility(View.VISIBLE);
        	kmRatedTV.setGravity(Gravity.START);
        	allDistanceTV.setGravity(Gravity.START);
        	allRatesTV.setGravity(Gravity.START);
        }
    }
    
    /**
     * Shows the details of the clicked rate progress bar
     */
    private View.OnClickListener progressBarsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The arrays exist only after setStatistic has received a non-null Statistic, so taps
            // before that are ignored.
            if (statistic == null)
                return;
            // Each case uses array index level - 1, tints the panel with the level colour and
            // moves the pointer triangle. Levels 1 and 5 use white text and levels 2 to 4 use
            // black. The distance is length / 1000 rounded: for example, 12600 gives 12.6, which
            // is shown as 13 km.
            switch (v.getId()){
                case R.id.statistic_activity_rate1_progressbar:
                    prBarDescriptionLayout.setBackgroundColor(getResources().getColor(R.color.rate_1));
                    setVisibleTriangle(1);
                    percentOfPrBarTV.setTextColor(getResources().getColor(R.color.white));
                    qualityOfPrBarTV.setTextColor(getResources().getColor(R.color.white));
                    qualityOfPrBarTV.setText(R.string.popup_rate_quality_1);
                    countRatesPrBarTV.setTextColor(getResources().getColor(R.color.white));
                    distancePrBarTV.setTextColor(getResources().getColor(R.color.white));
                    percentOfPrBarTV.setText(String.valueOf(Math.round(ratesPercent[0])) + "%");
                    countRatesPrBarTV.setText(getResources().getString(R.string.overall_rate_small) + " "+ String.valueOf(ratesRatings[0]));
                    distancePrBarTV.setText(getResources().getString(R.string.distance_small) + " "+ String.valueOf(Math.round(ratesLength[0]/1000)) +  " " +getResources().getString(R.string.km_small));
                    break;
                case R.id.statistic_activity_rate2_progressbar:                             
                    prBarDescriptionLayout.setBackgroundColor(getResources().getColor(R.color.rate_2));
                    setVisibleTriangle(2);
                    percentOfPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    qualityOfPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    qualityOfPrBarTV.setText(R.string.popup_rate_quality_2);
                    countRatesPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    distancePrBarTV.setTextColor(getResources().getColor(R.color.black));
                    percentOfPrBarTV.setText(String.valueOf(Math.round(ratesPercent[1]))  + "%");
                    countRatesPrBarTV.setText(getResources().getString(R.string.overall_rate_small) + " " +String.valueOf(ratesRatings[1]));
                    distancePrBarTV.setText(getResources().getString(R.string.distance_small) + " "+ String.valueOf(Math.round(ratesLength[1]/1000)) + " "+  getResources().getString(R.string.km_small));
                    break;
                case R.id.statistic_activity_rate3_progressbar:                             
                    prBarDescriptionLayout.setBackgroundColor(getResources().getColor(R.color.rate_3));
                    setVisibleTriangle(3);
                    percentOfPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    qualityOfPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    qualityOfPrBarTV.setText(R.string.popup_rate_quality_3);
                    countRatesPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    distancePrBarTV.setTextColor(getResources().getColor(R.color.black));
                    percentOfPrBarTV.setText(String.valueOf(Math.round(ratesPercent[2]))  + "%");
                    countRatesPrBarTV.setText(getResources().getString(R.string.overall_rate_small) +" " + String.valueOf(ratesRatings[2]));
                    distancePrBarTV.setText(getResources().getString(R.string.distance_small) + " "+ String.valueOf(Math.round(ratesLength[2]/1000)) +  " "+ getResources().getString(R.string.km_small));
                    break;
                case R.id.statistic_activity_rate4_progressbar:                             
                    prBarDescriptionLayout.setBackgroundColor(getResources().getColor(R.color.rate_4));
                    setVisibleTriangle(4);
                    percentOfPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    qualityOfPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    qualityOfPrBarTV.setText(R.string.popup_rate_quality_4);
                    countRatesPrBarTV.setTextColor(getResources().getColor(R.color.black));
                    distancePrBarTV.setTextColor(getResources().getColor(R.color.black));
                    percentOfPrBarTV.setText(String.valueOf(Math.round(ratesPercent[3])) + "%");
                    countRatesPrBarTV.setText(getResources().getString(R.string.overall_rate_small) + " "+ String.valueOf(ratesRatings[3]));
                    distancePrBarTV.setText(getResources().getString(R.string.distance_small) + " "+ String.valueOf(Math.round(ratesLength[3]/1000)) +  " "+ getResources().getString(R.string.km_small));
                    break;
                case R.id.statistic_activity_rate5_progressbar:                             
                    prBarDescriptionLayout.setBackgroundColor(getResources().getColor(R.color.rate_5));
                    setVisibleTriangle(5);
                    percentOfPrBarTV.setTextColor(getResources().getColor(R.color.white));
                    qualityOfPrBarTV.setTextColor(getResources().getColor(R.color.white));
                    qualityOfPrBarTV.setText(R.string.popup_rate_quality_5);
                    countRatesPrBarTV.setTextColor(getResources().getColor(R.color.white));
                    distancePrBarTV.setTextColor(getResources().getColor(R.color.white));
                    percentOfPrBarTV.setText(String.valueOf(Math.round(ratesPercent[4]))  + "%");
                    countRatesPrBarTV.setText(getResources().getString(R.string.overall_rate_small) + " "+ String.valueOf(ratesRatings[4]));
                    distancePrBarTV.setText(getResources().getString(R.string.distance_small) + " "+ String.valueOf(Math.round(ratesLength[4]/1000)) +  " "+ getResources().getString(R.string.km_small));
                    break;
                // Taps from any other view id change nothing.
                default:
                    break;
            }
        }
    };

    /**
     * Method for set visible triangle under progressBar
     * @param number numder of progress bar
     */
    private void setVisibleTriangle(int number){
        // Shows exactly one of the five triangles and hides the other four; a number outside 1 to
        // 5 leaves every triangle as it was.
        switch (number){
            case 1:
                triangleRate1ImV.setVisibility(View.VISIBLE);
                triangleRate2ImV.setVisibility(View.GONE);
                triangleRate3ImV.setVisibility(View.GONE);
                triangleRate4ImV.setVisibility(View.GONE);
                triangleRate5ImV.setVisibility(View.GONE);
                break;
            case 2:
                triangleRate2ImV.setVisibility(View.VISIBLE);
                triangleRate1ImV.setVisibility(View.GONE);
                triangleRate3ImV.setVisibility(View.GONE);
                triangleRate4ImV.setVisibility(View.GONE);
                triangleRate5ImV.setVisibility(View.GONE);
                break;
            case 3:
                triangleRate3ImV.setVisibility(View.VISIBLE);
                triangleRate1ImV.setVisibility(View.GONE);
                triangleRate2ImV.setVisibility(View.GONE);
                triangleRate4ImV.setVisibility(View.GONE);
                triangleRate5ImV.setVisibility(View.GONE);
                break;
            case 4:
                triangleRate4ImV.setVisibility(View.VISIBLE);
                triangleRate1ImV.setVisibility(View.GONE);
                triangleRate2ImV.setVisibility(View.GONE);
                triangleRate3ImV.setVisibility(View.GONE);
                triangleRate5ImV.setVisibility(View.GONE);
                break;
            case 5:
                triangleRate5ImV.setVisibility(View.VISIBLE);
                triangleRate1ImV.setVisibility(View.GONE);
                triangleRate2ImV.setVisibility(View.GONE);
                triangleRate3ImV.setVisibility(View.GONE);
                triangleRate4ImV.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    
	/**
	 * Fill up views values
	 */
	public synchronized void putDataToContent() { 
        // Math.round on a double returns a long: for example, 2499 becomes 2.499 and then 2.
        allDistanceTV.setText(String.valueOf(Math.round(allKMRated/1000)));
        
        
        // Total of the assessment counts over all five levels.
        int allRates = 0;
        for (int i = 0; i < 5; i++)
            allRates += ratesRatings[i];
        allRatesTV.setText(getResources().getString(R.string.overall_rate) + " " + String.valueOf(allRates));
        
        // Each share is rounded on its own, so the shown percentages can miss 100; for example,
        // 33.4, 33.3, 33.3, 0 and 0 are shown as 33, 33, 33, 0 and 0.
        rate1ProgressBarTV.setText(String.valueOf(Math.round(ratesPercent[0])) + "%");
        rate2ProgressBarTV.setText(String.valueOf(Math.round(ratesPercent[1])) + "%");
        rate3ProgressBarTV.setText(String.valueOf(Math.round(ratesPercent[2])) + "%");
        rate4ProgressBarTV.setText(String.valueOf(Math.round(ratesPercent[3])) + "%");
        rate5ProgressBarTV.setText(String.valueOf(Math.round(ratesPercent[4])) + "%");

        // Presets the detail panel texts to level 1; the panel colour, text colours and triangle
        // are not set here and keep their layout values or the last tap's values.
        percentOfPrBarTV.setText(String.valueOf(Math.round(ratesPercent[0])) + "%");
        countRatesPrBarTV.setText(getResources().getString(R.string.overall_rate_small) +" "+ String.valueOf(ratesRatings[0]));
        distancePrBarTV.setText(getResources().getString(R.string.distance_small) + " "+ String.valueOf(Math.round(ratesLength[0]/1000)) + " "+ getResources().getString(R.string.km_small));

        (new Thread(animateProgressBar(rate1ProgressBar, progressBarValues[0]))).start();
        (new Thread(animateProgressBar(rate2ProgressBar, progressBarValues[1]))).start();
        (new Thread(animateProgressBar(rate3ProgressBar, progressBarValues[2]))).start();
        (new Thread(animateProgressBar(rate4ProgressBar, progressBarValues[3]))).start();
        (new Thread(animateProgressBar(rate5ProgressBar, progressBarValues[4]))).start();
        // Animated only for the same types for which initControllers made the circle visible.
        if(getType() != AppConstants.STATISTIC_MY_FLAG) {
	        // Animates from 0 to the rounded share, where a share of 2.5 rounds to 3.
	        circularProgressBar.animateProgressTo(0, (int)Math.round(percentOfCirclePrBar), new CircularProgressBar.ProgressAnimationListener() {
	
	            @Override
	            public void onAnimationStart() {}
	
	            @Override
	            public void onAnimationProgress(int progress) {
	                // Keeps the title in step with each intermediate progress value.
	                circularProgressBar.setTitle(Integer.toString(progress) + "%");
	            }
	
	            @Override
	            public void onAnimationFinish() {}
	        });
        }
	}
	
    /**
     * Builds the work for one bar thread. Each step moves the value by 2% of the remaining gap and
     * then posts a message, so the gap shrinks by about 0.98 per step; from 0 to 100 it takes
     * roughly 180 steps of at least 5 ms each. The no-argument Handler binds to the Looper of the
     * thread that builds this Runnable, so the progress is set there and not on the worker thread.
     * Targets of 2 or less skip the loop and are set at once.
     */
    private Runnable animateProgressBar (final ProgressBar prBar, final int toProgress) {
        return new Runnable() {
            int delta = toProgress;
            float easing = .02f;
            float start = 0;
            // Reads start when the message is handled, not when it was sent, so a late message
            // shows the newest value.
            Handler myHandle = new Handler() {
                @Override
                public void handleMessage(Message m){
                    prBar.setProgress(Math.round(start));
                }
            };
            @Override
            public void run() {
                // Stops once the rounded gap is 2 or less, which avoids the slow tail of the
                // easing.
                while (delta > 2) {
                    start = start + delta * easing;
                    myHandle.sendMessage(myHandle.obtainMessage());
                    try {
                        // Sets the pace of the animation; without the pause the loop would flood
                        // the handler with messages.
                        TimeUnit.MILLISECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        // An interruption is logged and the loop keeps going.
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // Recomputes the gap from the unrounded start; delta is an int, so each step's
                    // increment comes from the rounded gap.
                    delta = Math.round(toProgress - start);
                }
                // Snaps to the exact target, because the loop can stop up to 2 short of it.
                start = toProgress;
                myHandle.sendMessage(myHandle.obtainMessage());
            }
        };
    }
    
	public int getType() {
		return type;
	}
	
    /**
     * Stores type and statistic and derives every array that putDataToContent and the click
     * handler read. It updates no views.
     */
    public synchronized void setStatistic(int type, Statistic statistic) {
        this.type = type;
		this.statistic = statistic;
		// A null Statistic still updates type and the reference, but keeps the previous arrays;
		// taps are then ignored.
		if (statistic == null)
			return;
        // Denominator for percentOfCirclePrBar.
        double globalroadlength = statistic.getRoadlength();

        allKMRated = 0;
        ratesLength = new double[5];
        int indexMax = 0;
        for (int i = 0; i < 5; i++) {
            // getStatistic() must hold at least five entries, one per level in order from 1 to 5.
            ratesLength[i] = statistic.getStatistic()[i].getLength();
            allKMRated += ratesLength[i];
        }
        ratesPercent = new double[5];
       ratesRatings = new int[5];
        for (int i = 0; i < 5; i++) {
            // The zero guard gives all-zero shares when nothing is rated. Example: lengths 3000,
            // 1000, 0, 0 and 1000 give a total of 5000 and shares of 60, 20, 0, 0 and 20.
            ratesPercent[i] = allKMRated > 0 ? ratesLength[i] * 100 / allKMRated : 0;
            ratesRatings[i] = statistic.getStatistic()[i].getAssessmentsNumber();
        }

        progressBarValues = new int[5];
        // Finds the level with the largest share; because the comparison is strict, ties keep the
        // lower index.
        for (int i = 1; i < 5; i++)
            if (ratesPercent[i] > ratesPercent[indexMax])
                indexMax = i;

        // In the example, indexMax is 0, so the bars become 100, 33, 0, 0 and 33 (20 * 100 / 60 =
        // 33.3). With a total of 0 every share is 0, the divisions give NaN, and Math.round turns
        // NaN into 0, so every bar is 0.
        progressBarValues[indexMax] = allKMRated > 0 ? maxProgress : 0;
        // The two loops cover the levels above and below indexMax and skip indexMax itself, which
        // is already set.
        for (int i = indexMax + 1; i < 5; i++)
            progressBarValues[i] = (int) Math.round(ratesPercent[i] * maxProgress / ratesPercent[indexMax]);
        for (int i = indexMax - 1; i >= 0; i--)
            progressBarValues[i] = (int) Math.round(ratesPercent[i] * maxProgress / ratesPercent[indexMax]);

        // Uses double division, so a road length of 0 raises no exception. Example: 5000 rated out
        // of 200000 gives 2.5.
        percentOfCirclePrBar = allKMRated * 100 / globalroadlength;
    }
}
