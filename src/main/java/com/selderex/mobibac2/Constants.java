/*
 * Gathers app-wide values: HTML head and tail fragments for WebView pages, layout heights and
 * paddings, content and test indexes, subject codes, trophy ids, bottom bar view ids and timing
 * delays. It also has a few static helpers that measure the screen. Each HTML_*BEGIN method builds
 * a head that links stylesheets and scripts by relative css/ and js/ paths, which resolve only
 * against a base such as ASSETS_BASE_URL. The no-argument overloads pass 0, which leaves out the
 * viewport meta tag. getViewportWidth builds on getDeviceWidth, getWVInitialScale combines the two
 * into a WebView scale percentage, and dpToPx converts sizes for layouts.
 */
package com.selderex.mobibac2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class Constants {

	/**
	 * Closes the body and html opened by HTML_BEGIN or HTML_TEST_BEGIN_NO_JS.
	 */
	public final static String HTML_END = "</body></html>";
	/**
	 * Test pages add a startGameHr element before closing, so test bodies should be wrapped with
	 * HTML_TEST_BEGIN and this rather than HTML_END.
	 */
	public final static String HTML_TEST_END = "<div class='startGameHr'/></body></html>";
	/**
	 * Passes 0, which fails the viewportWidth > 0 test, so the head carries no viewport meta.
	 */
	public final static String HTML_BEGIN(){
		return HTML_BEGIN(0);
	}
	/**
	 * Only a positive width adds the viewport meta; 320 yields content='width=320;
	 * initial-scale=1.0'. Unlike the test heads, this one also sets an initial scale and declares
	 * no charset.
	 */
	public final static String HTML_BEGIN(int viewportWidth){
    return (
     "<html><head>" +
     (viewportWidth > 0 ? 
    "<meta name='viewport' content='width=" + viewportWidth + "; initial-scale=1.0' />" : "") + 
     "<link rel='StyleSheet' href='css/imcdoc.css' type='text/css' />" +
     "<script type='text/javascript' src='js/imcdoc.js'></script>" +
     "</head>" +
     "<body>");
    }
   
    public final static String HTML_TEST_BEGIN(){
        return HTML_TEST_BEGIN(0);
    }

    /**
     * The script tags are executed in the order listed, so jQuery comes first, followed by jQuery
     * UI, the plugins and the ui/ modules that extend it, with the touch script last.
     */
    public final static String HTML_TEST_BEGIN(int viewportWidth){
        return ( "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />" +
         (viewportWidth > 0 ? "<meta name='viewport' content='width=" + viewportWidth + "' />" : "") + 
         "<link rel='stylesheet' href='css/imcdoc.css' type='text/css' />" +
         "<link rel='stylesheet' href='css/imctest.css' type='text/css' />" +
         "<script type='text/javascript' src='js/jquery-1.6.4.min.js'></script>" +
         "<script type='text/javascript' src='js/jquery-ui.min.js'></script>" +
         "<script type='text/javascript' src='js/jquery.disable.text.select.js'></script>" +
         "<script type='text/javascript' src='js/jquery.bind.js'></script>" +
         "<script type='text/javascript' src='js/jquery.libImctests.js'></script>" +
         "<script type='text/javascript' src='js/imctests.js'></script>" +
         "<script type='text/javascript' src='js/ui/jquery.ui.core.js'></script>" +
         "<script type='text/javascript' src='js/ui/jquery.ui.widget.js'></script>" +
         "<script type='text/javascript' src='js/ui/jquery.ui.mouse.js'></script>" +
         "<script type='text/javascript' src='js/ui/jquery.ui.position.js'></script>" +
         "<script type='text/javascript' src='js/ui/jquery.ui.draggable.js'></script>" +
         "<script type='text/javascript' src='js/ui/jquery.ui.droppable.js'></script>" +
         "<script type='text/javascript' src='js/ui/jquery.effects.core.js'></script>" +
         "<script type='text/javascript' src='js/jquery.ui.touch.js'></script>" +
         "</head><body>");
    }
   
    /**
     * Passes 0, so the result matches the other overload minus the viewport meta.
     */
    public final static String HTML_TEST_BEGIN_NO_JS(){
        return HTML_TEST_BEGIN_NO_JS(0);
    }
   
    /**
     * Same charset, viewport and stylesheets as HTML_TEST_BEGIN but with no script tags, for test
     * pages that need only the styling.
     */
    public final static String HTML_TEST_BEGIN_NO_JS(int viewportWidth){
        return ( 
         "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />" +
         (viewportWidth > 0 ? 
        "<meta name='viewport' content='width=" + viewportWidth + "' />" : "") +
         "<link rel='stylesheet' href='css/imcdoc.css' type='text/css' />" +
         "<link rel='stylesheet' href='css/imctest.css' type='text/css' />" +
         "</head><body>");
    }
   
    /**
     * Android's URL prefix for files in the app's assets folder, here its www subfolder, where the
     * css/ and js/ paths above point.
     */
    public final static String ASSETS_BASE_URL = "file:///android_asset/www/";

    // Constants for trees and buttons
    public final static int TREE_ROW_HEIGHT = 44;
    public final static int TREE_SECTION_HEIGHT = 22;
    public final static int TREE_SEPARATOR_HEIGHT = 15;
    // Top, right, bottom, left padding
    public final static int TREE_PADDING_TOP = 10;
    public final static int TREE_PADDING_RIGHT = 5;
    public final static int TREE_PADDING_BOTTOM = 0;
    public final static int TREE_PADDING_LEFT = 5;

    // Simulator specific
    public final static int SIMULATOR_CHOICE_PADDING_TOP = 15;
    public final static int SIMULATOR_CHOICE_PADDING_RIGHT = 5;
    public final static int SIMULATOR_CHOICE_PADDING_BOTTOM = 0;
    public final static int SIMULATOR_CHOICE_PADDING_LEFT = 5;

    // Training specific
    public final static int WEL_TRAINING_CHOICE_PADDING_TOP = 15;
    public final static int WEL_TRAINING_CHOICE_PADDING_RIGHT = 5;
    public final static int WEL_TRAINING_CHOICE_PADDING_BOTTOM = 0;
    public final static int WEL_TRAINING_CHOICE_PADDING_LEFT = 5;
    public final static int WEL_TRAINING_CHOICE_SEPARATOR_HEIGHT = 15;

    // Audio module specific
    public final static int AUDIO_TREE_PADDING_TOP = 5;
    public final static int AUDIO_TREE_PADDING_RIGHT = 5;
    public final static int AUDIO_TREE_PADDING_BOTTOM = 0;
    public final static int AUDIO_TREE_PADDING_LEFT = 5;

    // Subjects buttons
    public final static int WEL_CONT_CELL_HEIGHT = 44;
    public final static int WEL_SUBJ_CELL_HEIGHT = 45;
    public final static int WEL_SUBJ_DIV_HEIGHT = 15;
    // Top, right, bottom, left padding
    public final static int WEL_SUBJ_PADDING_TOP = 30;
    public final static int WEL_SUBJ_PADDING_RIGHT = 5;
    public final static int WEL_SUBJ_PADDING_BOTTOM = 0;
    public final static int WEL_SUBJ_PADDING_LEFT = 5;

    // Trophies specific
    public final static int WEL_TROPHIES_LIST_PADDING_TOP = 0;
    public final static int WEL_TROPHIES_LIST_PADDING_RIGHT = 15;
    public final static int WEL_TROPHIES_LIST_PADDING_BOTTOM = 0;
    public final static int WEL_TROPHIES_LIST_PADDING_LEFT = 15;
    public final static int WEL_TROPHIES_LIST_ITEM_PADDING_TOP = 5;
    public final static int WEL_TROPHIES_LIST_ITEM_PADDING_RIGHT = 0;
    public final static int WEL_TROPHIES_LIST_ITEM_PADDING_BOTTOM = 5;
    public final static int WEL_TROPHIES_LIST_ITEM_PADDING_LEFT = 0;

    // Separation of htmlContent indexes
    public final static int IMCDOC_CONTENT_INDEX = 0;
    public final static int SOUND_CONTENT_INDEX = 1;
    public final static int LEXICON_CONTENT_INDEX = 2;
    public final static int TEST_CONTENT_INDEX = 3;
    public final static int METHODOLOGY_CONTENT_INDEX = 4;

    // Title in the HTML doc for lexicon
    public final static String LEXICON_TITLE = "Concepts cl\u00E9s";
    
    // Test score 20
    public final static int MAX_SCORE = 20;

    // Number of days before proposing next test
    public final static int MAX_DAYS_BEFORE_NEXT_TEST = 15;
    
    // Next test popup delay = 3 seconds
    public final static int NEXT_TEST_POPUP_DELAY = 3000;
    
    // Next test popup auto-hide delay = 5 seconds
    public final static int NEXT_TEST_POPUP_DURATION = 5000;
    
    // Trophy test id index
    public final static int TROPHY1_ID = 1;
    public final static int TROPHY2_ID = 2;
    public final static int TROPHY3_ID = 3;
    public final static int TROPHY4_ID = 4;
    public final static int TROPHY5_ID = 5;
    public final static int TROPHY6_ID = 6;
    public final static int TROPHY7_ID = 7;
    public final static int TROPHY8_ID = 8;
    public final static int TROPHY9_ID = 9;
    public final static int TROPHY10_ID = 10;
    public final static int TROPHY11_ID = 11;
    public final static int TROPHY12_ID = 12;
    public final static int TROPHY13_ID = 13;
    public final static int TROPHY14_ID = 14;
    public final static int TROPHY15_ID = 15;
    public final static int TROPHY16_ID = 16;
    public final static int TROPHY17_ID = 17;
    public final static int TROPHY18_ID = 18;
    public final static int TROPHY19_ID = 19;
    /**
     * The trophy ids jump from 19 to 22; no constants exist for 20 and 21.
     */
    public final static int TROPHY22_ID = 22;
    public final static int TROPHY23_ID = 23;
    public final static int TROPHY24_ID = 24;
    public final static int TROPHY25_ID = 25;
    public final static int TROPHY26_ID = 26;
    public final static int TROPHY27_ID = 27;
    public final static int TROPHY28_ID = 28;
    public final static int TROPHY29_ID = 29;
    public final static int TROPHY30_ID = 30;
    public final static int TROPHY31_ID = 31;
    public final static int TROPHY32_ID = 32;
    public final static int TROPHY33_ID = 33;
    public final static int TROPHY34_ID = 34;
    public final static int TROPHY35_ID = 35;
    public final static int TROPHY36_ID = 36;
    public final static int TROPHY37_ID = 37;
    public final static int TROPHY38_ID = 38;
    public final static int TROPHY39_ID = 39;
    public final static int TROPHY40_ID = 40;
    public final static int TROPHY41_ID = 41;
    public final static int TROPHY42_ID = 42;
    public final static int TROPHY43_ID = 43;
    public final static int TROPHY44_ID = 44;
    public final static int TROPHY45_ID = 45;
    public final static int TROPHY46_ID = 46;
    public final static int TROPHY47_ID = 47;
    public final static int TROPHY48_ID = 48;
    public final static int TROPHY49_ID = 49;
    public final static int TROPHY50_ID = 50;
    public final static int TROPHY51_ID = 51;
    public final static int TROPHY52_ID = 52;
    public final static int TROPHY53_ID = 53;
    public final static int TROPHY54_ID = 54;
    public final static int TROPHY55_ID = 55;
    public final static int TROPHY56_ID = 56;
    public final static int TROPHY57_ID = 57;
    public final static int TROPHY58_ID = 58;
    public final static int TROPHY59_ID = 59;
    public final static int TROPHY60_ID = 60;
    public final static int TROPHY61_ID = 61;
    public final static int TROPHY62_ID = 62;
    public final static int TROPHY63_ID = 63;
    public final static int TROPHY64_ID = 64;
    public final static int TROPHY65_ID = 65;
    
    // Popup hide delay
    public final static int TROPHY_POPUP_DURATION = 8000;
    
    // IMC Why popup
    public final static int IMCWHY_POPUP_DELAY = 1000;
    
    // Simulator test indexes
    public final static int SIMULATOR_TEST_ANTICIPATED_INDEX = 1;
    /**
     * Together with the mandatory (2) and rattrapage (4) indexes declared below, the simulator
     * test indexes run from 1 to 4.
     */
    public final static int SIMULATOR_TEST_OPTIONAL_INDEX = 3;

    // Simulator choice indexes
    public static final int SIMULATOR_SERIE_CHOICE_INDEX = 0;
    public static final int SIMULATOR_SPECIALTY_CHOICE_INDEX = 1;

    // Subjects id
    public final static String HEALTH_SUBJECT_ID = "coaching";
	public final static String ENGLISH_SUBJECT_ID = "ang";
	public final static String PHILOSOPHY_SUBJECT_ID = "phi";
	public final static String SVT_SUBJECT_ID = "svt";
	public final static String PCH_SUBJECT_ID = "pch";
	public final static String FRENCH_SUBJECT_ID = "fra";
	public final static String MATHEMATICS_SUBJECT_ID = "mat";
	public final static String EDC_SUBJECT_ID = "edc";
	public final static String HISTORY_SUBJECT_ID = "his";
	public final static String GEOGRAPHY_SUBJECT_ID = "geo";
	public final static String SES_SUBJECT_ID = "ses";
	
	// Test mandatory ID in simulator
	public final static int SIMULATOR_TEST_MANDATORY_INDEX = 2;
	public final static int SIMULATOR_TEST_RATTRAPAGE_INDEX = 4;
	
	// Health course in simulation mode DB suffix
	public final static String HEALTH_SUFFIXE = "_coaching";
	/**
	 * The database file for the health subject, passed with HEALTH_SUFFIXE by the bottom bar's
	 * health button.
	 */
	public final static String HEALTH_SUBJECT_DB = "coaching.db";
	
	// Bottom bar view ids
	public final static int TRAINING_VIEW_ID = 100;
	/**
	 * Compared with SessionSave's current view id by the bottom bar, so each value must stay
	 * distinct from the others.
	 */
	public final static int SIMULATOR_VIEW_ID = 101;
	public final static int HEALTH_VIEW_ID = 102;
	public final static int TROPHY_VIEW_ID = 103;
	
	// ADS (Advertisement) json mapping
	public final static String ADS_JSON_IMAGE_KEY = "image-Android";
	public final static long ADS_DISPLAY_TIME_INTERVAL = 86400000;	// 24*3600 second in milliseconds
	
	public final static int ADS_SPLASH_DURATION = 5;
	public final static int SPLASH_DURATION = 3000;
	
	// Layout sizes
	// Navigation bar height
	public final static int NAV_BAR_HEIGHT = 44;
	// Tab bar height
	public final static int TABBAR_HEIGHT = 52;
	// Minimum swipe % distance to consider swipe effective
	public final static int MIN_DISTANCE_SWIPE_PERCENT = 40;
	
	// Function to get device width in pixels
	@SuppressLint("NewApi")
	public static final int getDeviceWidth(Context ctx) {
	    // Both branches return the default display's width in pixels.
	    int deviceWidth;
	    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    
	    // Compatibility to system below Android api level 13
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        // API 13 (HONEYCOMB_MR2) and later fill a Point through getSize; older versions fall
	        // back to Display.getWidth.
	        Point size = new Point();
	        display.getSize(size);
	        deviceWidth = size.x;
	    } else {
	        deviceWidth = display.getWidth();
	    }
	    
	    return deviceWidth;
	}
	
	// Function to calculate viewport width
	public static final int getViewportWidth(Context ctx) {
		int deviceWidth = getDeviceWidth(ctx);
		
		// in dp, went back from dpi (system) to dp
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Log
		Log.v("Constants::getViewportWidth", deviceWidth +" / "+metrics.ydpi+" / "+DisplayMetrics.DENSITY_LOW);
		
		// deviceWidth * 4 * 120 is computed in int, then divided by the float ydpi and truncated.
		// Example: 720 px at ydpi 320 gives 345600 / 320 = 1080. The vertical dpi is used even
		// though the value is a width.
		return (int) (deviceWidth * 4 * DisplayMetrics.DENSITY_LOW / metrics.ydpi);
	}
	
	// Function to get WebView initial scale
	public static final int getWVInitialScale(Context context, View view) {
		// The float cast makes the division fractional. Example: 1080 px, scrollbar 10 and
		// viewport 1080 give 1070 / 1080 * 100 = 99.07, rounded to 99 and returned as 98. The
		// screen is measured again for the log call below.
		float initialScale = ((float) getDeviceWidth(context) - view.getVerticalScrollbarWidth()) 
				/ getViewportWidth(context) * 100;
		
		// Log
		Log.v("Constants::getWVInitialScale", "initialScale : "+getDeviceWidth(context)+" - "+view.getVerticalScrollbarWidth()+" / "+getViewportWidth(context)+" * 100 = "+initialScale);
		
		// Rounds, then subtracts one, so 66.67 becomes 66.
		return Math.round(initialScale) - 1;
	}
	
	// Dp value to pixel conversion
	public static int dpToPx(int dpSize, Context ctx) {
        // applyDimension scales by the display density and the cast truncates, so 15 dp at density
        // 1.5 gives 22.5 and returns 22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, ctx.getResources().getDisplayMetrics());
    }
}
