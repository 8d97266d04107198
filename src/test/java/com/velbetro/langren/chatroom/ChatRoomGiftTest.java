/*
 * Works through the UserInfoDialog and GiftDialog fragments in a room owned by bob, with me
 * entered by the base class at a balance of 100. The helpers open bob's card by clicking seat 1
 * and waiting for his name to load, then open the gift dialog from the card's gift button. A third
 * helper finds a gift cell by its list index, after laying out the pager by hand. Each test then
 * checks the outcome on three sides: the server's profiles (balance, popularity, friend requests),
 * the IM messages the screen sent, and the banners, rows and animation dialog the screen shows.
 */
package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.R;
import com.velbetro.langren.views.GiftAnimationDialog;
import com.velbetro.langren.views.GiftDialog;
import com.velbetro.langren.views.NoPreloadViewPager;
import com.velbetro.langren.views.UserInfoDialog;
import com.velbetro.langren.weight.gifgift.GiftFrameLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A seated user's card (UserInfoDialog): it shows the profile and sends a friend request; its
 * gift button opens the gift dialog, which sends a gift (wolf.giveGift): the balance falls, the
 * room hears of it over IM and the animation shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomGiftTest extends ChatRoomTestBase {

    private UserInfoDialog openBobsCard() {
        // Seat 1 holds bob, the room owner. The card fragment is attached only after the main
        // looper idles.
        activity.getSeat(1).getSeatView(1).performClick();
        idle();
        UserInfoDialog card = dialog(UserInfoDialog.class);
        assertNotNull(card);
        // The card can be showing before the profile has loaded, so the wait lasts until the name
        // view reads bob.
        waitUntil("bob's card", () -> "bob".equals(((TextView) card.getDialog().findViewById(R.id.tv_userName)).getText().toString()));
        return card;
    }

    /** Opens bob's card, then the gift dialog from it (the gift list is fetched on the way). */
    private GiftDialog openGiftDialog() {
        UserInfoDialog card = openBobsCard();
        card.getDialog().findViewById(R.id.ib_gift).performClick();
        // Both checks are needed, because the fragment can be attached while getDialog is still
        // null.
        waitUntil("gift dialog", () -> dialog(GiftDialog.class) != null && dialog(GiftDialog.class).getDialog() != null);
        settle();
        int open = 0;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            open += f instanceof GiftDialog ? 1 : 0;
        }
        // Exactly one GiftDialog may be attached, so a second add from the click would fail here.
        assertEquals("one gift dialog", 1, open);
        return dialog(GiftDialog.class);
    }

    /** The gift cell at a gift-list index (8 to a page). */
    private static View giftCell(Dialog dialog, int index) {
        // Gifts sit 8 to a page in rows of 4. Index 16 is on page 2 (the third page), row 0,
        // column 0; index 3 is on page 0, row 0, column 3.
        NoPreloadViewPager pager = (NoPreloadViewPager) dialog.findViewById(R.id.vp_gift);
        pager.setCurrentItem(index / 8, false);
        // The pager is measured and laid out at a fixed 1080 by 600 so that its page children
        // exist before they are searched.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 600);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // Each page's tag is the list index of its first cell, and the search matches on that
            // rather than on the child order.
            int first = (Integer) page.getTag();
            if (index >= first && index < first + 8) {
                int at = index - first;
                // Worked: index 6 on the page tagged 0 gives at = 6, which is row 6 / 4 = 1 and
                // column 6 % 4 = 2.
                return ((ViewGroup) page.getChildAt(at / 4)).getChildAt(at % 4);
            }
        }
        throw new AssertionError("no page with gift " + index);
    }

    @Test
    public void aSeatOpensTheUsersCardThatSendsAFriendRequest() throws Exception {
        openChatRoom(bob);
        enterRoom();
        UserInfoDialog card = openBobsCard();
        Dialog view = card.getDialog();
        // The card shows "ID " followed by bob's uid. It hides the kick button because me is not
        // the owner here; ChatRoomSeatsTest sees the button shown to an owner.
        assertEquals("ID " + bob, ((TextView) view.findViewById(R.id.tv_idDes)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.ib_kick).getVisibility());

        view.findViewById(R.id.ib_addFriends).performClick();
        waitForToast("发送添加好友申请");
        // The request goes out on both channels: as an IM contact request keyed by bob's uid
        // string, and on the server, where bob's own wolf.dsqFriends list has me first.
        assertTrue(EMClient.getInstance().contactManager().getSentRequests().containsKey("" + bob));
        JSONArray requests = call("wolf.dsqFriends", "[{\"pageSize\":10,\"pageNo\":1}]", bobSid, bob)
                .getJSONObject("value").getJSONArray("dataList");
        assertEquals(me, requests.getJSONObject(0).getInt("id"));
    }

    @Test
    public void theGiftDialogSendsAGift() throws Exception {
        openChatRoom(bob);
        enterRoom();
        GiftDialog gifts = openGiftDialog();
        Dialog view = gifts.getDialog();
        // The balance shown is the 100 the base class set before the room opened.
        assertEquals("100", ((TextView) view.findViewById(R.id.tv_gold)).getText().toString());

        // Nothing picked yet.
        view.findViewById(R.id.btn_give).performClick();
        // Giving with no gift picked only shows this toast.
        assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast());

        LinearLayout banners = (LinearLayout) activity.findViewById(R.id.ll_giftcontent);
        List<View> shown = new ArrayList<>();
        // Every banner added is recorded, because one may already have been removed after playing
        // by the time the test looks at the container.
        banners.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                shown.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        giftCell(view, 0).performClick(); // 玫瑰花, price 1, popularity 1
        view.findViewById(R.id.tv_number).performClick();
        ((TextView) view.findViewById(R.id.tv_number)).setText("11");
        view.findViewById(R.id.btn_give).performClick();
        waitForToast("赠送成功");

        // Worked: a rose has price 1 and popularity 1, so 11 roses take my balance from 100 to 89
        // and give bob popularity 11.
        assertEquals(100 - 11, profile(me).getInt("balance"));
        assertEquals(11, profile(bob).getInt("popularity"));
        List<EMMessage> sent = EMClient.getInstance().chatManager().getSentMessages();
        EMMessage message = sent.get(sent.size() - 1);
        // The gift is announced to the room's IM id with the same attributes ChatRoomChatTest
        // delivers for incoming gifts.
        assertEquals(activity.getIntent().getStringExtra("hxId"), message.getTo());
        assertTrue(message.getBooleanAttribute("isGift", false));
        assertEquals(11, message.getIntAttribute("num", 0));
        assertEquals("" + bob, message.getStringAttribute("to", ""));
        assertEquals("gift_rose", message.getStringAttribute("giftId", ""));
        // Exactly one banner was added for this gift, showing me as the sender and the count as
        // x11, and the last list row is a gift row.
        assertEquals(1, shown.size());
        GiftFrameLayout banner = (GiftFrameLayout) shown.get(0);
        assertEquals("me", ((TextView) banner.findViewById(R.id.tv_gift_sender)).getText().toString());
        assertEquals("x11", ((TextView) banner.findViewById(R.id.tv_gift_count)).getText().toString());
        List<View> rows = rows();
        assertEquals(View.VISIBLE, rows.get(rows.size() - 1).findViewById(R.id.rl_gift).getVisibility());
    }

    @Test
    public void aBigGiftPlaysTheFullScreenAnimation() throws Exception {
        // The balance is raised to 1000 before the room opens, so the price-100 car can be paid;
        // the test then expects 900.
        server.setUserField(me, "balance", 1000);
        openChatRoom(bob);
        enterRoom();
        GiftDialog gifts = openGiftDialog();
        Dialog view = gifts.getDialog();
        List<GiftAnimationDialog> played = new ArrayList<>();
        // A GiftAnimationDialog is recorded only if it is already animating when started, which
        // proves the animation ran even after the dialog has gone. The false flag leaves child
        // fragments out.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                if (f instanceof GiftAnimationDialog && ((GiftAnimationDialog) f).isAnimating()) {
                    played.add((GiftAnimationDialog) f);
                }
            }
        }, false);
        View rose = giftCell(view, 0);
        rose.performClick();
        // iv_bk marks the picked cell. Picking the car clears the rose's mark, so only one gift is
        // ever picked at a time.
        assertEquals(View.VISIBLE, rose.findViewById(R.id.iv_bk).getVisibility());
        giftCell(view, 16).performClick(); // 跑车, price 100, on the third page
        assertEquals(View.GONE, rose.findViewById(R.id.iv_bk).getVisibility());
        view.findViewById(R.id.btn_give).performClick();
        waitForToast("赠送成功");
        assertEquals(900, profile(me).getInt("balance"));
        waitUntil("the big animation", () -> !played.isEmpty());
        // A big gift adds no small banner. The full-screen dialog plays instead, stops within four
        // seconds and is no longer attached.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ll_giftcontent)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(!played.get(0).isAnimating());
        assertNull(dialog(GiftAnimationDialog.class));
    }

    @Test
    public void aGiftTheBalanceCannotPayIsNotSent() throws Exception {
        openChatRoom(bob);
        enterRoom();
        // The balance is zeroed on the server after entering and before the gift dialog opens. A
        // price-5 gift must then change nothing: no popularity for bob, no IM message and no
        // success toast.
        server.setUserField(me, "balance", 0);
        GiftDialog gifts = openGiftDialog();
        Dialog view = gifts.getDialog();
        int sentBefore = EMClient.getInstance().chatManager().getSentMessages().size();
        giftCell(view, 3).performClick(); // 好人牌, price 5
        view.findViewById(R.id.btn_give).performClick();
        settle();
        assertEquals(0, profile(bob).getInt("popularity"));
        assertEquals(sentBefore, EMClient.getInstance().chatManager().getSentMessages().size());
        assertTrue(!"赠送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
