/*
 * Tests the one-to-one chat screen opened for the partner bob while signed in as me. Chat lines
 * and conversation rows are put straight into the local database through the DAOs, and arriving
 * lines are posted on the EventBus. Sent messages are read back from the IM chat manager's sent
 * list, whose size is taken before each action. Each send is checked in three places: the IM
 * message, the stored line with its JSON text, and the conversation row's summary. The list rows
 * are rebuilt through the adapter. Further tests cover picture permissions, holding the speak
 * button, voice playback, invitation rows and the title link.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.latestToast;
import static com.velbetro.langren.screens.ScreensTestSupport.newAccount;
import static com.velbetro.langren.screens.ScreensTestSupport.nextStarted;
import static com.velbetro.langren.screens.ScreensTestSupport.signIn;
import static com.velbetro.langren.screens.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.ChatActivity;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.bean.ChatMessageBean;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.engine.dao.ChatMessageBeanDao;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.TestHost.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * 1:1 chat: history from the local database, text/image/voice sent through the IM stand-in and stored,
 * arriving messages shown, an invitation row joins its room.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The signed-in account; every stored line and conversation row is keyed by its uid.
     */
    private Account me;
    /**
     * The chat partner; the screen is always opened for bob.uid.
     */
    private Account bob;
    /**
     * DAO for stored chat lines, read by stored() and written directly to seed history.
     */
    private ChatMessageBeanDao chats;
    /**
     * DAO for conversation rows, which carry the last text summary and the unread count.
     */
    private NewsMessageBeanDao news;

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.prepareHost();
        me = newAccount("me");
        bob = newAccount("bob");
        signIn(me);
        chats = BaseApplication.getChatMessageBeanDao();
        news = BaseApplication.getNewsMessageBeanDao();
        // No game is running by default, so invitation taps are not blocked unless a test sets
        // this.
        AppState.roomState = 0;
    }

    /**
     * Builds a stored line whose text is the message JSON, such as {"text":…}, or a bare room id
     * for invitations; lines are never invitations unless a test changes it.
     */
    private ChatMessageBean line(int myId, int userId, String json, long time, boolean mine) {
        ChatMessageBean b = new ChatMessageBean();
        b.setMyId(myId);
        b.setUserId(userId);
        b.setText(json);
        b.setTime(time);
        b.setIsMeSend(mine);
        b.setIsInvitation(false);
        return b;
    }

    /**
     * Opens the chat for bob with his nick and an empty image; setup drives the activity to
     * resumed.
     */
    private ActivityController<ChatActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userId", bob.uid).putExtra("nick", "bob").putExtra("userImg", "");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private static ListAdapter rows(Activity chat) {
        return ((ListView) chat.findViewById(R.id.lv_chat)).getAdapter();
    }

    /**
     * Inflates a fresh row view for a position with no recycled view, so it shows only that
     * position's data.
     */
    private static View row(Activity chat, int position) {
        ListView list = chat.findViewById(R.id.lv_chat);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Only lines between me and bob match, so rows for other partners or accounts are excluded.
     */
    private List<ChatMessageBean> stored() {
        return chats.queryBuilder().where(ChatMessageBeanDao.Properties.myId.eq(me.uid),
                ChatMessageBeanDao.Properties.userId.eq(bob.uid)).list();
    }

    /**
     * Fails unless exactly one conversation row exists for this pair, so a duplicate row from a
     * send would be caught here.
     */
    private NewsMessageBean conversation() {
        List<NewsMessageBean> rows = news.queryBuilder().where(NewsMessageBeanDao.Properties.myId.eq(me.uid),
                NewsMessageBeanDao.Properties.userId.eq(bob.uid)).list();
        assertEquals("one conversation row", 1, rows.size());
        return rows.get(0);
    }

    private static List<EMMessage> sent() {
        return EMClient.getInstance().chatManager().getSentMessages();
    }

    /**
     * Writes a 40×30 PNG so the screen has a real, decodable file to send.
     */
    private static File picture(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void historyIsThisPartnersAndATextIsSentStoredAndShown() throws Exception {
        chats.insert(line(me.uid, bob.uid, "{\"text\":\"first\"}", 1000L, false));
        chats.insert(line(me.uid, bob.uid, "{\"text\":\"second\"}", 2000L, true));
        // This line has another partner and the next one another account; neither may appear, so
        // the screen shows 2 rows.
        chats.insert(line(me.uid, bob.uid + 1000, "{\"text\":\"someone else\"}", 3000L, false));
        chats.insert(line(me.uid + 1000, bob.uid, "{\"text\":\"another account\"}", 4000L, false));
        NewsMessageBean unread = new NewsMessageBean();
        unread.setMyId(me.uid);
        unread.setUserId(bob.uid);
        unread.setTextDes("second");
        // Seeded as unread; opening the chat must reset the count to 0.
        unread.setNotRead(3);
        news.insert(unread);

        ChatActivity chat = open().get();
        assertEquals("bob", ((TextView) chat.findViewById(R.id.tv_userName)).getText().toString());
        assertEquals(2, rows(chat).getCount());
        // A received line shows on the left and my own line on the right.
        assertEquals("first", ((TextView) row(chat, 0).findViewById(R.id.tv_leftDes)).getText().toString());
        assertEquals("second", ((TextView) row(chat, 1).findViewById(R.id.tv_rightDes)).getText().toString());
        assertEquals(0, conversation().getNotRead());

        int before = sent().size();
        chat.findViewById(R.id.ib_send).performClick();
        assertEquals("an empty text is not sent", before, sent().size());
        assertEquals(2, rows(chat).getCount());

        // Taken before sending, so the stored time can be checked not to predate the send.
        long start = System.currentTimeMillis();
        ((EditText) chat.findViewById(R.id.et_input)).setText("hello bob");
        chat.findViewById(R.id.ib_send).performClick();
        EMMessage message = sent().get(sent().size() - 1);
        assertEquals("" + bob.uid, message.getTo());
        assertEquals("hello bob", ((EMTextMessageBody) message.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, message.status());
        // The input is cleared after a successful send.
        assertEquals("", ((EditText) chat.findViewById(R.id.et_input)).getText().toString());

        List<ChatMessageBean> lines = stored();
        assertEquals(3, lines.size());
        // The new line comes after the two seeded ones at index 2.
        ChatMessageBean mine = lines.get(2);
        assertEquals("hello bob", JSON.parseObject(mine.getText()).getString("text"));
        assertTrue(mine.getIsMeSend());
        assertTrue(mine.getTime() >= start);
        assertEquals("hello bob", conversation().getTextDes());

        assertEquals(3, rows(chat).getCount());
        View shown = row(chat, 2);
        assertEquals("hello bob", ((TextView) shown.findViewById(R.id.tv_rightDes)).getText().toString());
        TextView time = shown.findViewById(R.id.tv_time);
        // A newly sent row shows a non-empty time.
        assertEquals("shown with its time", View.VISIBLE, time.getVisibility());
        assertFalse(time.getText().toString().isEmpty());
    }

    @Test
    public void aGalleryPictureAndACameraShotAreSentAsImages() throws Exception {
        ActivityController<ChatActivity> controller = open();
        ChatActivity chat = controller.get();
        File picked = picture(new File(chat.getExternalFilesDir(null), "gallery"), "cat.png");

        chat.findViewById(R.id.ib_photo).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the chooser opens when the permissions are held", chooser);
        // Item 0 of the chooser is the gallery and item 1 the camera, as the two intents checked
        // below show.
        shadowOf(chooser).clickOnItem(0);
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Returns the picture as a file Uri; the local URL of the image message must be that
        // file's path.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        EMMessage image = sent().get(sent().size() - 1);
        assertEquals(EMMessage.Type.IMAGE, image.getType());
        assertEquals("" + bob.uid, image.getTo());
        assertEquals(picked.getAbsolutePath(), ((EMImageMessageBody) image.getBody()).getLocalUrl());
        assertEquals(picked.getAbsolutePath(), JSON.parseObject(stored().get(0).getText()).getString("image"));
        // For an image the conversation summary is the fixed image label rather than a path.
        assertEquals("[图片消息]", conversation().getTextDes());
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.ll_img).getVisibility());

        // The chooser is opened here through iv_send, and item 1 is taken.
        chat.findViewById(R.id.iv_send).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen chooses where the camera writes, so the test writes the shot to that path and
        // returns no data; the send has to use the path it passed.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(shot.getParentFile(), shot.getName());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        EMMessage photo = sent().get(sent().size() - 1);
        assertEquals(shot.getAbsolutePath(), ((EMImageMessageBody) photo.getBody()).getLocalUrl());
        assertEquals(2, stored().size());
        assertEquals(2, rows(chat).getCount());
    }

    @Test
    public void thePictureChooserWaitsForThePermissionAndAnUnreadablePickSendsNothing() throws Exception {
        // Both permissions are denied, so tapping the photo button asks for them instead of
        // opening the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = open().get();
        chat.findViewById(R.id.ib_photo).performClick();
        assertNull("no chooser before the grant", ShadowAlertDialog.getLatestAlertDialog());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        // Request code 1 is passed back with the denials; the screen answers with a toast and no
        // chooser.
        chat.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("授权失败", latestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        chat.findViewById(R.id.ib_photo).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        chat.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the grant opens the chooser without another tap", chooser);
        assertTrue(chooser.isShowing());

        shadowOf(chooser).clickOnItem(0);
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        int before = sent().size();
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/999")));
        assertEquals("获取失败", latestToast());
        assertEquals(before, sent().size());
        assertEquals(0, stored().size());
    }

    @Test
    public void aHeldSpeakButtonSendsAVoiceMessage() throws Exception {
        ChatActivity chat = open().get();
        // The voice button swaps the text input for the voice panel.
        chat.findViewById(R.id.ib_voice).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_btm_voice).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_text_input).getVisibility());
        View speak = chat.findViewById(R.id.bt_speak);

        long down = SystemClock.uptimeMillis();
        speak.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(speak.isPressed());
        // The button is held for three seconds of main-looper time before release, so a recording
        // is produced and sent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        speak.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

        List<ChatMessageBean> lines = stored();
        assertEquals(1, lines.size());
        // The voice line stores its file path under "voice"; it is kept to tell the sent file from
        // later recordings.
        String path = JSON.parseObject(lines.get(0).getText()).getString("voice");
        assertNotNull(path);
        EMMessage voice = sent().get(sent().size() - 1);
        assertEquals(EMMessage.Type.VOICE, voice.getType());
        assertEquals("" + bob.uid, voice.getTo());
        assertEquals("[语音消息]", conversation().getTextDes());
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.ll_voice).getVisibility());

        // Released above the button: the recording is dropped.
        down = SystemClock.uptimeMillis();
        speak.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Released at y = −40, above the button, so the recording is dropped and nothing new is
        // stored.
        speak.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 10, -40, 0));
        assertEquals(1, stored().size());

        // A recording whose file is lost is not sent.
        down = SystemClock.uptimeMillis();
        speak.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Deletes every recording except the one already sent, so the file of the current
        // recording is gone when the button is released.
        for (File f : recordings(chat.getFilesDir(), new ArrayList<>())) {
            if (!f.getAbsolutePath().equals(path)) {
                assertTrue(f.delete());
            }
        }
        int before = sent().size();
        speak.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("无录音权限", latestToast());
        assertEquals(1, stored().size());
        assertEquals(before, sent().size());
    }

    @Test
    public void aTappedVoiceRowPlaysAndASecondTapStopsIt() throws Exception {
        chats.insert(line(me.uid, bob.uid, "{\"voice\":\"/voice/out.amr\"}", 1000L, true));
        chats.insert(line(me.uid, bob.uid, "{\"voice\":\"/voice/in.amr\"}", 2000L, false));
        for (String path : new String[]{"/voice/out.amr", "/voice/in.amr"}) {
            // Registers both paths with a 3000 ms duration so the player can prepare them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player created; the last one is taken as the screen's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A call in a state the player does not allow fails as on a phone instead of being ignored.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            ChatActivity chat = open().get();
            // The same player is checked after taps on both rows, so both rows share one player.
            MediaPlayer player = players.get(players.size() - 1);
            row(chat, 0).findViewById(R.id.ll_voice_right).performClick();
            assertTrue("my own voice plays", player.isPlaying());
            View received = row(chat, 1).findViewById(R.id.ll_voice_left);
            received.performClick();
            assertTrue("bob's voice plays", player.isPlaying());
            // Tapping the received row switches the player's source to that row's file.
            assertEquals(DataSource.toDataSource("/voice/in.amr"), shadowOf(player).getDataSource());
            received.performClick();
            assertFalse("a second tap stops it", player.isPlaying());
        } finally {
            // Cleared in finally so the property cannot leak into other tests.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    /**
     * Walks the directory tree and adds every .amr file; an unreadable directory gives null and is
     * skipped.
     */
    private static List<File> recordings(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    recordings(f, found);
                } else if (f.getName().endsWith(".amr")) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    @Test
    public void anArrivingMessageFromThePartnerIsShownAndOthersAreNot() throws Exception {
        ChatActivity chat = open().get();
        // Posted first, from another partner; waiting for one row, then settling and checking
        // again, catches it if it shows up late.
        EventBus.getInstance().post(line(me.uid, bob.uid + 1, "{\"text\":\"not for this chat\"}", 5000L, false));
        EventBus.getInstance().post(line(me.uid, bob.uid, "{\"text\":\"hi there\"}", 6000L, false));
        waitUntil("bob's message", () -> rows(chat).getCount() == 1);
        ScreensTestSupport.settle();
        assertEquals(1, rows(chat).getCount());
        assertEquals("hi there", ((TextView) row(chat, 0).findViewById(R.id.tv_leftDes)).getText().toString());
    }

    @Test
    public void anInvitationRowJoinsItsRoomUnlessAGameIsOn() throws Exception {
        // An invitation's text is the bare room id, shown in the row's room-id view.
        ChatMessageBean invitation = line(me.uid, bob.uid, "654321", 1000L, false);
        invitation.setIsInvitation(true);
        chats.insert(invitation);
        ChatMessageBean mine = line(me.uid, bob.uid, "123456", 2000L, true);
        mine.setIsInvitation(true);
        chats.insert(mine);
        List<Integer> posted = new ArrayList<>();
        // Records every Integer posted on the bus; joining a room posts its id.
        Subscription watch = EventBus.getInstance().observe(Integer.class).subscribe(posted::add);
        try {
            // A value of 2 blocks joining: the tap toasts, the screen stays open and nothing is
            // posted.
            AppState.roomState = 2;
            ActivityController<ChatActivity> first = open();
            View card = row(first.get(), 0).findViewById(R.id.rl_left_invitation);
            assertEquals("654321", ((TextView) row(first.get(), 0).findViewById(R.id.tv_left_roomId)).getText().toString());
            card.performClick();
            assertEquals("游戏中，无法加入房间", latestToast());
            assertFalse(first.get().isFinishing());
            assertTrue(posted.isEmpty());

            // A row recycled from the other sender's invitation shows its own side again.
            ListView list = first.get().findViewById(R.id.lv_chat);
            // Passing row 0's view in as the recycled view checks that the right-side invitation
            // views are made visible again, and the next call checks the reverse.
            View sent = list.getAdapter().getView(1, row(first.get(), 0), list);
            assertEquals(View.VISIBLE, sent.findViewById(R.id.rl_right_invitation).getVisibility());
            assertEquals(View.VISIBLE, sent.findViewById(R.id.tv_right_roomId).getVisibility());
            View received = list.getAdapter().getView(0, row(first.get(), 1), list);
            assertEquals(View.VISIBLE, received.findViewById(R.id.rl_left_invitation).getVisibility());
            assertEquals(View.VISIBLE, received.findViewById(R.id.tv_left_roomId).getVisibility());

            AppState.roomState = 0;
            // With no game on, the same tap finishes the chat and posts 654321 once.
            card.performClick();
            assertTrue(first.get().isFinishing());
            assertEquals(1, posted.size());
            assertEquals(654321, (int) posted.get(0));
        } finally {
            // Unsubscribed in finally so the bus listener does not outlive the test.
            watch.unsubscribe();
        }
    }

    @Test
    public void theTitleOpensThePartnersHomepage() throws Exception {
        ChatActivity chat = open().get();
        // The title image opens HomepageActivity with bob's uid as a string.
        chat.findViewById(R.id.img_self_center).performClick();
        Intent homepage = nextStarted();
        assertEquals(HomepageActivity.class.getName(), homepage.getComponent().getClassName());
        assertEquals("" + bob.uid, homepage.getStringExtra("uid"));
    }
}
