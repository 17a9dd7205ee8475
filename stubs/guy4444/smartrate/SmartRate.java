// Stand-in for the SmartRate rate-us dialog library, which no registry reachable here serves.
package guy4444.smartrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.Toast;

public class SmartRate {

    public static void Rate(final Activity activity, String title, String content, String continueText,
                            final String googlePlayText, final String clickHereText, String cancelText,
                            final String thanksText, int mainColor, final int openStoreFromXStars) {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setProgressTintList(ColorStateList.valueOf(mainColor));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setView(frame)
                .setPositiveButton(continueText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ratingBar.getRating() < openStoreFromXStars) {
                            Toast.makeText(activity, thanksText, Toast.LENGTH_LONG).show();
                            return;
                        }
                        new AlertDialog.Builder(activity)
                                .setMessage(googlePlayText)
                                .setPositiveButton(clickHereText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(cancelText, null)
                .show();
    }
}
