/*
 * Drives the feedback screen under Robolectric. An empty submit must only show a toast and leave
 * the button enabled. A non-empty submit disables the button and shows a progress dialog; after
 * one second of main-looper time, the form is replaced by the thank-you views. The second test
 * destroys the activity within that second and checks that the delayed update then changes nothing
 * on the page.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Feedback (MyFragment): an empty text is refused; a submitted one shows the thank-you state. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void emptyIsRefusedAndASubmittedTextShowsTheThanks() {
        // setup() runs create, start and resume, so the views are laid out and respond to clicks
        // before the first assertion.
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View submit = page.findViewById(R.id.btn_submit);
        submit.performClick();
        assertEquals("输入不能为空", latestToast());
        // The refused submit must not lock the button; otherwise the user could not retry after
        // typing some text.
        assertTrue(submit.isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.tv_state).getVisibility());

        ((EditText) page.findViewById(R.id.et_feedback)).setText("the night lasts too long");
        submit.performClick();
        // The button is disabled at click time, before the delay runs out, so a second tap within
        // that second cannot submit again.
        assertFalse("no second submit", submit.isEnabled());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The thank-you state appears only after one second of simulated time. idleFor runs the
        // tasks posted for that span, so assertions made before it would still see the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(progress.isShowing());
        assertEquals(View.GONE, page.findViewById(R.id.rl_feedback).getVisibility());
        assertEquals(View.GONE, submit.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_img).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_state).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_state_des).getVisibility());
    }

    @Test
    public void pageClosedWithinTheSecondIsLeftAloneByTheDelayedUpdate() {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity page = controller.get();
        ((EditText) page.findViewById(R.id.et_feedback)).setText("the night lasts too long");
        page.findViewById(R.id.btn_submit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Destroying the activity must also dismiss its progress dialog, so the dialog does not
        // outlive the page.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // tv_state stays GONE after the second has passed, which shows the posted update left the
        // destroyed page untouched.
        assertEquals(View.GONE, page.findViewById(R.id.tv_state).getVisibility());
    }
}
