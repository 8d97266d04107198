/*
 * Runs a one-to-one chat screen with the user whose id arrives as the "userId" extra. On create it
 * loads the stored messages for the current user and this partner from ChatMessageBeanDao into a
 * ChatMessageAdapter. It also marks the partner's summary row read and subscribes to EventBus for
 * incoming ChatMessageBean events. Text, voice and image sends each go out through the EMClient
 * chat manager, are stored locally with a small JSON body and are appended to the adapter. Each
 * send also updates the NewsMessageBean summary through updateNewsMessage. The image chooser waits
 * for a permission flag set through PermissionHelper, and onDestroy ends the subscription and
 * clears the static permission callback.
 */
package com.velbetro.langren.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.ChatMessageAdapter;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.ChatMessageBean;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.engine.dao.ChatMessageBeanDao;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.utils.FileUtils;
import com.velbetro.langren.utils.FilePathUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PermissionHelper;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.VoiceRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatActivity extends BaseActivity implements View.OnClickListener {

    private static final int PAGE_SIZE = 20;

    private List<ChatMessageBean> messages;
    private EditText inputEditText;
    private ListView chatListView;
    private ChatMessageAdapter adapter;
    /**
     * Partner's id from the "userId" extra. It is -1 when the extra is missing, which blocks text
     * sends in onClick.
     */
    private int chatUserId;
    private String nickName;
    private String userImage;
    private NotificationManager notificationManager;
    private ChatMessageBeanDao chatMessageDao;
    private NewsMessageBeanDao newsMessageDao;

    private Subscription rxSubscription;

    private UserInfo userInfo;
    private LinearLayout voiceInputLayout;
    private LinearLayout textInputLayout;
    private ImageButton speakButton;
    private VoiceRecorder voiceRecorder;
    private MediaPlayer mediaPlayer = null;
    private String receivedTag;
    /**
     * Y of the finger at ACTION_DOWN on the speak button, used to measure how far it has moved
     * since.
     */
    private float touchStartY;
    /**
     * Minimum movement in pixels before a cancel hint is shown.
     */
    private int swipeThreshold = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        BaseApplication.addActivity(this);

        initData();
        initListeners();
    }

    /**
     * Reads the extras, binds views and DAOs, then fills the list from storage. It runs before
     * initListeners because the listeners use adapter, chatUserId and both DAOs.
     */
    private void initData() {
        messages = new ArrayList<>();
        Intent intent = this.getIntent();
        userImage = intent.getStringExtra("userImg");
        chatUserId = intent.getIntExtra("userId", -1);
        nickName = intent.getStringExtra("nick");
        userInfo = intent.getParcelableExtra("userInfo");
        receivedTag = intent.getStringExtra("received");

        inputEditText = (EditText) findViewById(R.id.et_input);
        chatListView = (ListView) findViewById(R.id.lv_chat);
        TextView userNameTv = (TextView) findViewById(R.id.tv_userName);
        userNameTv.setText(nickName);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        chatMessageDao = BaseApplication.getChatMessageBeanDao();
        newsMessageDao = BaseApplication.getNewsMessageBeanDao();

        // Opening the chat resets this partner's unread count to zero.
        markNewsAsRead();

        // Every stored message between the current user and this partner, with no limit applied.
        List<ChatMessageBean> chatMessages = chatMessageDao.queryBuilder()
                .where(ChatMessageBeanDao.Properties.myId.eq(AppState.currentUser.getId())
                        , ChatMessageBeanDao.Properties.userId.eq(chatUserId))
                .list();

        if (chatMessages != null && chatMessages.size() > 0) {
            messages.addAll(chatMessages);
            // Notifications are tagged with the current user's id as a string and numbered with
            // the partner's id, and the first stored message supplies both values. Example: myId 7
            // and userId 42 cancel tag "7", id 42.
            notificationManager.cancel("" + messages.get(0).getMyId(), messages.get(0).getUserId());
        }

        adapter = new ChatMessageAdapter(messages, this, AppState.currentUser.getImg(), userImage);
        chatListView.setAdapter(adapter);
        // Scrolls to the last message. With an empty list the position passed is -1.
        chatListView.setSelection(messages.size() - 1);
    }

    private void initListeners() {
        findViewById(R.id.ib_send).setOnClickListener(this);
        findViewById(R.id.img_self_center).setOnClickListener(this);
        findViewById(R.id.iv_return).setOnClickListener(this);
        findViewById(R.id.ib_photo).setOnClickListener(this);
        findViewById(R.id.ib_voice).setOnClickListener(this);
        findViewById(R.id.iv_jianpan).setOnClickListener(this);
        findViewById(R.id.iv_send).setOnClickListener(this);
        voiceInputLayout = (LinearLayout) findViewById(R.id.ll_btm_voice);
        textInputLayout = (LinearLayout) findViewById(R.id.ll_text_input);
        speakButton = (ImageButton) findViewById(R.id.bt_speak);

        // Events are delivered on the main thread, so onMessage can touch the adapter directly.
        // The subscription lives until onDestroy unsubscribes it.
        rxSubscription = EventBus.getInstance()
                .observe(ChatMessageBean.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onMessage((ChatMessageBean) o);
                    }

                    public void onMessage(ChatMessageBean chatMessageBean) {
                        // Events for other partners are ignored, so only this conversation's
                        // messages appear here.
                        if (chatMessageBean.getUserId() != chatUserId) {
                            return;
                        }
                        // A message shown here counts as read, so the summary row goes back to
                        // zero unread and the matching notification is cancelled.
                        markNewsAsRead();
                        adapter.addMessage(chatMessageBean);
                        LogUtil.logWay("消除");
                        notificationManager.cancel("" + AppState.currentUser.getId(), chatMessageBean.getUserId());
                    }
                });

        // Any message the recorder posts to this handler shows the speak button as pressed.
        voiceRecorder = new VoiceRecorder(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                speakButton.setPressed(true);
            }
        });
        speakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTouched = false;
                // A press starts recording only when external storage is mounted. A failed start
                // un-presses the button, shows an error toast and stops the recorder.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartY = event.getY();
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        Toast.makeText(getApplication(), "内存卡不存在", Toast.LENGTH_SHORT)
                                .show();
                        return isTouched;
                    }
                    v.setPressed(true);
                    try {
                        voiceRecorder.start("YOUR_APP_KEY", AppState.currentUser.getId() + "", getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        Toast.makeText(getApplication(), "录音失败，请重试", Toast.LENGTH_SHORT)
                                .show();
                        if (voiceRecorder != null) {
                            voiceRecorder.stop();
                        }
                        return isTouched;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Negative y means the finger is above the button's top edge. Past the
                    // 10-pixel threshold, the user is told that lifting there cancels, and below
                    // the edge they are told to slide up to cancel. Example: start at y 40, move
                    // to y -5; the difference 45 exceeds 10, so the release-to-cancel toast
                    // appears.
                    if (event.getY() < 0) {
                        if (Math.abs(touchStartY - event.getY()) > swipeThreshold) {
                            Toast.makeText(getApplication(), "松开手指,取消发送", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (Math.abs(touchStartY - event.getY()) > swipeThreshold) {
                            Toast.makeText(getApplication(), "手指上滑,取消发送", Toast.LENGTH_SHORT).show();
                        }
                    }
                    isTouched = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                    // Lifting above the button stops the recording without sending. Lifting on or
                    // below its top edge goes through the duration check below.
                    if (event.getY() < 0) {
                        voiceRecorder.stop();
                        isTouched = true;
                    } else {
                        try {
                            // NO_RECORD means the recording left no file; a positive duration is sent.
                            // Any other value is discarded with a too-short notice.
                            int length = voiceRecorder.stopAndGetDuration();
                            if (length == VoiceRecorder.NO_RECORD) {
                                Toast.makeText(getApplication(), "无录音权限",
                                        Toast.LENGTH_SHORT).show();
                            } else if (length > 0) {
                                sendVoiceMessage(length);
                            } else {
                                voiceRecorder.stop();
                                Toast.makeText(getApplication(), "录音时间太短",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return isTouched;
            }
        });
    }

    /**
     * Sets the unread count of the first summary row for this user pair to zero, and does nothing
     * when no row exists yet.
     */
    private void markNewsAsRead() {
        List<NewsMessageBean> newsMessageBeans = newsMessageDao.queryBuilder()
                .where(NewsMessageBeanDao.Properties.myId.eq(AppState.currentUser.getId())
                        , NewsMessageBeanDao.Properties.userId.eq(chatUserId))
                .list();
        if (newsMessageBeans != null && newsMessageBeans.size() > 0) {
            NewsMessageBean newsMessageBean = newsMessageBeans.get(0);
            newsMessageBean.setNotRead(0);
            newsMessageDao.update(newsMessageBean);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.img_self_center: {
                Intent intent = new Intent(ChatActivity.this, HomepageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("uid", chatUserId + "");
                startActivity(intent);
                break;
            }
            // Switches between the text input bar and the voice bar. The keyboard icon below does
            // the same toggle.
            case R.id.ib_voice:
                if (textInputLayout.getVisibility() == View.VISIBLE) {
                    textInputLayout.setVisibility(View.GONE);
                    voiceInputLayout.setVisibility(View.VISIBLE);
                } else {
                    textInputLayout.setVisibility(View.VISIBLE);
                    voiceInputLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.ib_send: {
                LogUtil.logWay("发送消息");
                String inputContent = inputEditText.getText().toString();
                // Empty text is ignored silently, while a missing partner id (-1) shows a failure
                // toast. Both cases return before anything is sent.
                if (TextUtils.isEmpty(inputContent)) {
                    return;
                }
                if (chatUserId == -1) {
                    ToastUtils.show(this, "发送失败");
                    return;
                }
                // The message is stamped with the current time, marked as sent by me and not as an
                // invitation.
                sendTextMessage(inputContent, chatUserId, System.currentTimeMillis(), true, false);
                break;
            }
            // The photo button and the iv_send icon both open the image chooser.
            case R.id.ib_photo:
                showImagePicker();
                break;
            case R.id.iv_jianpan:
                if (textInputLayout.getVisibility() == View.VISIBLE) {
                    textInputLayout.setVisibility(View.GONE);
                    voiceInputLayout.setVisibility(View.VISIBLE);
                } else {
                    textInputLayout.setVisibility(View.VISIBLE);
                    voiceInputLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_send:
                showImagePicker();
                break;
            default:
                break;
        }
    }

    /**
     * Set by the PermissionHelper grant callback. The chooser in showImagePicker appears only
     * while this is true.
     */
    private boolean permissionGranted = false;

    private void showImagePicker() {

        // The permission request is made on every call. If the grant callback has not set the flag
        // by the time of the check below, no dialog appears on this call, and
        // onRequestPermissionsResult calls this method again once a grant is reported.
        PermissionHelper.requestPermissions(this, 1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                permissionGranted = true;
            }

            @Override
            public void onDenied() {
                Toast.makeText(ChatActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
            }
        });

        if (permissionGranted) {
            // 图片资源、相机
            CharSequence[] ways = new CharSequence[]{"相册", "相机"};

            //选择图片
            new AlertDialog.Builder(this)
                    .setTitle("请选择图片")
                    .setItems(ways, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped item's index is compared with the album request code 0,
                            // which matches the first entry. Tapping the album item (index 0)
                            // opens the content picker, and the camera item (index 1) goes to
                            // openCamera.
                            if (which == albumRequestCode) {
                                //从相册中获取
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*");
                                startActivityForResult(intent, albumRequestCode);
                            } else {
                                //相机中获取
                                openCamera();
                            }
                        }
                    })
                    .create()
                    .show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleResult(requestCode, permissions, grantResults);
        // A grant that arrives here opens the chooser that the request was made for.
        if (requestCode == 1 && permissionGranted) {
            showImagePicker();
        }
    }

    private String cameraImagePath;        //相机拍照照片的路径
    /**
     * Both request codes are matched again in onActivityResult, and the album code also serves as
     * the dialog index of the album item.
     */
    private int cameraRequestCode = 11;    //相机拍摄的请求码
    private int albumRequestCode = 0;      //相册选择图片的请求码


    //打开摄像头，得到图片
    private void openCamera() {
        //提示用户插入sd卡
        String state = Environment.getExternalStorageState();
        // A photo target is prepared only when external storage is mounted.
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            //提供一个专门存储照片的位置
            String filedir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            String time = dateFormat.format(new Date());
            String filename = "/" + time + ".jpg";

            //两个参数，第一个是 文件目录；第二个是 文件名
            File tarFile = new File(filedir, filename);
            // The absolute path is kept so onActivityResult can use it when the camera result
            // carries no URI.
            cameraImagePath = tarFile.getAbsolutePath();
            //转换为URI
            Uri tarImgUri = Uri.fromFile(tarFile);
            //执行拍照的Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //拍照成功后的保存位置
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tarImgUri);
            startActivityForResult(intent, cameraRequestCode);
        } else {
            Toast.makeText(this, "内存不够", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the file-path column is requested. The query in onActivityResult uses it just to test
     * whether the returned URI resolves through the content resolver.
     */
    String[] imageProjection = {MediaStore.Images.Media.DATA};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result starts from the saved target path. If the result also carries a URI,
        // the path comes from that URI instead: through FileUtils.getDataUri when the resolver
        // query returns no cursor, or straight from the URI otherwise. The cursor is only closed,
        // never read.
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            String imagePath = this.cameraImagePath;
            if (data != null && data.getData() != null) {
                Uri imagePathUri = data.getData();
                Cursor cursor = getContentResolver().query(imagePathUri, imageProjection, null, null, null);
                if (cursor == null) {
                    imagePath = FilePathUtils.getPath(this, FileUtils.getDataUri(this, data));
                } else {
                    cursor.close();
                    imagePath = FilePathUtils.getPath(this, imagePathUri);
                }
            }
            sendImageMessage(imagePath, true, System.currentTimeMillis());
        } else if (requestCode == albumRequestCode
                && resultCode == RESULT_OK) {                   //代表从相册操作
            // A result with no data URI shows the failure toast and sends nothing.
            if (data.getData() != null) {
                // If the picked content cannot be resolved to a path, nothing is sent.
                if (TextUtils.isEmpty(FilePathUtils.getPath(this, data.getData()))) {
                    Toast.makeText(this, "获取失败", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    sendImageMessage(FilePathUtils.getPath(this, data.getData()), true, System.currentTimeMillis());
                }
            } else {
                Toast.makeText(this, "获取失败", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 发送语音消息
     *
     * @param length 录音时长
     */
    private void sendVoiceMessage(int length) {
        LogUtil.logWay("data发送:" + voiceRecorder.getVoicePath() + "   "
                + length);
        HashMap<String, Object> map = new HashMap<>();


        //chatUserId为接收方
        EMMessage message = EMMessage.createVoiceSendMessage(voiceRecorder.getVoicePath(), length, chatUserId + "");
        EMClient.getInstance().chatManager().sendMessage(message);
        // The local copy stores its body as JSON with one key naming the kind, here {"voice":
        // path}. The adapter and summary then receive it like any other message.
        map.put("voice", voiceRecorder.getVoicePath());
        ChatMessageBean chatMessageBean = new ChatMessageBean();
        chatMessageBean.setIsMeSend(true);
        chatMessageBean.setMyId(AppState.currentUser.getId());
        chatMessageBean.setUserId(chatUserId);
        chatMessageBean.setText(JSON.toJSONString(map));
        chatMessageBean.setTime(System.currentTimeMillis());
        chatMessageBean.setIsInvitation(false);
        chatMessageDao.insert(chatMessageBean);
        adapter.addMessage(chatMessageBean);
        updateNewsMessage("[语音消息]", chatUserId, System.currentTimeMillis());
    }

    private void sendImageMessage(String imagePath, boolean isMeSend, long time) {
        HashMap<String, Object> map = new HashMap<>();
        // The stored body is {"image": path}, following the same one-key scheme as the other send
        // methods.
        map.put("image", imagePath);
        LogUtil.logWay("filePath:" + imagePath);
        //chatUserId为接收方
        EMMessage message = EMMessage.createImageSendMessage(imagePath, true, chatUserId + "");
        EMClient.getInstance().chatManager().sendMessage(message);
        ChatMessageBean chatMessageBean = new ChatMessageBean();
        chatMessageBean.setIsMeSend(isMeSend);
        chatMessageBean.setMyId(AppState.currentUser.getId());
        chatMessageBean.setUserId(chatUserId);
        chatMessageBean.setText(JSON.toJSONString(map));
        chatMessageBean.setTime(time);
        chatMessageBean.setIsInvitation(false);
        chatMessageDao.insert(chatMessageBean);
        adapter.addMessage(chatMessageBean);
        // The summary time is read fresh here rather than taken from the time parameter, so the
        // two values can differ by a few milliseconds.
        updateNewsMessage("[图片消息]", chatUserId, System.currentTimeMillis());
    }

    /**
     * 发送文本消息
     */
    private void sendTextMessage(String message, int userId, long time, boolean isSend, boolean isInvitation) {
        HashMap<String, Object> map = new HashMap<>();
        // Example: "hi" is stored as {"text":"hi"}, while the summary row keeps the raw "hi" as
        // its preview.
        map.put("text", message);
        //userId为接收方
        EMMessage emMessage = EMMessage.createTxtSendMessage(message, userId + "");
        EMClient.getInstance().chatManager().sendMessage(emMessage);
        // The input box is cleared right after the SDK send call, before the local copy is saved.
        inputEditText.setText("");
        ChatMessageBean chatMessageBean = new ChatMessageBean();
        chatMessageBean.setIsMeSend(isSend);
        chatMessageBean.setMyId(AppState.currentUser.getId());
        chatMessageBean.setText(JSON.toJSONString(map));
        chatMessageBean.setUserId(userId);
        chatMessageBean.setTime(time);
        chatMessageBean.setIsInvitation(isInvitation);
        chatMessageDao.insert(chatMessageBean);
        adapter.addMessage(chatMessageBean);
        updateNewsMessage(message, userId, time);
    }

    /**
     * Keeps one summary row per pair of current user and partner. A first match gets the new
     * preview text and time; otherwise a new row is inserted with this screen's nickname and
     * avatar and zero unread.
     */
    private void updateNewsMessage(String msg, int userId, long time) {
        List<NewsMessageBean> newsMessageBeans = newsMessageDao.queryBuilder()
                .where(NewsMessageBeanDao.Properties.myId.eq(AppState.currentUser.getId())
                        , NewsMessageBeanDao.Properties.userId.eq(userId))
                .list();
        if (newsMessageBeans != null && newsMessageBeans.size() > 0) {
            NewsMessageBean newsMessageBean = newsMessageBeans.get(0);
            newsMessageBean.setTextDes(msg);
            newsMessageBean.setTime(time);
            newsMessageDao.update(newsMessageBean);
        } else {
            NewsMessageBean newsMessageBean = new NewsMessageBean();
            newsMessageBean.setUserId(userId);
            newsMessageBean.setUserName(nickName);
            newsMessageBean.setImgUrl(userImage);
            newsMessageBean.setTime(time);
            newsMessageBean.setNotRead(0);
            newsMessageBean.setMyId(AppState.currentUser.getId());
            newsMessageBean.setTextDes(msg);
            newsMessageDao.insert(newsMessageBean);
        }
    }

    // 播放语音
    public void playVoice(String filePath, final EMMessage message, ImageView imageView) {
        // Plays only a path that names an existing regular file. Each call creates a new
        // MediaPlayer and prepares it synchronously, and on completion stopVoice stops and
        // releases it.
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mediaPlayer != null) {
                            stopVoice(message);
                        }
                    }
                });
                mediaPlayer.start();
            } catch (Exception e) {
            }
        } else {
            System.err.println("file not exist");
        }
    }

    public void stopVoice(EMMessage message) {
        if (message.direct() == EMMessage.Direct.RECEIVE) {
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each touch-down, if the focused view is iv_send the event is not dispatched at all.
        // Otherwise a touch outside the focused EditText hides the soft keyboard before normal
        // dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && v.getId() == R.id.iv_send) {
                return false;
            }
            if (isTouchOutsideInput(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // 是否触摸在指定view外
    private boolean isTouchOutsideInput(View v, MotionEvent event) {
        // Only a focused EditText counts, and only its vertical extent decides: a touch is inside
        // when its y lies strictly between the field's top and bottom in window coordinates,
        // whatever its x. Example: with top 800 and height 100, a touch at y 850 is inside and one
        // at y 950 is outside.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            boolean isInputClick = event.getY() > top && event.getY() < bottom;
            return !isInputClick;
        }
        return false;
    }

    // 隐藏软键盘
    private void hideKeyboard(IBinder token) {
        // A null token, as for a view with no window, leaves the keyboard alone.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        // Ending the EventBus subscription stops events reaching this destroyed screen. The
        // adapter's playback is then stopped, and the shared static permission callback is dropped
        // so it no longer points into this activity.
        if (!rxSubscription.isUnsubscribed()) {
            rxSubscription.unsubscribe();
            LogUtil.logWay("RxBus销毁");
        }
        if (adapter != null) {
            adapter.stopPlayback();
        }
        PermissionHelper.callback = null;
        BaseApplication.removeActivity(this);
        LogUtil.logWay("销毁");
        super.onDestroy();
    }
}
