/*
 * Shows a modal explanation dialog for a test answer through one lazily created shared instance.
 * Each showImcWhy call sets the showing flag and builds a fresh Dialog, coloured and titled by how
 * the score compares with the total and sized to 90% of the activity's visible frame. The
 * explanation HTML is loaded into a WebView inside it. The flag is cleared only by a click on the
 * close button or its container, because the dialog is not cancelable.
 */
package com.selderex.mobibac2.test;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;

public class TestImcWhyDialog {
    private static final String LOG_TAG = "TestImcWhyDialog";
    /**
     * Created on the first getInstance call and then returned by every later call.
     */
    private static TestImcWhyDialog uniqueInstance;

    /**
     * Fraction applied to the visible frame for the dialog box and to the viewport width for the
     * HTML body; for example, a 1080 by 1920 frame gives a 972 by 1728 dialog.
     */
    private static final float DIALOG_SIZE_RATIO = 0.9f;

    /**
     * Replaced by each showImcWhy call; the close listener reads this field, so it cancels
     * whichever dialog was created last.
     */
    private Dialog dialog = null;
    /**
     * True from showImcWhy until the close button is clicked; callers read it through
     * isDialogShowing.
     */
    private boolean dialogShowing = false;

    private TestImcWhyDialog() {
    }

    public static TestImcWhyDialog getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new TestImcWhyDialog();
        }
        return uniqueInstance;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }


    public void showImcWhy(FragmentActivity activity, String imcWhy, int score, int total) {
        Log.v(LOG_TAG, "Display of imcWhy: score = " + score
                + " ; total = " + total + " for associated test.");
        // set flag
        dialogShowing = true;
        // create dialog
        createImcWhyDialog(activity, imcWhy, score, total);
        // dialog is not null here
        dialog.show();
    }

    /**
     * Score 0 gives the wrong-answer look, 0 < score < total the incomplete look, and score ==
     * total > 0 the right-answer look, so 2 of 3 counts as incomplete. Any other pair, such as a
     * score above the total, keeps the black background and an empty title.
     */
    private void createImcWhyDialog(FragmentActivity activity,
                                    String imcWhy, int score, int total) {
        // retrieve layout parameters.
        int backgroundColorId = R.color.black;
        String title = "";
        if (score == 0) {
            backgroundColorId =  R.color.testWrongAnswerDialog;
            title = activity.getString(R.string.test_wrong_response);
        } else if (score > 0 && score < total) {
            backgroundColorId =  R.color.testIncompleteResponseDialog;
            title = activity.getString(R.string.test_incomplete_response);
        } else if (score > 0 && score == total) {
            backgroundColorId =  R.color.testGoodResponseDialog;
            title = activity.getString(R.string.test_right_response);
        }
        // create dialog
        dialog = new Dialog(activity);
        // Must come before setContentView, as the framework requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // hide dialog title offsets

        dialog.setContentView(R.layout.test_imcwhy_dialog);

        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        // The visible display frame leaves out the area covered by system decorations, so the 90%
        // box fits the space the window can actually use.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        int dialogWidth = (int) (displayRectangle.width() * DIALOG_SIZE_RATIO);
        int dialogHeight = (int) (displayRectangle.height() * DIALOG_SIZE_RATIO);

        // force box size with some margins
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);

        // The back key and outside taps cannot dismiss the dialog, which keeps dialogShowing in
        // step with the close button.
        dialog.setCancelable(false);
        View imcWhyLayout = dialog.findViewById(R.id.test_imcwhy_layout);
        imcWhyLayout.setBackgroundResource(backgroundColorId);
        // for buttons
        final View imcWhyCloseButton = dialog.findViewById(R.id.test_popup_close_button);

        imcWhyCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialogShowing = false;
            }
        });

        // forward clicks on the button container to the close button
        RelativeLayout imcWhyCloseButtonContainer = (RelativeLayout) dialog
                .findViewById(R.id.test_popup_close_button_container);
        imcWhyCloseButtonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imcWhyCloseButton.performClick();
            }
        });

        // retrieves text view for imc title
        TextView imcWhyDialogTitle = (TextView) dialog.findViewById(R.id.test_popup_title);
        // only title is changed
        imcWhyDialogTitle.setText(title);

        // imc content webview
        WebView imcWhyWebContent = (WebView) dialog.findViewById(R.id.test_popup_content);
        // default rendering
        WebSettings webSettings = imcWhyWebContent.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // viewport adjustement.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // enable zoom controls
        webSettings.setBuiltInZoomControls(true);


        // Send partial html text to webView, with the assets folder as base url
        String htmlWhy = "";
        // A null explanation loads an empty page; otherwise the fragment is wrapped in the shared
        // test HTML header, a body width style matching the dialog, and a comment heading.
        if (imcWhy != null) {
            // body width for the dialog
            int bodyWidth = (int) (Constants.getViewportWidth(activity) * DIALOG_SIZE_RATIO);

            // header title
            String imcWhyTitle = "<h1 class=\"headerImcWhy\">" + activity.getString(R.string.test_comment) + "</h1>";

            htmlWhy = Constants.HTML_TEST_BEGIN_NO_JS(bodyWidth)
                    + "<style>" + "body { width: " + bodyWidth + "px; }" + "</style>"
                    + imcWhyTitle + imcWhy + "<div class='startGameHr'/>" + "</body></html>";
        }
        // The base URL under the assets www folder lets relative references in the HTML resolve
        // against bundled files.
        imcWhyWebContent.loadDataWithBaseURL("file:///android_asset/www/", htmlWhy, "text/html", "UTF-8", null);
    }


}
