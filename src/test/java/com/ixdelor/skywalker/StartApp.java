/*
 * Launches the app's launcher screen under Robolectric and prints a report to standard output. The
 * report is a flat list of the screen's visible views, whether the Bluetooth service instance
 * exists, any showing dialog, the latest toast, and the action of each activity the screen asked
 * to start. print serves both the screen window and the dialog window.
 */
package com.ixdelor.skywalker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelor.skywalker.activities.KiwanoActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would (mvn -q test -Dtest=StartApp) and prints what its launcher
 * screen shows. Robolectric is the host: AppHost does the host's part and no more.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppHost.launch().get();
        // The part in brackets is the entry name of the kxo layout resource, not anything read
        // from the screen.
        System.out.println("== " + screen.getClass().getSimpleName() + " ("
                + screen.getResources().getResourceEntryName(R.layout.kxo) + ")");
        print(screen.getWindow().getDecorView(), "  ");
        System.out.println("service bound: " + (LFBluetootService.getInstent() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next;
        // getNextStartedActivity removes each intent it returns, so the loop ends once every
        // started intent has been printed.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            System.out.println("asks: " + next.getAction());
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own 0x7f package are printed by name. Framework and generated ids
        // fall to the branch below, which prints a text view's text alone and skips the view when
        // that text is empty.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so nesting does not show in the output.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
