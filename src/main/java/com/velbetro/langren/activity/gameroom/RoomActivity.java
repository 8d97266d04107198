/*
 * Runs one room of a werewolf-style party game on the client. Two UserSeat columns (seats 1–6 on
 * the left, 7–12 on the right) flank a chat panel. Server commands arrive through the
 * ChatRoomController callbacks, and player actions go back through request(), whose answers reach
 * onSuccess or onFailure keyed by a request-type number. Timing is local: startCountdown loads
 * countdown from phaseDurations and posts a message number to RoomHandler, and each tick method
 * (17 pre-night, 18 night, 20 speech, 21 last words, 23 hunter, 33 vote) decrements countdown and
 * reposts its own number, sending the matching end or compensation call at zero. Callbacks and
 * ticks share round, roleType, speakerPoi, nightPhase, roundInfo, wolfMates, deadList and one
 * requestParams map that every request clears and refills. A game runs handleGameStart, pre-night
 * countdown, enterNight, night result, enterDay and speeches, vote, then night again, until
 * showGameOver restores the lobby state.
 */
package com.velbetro.langren.activity.gameroom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.GrabIdAdapter;
import com.velbetro.langren.adapter.RoomMessageAdapter;
import com.velbetro.langren.adapter.UserListAdapter;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.GrabDialogBean;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.view.UserSeat;
import com.velbetro.langren.utils.AppUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ShareUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.views.GameOverDialog;
import com.velbetro.langren.views.GiftAnimationDialog;
import com.velbetro.langren.views.GiftDialog;
import com.velbetro.langren.views.GrabDialog;
import com.velbetro.langren.views.HelpDialog;
import com.velbetro.langren.views.IdentityDialog;
import com.velbetro.langren.views.InvitationDialog;
import com.velbetro.langren.views.LeaveRoomDialog;
import com.velbetro.langren.views.PlayerCardDialog;
import com.velbetro.langren.views.RoleActionDialog;
import com.velbetro.langren.views.UserInfoDialog;
import com.velbetro.langren.weight.gifgift.Gift;
import com.velbetro.langren.weight.gifgift.GiftFrameLayout;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives seat taps, role-grab picks, gift sends and user-card actions from its views and
 * dialogs, besides the handler ticks, chat-room commands and request results.
 */
public class RoomActivity extends BaseActivity implements View.OnClickListener, GrabIdAdapter.OnGrabListener,
		RoomHandler.HandlerListener, ChatRoomController.MessageListener, ChatRoomController.CommandListener,
		RequestManager.ResponseCallback, UserSeat.SeatEventListener, GiftDialog.GiftListener,
		UserInfoDialog.UserDialogListener {
	/**
	 * Long-press dialog for marking a guessed role on another seat; kept so showGameOver can
	 * dismiss it.
	 */
	private IdentityDialog seatPickDialog;
	private ImageView micIcon;
	private int roomId;
	/**
	 * Own seat number 1–12, set in readRoomIntent; compared with speakerPoi to decide whether the
	 * pass and mute buttons show.
	 */
	private int myPoi;
	private ListView messageList;
	private PlayerCardDialog checkResultDialog;
	/**
	 * Created on the first grab click and picked up again in onAttachFragment after recreation;
	 * onGrab and resetGrab call it directly.
	 */
	private GrabDialog roleSelectDialog;
	/**
	 * Chinese label of the role reserved through onGrab; compared with the dealt role in
	 * handleGameStart, then cleared by resetGrab.
	 */
	private String selectedRole;
	/**
	 * True between onResume and onPause; passed to every custom dialog show call.
	 */
	private boolean resumed;
	private RoomHandler roomHandler;
	private ChatRoomController roomController;
	/**
	 * Soft keyboard height measured by watchKeyboardHeight; 0 means not measured yet. It sizes the
	 * phrase list.
	 */
	private int keyboardHeight;
	/**
	 * Each entry is "seat#targetSeat", where target -1 means that wolf has not voted this night
	 * and "" marks a dead mate. It holds 2, 3 or 4 entries by player count and grows when the wild
	 * child or cupid join the wolves.
	 */
	private String[] wolfMates;
	private String myName;
	private String chatGroupId;
	/**
	 * Uid picked on the binding button; the warlock uses it to place and later clear the
	 * soul-stone icon.
	 */
	private int bindTargetUid;
	private ImageButton bannedButton;
	private TranslateAnimation giftInAnim, giftOutAnim;
	private LinearLayout giftContainer;
	private RelativeLayout timerLayout;
	private ImageView lienIcon;
	private ImageButton languageButton;
	private ListView phraseList;
	private TextView roomModeText;
	private RoomMessageAdapter messageAdapter;
	private LinearLayout inputLayout;
	private UserSeat rightSeat;
	private UserSeat leftSeat;
	private LinearLayout containerLayout;
	private ImageButton speakButton;
	private Button stateButton;
	private TextView titleText;
	private TextView timeText;
	private TextView desText;
	private TextView countdownText;
	private RelativeLayout chatLayout;
	private RoleActionDialog skillDialog;
	private EditText inputEdit;
	private GridView playerGrid;
	private View footLayout;
	private ImageView keyboardIcon;
	private ImageView gradIcon;
	private View headLayout;
	private View rootLayout;
	private ImageButton identityButton;
	private ImageView identityView;
	private AlertDialog identityDialog;
	private UserListAdapter playerAdapter;
	private boolean loverBound = false;
	/**
	 * Snapshot of every seated UserBean, left column then right, taken in handleGameStart. It
	 * drives alive checks, the speaker search and the skill-dialog grid, and is empty before the
	 * first game.
	 */
	private List<UserBean> seatUsers = new ArrayList<>();
	private boolean destroyed = false;
	private boolean keyboardHidden = true;
	private boolean speaking = false;
	private boolean owner = false;
	private boolean actionDialogOpen = false; //技能对话框是否在读条
	private boolean inGame = false;
	private boolean gameOver = false;
	private boolean lastWords = false; //是否处于遗言阶段
	private boolean dead = false;
	/**
	 * Set when the current speaker leaves mid-game; the next onSpeakStart or onHunterActionEnd
	 * runs checkGameOver and clears it.
	 */
	private boolean pendingSpeak = false;
	/**
	 * Own role, numbered as in onGrab: 0 wolf, 1 villager, 2 witch, 3 hunter, 4 seer, 5 wild
	 * child, 6 warlock, 7 cupid; -1 outside a game.
	 */
	private int roleType = -1;
	/**
	 * Starts at 0 and is incremented on entering night and again on entering day, so odd values
	 * are nights and even values days; startCountdown turns it into the day number.
	 */
	private int round = 0;
	private int tickMillis = 1000;
	/**
	 * Seconds left in the current phase. -1 makes a stray speech tick do nothing, because
	 * onSpeakTick acts only on values above or equal to 0.
	 */
	private int countdown = 0;
	private int actionCountdown = -1; //技能对话框倒计时
	/**
	 * Seat of whoever is speaking, giving last words or shooting as hunter; 0 during night and
	 * voting.
	 */
	private int speakerPoi = 0;
	/**
	 * Sent as "start" with wolf.sayEnd. enterDay sets it to 1 for the first speaker of a day, and
	 * endSpeak and onSpeakStart reset it to 0.
	 */
	private int speakPhase = 1;
	/**
	 * Poison availability taken from the death info (1 means usable). When it is still 1 after the
	 * save dialog closes unused, the poison dialog opens next.
	 */
	private int witchAction = 0;
	/**
	 * 0 not ready, 1 ready; toggleReady flips it before the request and both failure paths flip it
	 * back.
	 */
	private int readyState = 0;
	/**
	 * Indexes: 0 pre-night countdown, 1 night, 2 speech, 3 vote, hunter shot and every skill
	 * dialog, 4 last words.
	 */
	private int[] phaseDurations = {12, 50, 40, 12, 20}; //各阶段倒计时秒数
	/**
	 * 1 while wolves act, 2 once death info opens the witch step, 3 for the hunter step, -1 in the
	 * day.
	 */
	private int nightPhase = -1;
	/**
	 * Uid of the next speaker after a hunter shot; sent as nextUid with wolf.wordsEnd, and "-1"
	 * means none.
	 */
	private String nextSpeakUid = "-1";
	/**
	 * Target taken from data[3] of the death info and sent as desUid with the hunter end call.
	 */
	private String desUid = "-1";
	private boolean wildChildActed = false;
	private boolean loveActed = false;
	/**
	 * Uid string sent as "uid" with witch and hunter calls; "-1" means the parameter is left out.
	 */
	private String actorUidText = "-1";
	/**
	 * Night result fields. Non-null means the result has arrived; enterDay reads death seats at
	 * odd indexes from 3, and the vote clears it.
	 */
	private String[] roundInfo = null;
	private String dayNews = "";
	private boolean wolfCampJoined = false; //野孩子或爱神加入狼人阵营
	private boolean speakerMuted = false;
	private boolean muted = false;
	private int roomType = 0;
	private boolean warlockSkillReady = false; //术士技能是否可用
	private boolean checkedWildChild = false; //查验到的是野孩子
	/**
	 * Holds the lover pair as "#firstSeat" and "#secondSeat" at indexes 0 and 1, plus "dead" once
	 * one lover has taken the other with them. loverIndexOf and killLover depend on that layout.
	 */
	private List<String> deadList = new ArrayList<>();
	/**
	 * Shared by all requests; each caller clears it before filling, so two requests must never be
	 * built at once.
	 */
	private HashMap<Object, Object> requestParams = new HashMap<>();
	/**
	 * Seat numbers cupid has picked in the grid, at most two.
	 */
	private List<Integer> loveList = new ArrayList<>();
	/**
	 * Passed to UserListAdapter; set for wolves and for a cupid who joins the wolves.
	 */
	private boolean seerRevealed = false;
	/**
	 * Gift caches keyed "fromUid#toUid#value#name#num": models waiting while an animation runs,
	 * one frame layout per small-gift key, and one dialog per big-gift key.
	 */
	private HashMap<String, Gift> giftModels = new HashMap<>();
	private HashMap<String, GiftFrameLayout> giftLayouts = new HashMap<>();
	private HashMap<String, GiftAnimationDialog> giftDialogs = new HashMap<>();

	@Override
	public void onDayEndTick() { //进入黑夜前的倒计时
		// Pre-night countdown. At 0 it stops reposting 17, makes round odd and enters night.
		if (countdown > 0) {
			timeText.setText(countdown + "s");
			countdown--;
			roomHandler.sendEmptyMessageDelayed(17, tickMillis);
		} else {
			round++;
			enterNight();
		}
		//关闭身份对话框
		if (countdown == 8) {
			// Checked after the decrement, so with the 12-second start countdown the identity card
			// closes after the displays 12, 11, 10 and 9.
			identityDialog.dismiss();
		}
	}

	@Override
	public void onNightTick() { //黑夜阶段
		// Night loop. It drives the skill-dialog countdown, sends compensation calls for roles
		// that did not act, and switches to day once the night result is in.
		if (countdown > 0) {
			timeText.setText(countdown + "s");
			countdown--;
			// roleType follows the numbering in onGrab: 0 wolf, 1 villager, 2 witch, 3 hunter,
			// 4 seer, 5 wild child, 6 warlock, 7 cupid. Villagers have no skill dialog to count
			// down.
			if (roleType != 1) {
				// actionCountdown starts at phaseDurations[3] (12) in bindSkillView. When it
				// reaches 0 with the dialog still open, the player did not act, so the dialog
				// closes and the end call for that role is sent on their behalf.
				if (actionDialogOpen && actionCountdown > 0) {
					countdownText.setText("" + actionCountdown);
					actionCountdown--;
				} else if (actionCountdown == 0 && actionDialogOpen) {
					dismissSkillDialog();
					// Wolves in phase 1 close the kill vote.
					if (nightPhase == 1) {
						LogUtil.logWay("狼人回调补偿接口");
						requestParams.clear();
						requestParams.put("id", "" + roomId);
						requestParams.put("round", "" + round);
						request("wolf.wolfKillEnd", requestParams, 6);
					} else if (roleType == 2 && getSeatUser(myPoi).getUserAt(myPoi).isSurvival()) {
						// A witch whose save dialog timed out gets the poison dialog if poison
						// remains; otherwise the witch step is ended.
						if (witchAction == 1) {
							showSkillDialog(24, null);
							witchAction = 0;
						} else {
							requestParams.clear();
							requestParams.put("id", "" + roomId);
							if (!actorUidText.equals("-1")) {
								requestParams.put("uid", "" + actorUidText);
							}
							requestParams.put("round", "" + round);
							request("wolf.nwActionEnd", requestParams, 6);
						}
					} else if (roleType == 3 && getSeatUser(myPoi).getUserAt(myPoi).isSurvival()) { //猎人阶段
						requestParams.clear();
						requestParams.put("id", "" + roomId);
						if (!actorUidText.equals("-1")) {
							requestParams.put("uid", "" + actorUidText);
						}
						requestParams.put("round", "" + round);
						requestParams.put("desUid", "" + desUid);
						request("wolf.lrActionEnd", requestParams, 7);
						LogUtil.logWay("wolf.lrActionEnd" + "---" + "[{\"id\":" + roomId + (actorUidText.equals("-1") ? "" : (",\"uid\":" + actorUidText)) + ",\"round\":" + round + ",\"desUid\":\"" + desUid + "\"}]");
					} else if (roleType == 5 && getSeatUser(myPoi).getUserAt(myPoi).isSurvival() && round == 1) {
						requestParams.clear();
						requestParams.put("id", "" + roomId);
						requestParams.put("round", "1");
						request("wolf.yhzActionEnd", requestParams, 13);
					}
				}
			}

			LogUtil.logWay(roundInfo + "   ----   " + nightPhase + " ----   " + actorUidText);
			// Once the night result is in and at most 15 seconds remain, the night countdown hands
			// over to the day countdown.
			if (countdown <= 15 && roundInfo != null) {
				countdown = -1;  //设置倒计时为-1，防止后续再进行 countdown < N 的判断
				startCountdown(2, "白天", 19);
			}
			// Until the result arrives, every client sends compensation calls from phase
			// thresholds on each tick. Wolves go below 36, witch below 14 and hunter below 2 while
			// their nightPhase holds; wild child at exactly 33 and cupid at exactly 37 fire once
			// on the first night unless they already acted.
			if (roundInfo == null) {
				if (nightPhase == 1 && countdown < 36) { //狼人
					LogUtil.logWay("狼人回调补偿接口");
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("round", "" + round);
					request("wolf.wolfKillEnd", requestParams, 6);
				} else if (nightPhase == 2 && countdown < 14) { //女巫
					LogUtil.logWay("所有用户调用女巫补偿接口" + "\nwolf.nwActionEnd" + "\n" + "[{\"id\":" + roomId + (actorUidText.equals("-1") ? "" : (",\"uid\":" + actorUidText)) + ",\"round\":" + round + "}]");
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					if (!actorUidText.equals("-1")) {
						requestParams.put("uid", "" + actorUidText);
					}
					requestParams.put("round", "" + round);
					request("wolf.nwActionEnd", requestParams, 6);
				} else if (nightPhase == 3 && countdown < 2) { //猎人
					LogUtil.logWay("黑夜活动----所有用户调用猎人补偿接口");
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					if (!actorUidText.equals("-1")) {
						requestParams.put("uid", "" + actorUidText);
					}
					requestParams.put("round", "" + round);
					requestParams.put("desUid", "" + desUid);
					request("wolf.lrActionEnd", requestParams, 7);
				} else if (countdown == 33 && round == 1 && !wildChildActed) {  //野孩子
					LogUtil.logWay("黑夜活动----所有用户调用野孩子补偿接口");
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("round", 1);
					request("wolf.yhzActionEnd", requestParams, 13);
				} else if (countdown == 37 && round == 1 && !loveActed) {  // 爱神倒计时
					LogUtil.logWay("黑夜活动----所有用户调用爱神补偿接口");
					loveList.clear();
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					request("wolf.asActionEnd", requestParams, 14);
				}
			}
			// At 0 the loop only asks whether the game is over and stops reposting 18.
			roomHandler.sendEmptyMessageDelayed(18, tickMillis);
		} else {
			checkGameOver();
		}
	}

	@Override
	public void onNightEnd() {  //黑夜结束，进入白天发言
		// enterDay picks speakerPoi, so it must run before startSpeak uses it.
		enterDay();
		startSpeak(speakerPoi);
	}

	@Override
	public void onSpeakTick() { //白天发言阶段
		if (countdown > 0) {
			timeText.setText(countdown + "s");
			countdown--;
			// One second before the automatic end, the pass and mute buttons are hidden.
			if (countdown == 1) {
				stateButton.setVisibility(View.GONE); //发言倒计时为1时隐藏过麦
				bannedButton.setVisibility(View.GONE);
			}
			roomHandler.sendEmptyMessageDelayed(20, tickMillis);
		} else if (countdown == 0) { //倒计时正好为0时停止发言
			LogUtil.logWay("停止发言");
			endSpeak(20);
		}
	}

	@Override
	public void onHunterTick() { //猎人行动阶段
		if (countdown > 0) {
			timeText.setText(countdown + "s");
			countdown--;
			if (actionDialogOpen && actionCountdown > 0) {
				countdownText.setText("" + actionCountdown);
				actionCountdown--;
			}
			roomHandler.sendEmptyMessageDelayed(23, tickMillis);
		} else {
			LogUtil.logWay("猎人行动----所有用户调用猎人补偿接口");
			requestParams.clear();
			requestParams.put("id", "" + roomId);
			requestParams.put("round", "" + round);
			request("wolf.lrBtActionEnd", requestParams, 7);
		}
	}

	@Override
	public void onLastWordsTick() { //遗言阶段
		if (countdown > 0) {
			timeText.setText(countdown + "s");
			countdown--;
			roomHandler.sendEmptyMessageDelayed(21, tickMillis);
		} else {
			// At 0 the last words end as if the speaker had pressed the button.
			endSpeak(21);
		}
	}

	@Override
	public void onVoteTick() { //投票阶段
		if (countdown > 0) {
			timeText.setText(countdown + "s");
			countdown--;
			if (actionDialogOpen && actionCountdown > 0) {
				countdownText.setText("" + actionCountdown);
				actionCountdown--;
			}
			roomHandler.sendEmptyMessageDelayed(33, tickMillis);
		} else {
			// At 0 the vote dialog closes and wolf.voteEnd is sent. Message 33 is removed so no
			// further tick runs.
			dismissSkillDialog();
			requestParams.clear();
			requestParams.put("id", "" + roomId);
			requestParams.put("round", "" + round);
			request("wolf.voteEnd", requestParams, 6);
			LogUtil.logWay("停止投票");
			countdown = 0;
			roomHandler.removeMessages(33);
		}
	}

	/**
	 * Switches to day visuals, resets night state, rejoins the voice channel, announces the deaths
	 * from roundInfo and picks the first speaker.
	 */
	private void enterDay() {  //进入白天，切换颜色并公布昨晚死亡信息
		headLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_baitianshang));
		chatLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_bai_dhk));
		rootLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.game_room_baitian));
		desUid = "-1";
		dismissSkillDialog();
		// The night round was odd, so this makes it even.
		round++;
		roomHandler.removeMessages(18);
		pendingSpeak = false;
		actorUidText = "-1";
		nightPhase = -1;
		animateFoot(false);
		lastWords = false;
		EngineClient.getInstance().joinChannel();
		EngineClient.getInstance().playSound(2);

		LogUtil.logWay("进入第二天白天");
		dayNews = "";//重置天亮消息
		speakPhase = 1;
		// Death seats sit at odd indexes from 3. If data[3] and data[5] are both "4", seat 4 is
		// announced and marked only once.
		for (int k = 3; k < roundInfo.length - 2; k += 2) { //跳过与前一条重复的死亡位置
			if (!TextUtils.isEmpty(roundInfo[k])) {
				if (k > 3 && roundInfo[k].equals(roundInfo[k - 2])) continue;
				removeWolfMate(Integer.parseInt(roundInfo[k]));
				if (BaseApplication.debugMode) {
					addMessage("死亡位置：" + Integer.parseInt(roundInfo[k]) + "白天狼队友信息：" + Arrays.toString(wolfMates), 3, "", -1);
				}
				dayNews += ("[" + roundInfo[k] + "]号 "); //天亮信息
				// A dead lover's partner is named in the same announcement, found through
				// deadList.
				int loverIndex = loverIndexOf(Integer.parseInt(roundInfo[k]));
				if (loverIndex != -1) { //有情侣则一起写入天亮消息
					dayNews += ("[" + deadList.get(loverIndex).replace("#", "") + "]号 ");
				}
				//设置死亡状态
				getSeatUser(Integer.parseInt(roundInfo[k])).setSeatDeath(Integer.parseInt(roundInfo[k]), true);
				// The local player is dead: show the death badge and hide the foot controls.
				if (Integer.parseInt(roundInfo[k]) == myPoi) {
					dead = true;
					findViewById(R.id.img_death).setVisibility(View.VISIBLE);
					footLayout.setVisibility(View.INVISIBLE);
				}
			}
		}
		int lastDeadPoi = -1;
		// With no deaths, the first living seat in seatUsers order speaks first.
		if (TextUtils.isEmpty(dayNews)) { //没有死亡则从头开始找发言人
			for (int i = 0; i < seatUsers.size(); i++) {
				if (seatUsers.get(i).isSurvival()) {
					speakerPoi = seatUsers.get(i).getPoi();
					break;
				}
			}
			dayNews = "昨晚是平安夜";
		} else {
			//获取最后一个死亡位置
			for (int i = roundInfo.length - 3; i > 1; i -= 2) {
				if (!TextUtils.isEmpty(roundInfo[i])) {
					lastDeadPoi = Integer.parseInt(roundInfo[i]);
					break;
				}
			}
			LogUtil.logWay(lastDeadPoi + "---");
			//从死亡的位置往后找下一个存活者，找不到则从头开始
			boolean next = true;
			// Starts after the last death and takes the next living seat, wrapping to the start.
			// Example: seats 1–9, last death 7, seat 8 dead, seat 9 alive gives 9. If 7 and 8 are
			// dead and 9 has also died, the wrap restarts at index 0.
			outerloop:
			for (int j = 0; j < seatUsers.size(); j++) {
				if (next && seatUsers.get(j).getPoi() == lastDeadPoi) {
					if (j == seatUsers.size() - 1) {
						j = -1;
						next = false;
						continue;
					}
					for (int n = j + 1; n < seatUsers.size(); n++) {
						if (seatUsers.get(n).isSurvival()) {
							speakerPoi = seatUsers.get(n).getPoi();
							break outerloop;
						} else if (n == seatUsers.size() - 1) {
							j = -1;
							next = false;
							continue outerloop;
						}
					}
				}
				if (!next && seatUsers.get(j).isSurvival()) {  //从头开始搜索
					speakerPoi = seatUsers.get(j).getPoi();
					break;
				}
			}
			dayNews = "昨晚" + dayNews + "死亡";  //天亮信息
		}
		// Only the first speaker sees the pass and mute buttons.
		stateButton.setVisibility(speakerPoi == myPoi ? View.VISIBLE : View.GONE);
		bannedButton.setVisibility(speakerPoi == myPoi ? View.VISIBLE : View.GONE);
		stateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_guomai));
		addMessage("天亮了," + dayNews, 3, "", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LogUtil.logWay("创建");
		setContentView(R.layout.activity_room);
		initViews();//界面初始化
		initListeners();
		roomHandler = new RoomHandler(this);
		roomController = new ChatRoomController(this, this);
		roomHandler.setListener(this);
		addMessage("欢迎来到狼人杀\n添加微信 10000000 \n加入狼人杀玩家微信群即可领取虚拟豪华跑车一辆", 3, "", -1);
	}

	/**
	 * Finds views, builds the two seat columns around the chat panel, wires clicks and reads the
	 * room extras.
	 */
	private void initViews() {
		AppState.roomState = 1;  //房间状态
		gradIcon = (ImageView) findViewById(R.id.img_grad);
		inputLayout = (LinearLayout) findViewById(R.id.ll_input);
		inputEdit = (EditText) findViewById(R.id.et_input);
		speakButton = (ImageButton) findViewById(R.id.bt_speak);
		containerLayout = (LinearLayout) findViewById(R.id.ll_container);
		rightSeat = new UserSeat(this, 6, 7);
		leftSeat = new UserSeat(this, 6, 1);
		rightSeat.setSeatEvent(this);
		leftSeat.setSeatEvent(this);
		// Width 0 with weight 1 lets the chat panel fill the space between the two seat columns.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		chatLayout = (RelativeLayout) View.inflate(this, R.layout.include_chat, null);
		messageList = (ListView) chatLayout.findViewById(R.id.lv_message);
		chatLayout.setLayoutParams(params);//设置参数
		containerLayout.addView(leftSeat); //添加到容器中
		containerLayout.addView(chatLayout);
		containerLayout.addView(rightSeat);
		messageAdapter = new RoomMessageAdapter(this);
		messageList.setAdapter(messageAdapter); //设置消息适配器
		roomModeText = (TextView) findViewById(R.id.tv_roomMode);
		timerLayout = (RelativeLayout) findViewById(R.id.rl_jishiqi);
		timeText = (TextView) findViewById(R.id.tv_time);
		titleText = (TextView) findViewById(R.id.tv_title);
		desText = (TextView) findViewById(R.id.tv_des);
		findViewById(R.id.bt_out).setOnClickListener(this); //退出房间
		findViewById(R.id.iv_jianpan).setOnClickListener(this); //键盘开关按钮的点击
		findViewById(R.id.iv_send).setOnClickListener(this); //发送按钮
		findViewById(R.id.img_grad).setOnClickListener(this); //抢身份
		findViewById(R.id.img_chongzhi).setOnClickListener(this); //充值金币
		stateButton = (Button) findViewById(R.id.bt_state);
		stateButton.setOnClickListener(this);
		keyboardIcon = (ImageView) findViewById(R.id.iv_jianpan);
		footLayout = findViewById(R.id.include_foot);
		headLayout = findViewById(R.id.include_head);
		rootLayout = findViewById(R.id.activity_room);
		identityButton = (ImageButton) findViewById(R.id.ib_identity);
		identityButton.setOnClickListener(this);
		micIcon = (ImageView) findViewById(R.id.iv_mics);
		bannedButton = (ImageButton) findViewById(R.id.bt_banned);
		languageButton = (ImageButton) findViewById(R.id.ib_language);
		giftContainer = (LinearLayout) findViewById(R.id.ll_giftcontent);
		giftInAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.gift_in);
		giftOutAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.gift_out);
		lienIcon = (ImageView) findViewById(R.id.iv_lien);
		findViewById(R.id.ib_help).setOnClickListener(this);
		// Runs after the views it writes to have been found.
		readRoomIntent(getIntent());
		findViewById(R.id.ib_share).setOnClickListener(this);
		AppState.fragmentManager = getSupportFragmentManager();
		languageButton.setOnClickListener(this);
	}

	private void readRoomIntent(Intent data) {
		// Extras: hxId (chat-room id), roomId, roomType (row in RoomConstants.modes), list (seated
		// users) and queue (open empty seats).
		chatGroupId = data.getStringExtra("hxId");  //获取环信的聊天室ID
		roomId = data.getIntExtra("roomId", 0);  //获取房间ID
		roomType = data.getIntExtra("roomType", 0); //房间模式
		roomModeText.setText("" + RoomConstants.modes[roomType][1]);  //设置房间模式
		List<UserBean> list = data.getParcelableArrayListExtra("list"); // 获取用户列表中用户信息
		((TextView) findViewById(R.id.tv_roomId)).setText(roomId + "房"); //设置房间ID

		// Seats every user; the entry whose uid is the current user's sets myName, myPoi and
		// owner.
		for (int i = 0; i < list.size(); i++) {   //添加用户座位并且组装聊天消息
			addUserToSeat(list.get(i));
			if (AppState.currentUser.getId() == list.get(i).getUid()) {
				myName = list.get(i).getUserName();
				addMessage("用户 " + list.get(i).getUserName() + " 加入了房间", 0, "", -1);
				myPoi = list.get(i).getPoi();
				getSeatUser(myPoi).setMyPosition(myPoi);
				owner = list.get(i).isOwner();
				if (owner) {
					list.get(i).setStatus(3);
				}
			}
		}

		// Empty seats not listed in the queue start locked.
		markEmptySeats(data.getIntArrayExtra("queue")); //根据房间信息锁住空位置
		//房主显示开局按钮，非房主显示准备按钮
		stateButton.setBackground(ContextCompat.getDrawable(this, owner ? R.drawable.btn_kaiju : R.drawable.btn_zhunbei));
		AppState.joinRoomId = roomId;
	}

	/**
	 * Wires push-to-talk, input focus and the invitation button.
	 */
	private void initListeners() {
		bannedButton.setOnClickListener(this);
		speakButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Talking is allowed while alive when no one holds the floor, when the player is
				// the speaker, or when not muted.
				if (!dead && (speakerPoi == 0 || speakerPoi == myPoi || !muted)) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Press unmutes the local voice stream and release mutes it again; the
							// speaking flag keeps the seat and icon updates to one per press.
							BaseApplication.getRtcEngine().muteLocalAudioStream(false);//开麦
							if (!speaking) {
								speakButton.setImageResource(R.drawable.btn_shongkaijieshu);
								micIcon.setVisibility(View.VISIBLE);
								speaking = true;
								setSeatSpeaking(myPoi, true);
								setSeatBadge(myPoi, 1);
							}
							break;
						case MotionEvent.ACTION_UP:
							BaseApplication.getRtcEngine().muteLocalAudioStream(true);
							if (speaking) {
								speakButton.setImageResource(R.drawable.btn_anzhushuohua);
								micIcon.setVisibility(View.INVISIBLE);
								speaking = false;
								setSeatSpeaking(myPoi, false);
								setSeatBadge(myPoi, 1);
							}
							break;
						default:
							break;
					}
				} else if (inGame) {
					ToastUtils.show(RoomActivity.this, "当前状态不允许发言");
				}
				// Each touch counts as player activity.
				AppState.lastActionTime = System.currentTimeMillis();
				return true;
			}
		});
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the input hides the phrase list once that list exists.
				if (hasFocus && phraseList != null) {
					toggleInputArea(true);
				}
			}
		});

		findViewById(R.id.ib_invitation).setOnClickListener(this);
		System.gc();
		AppState.lastActionTime = System.currentTimeMillis();
		AppState.currentRoomId = roomId;
	}

	/**
	 * Handles the wild child turning wolf. data[2] is its seat and data[3] lists the wolves as "x
	 * seat x seat ...", with seats at odd indexes.
	 */
	private void applyWildChildRage(String[] data) { //野孩子暴怒后更新狼队友信息
		if (roleType == 0 || roleType == 5) {
			getSeatUser(Integer.parseInt(data[2])).setSeatInfo(Integer.parseInt(data[2]), R.drawable.icon_yehaizih);
			// 11 players give 4 slots and otherwise 5; the last slot always holds the wild child.
			String[] newMates = new String[seatUsers.size() == 11 ? 4 : 5];
			newMates[newMates.length - 1] = (data[2] + "#-1");

			for (int i = 0; i < seatUsers.size(); i++) {
				if (seatUsers.get(i).getPoi() == Integer.parseInt(data[2])) {
					seatUsers.get(i).setInfo(5);
					break;
				}
			}
			// A wolf keeps its known mates in the leading slots.
			if (roleType == 0) {
				for (int i = 0; i < wolfMates.length; i++) {
					newMates[i] = wolfMates[i];
				}
			}
			String[] wolfs = data[3].split(" ");
			if (BaseApplication.debugMode) {
				addMessage("狼队友信息：" + Arrays.toString(wolfs), 3, "", -1);
			}

			// The wild child learns its new mates from data[3]; a dead one is stored as "".
			if (roleType == 5) {
				int number = 0;
				for (int j = 1; j < wolfs.length; j += 2) {
					int wolfPoi = Integer.parseInt(wolfs[j]);
					getSeatUser(wolfPoi).setSeatInfo(wolfPoi, RoomConstants.roleIcons[0]);
					for (int i = 0; i < seatUsers.size(); i++) {
						if (seatUsers.get(i).getPoi() == wolfPoi) {
							seatUsers.get(i).setInfo(0);
							newMates[number] = seatUsers.get(i).isSurvival() ? wolfs[j] + "#-1" : "";
							break;
						}
					}
					number++;
				}
			}
			wolfMates = newMates; //设置狼队友
			if (BaseApplication.debugMode) {
				addMessage("野孩子变异后狼人信息：" + Arrays.toString(wolfMates), 3, "", -1);
			}
		}
	}

	/**
	 * Fields: data[2]/data[3] role and seat of the first lover, data[5]/data[6] of the second,
	 * data[7] bind type, data[8]/data[9] cupid's role and seat.
	 */
	public void onLoverChosen(String[] data) { //爱神选定情侣
		int[] firstLover = {Integer.parseInt(data[2]), Integer.parseInt(data[3])};
		int[] secondLover = {Integer.parseInt(data[5]), Integer.parseInt(data[6])};
		int[] cupid = {Integer.parseInt(data[8]), Integer.parseInt(data[9])};
		// Fixes deadList indexes 0 and 1 as the lover pair that loverIndexOf relies on.
		deadList.add("#" + firstLover[1]);
		deadList.add("#" + secondLover[1]);
		int bindType = Integer.parseInt(data[7]);
		// Hearts are shown only to cupid and to the two lovers.
		if (roleType == 7 || AppState.currentUser.getId() == getSeatUser(firstLover[1]).getUserAt(firstLover[1]).getUid()
				|| AppState.currentUser.getId() == getSeatUser(secondLover[1]).getUserAt(secondLover[1]).getUid()) {
			getSeatUser(firstLover[1]).getSeatView(firstLover[1]).setLoveImgVisible(true);
			getSeatUser(secondLover[1]).getSeatView(secondLover[1]).setLoveImgVisible(true);
		}
		if (roleType == 7) {
			addMessage("[" + firstLover[1] + "] 和 [" + secondLover[1] + "]", 3, "", -1);
		}
		LogUtil.logWay("爱神选择----" + roleType + "   " + data[3] + "    " + data[6] + "   " + data[9] + "    " + data[7]);
		// Bind type 2 means cupid paired two wolves, so cupid joins the wolf side and the wolf
		// list gains cupid's seat.
		if (bindType == 2 && (roleType == 7 || roleType == 0)) { //两名狼人成为情侣，爱神加入狼人阵营
			wolfCampJoined = true;
			showRoleAnimDialog(R.drawable.bg_aishent);
			addMessage("爱神绑定了两名狼人为情侣，爱神已经加入狼人阵营。", 3, "", -1);
			// A cupid has no list yet and knows only the two lover wolves.
			if (wolfMates == null) { //爱神只知道两名情侣狼人
				wolfMates = new String[]{firstLover[1] + "#-1", secondLover[1] + "#-1"};
			}
			// Copies the current mates and appends cupid last. Example: ["3#-1","", "8#-1"]
			// becomes ["3#-1","", "8#-1","cupidSeat#-1"], with each living seat re-marked as wolf.
			String[] mates = new String[wolfMates.length + 1];
			for (int i = 0; i < mates.length; i++) {
				int matePoi;
				if (i < wolfMates.length) {
					if (wolfMates[i].equals("")) { //已死亡的狼队友
						mates[i] = "";
						continue;
					}
					matePoi = Integer.parseInt(wolfMates[i].split("#")[0]);
				} else {
					matePoi = cupid[1];
				}
				getSeatUser(matePoi).setSeatInfo(matePoi, matePoi == cupid[1] ? R.drawable.bg_aishenlang : RoomConstants.roleIcons[0]);
				for (int j = 0; j < seatUsers.size(); j++) {
					if (seatUsers.get(j).getPoi() == matePoi) {
						seatUsers.get(j).setInfo(0);
						mates[i] = seatUsers.get(j).isSurvival() ? matePoi + "#-1" : "";
					}
				}
			}
			wolfMates = mates;
			// From here on a joined cupid acts as a wolf locally.
			roleType = 0;
			seerRevealed = true;
		}
		LogUtil.logWay("情侣身份显示-------" + myPoi + "   " + firstLover + "   " + secondLover);
		refreshLoverIcons(myPoi, firstLover, secondLover);
		// loverBound is passed to GameOverDialog.
		if (bindType == 1) {
			loverBound = true;
		}
	}

	/**
	 * firstLover and secondLover are {role, seat}; a lover sees the partner's role icon.
	 */
	public void refreshLoverIcons(int poi, int[] firstLover, int[] secondLover) { //自己是情侣时显示另一半的身份
		if (poi == firstLover[1]) {
			getSeatUser(secondLover[1]).getSeatView(secondLover[1]).setInfo(RoomConstants.roleIcons[secondLover[0]]);
		} else if (poi == secondLover[1]) {
			getSeatUser(firstLover[1]).getSeatView(firstLover[1]).setInfo(RoomConstants.roleIcons[firstLover[0]]);
		}
	}

	/**
	 * Transparent image dialog that closes itself after 2000 ms through the application handler.
	 */
	private void showRoleAnimDialog(int iconRes) { //图片弹窗，2秒后关闭
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ImageView imageView = new ImageView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		imageView.setImageResource(iconRes);
		builder.setView(imageView);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000)); //设置弹窗背景透明
		dialog.show();
		BaseApplication.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		}, 2000);
	}

	/**
	 * Switches to night visuals, clears speaker state, starts the 50-second night loop and opens
	 * the skill dialog matching the own role.
	 */
	private void enterNight() { //进入黑夜
		clearSpeaking();
		headLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_shang_heiye));
		rootLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.game_bg_heiye));
		chatLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_duihuak_heiye));
		speakerPoi = 0;
		desText.setText("等待其他玩家操作");
		animateFoot(true);
		nightPhase = 1;
		EngineClient.getInstance().playSound(1);
		startCountdown(1, "黑夜", 18);
		// && binds tighter than ||, so this means a wolf, or a wild child that has joined the
		// wolves, while alive.
		if ((roleType == 0 || roleType == 5 && wolfCampJoined) && getSeatUser(myPoi).getUserAt(myPoi).isSurvival()) {
			showSkillDialog(22, null);
		}
		if (roleType == 4 && getSeatUser(myPoi).getUserAt(myPoi).isSurvival()) {
			showSkillDialog(32, null);
		}
		if (roleType == 5 && getSeatUser(myPoi).getUserAt(myPoi).isSurvival() && round == 1) {
			// The wild child and cupid act only on the first night; the warlock acts only while
			// its skill is unused.
			showSkillDialog(34, null);
		}
		if (roleType == 6 && getSeatUser(myPoi).getUserAt(myPoi).isSurvival() && warlockSkillReady) {
			showSkillDialog(35, null);
		}
		if (roleType == 7 && getSeatUser(myPoi).getUserAt(myPoi).isSurvival() && round == 1) {
			loveList.clear();
			loveActed = false;
			showSkillDialog(36, null);
		}
	}

	/**
	 * Marks the seat and starts the 40-second speech loop.
	 */
	private void startSpeak(int poi) { //设置发言玩家
		highlightSpeaker(poi);
		LogUtil.logWay("startPoi：" + poi + "玩家开始发言");
		setDescription(dayNews + ", [" + poi + "] 号发言");
		startCountdown(2, "白天", 20);
	}

	/**
	 * Passing 0 or -1 clears every highlight, since no seat has that number.
	 */
	private void highlightSpeaker(int poi) { //标记当前发言人
		for (int i = 0; i < seatUsers.size(); i++) {
			int seatPoi = seatUsers.get(i).getPoi();
			getSeatUser(seatPoi).setSeatBackground(seatPoi, seatPoi == poi);
		}
	}

	/**
	 * 20 ends a speech with wolf.sayEnd; 21 ends last words with wolf.wordsEnd and marks a local
	 * speaker dead.
	 */
	private void endSpeak(int type) { //结束发言（20）或遗言（21）
		String method = "";
		UserBean bean = getSeatUser(speakerPoi).getUserAt(speakerPoi);
		if (type == 20) {
			method = "wolf.sayEnd";
			requestParams.clear();
			requestParams.put("id", "" + roomId);
			requestParams.put("round", "" + round);
			requestParams.put("start", "" + speakPhase);
			if (bean != null) {
				requestParams.put("uid", "" + bean.getUid());
			}
			LogUtil.logWay("结束发言请求：" + speakerPoi + "\n请求api：wolf.sayEnd\n请求reqDate:");
		} else if (type == 21) {
			method = "wolf.wordsEnd";
			LogUtil.logWay("speakPoi:" + speakerPoi);
			requestParams.clear();
			requestParams.put("id", "" + roomId);
			requestParams.put("round", "" + round);
			requestParams.put("nextUid", "" + nextSpeakUid);
			if (bean != null) {
				requestParams.put("uid", "" + bean.getUid());
			}
			// "lr" is added only when a hunter shot named the next speaker.
			if (!nextSpeakUid.equals("-1")) {
				requestParams.put("lr", 1);
			}
			LogUtil.logWay("结束遗言:" + speakerPoi);
			if (speakerPoi == myPoi) {
				LogUtil.logWay("设置死亡状态");
				lastWords = false;
				dead = true;
				footLayout.setVisibility(View.INVISIBLE);
				stateButton.setVisibility(View.GONE);
				findViewById(R.id.img_death).setVisibility(View.VISIBLE);
			}
		}
		stateButton.setVisibility(View.GONE);
		roomHandler.removeMessages(type);
		// Nothing is sent when the speaker's seat is empty, for example after they left.
		if (bean != null) {
			request(method, requestParams, 8);
		}
		LogUtil.logWay("结束发言：" + method + " - ");
		speakPhase = 0;
		// -1 keeps onSpeakTick from ending the speech again.
		countdown = -1;
	}

	/**
	 * Day number is round/2+1 for round above 1, else 1. Rounds 0 and 1 give day 1, 2 and 3 give
	 * day 2, 4 gives day 3.
	 */
	private void startCountdown(int phase, String label, int what) { //开始阶段倒计时
		countdown = phaseDurations[phase];
		int day = round > 1 ? round / 2 + 1 : 1;
		titleText.setText("第" + day + "天" + label);
		roomHandler.sendEmptyMessageDelayed(what, 0L);
	}

	/**
	 * Types: 22 wolf kill, 23 hunter shot, 24 poison, 25 save, 32 seer check, 33 vote, 34
	 * wild-child bind, 35 warlock bind, 36 cupid pick.
	 */
	private void showSkillDialog(int type, UserBean bean) {
		skillDialog = new RoleActionDialog(type, bean);
		LogUtil.logWay("创建对话框");
		skillDialog.show(getSupportFragmentManager(), "", resumed);
	}

	private void showHunterDialog() {
		showSkillDialog(23, null);
	}

	private void setDescription(String text) {
		desText.setText("");
		desText.setText(text);
	}

	/**
	 * Ignored once the game is over or when the seat string is empty.
	 */
	private void markDeadByPoi(String poi) { //把该位置的用户设为死亡
		LogUtil.logWay("设置死亡状态==" + poi);
		if (!gameOver) {
			for (int i = 0; i < seatUsers.size(); i++) {
				if (!TextUtils.isEmpty(poi) && seatUsers.get(i).getPoi() == Integer.parseInt(poi)) {
					seatUsers.get(i).setSurvival(false);
				}
			}
		}
	}

	/**
	 * Level 1–3 from the volume mapping in onRoomMessage.
	 */
	private void setSeatBadge(int poi, int level) { //音量等级
		getSeatUser(poi).setSpeakState(poi, level);
	}

	/**
	 * Any exception from the seat update is swallowed.
	 */
	private void setSeatSpeaking(int poi, boolean on) {
		try {
			getSeatUser(poi).setSeatSpeaking(poi, on);
		} catch (Exception e) {
		}
	}

	@Override
	public void onUserJoin(String[] data) { //用户加入房间
		UserBean bean = new UserBean();
		bean.setSex(Integer.parseInt(data[5]));
		bean.setUid(Integer.parseInt(data[1]));
		bean.setPoi(Integer.parseInt(data[2]));
		bean.setUserName(data[3]);
		bean.setUserImg(data[4]);
		addUserToSeat(bean);
		addMessage("用户" + data[3] + "加入了房间", 0, "", -1);
	}

	@Override
	public void onUserLeave(String[] data, int type) { //用户离开房间
		// Treated as a leave notice (type 1); the image cache is cleared afterwards.
		handleUserLeave(data, 1);
		Fresco.getImagePipeline().clearCaches();
	}

	@Override
	public void onUserOut(String[] data) { //退出房间
		handleLeaveCommand(data);
	}

	@Override
	public void onGameStart(String[] data) {
		addMessage("游戏已经开始，请大家积极发言，拒绝场外，拒绝贴脸，拒绝挂机！", 3, "", -1);
		handleGameStart(data);
	}

	@Override
	public void onNightStart(String[] data) { //进入天黑阶段
		// If this player was still the speaker (last words), night marks them dead.
		lastWords = false;
		if (speakerPoi == myPoi) {
			LogUtil.logWay("设置死亡状态");
			lastWords = false;
			dead = true;
			stateButton.setVisibility(View.GONE);
			footLayout.setVisibility(View.INVISIBLE);
			findViewById(R.id.img_death).setVisibility(View.VISIBLE);
		}
		highlightSpeaker(0);
		roomHandler.removeMessages(21);
		// round comes from the server here rather than from the local increment.
		round = Integer.parseInt(data[1]);
		enterNight();
	}

	@Override
	public void onCheckResult(String[] data) { //查验信息
		String title = "[" + data[2] + "]号玩家的身份为";
		int poi = Integer.parseInt(data[2]);
		checkedWildChild = data[3].equals("5");
		int roleId = -1;
		switch (data[3]) {
			case "0":
				roleId = 1;
				break;
			case "5":
				roleId = 0;
				break;
			case "7":
				roleId = 2;
				break;
		}

		int icon = R.drawable.icon_haoren;
		switch (roleId) {
			case 0:
				icon = wolfCampJoined ? R.drawable.icon_yehaizih : R.drawable.icon_yehaizi;
				title += "野孩子";
				break;
			case 1:
				title += "狼人";
				icon = R.drawable.icon_langren;
				break;
			case 2:
				title += "爱神";
				icon = wolfCampJoined ? R.drawable.bg_aishenlang : R.drawable.icon_aishenbq;
				break;
			default:
				title += "好人";
				break;
		}
		addMessage(title, 3, "", -1);
		getSeatUser(poi).setSeatInfo(poi, icon);
		UserBean userBean = getSeatUser(poi).getUserAt(poi);
		// The card closes itself after 2000 ms.
		checkResultDialog = new PlayerCardDialog(userBean.getUserImg(), Integer.parseInt(data[3]), userBean.getUserName(), poi);
		checkResultDialog.show(getSupportFragmentManager(), "check", resumed);
		BaseApplication.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (checkResultDialog != null) {
					checkResultDialog.dismiss();
				}
			}
		}, 2000);
	}

	@Override
	public void onDeathInfo(String[] data) { //死亡信息
		// A living wolf resets every living mate's vote target to -1 for the next kill vote.
		if (roleType == 0 && !dead) { //重置狼队友的投票目标
			for (int i = 0; i < wolfMates.length; i++) {
				if (!wolfMates[i].equals("")) {
					wolfMates[i] = wolfMates[i].split("#")[0] + "#-1";
				}
			}
		}
		LogUtil.logWay(Arrays.toString(wolfMates));
		desUid = TextUtils.isEmpty(data[3]) ? "-1" : data[3];
		// Copies six fields from data[5] into roundInfo and marks the deaths with their lovers;
		// onNightTick then switches to day.
		if (data[5].equals("9")) {
			roundInfo = new String[6];
			System.arraycopy(data, 5, roundInfo, 0, 6);
			if (!data[3].equals("")) {
				for (int i = 3; i < roundInfo.length - 1; i += 2) {
					markDeadByPoi(roundInfo[i]);
					if (!roundInfo[i].equals("")) killLover(loverIndexOf(Integer.parseInt(roundInfo[i])));
				}
			}
		} else if (data[5].equals("18")) { //猎人技能信息
			// A server value equal to the room id means no acting uid.
			nightPhase = 3;
			actorUidText = data[6].equals("" + roomId) ? "-1" : data[6];
			// The local hunter marks itself dead, plus the seat it shot when a third field is
			// present, then opens the hunter dialog.
			if (roleType == 3) {
				String[] copyData = new String[data.length - 5];
				System.arraycopy(data, 5, copyData, 0, copyData.length);
				markDeadByPoi(myPoi + ""); //猎人死了
				killLover(loverIndexOf(myPoi));
				getSeatUser(myPoi).setSeatDeath(myPoi, true);
				if (copyData.length >= 3) { //带走一个
					int linkPoi = Integer.parseInt(copyData[2]);
					markDeadByPoi(copyData[2]);
					killLover(loverIndexOf(linkPoi));
					getSeatUser(linkPoi).setSeatDeath(linkPoi, true);
				}
				showHunterDialog();
			}
		} else {
			// Witch step; wolves see which seat they chose.
			actorUidText = TextUtils.isEmpty(data[3]) ? "-1" : data[3];
			nightPhase = 2;
			LogUtil.logWay("昨晚死亡的：" + actorUidText);
			if (!TextUtils.isEmpty(data[4]) && !dead && roleType == 0) {
				addMessage("你们选择杀死[" + data[4] + "]号玩家", 3, "", -1);
			}
			// The flag keeps the witch dialog from opening twice for repeated info.
			if (roleType == 2 && !actionDialogOpen) {
				actionDialogOpen = true;
				handleWitchAction(data);
			}
		}
	}

	@Override
	public void onRoundInfo(String[] data) { //回合信息，标记死亡位置
		roundInfo = data;
		for (int i = 3; i < data.length - 1; i += 2) {
			if (!data[i].equals("")) {
				markDeadByPoi(data[i]);
				killLover(loverIndexOf(Integer.parseInt(data[i])));
			}
		}
		checkGameOver();
	}

	@Override
	public void onSpeakStart(String[] data) { //开始发言
		// An odd round means the local client is still in night, so day starts first.
		if (round % 2 != 0) {
			enterDay();
		}
		if (pendingSpeak) {
			checkGameOver();
			pendingSpeak = false;
		}
		muted = false;
		EngineClient.getInstance().playSound(3);
		BaseApplication.getRtcEngine().muteLocalAudioStream(true); //关麦
		LogUtil.logWay(Arrays.toString(data) + "收到说话消息");
		roomHandler.removeMessages(20);
		countdown = -1;
		speakPhase = 0;
		stateButton.setVisibility(View.GONE);
		bannedButton.setVisibility(View.GONE);
		// An empty data[2] means everyone has spoken: voting starts for 12 seconds with message
		// 33.
		if (TextUtils.isEmpty(data[2])) { //没有发言人则开始投票
			EngineClient.getInstance().playSound(6);
			highlightSpeaker(0);
			roundInfo = null;
			speakerPoi = 0;
			setDescription("开始投票");
			startCountdown(3, "白天", 33);
			if (getSeatUser(myPoi).getUserAt(myPoi) != null && getSeatUser(myPoi).getUserAt(myPoi).isSurvival()) {
				showSkillDialog(33, null);//进入投票阶段
			}
		} else {
			// Otherwise data[3] is the next speaker's seat.
			clearSpeaking(); //去掉上一个发言人的发言状态
			lastWords = false;
			speakerPoi = Integer.parseInt(data[3]);
			stateButton.setVisibility(speakerPoi == myPoi ? View.VISIBLE : View.GONE);
			bannedButton.setVisibility(speakerPoi == myPoi ? View.VISIBLE : View.GONE);
			stateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_guomai));
			startSpeak(speakerPoi);
		}
	}

	@Override
	public void onVoteResult(String[] data) {
		// The vote dialog is closed by the result.
		actionDialogOpen = false;
		LogUtil.logWay("收到投票结果");
		handleVoteResult(data);
		checkGameOver();
	}

	@Override
	public void onGameOver(String[] data) { //游戏结束
		LogUtil.logWay("游戏结束");
		gameOver = true;
		showGameOver(data);
	}

	/**
	 * Shows the result dialog and chat summary, refreshes the user profile, then resets all game
	 * state and restores the lobby UI.
	 */
	public void showGameOver(String[] data) {
		if (gameOver && data != null) {
			setInviteVisibility(View.GONE); //隐藏邀请按钮跟抢身份的按钮
			LogUtil.logWay("所有用户：" + (seatUsers == null ? 0 : seatUsers.size()));
			new GameOverDialog(loverBound, deadList, roomId, data, roleType, seatUsers, myPoi, wolfCampJoined).show(getSupportFragmentManager(), "gameOverDialog");
			lienIcon.setVisibility(View.GONE);

			//用户信息更新
			AppState.roomState = 1;
			requestParams.clear();
			requestParams.put("id", "" + AppState.currentUser.getId());
			request("wolf.getUser", requestParams, 27);
			dismissSkillDialog();
			headLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_baitianshang));
			chatLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_bai_dhk));
			rootLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.game_room_bg));
			// buildResult gets the winner code data[1], the own role and whether the player was a
			// lover.
			Object[] objs = roomController.buildResult(data[1], roleType, deadList.contains("#" + myPoi)); //哪一方赢了
			String title = (String) objs[1];
			StringBuilder sb = new StringBuilder();
			String[] tip = new String[12];
			int index = 0;
			// Each data[i] from index 2 is "x seat cause x seat cause ...", and i-2 picks the role
			// title. Example: data[3] = "a 5 2" gives the line for seat 5 with roleTitles[1] and
			// deathCauses[2].
			for (int i = 2; i < data.length; i++) {
				if (!"".equals(data[i])) {
					String[] split = data[i].split(" ");
					for (int j = 1; j < split.length; j += 3) {
						int rolePoi = Integer.parseInt(split[j]); // 位置号
						int result = Integer.parseInt(split[j + 1]); // 死亡原因
						tip[rolePoi - 1] = ("[" + rolePoi + "]：" + RoomConstants.roleTitles[index] + "(" + RoomConstants.deathCauses[result] + ")");
					}
				}
				index++;
			}

			sb.append("游戏结果:" + title + "\n");

			for (int i = 0; i < tip.length; i++) {
				if (tip[i] != null) {
					sb.append(tip[i] + "\n");
				}
			}

			addMessage(sb.toString(), 3, "", 0);
			String winer = (String) objs[1];
			bannedButton.setVisibility(View.GONE);
			addMessage(winer, 3, "", 0);
			// Stops every pending tick so no phase logic runs after the game.
			roomHandler.removeCallbacksAndMessages(null);
			highlightSpeaker(-1);
			timerLayout.setVisibility(View.GONE);
			stateButton.setBackground(ContextCompat.getDrawable(this, owner ? R.drawable.btn_kaiju : R.drawable.btn_zhunbei));
			stateButton.setVisibility(View.VISIBLE);
			leftSeat.resetSeats();
			rightSeat.resetSeats();
			speakerPoi = 0;
			wolfCampJoined = false;
			warlockSkillReady = false;
			wolfMates = null;
			inGame = false;
			seerRevealed = false;
			gameOver = false;
			readyState = 0;
			lastWords = false;
			roundInfo = null;
			dead = false;
			round = 0;
			pendingSpeak = false;
			deadList.clear();
			loverBound = false;
			roleType = -1;
			nightPhase = -1;
			animateFoot(false);
			footLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.img_death).setVisibility(View.GONE);
			if (identityDialog != null) {
				identityDialog.dismiss();
			}
			if (seatPickDialog != null) {
				seatPickDialog.dismiss();
			}
			// Null forces showIdentity to rebuild the card with the next game's role.
			identityView = null;
			identityButton.setVisibility(View.GONE);
			addMessage("首次加入官方玩家微信群即可领取50金币，加群或充值问题请添加微信10000000", 3, "", -1);
		}
	}

	@Override
	public void onReadyStatus(String[] data) { //用户准备状态
		handleSeatStatus(data);
	}

	@Override
	public void onWolfVote(String[] data) { //通知所有狼人投票的结果
		LogUtil.logWay("其他狼人投票通知");
		if (playerGrid != null) {
			playerGrid.setEnabled(false);
			handleWolfVote(data);
		}
	}

	@Override
	public void onHunterSkill(String[] data) { //猎人技能
		nightPhase = 3;
		int poi = 0;
		if (data.length > 3) {
			actorUidText = data[1];
			poi = Integer.parseInt(data[2]);
			markDeadByPoi(data[2]);
			if (data.length >= 3) {
				killLover(loverIndexOf(Integer.parseInt(data[2])));
			}
		} else {
			actorUidText = "-1";
		}
		// The local hunter marks itself and its target dead, then opens the shot dialog.
		if (roleType == 3) { //猎人自己变成死亡状态
			if (poi != 0) {
				getSeatUser(poi).setSeatDeath(poi, true);
			}
			markDeadByPoi(myPoi + "");
			killLover(loverIndexOf(myPoi));
			getSeatUser(myPoi).setSeatDeath(myPoi, true);
			showHunterDialog();
		}
	}

	@Override
	public void onSeatLock(String[] data) { //位置状态改变
		handleSeatLock(data);
	}

	@Override
	public void onHunterActionEnd(String[] data) { //猎人行动结束
		roomHandler.removeMessages(23);
		lastWords = true;
		setDescription("猎人行动结束," + (TextUtils.isEmpty(data[3]) ? "未使用技能，" : "枪杀[" + data[3] + "]号玩家，") + "猎人开始发言");
		if (!TextUtils.isEmpty(data[3])) {
			int outPoi = Integer.parseInt(data[3]);
			markDeadByPoi(data[3]);
			killLover(loverIndexOf(Integer.parseInt(data[3])));
			getSeatUser(outPoi).setSeatDeath(outPoi, true);
			nextSpeakUid = data[2]; //下一个发言人的ID
			removeWolfMate(outPoi);
			if (BaseApplication.debugMode) {
				addMessage("猎人带走后狼人信息：" + Arrays.toString(wolfMates), 3, "", -1);
			}
		}
		if (myPoi == speakerPoi) {
			stateButton.setVisibility(View.VISIBLE);
			stateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_guomai));
		}
		startCountdown(4, "白天", 21);
		if (pendingSpeak) {
			checkGameOver();
			pendingSpeak = false;
		}
	}

	@Override
	public void onLastWords(String[] data) { //通知遗言
		if (roleType == 3 && !dead) {
			LogUtil.logWay("设置死亡状态");
			lastWords = false;
			dead = true;
			footLayout.setVisibility(View.INVISIBLE);
			stateButton.setVisibility(View.GONE);
			findViewById(R.id.img_death).setVisibility(View.VISIBLE);
		}
		roomHandler.removeMessages(21);
		nextSpeakUid = "-1";
		lastWords = true;
		setDescription("[" + data[3] + "] 号玩家请留遗言");
		highlightSpeaker(Integer.parseInt(data[3]));
		speakerPoi = Integer.parseInt(data[3]);
		if (myPoi == speakerPoi) {
			stateButton.setVisibility(View.VISIBLE);
			stateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_guomai));
		}
		startCountdown(4, "白天", 21);
	}

	@Override
	public void onMicControl(String[] data) { //禁麦或者开麦
		muted = data[1].equals("2");
		LogUtil.logWay(muted ? "禁麦" : "控麦");
		clearSpeaking();
		BaseApplication.getRtcEngine().muteLocalAudioStream(true); //关闭本地推流
		if (speaking) {
			speakButton.setImageResource(R.drawable.btn_anzhushuohua);
			micIcon.setVisibility(View.INVISIBLE);
			speaking = false;
			setSeatSpeaking(myPoi, false);
			setSeatBadge(myPoi, 1);
		}
	}

	@Override
	public void onWildChildRage(String[] data) { //野孩子暴怒变身
		addMessage("野孩子主人死亡，野孩子已经暴怒变为狼人", 3, "", -1);
		if (roleType == 4 && checkedWildChild) {
			getSeatUser(Integer.parseInt(data[2])).setSeatInfo(Integer.parseInt(data[2]), R.drawable.icon_yehaizih);
		}
		applyWildChildRage(data);
		wolfCampJoined = true;
		showRoleAnimDialog(R.drawable.bg_dyehaizi);
	}

	@Override
	public void onSoulStoneTriggered(String[] data) { //灵魂石触发
		addMessage("灵魂石已被触发", 3, "", -1);
		if (roleType == 6) {
			getSeatUser(getSeatPosition(bindTargetUid)).setSeatInfo(getSeatPosition(bindTargetUid), -1);
		}
		showRoleAnimDialog(R.drawable.bg_dshushi);
	}

	@Override
	public void onWildChildBound(String[] data) { //野孩子选定主人
		wildChildActed = true;
		if (roleType == 5) {
			int masterPoi = Integer.parseInt(data[2]);
			getSeatUser(masterPoi).setSeatInfo(masterPoi, R.drawable.icon_zhuren);
		}
	}

	@Override
	public void onOwnerChanged(String[] data) {
		getSeatUser(Integer.parseInt(data[2])).getUserAt(Integer.parseInt(data[2])).setOwner(true);
		if (data[4].equals("" + AppState.currentUser.getId())) {
			owner = true;
			getSeatUser(Integer.parseInt(data[2])).getUserAt(Integer.parseInt(data[2])).setStatus(3);
			stateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_kaiju));
		}
	}

	@Override
	public void onRoleConfig(String[] data) { //角色配置
		String title = "";
		int roleId;
		switch (data[1]) {
			case "1":
				roleId = 0;
				break;
			case "2":
				roleId = 1;
				break;
			case "3":
				roleId = 2;
				break;
			default:
				roleId = -1;
				break;
		}
		switch (roleId) {
			case 0:
				title = "野孩子";
				break;
			case 1:
				title = "术士";
				break;
			case 2:
				title = "爱神";
				break;
			default:
				break;
		}
		addMessage(RoomConstants.roundComposition[RoomConstants.roundComposition.length - 1] + title, 3, "", -1);
	}

	@Override
	public void onCupidAction(String[] data) { //爱神绑定情侣
		onLoverChosen(data);
	}

	private void setInviteVisibility(int visibility) {
		findViewById(R.id.ib_invitation).setVisibility(visibility);
		findViewById(R.id.img_grad).setVisibility(visibility);
	}

	/**
	 * Only command "12" is handled. Vote groups run from data[2] up to data[length-6] as
	 * "targetUid voterUid ...". data[length-5] lists abstainers, data[length-4] "1" means last
	 * words and data[length-3] "1" means the hunter died.
	 */
	private void handleVoteResult(String[] data) { //投票结果
		if (data[0].equals("12")) {
			roundInfo = null;
			roomHandler.removeCallbacksAndMessages(null);
			dismissSkillDialog();
			StringBuilder sb = new StringBuilder();
			sb.append("投票结果:\n");
			String[] seatIds = null;
			// Each group becomes "targetUid count", where count includes the target token. An
			// empty next field trims the array to the groups read: at i = 2 it keeps 1 entry.
			for (int i = 2; i < data.length - 5; i++) {
				if (data[i].equals("")) break;
				if (seatIds == null) {
					seatIds = new String[data.length - 5 - 2];
				}
				String[] split = data[i].split(" ");
				seatIds[i - 2] = split[0] + " " + split.length;
				if (data[i + 1].equals("")) seatIds = Arrays.copyOf(seatIds, i - 1); //空位前的票组才计入
				for (int k = 1; k < split.length; k++) {
					sb.append("[" + getSeatPosition(Integer.parseInt(split[k])) + "]");
				}
				sb.append("号玩家投给[" + getSeatPosition(Integer.parseInt(split[0])) + "]号\n");
			}
			// Abstainers are listed by sorted seat number.
			if (!data[data.length - 5].equals("")) {
				String[] split = data[data.length - 5].split(" ");
				int[] vote = new int[split.length];
				for (int i = 0; i < vote.length; i++) {
					vote[i] = getSeatPosition(Integer.parseInt(split[i]));
				}
				Arrays.sort(vote);
				for (int i = 0; i < vote.length; i++) {
					sb.append("[" + vote[i] + "]");
				}
				sb.append("号玩家弃票\n");
			}
			LogUtil.logWay(Arrays.toString(seatIds));
			int rolePoi;
			String result;
			int loverIndex;

			if (seatIds != null) {
				// Swap sort by count, highest first, so index 0 holds the leader.
				for (int i = 0; i < seatIds.length - 1; i++) { //按票数从多到少排序
					for (int j = i + 1; j < seatIds.length; j++) {
						String[] left = seatIds[i].split(" ");
						String[] right = seatIds[j].split(" ");
						if (Integer.parseInt(left[1]) < Integer.parseInt(right[1])) {
							String temp = seatIds[j];
							seatIds[j] = seatIds[i];
							seatIds[i] = temp;
						}
					}
				}
				boolean tiePolls = false;
				// rolePoi is the seat converted from the target uid; loverIndex is the partner's
				// deadList index.
				rolePoi = getSeatPosition(Integer.parseInt(seatIds[0].split(" ")[0]));
				// Adjacent equal counts after sorting mean a tie. Example: ["5 4","9 4","2 2"]
				// gives [5][9] and no execution.
				String text = "[" + rolePoi + "]";
				loverIndex = loverIndexOf(rolePoi);
				if (seatIds.length >= 2) {
					for (int i = 0; i < seatIds.length - 1; i++) {
						String[] left = seatIds[i].split(" ");
						String[] right = seatIds[i + 1].split(" ");
						if (Integer.parseInt(left[1]) <= Integer.parseInt(right[1])) {
							text += "[" + getSeatPosition(Integer.parseInt(right[0])) + "]";
							tiePolls = true;
						} else {
							if (!tiePolls) {
								if (deadList.contains("#" + rolePoi)) {
									text += " 号被处决,TA的情侣 [" + deadList.get(loverIndexOf(rolePoi)).replace("#", "") + "] 号玩家已经殉情死亡。";
								} else {
									text += "号被处决";
								}
							}
							break;
						}
					}
				} else if (loverIndex != -1) { //有情侣则一起殉情
					killLover(loverIndex);
					text += " 号被处决,TA的情侣 [" + deadList.get(loverIndex).replace("#", "") + "] 号玩家已经殉情死亡。";
				} else {
					text += "号被处决";
				}
				// A tie overrides the execution text.
				result = tiePolls ? text + "号玩家平票,无玩家死亡" : text;
			} else {
				loverIndex = -1;
				result = "所有玩家弃票";
				rolePoi = 0;
			}
			LogUtil.logWay("loverIndex--11--" + loverIndex);
			addMessage(sb.append("结果:\n " + result).toString(), 3, "", -1);
			// The executed hunter gets the 12-second shot phase (message 23).
			if (data[data.length - 3].equals("1")) { //猎人死亡
				LogUtil.logWay("loverIndex-1---" + loverIndex);
				markDeadByPoi("" + rolePoi);
				getSeatUser(rolePoi).setSeatDeath(rolePoi, true);
				highlightSpeaker(rolePoi);
				killLover(loverIndex);
				actorUidText = "-1";
				speakerPoi = rolePoi;
				startCountdown(3, "白天", 23);
				setDescription("猎人死亡，触发枪杀技能");
				if (roleType == 3) {
					showHunterDialog();
				}
				addMessage("猎人死亡，触发枪杀技能", 3, "", 0);
			} else if (data[data.length - 4].equals("1")) { //被处决的玩家留遗言
				LogUtil.logWay("loverIndex-2---" + loverIndex);
				markDeadByPoi("" + rolePoi);
				getSeatUser(rolePoi).setSeatDeath(rolePoi, true);
				highlightSpeaker(rolePoi);
				killLover(loverIndex);
				lastWords = true;
				setDescription("[" + rolePoi + "]号玩家请留遗言");
				countdown = phaseDurations[2];
				speakerPoi = rolePoi;
				if (myPoi == rolePoi) {
					stateButton.setVisibility(View.VISIBLE);
					stateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_guomai));
				}
				startCountdown(4, "白天", 21);
				removeWolfMate(rolePoi);
				if (BaseApplication.debugMode) {
					addMessage("投票后狼队友信息：" + Arrays.toString(wolfMates), 3, "", -1);
				}
			} else {
				LogUtil.logWay("loverIndex-3---" + loverIndex);
				// No hunter and no last words: the pre-night countdown starts.
				startCountdown(0, "白天", 17);
				setDescription(result + ",即将进入黑夜");
			}
		}
	}

	/**
	 * The "dead" marker lets this run at most once per game. The partner is marked dead,
	 * highlighted and announced.
	 */
	private void killLover(int index) { //情侣殉情，index 为另一半在情侣列表中的下标
		LogUtil.logWay("killPoi--1" + index);
		int outId;
		if (index != -1 && deadList.size() > 0) {
			outId = Integer.parseInt(deadList.get(index).replace("#", ""));
		} else {
			outId = -1;
		}
		if (outId != -1 && !deadList.contains("dead")) {
			markDeadByPoi("" + outId);
			getSeatUser(outId).setSeatDeath(outId, true);
			highlightSpeaker(outId);
			showRoleAnimDialog(R.drawable.bg_aishenxq); //情侣殉情
			deadList.add("dead");
			if (outId == myPoi) { //自己殉情设置为死亡状态
				LogUtil.logWay("设置死亡状态");
				lastWords = false;
				dead = true;
				stateButton.setVisibility(View.GONE);
				footLayout.setVisibility(View.INVISIBLE);
				findViewById(R.id.img_death).setVisibility(View.VISIBLE);
			}
			addMessage("情侣已经殉情\n", 3, "", -1);
		}
	}

	/**
	 * Returns the partner's deadList index. Example: ["#3","#8"] gives 1 for seat 3 and 0 for seat
	 * 8; other seats give -1.
	 */
	private int loverIndexOf(int poi) { //返回另一半情侣的下标，不是情侣返回-1
		int index;
		int idIndex = deadList.indexOf("#" + poi);
		if (idIndex != -1) {
			index = (idIndex == 1 ? 0 : 1);
		} else {
			index = -1;
		}
		return index;
	}

	/**
	 * data[1] poison usable, data[2] antidote usable, data[3] killed uid, data[4] killed seat.
	 */
	private void handleWitchAction(String[] data) { //女巫行动
		try {
			UserBean userBean = null;
			if (!dead) {
				LogUtil.logWay("女巫行动");
				if (!data[3].equals("")) { //死亡ID非空
					userBean = getSeatUser(Integer.parseInt(data[4])).getUserAt(Integer.parseInt(data[4]));
				}
				// Kept so the poison dialog can follow the save dialog.
				witchAction = Integer.parseInt(data[1]);
				if (userBean != null && data[2].equals("1") && !TextUtils.isEmpty(data[3])) { //解药可用且有死亡
					LogUtil.logWay("女巫救人");
					showSkillDialog(25, userBean);
				} else if (data[1].equals("1")) { //毒药可用
					LogUtil.logWay("女巫毒人");
					showSkillDialog(24, null);
					witchAction = 0;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the room for play, reads the own role and wolf seats from data, prints composition
	 * and grab result, and starts the pre-night countdown.
	 */
	private void handleGameStart(String[] data) {  //开始游戏
		int mateCount = 2;
		setInviteVisibility(View.GONE);
		if (seatUsers != null) {
			seatUsers.clear();  //清空之前的数据
		}
		AppState.roomState = 2; //房间状态改为2
		EngineClient.getInstance().playSound(0);
		desText.setText("游戏即将开始，请查看你的身份");
		seatUsers = new ArrayList<>();
		inGame = true;
		seatUsers.addAll(leftSeat.getUserBeanAll());
		seatUsers.addAll(rightSeat.getUserBeanAll());  //组装用户列表
		// Composition by player count: 6–12 use index count-6, fewer than 6 use 0 and more than 12
		// use 6; skipped for room type 2 with 12 or more, where onRoleConfig prints it.
		if (roomType != 2 || seatUsers.size() < 12) {
			if (6 <= seatUsers.size() && seatUsers.size() <= 12) {
				addMessage(RoomConstants.roundComposition[seatUsers.size() - 6], 3, "", -1); //配置信息
			} else if (seatUsers.size() < 6) {
				addMessage(RoomConstants.roundComposition[0], 3, "", -1);
			} else {
				addMessage(RoomConstants.roundComposition[6], 3, "", -1);
			}
		}
		leftSeat.clearReady();
		rightSeat.clearReady(); //准备状态清空
		stateButton.setVisibility(View.GONE);
		LogUtil.logWay(data[1]);
		// More than one token in data[1] means the player is told wolf seats, read from tokens 1,
		// 4 and 6, plus 8 for twelve players.
		String[] gameData = data[1].split(" ");
		int[] wolfSeats;
		if (gameData.length > 1) {  //长度大于1说明带有狼人位置
			if (seatUsers.size() == 12) { //12人局
				wolfSeats = new int[]{Integer.parseInt(gameData[1]), Integer.parseInt(gameData[4]), 0, 0};
				wolfSeats[3] = Integer.parseInt(gameData[8]);
			} else {
				wolfSeats = new int[]{Integer.parseInt(gameData[1]), Integer.parseInt(gameData[4]), 0};
			}
			if (gameData.length >= 7) {
				wolfSeats[2] = Integer.parseInt(gameData[6]);
			}
		} else {
			wolfSeats = new int[0];
		}

		// A seven-field command takes the own seat and role from data[3] and data[4] and records
		// wolf seats without showing their icons.
		if (data.length == 7) {
			wildChildActed = true;
			int poi = Integer.parseInt(data[3]);
			getSeatUser(poi).setSeatInfo(poi, RoomConstants.roleIcons[Integer.parseInt(data[4])]);
			roleType = Integer.parseInt(data[4]);
			addMessage("您当前的身份是" + RoomConstants.roleDescriptions[roleType], 3, "", -1);
			wolfMates = new String[seatUsers.size() == 12 ? 4 : seatUsers.size() > 7 ? 3 : 2];
			for (int i = 0; i < wolfSeats.length; i++) {
				try {
					if (wolfSeats[i] != 0) {
						for (int j = 0; j < seatUsers.size(); j++) {
							if (seatUsers.get(j).getPoi() == wolfSeats[i]) {
								seatUsers.get(j).setInfo(0);
							}
							wolfMates[i] = wolfSeats[i] + "#-1";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (gameData.length > 1) { //自己是狼人
			// A wolf learns mates: 4 slots for twelve players, 3 above seven, else 2.
			if (seatUsers.size() == 12) {
				mateCount = 4;
			} else if (seatUsers.size() > 7) {
				mateCount = 3;
			}
			wolfMates = new String[mateCount];
			for (int i = 0; i < wolfSeats.length; i++) {
				try {
					if (wolfSeats[i] != 0) {
						getSeatUser(wolfSeats[i]).setSeatInfo(wolfSeats[i], RoomConstants.roleIcons[0]);
						for (int j = 0; j < seatUsers.size(); j++) {
							if (seatUsers.get(j).getPoi() == wolfSeats[i]) {
								seatUsers.get(j).setInfo(0);
							}
						}
						wolfMates[i] = wolfSeats[i] + "#-1";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			roleType = 0;
			addMessage("您当前的身份是狼人\n人生如戏，全靠演技，你需要尽力把自己伪装成好人\n如果你能穿上神职的衣服，那就更有趣了\n好了，请开始你的表演吧！", 3, "", -1);
		} else {
			// Any other role gets seat and role from data[2] and data[3]; a warlock starts with
			// its skill ready.
			int poi = Integer.parseInt(data[2]);
			getSeatUser(poi).setSeatInfo(poi, RoomConstants.roleIcons[Integer.parseInt(data[3])]);
			roleType = Integer.parseInt(data[3]);
			addMessage("您当前的身份是" + RoomConstants.roleDescriptions[roleType], 3, "", -1);
			if (roleType == 6) {
				warlockSkillReady = true;
			}
		}

		if (!TextUtils.isEmpty(selectedRole)) { //抢身份结果
			if (RoomConstants.roleNames[roleType] == selectedRole) {
				addMessage("恭喜您,成功抢到了" + selectedRole + "身份", 3, "", -1);
			} else {
				addMessage("抢身份失败, 您要抢的身份已被其他玩家抢走或本局没有该角色,本次抢身份不会扣除金币", 3, "", -1);
			}
			resetGrab();
		}
		if (roleType == 0) {
			seerRevealed = true;
		}
		// roleType indexes the icon and card tables from here on.
		identityButton.setBackground(ContextCompat.getDrawable(this, RoomConstants.roleIconsAlt[roleType]));
		identityButton.setVisibility(View.VISIBLE);
		timerLayout.setVisibility(View.VISIBLE);
		lienIcon.setVisibility(View.VISIBLE);
		// The 12-second pre-night countdown; onDayEndTick closes the identity card during it.
		startCountdown(0, "白天", 17);
		showIdentity();
	}

	/**
	 * Own uid in data[1] means this player was removed: result 2 with the room id, then leave.
	 */
	private void handleLeaveCommand(String[] data) { //退出房间
		if (("" + AppState.currentUser.getId()).equals(data[1])) {
			Intent intent = new Intent();
			intent.putExtra("roomId", roomId);
			setResult(2, intent);
			leaveRoom();
		} else {
			handleUserLeave(data, 2);
		}
	}

	private void handleSeatLock(String[] data) { //位置状态改变
		int poi = Integer.parseInt(data[1]);
		// data[2] equal to 2 locks the seat.
		getSeatUser(poi).setSeatLocked(poi, Integer.parseInt(data[2]) == 2);
	}

	/**
	 * type 1 is a leave notice with name in data[3]; type 2 takes the name from the seat.
	 */
	private void handleUserLeave(String[] data, int type) {
		try {
			int poi = Integer.parseInt(data[2]);
			setSeatSpeaking(poi, false);
			String name;
			if (type == 1) {
				name = data[3];
				// data[4] new owner uid, data[5] their seat, data[6] their name.
				if (data.length > 6 && !TextUtils.isEmpty(data[4])) { //房主变更
					addMessage(data[6] + " 成为新房主", 0, "", -1);
					if (!inGame) {
						getSeatUser(Integer.parseInt(data[5])).setOwnerIcon(Integer.parseInt(data[4]), true);
					}
					getSeatUser(Integer.parseInt(data[5])).getUserAt(Integer.parseInt(data[5])).setOwner(true);
					if (data[4].equals("" + AppState.currentUser.getId())) {
						owner = true;
						getSeatUser(Integer.parseInt(data[5])).getUserAt(Integer.parseInt(data[5])).setStatus(3);
						stateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_kaiju));
					}
				}
			} else {
				name = getSeatUser(poi).getUserAt(poi).getUserName();
			}
			// Before a game the user is removed; during one they are marked dead and status 2, and
			// a leaving speaker's turn ends with pendingSpeak set.
			if (!inGame) {
				getSeatUser(poi).removeUser(Integer.parseInt(data[1]));
				addMessage("用户 " + name + " 离开房间", 0, "", -1);
			} else {
				if (getSeatUser(poi).getUserAt(poi).isSurvival()) {
					addMessage("[" + poi + "]号玩家 " + name + " 游戏中途有事离开,被系统判定为死亡", 3, "", -1);
					getSeatUser(poi).getUserAt(poi).setSurvival(false);
					getSeatUser(poi).setSeatDeath(poi, true);
				}
				getSeatUser(poi).getUserAt(poi).setStatus(2);
				if (BaseApplication.debugMode) {
					addMessage("当前发言者：" + speakerPoi + "离开玩家：" + poi, 3, "", -1);
				}
				if (speakerPoi != 0 && speakerPoi == poi) { //发言人离开则结束发言
					endSpeak(20);
					pendingSpeak = true;
				}
				removeWolfMate(poi);
				if (BaseApplication.debugMode) {
					addMessage("退出后狼队友信息：" + Arrays.toString(wolfMates), 3, "", -1);
				}
			}
		} catch (Exception e) {
			if (BaseApplication.debugMode) {
				addMessage("退出命令异常：" + data.toString(), 3, "", -1);
			}
		}
	}

	/**
	 * Blanks the first matching entry; only wolves and the wild child keep the list.
	 */
	private void removeWolfMate(Integer poi) { //从狼队友中移除死亡位置
		if ((roleType == 0 || roleType == 5) && poi != null && wolfMates != null) {
			for (int i = 0; i < wolfMates.length; i++) {
				if (!wolfMates[i].equals("") && poi.intValue() == Integer.parseInt(wolfMates[i].split("#")[0])) {
					wolfMates[i] = "";
					return;
				}
			}
		}
	}

	/**
	 * Seats 1–12 that are empty and absent from the queue get locked.
	 */
	private void markEmptySeats(int[] inQueue) { //锁住不在队列中的空位置
		for (int i = 1; i <= 12; i++) {
			if (!leftSeat.hasUserAt(i) && !rightSeat.hasUserAt(i)) {
				boolean notInQueue = true;
				for (int k = 0; k < inQueue.length; k++) {
					if (inQueue[k] == i) {
						notInQueue = false;
						break;
					}
				}
				if (notInQueue) {
					getSeatUser(i).setSeatLocked(i, true);
				}
			}
		}
	}

	/**
	 * Types seen here: 0 room event, 2 own chat, 3 system text.
	 */
	private void addMessage(String content, int type, String toId, int gift) { //添加聊天信息
		messageAdapter.addMessage(new RoomMessageBean(toId, content, type, gift));
	}

	/**
	 * 发送消息,本地显示，聊天室广播
	 */
	public void sendMessage(String gift, boolean isGift, int num, String to, String from, String giftId) {
		// A gift is sent as a chat-room text with isGift, num, to, from and giftId attributes;
		// plain chat takes the input text and clears it.
		if (isGift) { //送礼
			EMMessage msg = EMMessage.createTxtSendMessage(gift, chatGroupId);
			msg.setChatType(EMMessage.ChatType.ChatRoom);
			msg.setAttribute("isGift", isGift);
			msg.setAttribute("num", num);
			msg.setAttribute("to", to);
			msg.setAttribute("from", from);
			msg.setAttribute("giftId", giftId);
			EMClient.getInstance().chatManager().sendMessage(msg); //发送消息
			addMessage(gift, 0, giftId, num);
		} else {
			String chat = inputEdit.getText().toString();
			if (!TextUtils.isEmpty(chat)) {
				EMMessage msg = EMMessage.createTxtSendMessage(chat, chatGroupId);
				msg.setChatType(EMMessage.ChatType.ChatRoom);
				EMClient.getInstance().chatManager().sendMessage(msg); //发送消息
				messageAdapter.addMessage(new RoomMessageBean(myName, chat, 2, myPoi));
				inputEdit.setText(""); //清空输入框
			}
		}
	}

	private void addUserToSeat(UserBean bean) {   //将用户添加到对应座位
		getSeatUser(bean.getPoi()).addUser(bean);
	}

	/**
	 * Types used: 0 before the game, 1 from onRoomMessage, 2 dead in game, 3 alive in game.
	 */
	private void showLeaveDialog(int type) { //离开房间
		new LeaveRoomDialog(type).show(getSupportFragmentManager(), "");
	}

	/**
	 * Both outcomes of wolf.outRoom (type 1) finish the activity.
	 */
	private void leaveRoom() {  //退出房间
		AppState.roomState = 0;
		AppState.joinRoomId = 0;
		requestParams.clear();
		requestParams.put("id", "" + roomId);
		request("wolf.outRoom", requestParams, 1);
		LogUtil.logWay("wolf.outRoom ----- [{\"id\":" + roomId + "}]");
	}

	@Override
	public void onBackPressed() {
		showLeaveDialog(inGame ? (dead ? 2 : 3) : 0);
	}

	@Override
	public void onAttachFragment(Fragment fragment) { //重建后找回抢身份弹框
		super.onAttachFragment(fragment);
		if (fragment instanceof GrabDialog) roleSelectDialog = (GrabDialog) fragment;
	}

	@Override
	protected void onDestroy() {
		if (roleSelectDialog != null) {
			roleSelectDialog.clearSelection();
		}
		release();
		super.onDestroy();
	}

	private void release() {
		// The flag keeps handler cleanup and leaving the chat room to one run.
		if (!destroyed) {
			destroyed = true;
			roomHandler.removeCallbacksAndMessages(null); //清除消息和runnable
			roomController.leaveRoom("" + roomId); //退出房间
		}
	}

	@Override
	public void onSeatEvent(View v, boolean longClick) { //位置点击事件
		final int poi = (Integer) v.getTag();
		LogUtil.logWay("点击位置" + poi);
		// In room type 0 the owner cannot open seats 11 and 12.
		if (roomType == 0 && (poi == 11 || poi == 12) && owner) { //该模式下11、12号座位不能打开
			if (!inGame) {
				ToastUtils.show(this, "该座位不能被打开");
			}
		} else {
			final UserSeat seat = getSeatUser(poi);
			// A long press on another occupied seat during a game lets the player mark a guessed
			// role icon.
			if (longClick && seat.hasUserAt(poi) && inGame && myPoi != poi) { //长按标记身份
				seatPickDialog = new IdentityDialog(poi, seatUsers.size());
				seatPickDialog.setListener(new IdentityDialog.OnIdentitySelectedListener() {
					@Override
					public void onSelect(int index) {
						seat.setSeatInfo(poi, RoomConstants.roleIcons[index]);
					}
				});
				seatPickDialog.show(getSupportFragmentManager(), "", resumed);
			} else if (seat.hasUserAt(poi)) {  //查看用户
				// The owner's actions on the card are offered only outside a game.
				new UserInfoDialog(getSeatUser(poi).getUserAt(poi).getUid(), roomId, inGame ? false : owner, myPoi, this).show(getSupportFragmentManager(), "");
			} else if (owner && !inGame) { //房主锁定或解锁空位置
				// State 1 is an open seat. Locking one while six are already locked would leave
				// fewer than six playable, so it is refused.
				if (seat.getSeatStateAt(poi) == 1 && leftSeat.getSeatLockCount() + rightSeat.getSeatLockCount() == 6) {
					ToastUtils.show(this, RoomConstants.modes[roomType][1] + "至少6人才能开始游戏");
				} else {
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("poi", "" + poi);
					requestParams.put("operate", "" + (seat.getSeatStateAt(poi) == 1 ? 2 : 1));
					request("wolf.poiOperate", requestParams, 2);
				}
			}
		}
	}

	@Override
	public void onGrab(GrabDialogBean bean, int pos) { //抢身份
		selectedRole = "";
		int type;
		switch ((String) bean.getTitle_img()[pos][1]) {
			case "狼人":
				selectedRole = "狼人";
				type = 0;
				break;
			case "村民":
				selectedRole = "村民";
				type = 1;
				break;
			case "女巫":
				selectedRole = "女巫";
				type = 2;
				break;
			case "猎人":
				selectedRole = "猎人";
				type = 3;
				break;
			case "预言家":
				selectedRole = "预言家";
				type = 4;
				break;
			case "野孩子":
				selectedRole = "野孩子";
				type = 5;
				break;
			case "术士":
				selectedRole = "术士";
				type = 6;
				break;
			case "爱神":
				selectedRole = "爱神";
				type = 7;
				break;
			default:
				resetGrab();
				Toast.makeText(this, "抢角色出现错误", Toast.LENGTH_LONG).show();
				type = -1;
				break;
		}
		if (type == -1) {
			resetGrab();
		} else {
			findViewById(R.id.img_grad).setBackground(ContextCompat.getDrawable(this, RoomConstants.roleIconsAlt[type]));
			requestParams.clear();
			requestParams.put("id", "" + roomId);
			requestParams.put("role", "" + type);
			request("wolf.yyRole", requestParams, 41);
			roleSelectDialog.selected(pos);
			roleSelectDialog.dismiss();
		}
	}

	private void resetGrab() {
		// Restores the grab button and clears the dialog's selection.
		selectedRole = ""; //置空抢身份信息
		findViewById(R.id.img_grad).setBackground(ContextCompat.getDrawable(this, R.drawable.btn_qiang));
		roleSelectDialog.clearSelection();//清空选择
	}

	@Override
	public void onClick(View v) {
		LogUtil.logWay("zzzzzz");
		switch (v.getId()) {
			case R.id.iv_jianpan: //键盘开关
				// Switches between voice and keyboard input; the first opening starts measuring
				// the keyboard height.
				if (keyboardHidden) {
					keyboardHidden = false;
					inputLayout.setVisibility(View.VISIBLE);
					keyboardIcon.setImageResource(R.drawable.btn_yuyin);
					speakButton.setVisibility(View.GONE);
					inputLayout.requestFocus();
					if (phraseList != null) {
						((LinearLayout) footLayout).getChildAt(1).setVisibility(View.GONE);
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					if (keyboardHeight == 0) {
						watchKeyboardHeight();
					}
				} else {
					hideKeyboard(v.getWindowToken(), true);
					keyboardHidden = true;
					inputLayout.setVisibility(View.GONE);
					keyboardIcon.setImageResource(R.drawable.btn_shuru);
					speakButton.setVisibility(View.VISIBLE);
					toggleInputArea(true);
				}
				break;

			case R.id.iv_send: //发送
				sendMessage("", false, -1, "", "", "");
				break;

			case R.id.bt_out: //离开房间
				showLeaveDialog(inGame ? (dead ? 2 : 3) : 0);  // 根据游戏状态决定对话框类型
				break;

			case R.id.ib_share: //分享房间
				ShareUtil.getInstance().showShareBoard(this, "" + roomId);
				break;

			case R.id.ib_invitation: //邀请按钮
				if (inGame) {
					ToastUtils.show(this, "游戏过程中，不能邀请好友哦！");
					break;
				}
				new InvitationDialog(roomId).show(getSupportFragmentManager(), "");
				break;

			case R.id.img_chongzhi://充值金币
				AppUtils.showRechargeDialog(getSupportFragmentManager());
				break;

			// Declining the save moves to the poison dialog if poison remains, otherwise ends the
			// witch step.
			case R.id.btn_bj: //女巫不救
				LogUtil.logWay("不救");
				dismissSkillDialog();
				if (witchAction == 1) {
					showSkillDialog(24, null);
					LogUtil.logWay("用毒");
				} else {
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("uid", "" + v.getTag());
					requestParams.put("round", "" + round);
					request("wolf.nwActionEnd", requestParams, 7);
				}
				break;
			// The button tag holds the uid chosen in the grid.
			case R.id.btn_jr: //女巫救人
				LogUtil.logWay("救人");
				requestParams.clear();
				requestParams.put("id", "" + roomId);
				requestParams.put("uid", "" + v.getTag());
				requestParams.put("desUid", "" + v.getTag());
				requestParams.put("round", "" + round);
				requestParams.put("skill", 1);
				request("wolf.nwAction", requestParams, 7);
				addMessage("你对[" + getSeatPosition((Integer) v.getTag()) + "]号玩家使用了解药", 3, null, -1);
				dismissSkillDialog();
				break;
			case R.id.btn_abandon: // 女巫放弃行动
				requestParams.clear();
				requestParams.put("id", "" + roomId);
				requestParams.put("uid", "" + actorUidText);
				requestParams.put("round", "" + round);
				request("wolf.nwActionEnd", requestParams, 7);
				dismissSkillDialog();
				break;
			case R.id.btn_poison: //女巫毒人
				if (v.getTag() != null) {
					LogUtil.logWay("投毒：[{\"id\":" + roomId + (actorUidText.equals("-1") ? "" : (",\"uid\":\"" + actorUidText)) + "\",\"desUid\":\"" + v.getTag() + "\"" + ",\"skill\":0,\"round\":" + round + "}]");
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("desUid", "" + v.getTag());
					requestParams.put("round", "" + round);
					requestParams.put("skill", 0);
					if (!actorUidText.equals("-1")) requestParams.put("uid", "" + actorUidText);
					request("wolf.nwAction", requestParams, 7);
					addMessage("你对[" + getSeatPosition((Integer) v.getTag()) + "]号玩家使用了毒药", 3, null, -1);
					dismissSkillDialog();
				}
				break;
			case R.id.btn_check: //预言家查验
				if (v.getTag() != null) {
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("uid", "" + v.getTag());
					requestParams.put("round", "" + round);
					request("wolf.yyjAction", requestParams, 10);
					dismissSkillDialog();
				}
				break;
			// A List tag comes from cupid; any other tag is the hunter's target uid.
			case R.id.btn_kill:
				if (v.getTag() != null) {
					if (v.getTag() instanceof List) { // 爱神选择的两名情侣
						requestParams.clear();
						try {
							List<Integer> data = (List<Integer>) v.getTag();
							LogUtil.logWay("爱神选择----" + data.get(0) + "    " + data.get(1));
							requestParams.put("id", "" + roomId);
							// Seats in loveList are turned into uids; if reading two seats fails,
							// for example with only one selected, the cupid end call is sent
							// instead.
							requestParams.put("loveOneId", getSeatUser(data.get(0)).getUserAt(data.get(0)).getUid());
							requestParams.put("loveTwoId", getSeatUser(data.get(1)).getUserAt(data.get(1)).getUid());
							request("wolf.asAction", requestParams, 14);
							loveList.clear();
						} catch (Exception e) {
							loveList.clear();
							requestParams.put("id", "" + roomId);
							request("wolf.asActionEnd", requestParams, 14);
							LogUtil.logWay("爱神绑定错误，调用补偿接口");
						}
						loveActed = true;
						dismissSkillDialog();
						return;
					}
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("desUid", "" + v.getTag());
					requestParams.put("round", "" + round);
					if (!actorUidText.equals("-1")) requestParams.put("uid", "" + actorUidText);
					// An even round is day, so the day variant of the hunter shot is used.
					request(round % 2 == 0 ? "wolf.lrBtAction" : "wolf.lrAction", requestParams, 6); //偶数回合为白天
					LogUtil.logWay("猎人投票：" + (round % 2 == 0 ? "wolf.lrBtAction" : "wolf.lrAction") + "--[{\"id\":" + roomId + (actorUidText.equals("-1") ? "" : (",\"uid\":\"" + actorUidText + "\"")) + ",\"round\":" + round + ",\"desUid\":\"" + v.getTag() + "\"}]");
					dismissSkillDialog();
				}
				break;
			case R.id.btn_binding: //野孩子或术士绑定
				if (v.getTag() == null) {
					ToastUtils.show(this, "请选择需要绑定的人");
					return;
				}
				String action;
				if (roleType == 5) {
					action = "wolf.yhzAction";
				} else {
					action = "wolf.ssAction";
				}
				requestParams.clear();
				requestParams.put("id", "" + roomId);
				requestParams.put("uid", "" + v.getTag());
				requestParams.put("round", "" + round);
				request(action, requestParams, 13);
				// Kept for the warlock's soul-stone icon.
				bindTargetUid = (Integer) v.getTag();
				if (BaseApplication.debugMode) {
					addMessage((roleType == 5 ? "野孩子" : "术士") + "\n" + action + "\n" + "[{\"id\":" + round + ",\"uid\":\"" + v.getTag() + "\",\"round\":" + roomId + "}]", 3, "", -1);
				}
				dismissSkillDialog();
				break;
			// Requests the opposite of the current mute state; the button stays disabled until a
			// response arrives.
			case R.id.bt_banned: //禁麦 控麦
				bannedButton.setEnabled(false);
				requestParams.clear();
				requestParams.put("id", "" + roomId);
				requestParams.put("uid", "" + AppState.currentUser.getId());
				requestParams.put("operate", "" + (muted ? 1 : 2));
				request("wolf.forbidSay", requestParams, 12);
				break;
			// Ends last words, passes the mic, or otherwise toggles ready and start.
			case R.id.bt_state: //过麦、结束遗言或准备/开始
				if (lastWords) { //遗言
					stateButton.setVisibility(View.GONE);
					endSpeak(21);
					dead = true;
					lastWords = false;
				} else if (speakerPoi != 0) {
					stateButton.setVisibility(View.GONE);
					endSpeak(20);
				} else {
					toggleReady();
				}
				break;
			case R.id.ib_language:
				hideKeyboard(inputLayout.getWindowToken(), true); //隐藏键盘
				togglePhraseList();
				break;
			case R.id.ib_identity:
				showIdentity();
				break;
			case R.id.img_grad:
				if (roleSelectDialog == null) {
					roleSelectDialog = new GrabDialog(this, this);
					roleSelectDialog.setRoomType(roomType);
					roleSelectDialog.show(getSupportFragmentManager(), "", resumed); //选择身份
				} else {
					roleSelectDialog.show(getSupportFragmentManager(), "", resumed);
				}
				break;
			case R.id.ib_help:
				HelpDialog.getInstance().show(getSupportFragmentManager(), "");
				break;
			// A vote falls through to the cancel case so the dialog closes.
			case R.id.btn_vote: // 投票按钮
				LogUtil.logWay("投票");
				if (v.getTag() == null) {
					break;
				}
				LogUtil.logWay("调用投票接口");
				requestParams.clear();
				requestParams.put("id", "" + roomId);
				requestParams.put("uid", "" + v.getTag());
				requestParams.put("round", "" + round);
				request("wolf.vote", requestParams, 7);
				// 投票后继续执行下面的取消逻辑，关闭对话框
			case R.id.btn_cancel:
			case R.id.btn_cancels: //取消
				LogUtil.logWay("爱神随机选择");
				// The "love" tag marks cupid giving up, which sends the cupid end call.
				if (v.getTag() != null && (v.getTag().toString()).equals("love")) { // 爱神放弃选择
					loveActed = true;
					requestParams.clear();
					loveList.clear();
					requestParams.put("id", "" + roomId);
					request("wolf.asActionEnd", requestParams, 14);
				}
				dismissSkillDialog();
				break;
			default:
				break;
		}
		AppState.lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Builds the phrase list once at keyboard height and adds it to the foot bar; tapping a phrase
	 * fills the input.
	 */
	private void togglePhraseList() { //常用语列表
		if (phraseList == null) {
			phraseList = new ListView(this);
			phraseList.setBackgroundColor(Color.WHITE);
			phraseList.setScrollbarFadingEnabled(false);
			phraseList.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight));
			phraseList.setTag(false);
			((LinearLayout) footLayout).addView(phraseList);
			phraseList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, RoomConstants.chatPhrases));
			phraseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					inputEdit.setText(RoomConstants.chatPhrases[position]);
				}
			});
		}
		// The list's tag is the shown flag that toggleInputArea stores on the foot child at index
		// 1, so each call flips it.
		toggleInputArea((Boolean) phraseList.getTag());
	}

	/**
	 * Hides or shows the foot child at index 1 and records the new state in its tag.
	 */
	private void toggleInputArea(boolean hide) {
		LogUtil.logWay(hide ? "隐藏" : "显示");
		View v = ((LinearLayout) footLayout).getChildAt(1);
		if (v != null) {
			v.setVisibility(hide ? View.GONE : View.VISIBLE);
			v.setTag(!hide);
			if (!hide) {
				inputEdit.clearFocus();
			}
		}
	}

	/**
	 * Built once per game from roleType; the same dialog is shown again on later taps.
	 */
	private void showIdentity() { //我的身份
		if (identityView == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ImageView imageView = new ImageView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(params);
			imageView.setImageResource(RoomConstants.roleCardImages[roleType]);
			builder.setView(imageView);
			identityView = imageView;
			identityDialog = builder.create();
			identityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000)); //设置弹窗背景透明
		}
		identityDialog.show();
	}

	/**
	 * A non-owner toggles ready. The owner starts only when every seated player is ready and there
	 * are at least six.
	 */
	private void toggleReady() { //准备或开始游戏
		if (!owner) {
			stateButton.setEnabled(false);
			readyState = readyState == 1 ? 0 : 1;
			requestParams.clear();
			requestParams.put("id", "" + roomId);
			requestParams.put("status", readyState);
			request("wolf.readyStatus", requestParams, 3);
		} else {
			int ready = leftSeat.getReadyCount() + rightSeat.getReadyCount();
			int number = leftSeat.getUserCount() + rightSeat.getUserCount();

			LogUtil.logWay("房间准备人数：" + ready);
			LogUtil.logWay("房间人数：" + number);

			if (ready == number) {
				if (number >= 6) {
					LogUtil.logWay("开始游戏");
					requestParams.clear();
					requestParams.put("roomId", roomId);
					request("wolf.startGame", requestParams, 5);
				} else {
					ToastUtils.show(this, "当前人数不足，无法开始");
				}
			} else {
				ToastUtils.show(this, "没有全部准备，无法开始");
			}
		}
	}

	@Override
	public void onFailure(Throwable e, int reqType) {
		LogUtil.logWay("请求类型：" + reqType + "\n错误信息：" + e.getMessage());
		e.printStackTrace();
		if (reqType == 1) {
			finish(); //退出房间失败也退出
		}
		if (reqType == 3) { //恢复准备状态
			readyState = readyState != 1 ? 1 : 0;
			stateButton.setEnabled(true);
		}
		bannedButton.setEnabled(true);
	}

	@Override
	public void onSuccess(Object result, int reqType) {
		LogUtil.logWay("收到结果：" + reqType);
		if (reqType == 1) {  //退出房间
			finish();
		} else if (reqType == 38) {  //房间信息
			// Adds only users not already in their seat's column.
			List<UserBean> users = UserParser.parseRoomUserList((String) result);
			for (int i = 0; i < users.size(); i++) {
				if (!getSeatUser(users.get(i).getPoi()).containsUser(users.get(i).getUid())) {
					addUserToSeat(users.get(i));
					LogUtil.logWay("添加数据");
				}
			}
			LogUtil.logWay("刷新数据：" + users.size());
		} else if (reqType == 27) {    //返回用户信息
			LogUtil.logWay("查询：" + result);
			try {
				JSONObject reply = new JSONObject((String) result);
				LogUtil.logWay((String) result);
				JSONObject value = reply.getJSONObject("value");
				// AppState.currentUser is replaced only when both codes are 0, msg is "success"
				// and the parsed id matches.
				if (reply.getInt("code") == 0 && reply.getString("msg").equals("success") && value.getInt("code") == 0) {
					UserInfo info = UserParser.parseUserInfo(value);
					if (info == null || info.getId() != AppState.currentUser.getId()) throw new JSONException("解析失败");
					AppState.currentUser = info;
					PrefUtil.putLong(BaseApplication.getContext(), "updateTime", System.currentTimeMillis());  //在本地保存数据
				}
			} catch (JSONException e) {
				LogUtil.logWay("数据解析失败");
				e.printStackTrace();
			}
		} else if (reqType == 41) { //抢身份
			DateBean grabResult = (DateBean) result;
			LogUtil.logWay("抢身份：" + grabResult.toString());
			// Code 100012 means too little balance, so the reservation is undone.
			if (grabResult.getValue().getCode() == 100012) {
				resetGrab();
				addMessage("您的余额不足，不能进行抢身份操作，请确保余额足够再尝试操作^_^。", 3, "", -1);
			} else {
				addMessage("您预约了" + selectedRole + "身份,25金币将在游戏开始并成功获得" + selectedRole + "身份时扣除", 3, "", -1);
			}
		} else {
			DateBean bean = (DateBean) result;
			LogUtil.logWay(bean.getCode() + "----" + bean.getMsg() + "------" + (bean.getValue() == null) + " ---- ");
			if (BaseApplication.debugMode) {
				addMessage("请求结果：bean.getCode()：" + bean.getCode() + "\nbean.getMsg():" + bean.getMsg() + "\n(bean.getValue() == null):" + (bean.getValue() == null) + "\nty:" + reqType, 3, "", -1);
			}
			if (bean.getCode() == 0 && bean.getMsg().equals("success") && bean.getValue() != null && bean.getValue().getCode() == 0) {
				switch (reqType) {
					case 2: //操作座位成功
						LogUtil.logWay("座位操作");
						break;
					case 3: //准备状态设置成功
						// The button shows cancel while ready.
						stateButton.setBackground(ContextCompat.getDrawable(this, readyState == 1 ? R.drawable.btn_quxiao : R.drawable.btn_zhunbei));
						stateButton.setEnabled(true);
						getSeatUser(myPoi).setUserReady(myPoi, readyState == 1);
						break;
					case 4: //踢人成功
						LogUtil.logWay("踢人成功");
						break;
					case 5: //开始游戏
						LogUtil.logWay("开始游戏");
						break;
					case 7:
						LogUtil.logWay("发送投票结果");
						break;
					case 8:
						LogUtil.logWay("发言结束");
						break;
					case 9: //游戏结果
						LogUtil.logWay("游戏结束");
						break;
					case 10:
						LogUtil.logWay("查验成功");
						break;
					case 12: //控麦成功，切换按钮样式
						LogUtil.logWay("控麦操作成功");
						// The server accepted the switch, so the local flag flips.
						muted = !muted;
						bannedButton.setBackground(ContextCompat.getDrawable(this, muted ? R.drawable.btn_kaimai : R.drawable.btn_jinmai));
						break;
					case 13: //野孩子或术士绑定
						LogUtil.logWay((roleType == 5 ? "野孩子" : "术士") + "绑定操作成功");
						// The warlock's skill is spent and the soul stone appears on the target's
						// seat.
						if (roleType == 6) {
							warlockSkillReady = false;
							int targetPoi = getSeatPosition(bindTargetUid);
							getSeatUser(targetPoi).setSeatInfo(targetPoi, R.drawable.icon_linhunshi); //灵魂石
						}
						break;
					case 14:
						LogUtil.logWay("爱神绑定操作成功");
						break;
					default:
						break;
				}
			} else {
				LogUtil.logWay("请求失败...");
				// Undoes toggleReady's optimistic flip.
				if (reqType == 3) { //恢复准备状态
					readyState = readyState != 1 ? 1 : 0;
				}
				if (reqType == 1) {
					ToastUtils.show(this, "退出失败,请重试");
				}
			}
			bannedButton.setEnabled(true);
			if (reqType == 3) {
				stateButton.setEnabled(true);
			}
		}
	}

	/**
	 * Seats 1–6 are in the left column and all others in the right.
	 */
	public UserSeat getSeatUser(int poi) { //1-6 在左边，7-12 在右边
		return poi <= 6 ? leftSeat : rightSeat;
	}

	/**
	 * Called with a skill dialog's view. It wires that dialog's buttons and grid, then starts its
	 * 12-second countdown.
	 */
	public void bindSkillView(final View v, final int type) { //绑定技能对话框的视图
		countdownText = (TextView) v.findViewById(R.id.tv_time);  //显示时间的UI组件
		if (type == 25) { //女巫救人
			v.findViewById(R.id.btn_jr).setOnClickListener(this);
			v.findViewById(R.id.btn_bj).setOnClickListener(this);
		} else {
			playerGrid = (GridView) v.findViewById(R.id.gv_userimg);
			playerAdapter = new UserListAdapter(seatUsers, this, type, myPoi, seerRevealed, wolfCampJoined);
			playerGrid.setAdapter(playerAdapter);
			playerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The cell's id holds the player's uid and the tv_hao tag the seat number.
					View gridLay = view.findViewById(R.id.v_bk); //背景图片
					View tv = view.findViewById(R.id.tv_hao);
					Object selectPoiTag = playerGrid.getTag();
					LogUtil.logWay("爱神选择----" + tv.getTag());
					// Cupid toggles up to two seats; a third pick is ignored.
					if (36 == type) { // 爱神选择两人
						if (loveList.contains(tv.getTag())) {
							gridLay.setBackground(ContextCompat.getDrawable(RoomActivity.this, R.drawable.dialog_vote_img_blue));
							loveList.remove((Integer) tv.getTag());
						} else if (loveList.size() < 2) {
							loveList.add((Integer) tv.getTag());
							gridLay.setBackground(ContextCompat.getDrawable(RoomActivity.this, R.drawable.dialog_vote_img_red));
						}
					} else {
						// Other types allow one pick: the grid tag holds the chosen position,
						// re-tapping it does nothing, and a wolf's earlier mark is removed.
						if (selectPoiTag != null) { //取消之前的选择
							if (position == (Integer) selectPoiTag) { //重复点击忽略
								return;
							}
							playerGrid.getChildAt((Integer) selectPoiTag).findViewById(R.id.v_bk).setBackground(ContextCompat.getDrawable(RoomActivity.this, R.drawable.dialog_vote_img_blue));
							if (type == 22) {
								clearVoteMark((RelativeLayout) playerGrid.getChildAt((Integer) selectPoiTag).findViewById(R.id.rl_xuanze), myPoi);
							}
						}
						gridLay.setBackground(ContextCompat.getDrawable(RoomActivity.this, R.drawable.dialog_vote_img_red));
						playerGrid.setTag(position);
					}
					// A wolf's pick is shown to others and sent as wolf.wolfKill. When
					// markVoteSeat reports the vote finished it has sent the request itself, and
					// the dialog closes.
					if (type == 22) { //狼人刀人
						RelativeLayout layout = (RelativeLayout) playerGrid.getChildAt(position).findViewById(R.id.rl_xuanze);
						if (markVoteSeat(myPoi, layout, "" + view.getId(), true)) {
							requestParams.clear();
							requestParams.put("id", roomId);
							requestParams.put("uid", view.getId());
							requestParams.put("round", round);
							request("wolf.wolfKill", requestParams, 0);
						} else {
							dismissSkillDialog();
						}
					} else {
						// The chosen uid goes on the confirm button's tag for onClick to read.
						switch (type) {
							case 23: // 猎人开枪
								v.findViewById(R.id.btn_kill).setTag(Integer.valueOf(view.getId()));
								break;
							case 24: // 女巫毒人
								v.findViewById(R.id.btn_poison).setTag(Integer.valueOf(view.getId()));
								break;
							case 32: // 预言家查验
								v.findViewById(R.id.btn_check).setTag(Integer.valueOf(view.getId()));
								break;
							case 33: // 投票
								v.findViewById(R.id.btn_vote).setTag(Integer.valueOf(view.getId()));
								break;
							case 34:
							case 35:
								v.findViewById(R.id.btn_binding).setTag(Integer.valueOf(view.getId()));
								break;
							case 36:
								v.findViewById(R.id.btn_kill).setTag(loveList);
								v.findViewById(R.id.btn_cancels).setTag("love");
								break;
							default:
								break;
						}
					}
				}
			});
			switch (type) {
				case 23: // 猎人
					v.findViewById(R.id.btn_cancels).setOnClickListener(this);
					v.findViewById(R.id.btn_kill).setOnClickListener(this);
					break;
				case 24: // 女巫毒人
					v.findViewById(R.id.btn_poison).setOnClickListener(this);
					v.findViewById(R.id.btn_abandon).setOnClickListener(this);
					break;
				case 32:
					v.findViewById(R.id.btn_check).setOnClickListener(this);
					break;
				case 33: // 投票
					v.findViewById(R.id.btn_vote).setOnClickListener(this);
					v.findViewById(R.id.btn_cancel).setOnClickListener(this);
					break;
				case 34:
				case 35: //野孩子与术士
					v.findViewById(R.id.btn_binding).setOnClickListener(this);
					break;
				case 36: //爱神
					v.findViewById(R.id.btn_cancels).setOnClickListener(this);
					v.findViewById(R.id.btn_kill).setOnClickListener(this);
					break;
				default:
					break;
			}
		}
		// onNightTick, onHunterTick and onVoteTick count this down.
		actionCountdown = phaseDurations[3];
		actionDialogOpen = true;
	}

	/**
	 * Zeroing the countdown stops the ticks from treating the dialog as timed out.
	 */
	private void dismissSkillDialog() {
		if (skillDialog != null) {
			skillDialog.dismiss();
		}
		actionDialogOpen = false;
		actionCountdown = 0; //停止行动倒计时
	}

	/**
	 * 向服务器发送数据
	 */
	private void request(String method, HashMap<Object, Object> params, int type) {
		// A map holding only id "12" gives [{"id":"12"}]; an empty map sends "" and null sends
		// "[{}]".
		String reqData = params != null ? (params.size() > 0 ? "[" + new Gson().toJson(params) + "]" : "") : "[{}]";
		RequestManager.getInstance().setCallback(this).request(method, reqData, type);
	}

	//其他狼人改变投票对象
	private void handleWolfVote(String[] data) {
		// data[1] target uid, data[2] target seat, data[3] voting wolf's seat. That wolf's old
		// mark is cleared and its entry set to the new target.
		LogUtil.logWay(Arrays.toString(wolfMates));
		for (int i = 0; i < playerAdapter.getCount(); i++) {
			if (playerGrid.getChildCount() > 0 && playerAdapter.getItemId(i) == Integer.parseInt(data[1])) {
				for (int j = 0; j < wolfMates.length; j++) { //移除该狼之前的投票标记
					if (!wolfMates[j].equals("")) {
						String[] mateParts = wolfMates[j].split("#");
						if (mateParts[0].equals(data[3])) { //是那个狼
							if (!mateParts[1].equals("-1")) { //之前已经投过票
								LogUtil.logWay(wolfMates[j] + " ---  ");
								int gridIndex = findGridIndex(Integer.parseInt(mateParts[1])); //之前投的位置
								LogUtil.logWay(gridIndex + " ---- ");
								clearVoteMark((RelativeLayout) playerGrid.getChildAt(gridIndex).findViewById(R.id.rl_xuanze), Integer.parseInt(mateParts[0]));
							}
							wolfMates[j] = (mateParts[0] + "#" + data[2]);
						}
					}
				}
				LogUtil.logWay(Arrays.toString(wolfMates));
				LogUtil.logWay((playerGrid != null) + " -- " + playerGrid.getChildCount());
				LogUtil.logWay("投票框内容：" + playerGrid.getChildCount());
				if (!markVoteSeat(Integer.parseInt(data[3]), (RelativeLayout) playerGrid.getChildAt(i).findViewById(R.id.rl_xuanze), data[1], false)) {
					dismissSkillDialog();
				}
			}
		}
	}

	/**
	 * 在被投玩家的标记框中显示投票狼人的位置，所有存活狼人都投了同一人时结束刀人
	 *
	 * @param voterPoi  投票狼人的位置
	 * @param targetUid 被投人ID
	 * @param isSelf    是自己投票时为true
	 * @return 投票结束时返回false
	 */
	private boolean markVoteSeat(int voterPoi, RelativeLayout rl_xuanze, String targetUid, boolean isSelf) {
		// Counts living wolves, puts voterPoi in the first free mark box and returns false when
		// the vote is settled. Settled means all other living wolves already marked this target,
		// or four boxes are taken.
		int number = 0; //存活狼人数量
		for (int i = 0; i < wolfMates.length; i++) {
			if (!TextUtils.isEmpty(wolfMates[i])) {
				number++;
			}
		}
		if (BaseApplication.debugMode) {
			addMessage("狼人数据：" + Arrays.toString(wolfMates) + "\nnumber:" + number, 3, "", -1);
		}
		int marked = 0;
		for (int j = 0; j < rl_xuanze.getChildCount(); j++) {
			// A tag of 0 or null means the box is free.
			if (rl_xuanze.getChildAt(j).getTag() != null && (Integer) rl_xuanze.getChildAt(j).getTag() != 0) { //已被占用的标记框
				if (++marked == 4) {
					if (isSelf) {
						requestParams.clear();
						requestParams.put("id", "" + roomId);
						requestParams.put("uid", targetUid);
						requestParams.put("round", "" + round);
						request("wolf.wolfKill", requestParams, 0);
						return false;
					}
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("round", "" + round);
					request("wolf.wolfKillEnd", requestParams, 6);
					return false;
				}
				continue;
			}
			rl_xuanze.getChildAt(j).setVisibility(View.VISIBLE); //显示标记框
			((TextView) rl_xuanze.getChildAt(j)).setText("" + voterPoi);
			rl_xuanze.getChildAt(j).setTag(Integer.valueOf(voterPoi));
			playerGrid.setEnabled(true);
			// Example: three living wolves with two boxes already marked means the third vote
			// settles it, since marked 2 equals 3-1.
			if (marked == number - 1) { //所有狼人都已投票
				if (isSelf) {
					requestParams.clear();
					requestParams.put("id", "" + roomId);
					requestParams.put("uid", targetUid);
					requestParams.put("round", "" + round);
					request("wolf.wolfKill", requestParams, 0);
					return false;
				}
				requestParams.clear();
				requestParams.put("id", "" + roomId);
				requestParams.put("round", "" + round);
				request("wolf.wolfKillEnd", requestParams, 6);
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Frees the first box tagged with that seat.
	 */
	private void clearVoteMark(RelativeLayout rl_xuanze, int poi) { //清空该位置的标记框
		for (int j = 0; j < rl_xuanze.getChildCount(); j++) {
			if (rl_xuanze.getChildAt(j).getTag() != null && (Integer) rl_xuanze.getChildAt(j).getTag() == poi) {
				rl_xuanze.getChildAt(j).setVisibility(View.GONE);  //标志框隐藏
				rl_xuanze.getChildAt(j).setTag(Integer.valueOf(0));
				((TextView) rl_xuanze.getChildAt(j)).setText("");
				break;
			}
		}
	}

	private void checkGameOver() { //游戏是否结束
		requestParams.clear();
		requestParams.put("id", "" + roomId);
		request("wolf.isGameOver", requestParams, 9);
	}

	/**
	 * Returns the column's firstSeatNumber plus the user's index, or -1 when not seated; with the
	 * right column starting at 7, index 2 gives seat 9.
	 */
	public int getSeatPosition(int uid) { // 传入用户ID获取座位号  left为1-6 right为7-12
		UserSeat user;
		if (leftSeat.containsUser(uid)) {
			user = leftSeat;
		} else {
			user = rightSeat;
		}
		int index = user.findSeatIndex(uid);
		return index == -1 ? -1 : user.firstSeatNumber + index;
	}

	/**
	 * data[1] uid, data[2] seat, data[4] ready flag; an unknown user triggers a room-info refresh.
	 */
	private void handleSeatStatus(String[] data) { //用户准备
		int poi = Integer.parseInt(data[2]);
		//房间里有该用户则更新准备状态，否则重新请求房间信息
		if (getSeatUser(poi).containsUser(Integer.parseInt(data[1]))) {
			getSeatUser(poi).setUserReady(poi, Integer.parseInt(data[4]) == 1);
		} else {
			requestRoomInfo();
		}
	}

	private void requestRoomInfo() {   //请求房间信息
		requestParams.clear();
		requestParams.put("id", "" + roomId);
		request("wolf.roomInfo", requestParams, 38);
	}

	/**
	 * Slides the foot bar along Y by a distance equal to its width; skipped when dead or hidden.
	 */
	private void animateFoot(boolean hidden) { //底部操作栏移出或移回
		if (!dead && footLayout.getVisibility() == View.VISIBLE) {
			int top, bottom;
			if (hidden) {
				top = footLayout.getWidth();
				bottom = 0;
			} else {
				top = 0;
				bottom = footLayout.getWidth();
			}
			ObjectAnimator animator = ObjectAnimator.ofFloat(footLayout, "translationY", bottom, top);
			animator.setDuration(500);
			animator.start();
		}
	}

	/**
	 * Converts each grid item's uid to a seat and returns the matching position, or -1.
	 */
	private int findGridIndex(int poi) { //查找该座位号在列表中的下标
		for (int i = 0; i < playerAdapter.getCount(); i++) {
			LogUtil.logWay(getSeatPosition((int) playerAdapter.getItemId(i)) + "查找" + poi);
			if (getSeatPosition((int) playerAdapter.getItemId(i)) == poi) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) { //点击输入框以外区域时隐藏键盘
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View currentFocus = getCurrentFocus();
			if (isTouchOutside(currentFocus, event)) {
				hideKeyboard(currentFocus.getWindowToken(), true);
				toggleInputArea(true);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Checks only the vertical bounds. Example: top 1500 and height 100 count y 1550 as inside and
	 * y 1400 as outside.
	 */
	private boolean isTouchOutside(View view, MotionEvent event) {
		boolean outside = false;
		if (view != null && view instanceof EditText) {
			int[] location = {0, 0};
			view.getLocationInWindow(location);
			int top = location[1];
			int bottom = view.getHeight() + top;
			if (!(event.getY() > top) || !(event.getY() < bottom)) {
				outside = true;
			}
		}
		return outside;
	}

	private void hideKeyboard(IBinder token, boolean notAlways) {
		if (token != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token,
					notAlways ? InputMethodManager.HIDE_NOT_ALWAYS : InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	private void clearSpeaking() { //清除所有人的发言状态
		for (int i = 0; i < seatUsers.size(); i++) {
			setSeatSpeaking(seatUsers.get(i).getPoi(), false);
		}
	}

	/**
	 * Shows a gift only when both sender and receiver are seated; the key ties caches to sender,
	 * receiver, value, name and count.
	 */
	public void showGift(int toUid, int fromUid, String giftName, int giftValue, String avatar, int num, String giftImage) { //展示礼物
		if (getSeatUser(getSeatPosition(toUid)).getUserAt(getSeatPosition(toUid)) != null && getSeatUser(getSeatPosition(fromUid)).getUserAt(getSeatPosition(fromUid)) != null) {
			String allGiftFor = fromUid + "#" + toUid + "#" + giftValue + "#" + giftName + "#" + num; //数据的键
			getSeatUser(getSeatPosition(toUid)).getUserAt(getSeatPosition(toUid)).getUserName();
			String fromName = getSeatUser(getSeatPosition(fromUid)).getUserAt(getSeatPosition(fromUid)).getUserName();
			Log.d("num", "num=" + num);
			// A first single gift plays with count 0; any other count is lowered by one, so 5
			// gives 4.
			if (num == 1) {
				if (giftModels.get(allGiftFor) == null) {
					num = 0;
				}
			} else {
				num -= 1;
			}
			Gift model = new Gift(num);
			model.setGiftIcon(giftValue);
			model.setSenderName(fromName);  //谁送礼
			model.setSenderAvatar(avatar);
			model.setGiftContent("送给[" + getSeatPosition(toUid) + "]号玩家[" + giftName + "]");
			model.setReward("" + giftImage);
			// Big gifts reuse one dialog per key and cache the model while it animates.
			if (isBigGift(allGiftFor)) { //大礼物动画
				GiftAnimationDialog dialog;
				if (giftDialogs.get(allGiftFor) == null) {
					dialog = new GiftAnimationDialog(this, model);
					giftDialogs.put(allGiftFor, dialog);
				} else {
					dialog = giftDialogs.get(allGiftFor);
				}
				if (dialog.isAnimating()) { //正在展示则先缓存
					giftModels.put(allGiftFor, model);
				} else {
					if (giftModels.get(allGiftFor) != null) {
						dialog.setGift(giftModels.get(allGiftFor));
					}
					dialog.show(getSupportFragmentManager(), allGiftFor, resumed);
				}
			} else { //小礼物动画
				// Small gifts get one frame layout per key, and a cached count is added to the new
				// one.
				GiftFrameLayout view;
				if (giftLayouts.get(allGiftFor) == null) {
					GiftFrameLayout newLayout = new GiftFrameLayout(this);
					newLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					giftLayouts.put(allGiftFor, newLayout);
					view = giftLayouts.get(allGiftFor);
					giftContainer.addView(giftLayouts.get(allGiftFor));
				} else {
					view = giftLayouts.get(allGiftFor);
				}
				if (giftModels.get(allGiftFor) != null) {
					model.setGiftCount(giftModels.get(allGiftFor).getGiftCount() + num);
				}
				if (!view.isAnimating()) {
					playGiftAnimation(view, model, allGiftFor);
				} else {
					giftModels.put(allGiftFor, model);
				}
			}
		}
	}

	/**
	 * Big means a 9999-rose key or one naming one of the listed vehicles.
	 */
	public boolean isBigGift(String s) {  //是否大礼物
		return s.contains("玫瑰花#9999") || s.contains("游艇") || s.contains("跑车") || s.contains("火箭") || s.contains("飞机");
	}

	private void playGiftAnimation(final GiftFrameLayout view, Gift model, String dictKey) {
		view.setModel(model);
		view.playAnimation(model.getGiftCount()).addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				synchronized (giftModels) {
					try {
						view.setVisibility(View.GONE);
						// After a small animation ends, cached big gifts show their dialogs and
						// cached small ones replay on this view; with nothing cached the container
						// is emptied.
						if (giftModels.size() > 0) { //播放缓存的礼物
							for (String key : giftModels.keySet()) {
								if (isBigGift(key)) {
									if (giftDialogs.get(key) != null) {
										giftDialogs.get(key).setGift(giftModels.get(key));
										giftDialogs.get(key).show(getSupportFragmentManager(), key, resumed);
										giftDialogs.remove(key);
									}
									continue;
								}
								if (giftModels.get(key) != null) {
									view.setVisibility(View.VISIBLE);
									view.playAnimation(giftModels.get(key).getGiftCount());
									giftModels.remove(key);
								}
							}
						} else {
							giftContainer.removeAllViews();
							giftLayouts.clear();
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * The listener stays attached until a nonzero height is measured.
	 */
	private void watchKeyboardHeight() { //监听软键盘高度
		if (keyboardHeight == 0) {
			ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect appRect = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(appRect);
					int height = getWindow().getDecorView().getRootView().getHeight();
					// Example: root height 1920 and visible bottom 1200 give 720.
					keyboardHeight = height - appRect.bottom;
					if (keyboardHeight != 0) {
						inputEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						LogUtil.logWay("软键盘移除监听");
					}
				}
			};
			inputEdit.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onGift(UserInfo info, int type, boolean room) {
		if (info == null) {
			Toast.makeText(this, "操作异常", Toast.LENGTH_SHORT).show();
		} else {
			new GiftDialog(this, info, type, true, getSeatPosition(AppState.currentUser.getId()), getSeatPosition(info.getId()), this).show(getSupportFragmentManager(), "");
		}
	}

	@Override
	public void onKick(int id, int uid) { //踢人，房间号，用户ID
		// Builds the JSON by hand with round fixed at 1.
		RequestManager.getInstance().setCallback(this).request("wolf.kick", "[{\"id\":" + id + ",\"round\":1,\"uid\":\"" + uid + "\"}]", 4);
	}

	@Override
	public void onGiftSent(int toUid, int fromUid, String giftName, int giftValue, String avatar, int num, String giftImage) {
		showGift(toUid, fromUid, giftName, giftValue, avatar, num, giftImage);
	}

	@Override
	public void onGiftMessage(String content, boolean isGift, int num, String to, String from, String giftId) {
		sendMessage(content, isGift, num, to, from, giftId);
	}

	@Override
	public void onMessagesReceived(List<EMMessage> list) { //收到聊天室消息
		for (final EMMessage msg : list) {
			if (msg.getChatType() == EMMessage.ChatType.ChatRoom) {
				final String data = msg.getBody().toString(); //聊天内容
				final String from = msg.getFrom();
				final boolean isGift = msg.getBooleanAttribute("isGift", false);
				switch (msg.getChatType()) {
					case ChatRoom:
						// Cuts the text out of the body's string form: for txt:"hi",
						// indexOf(":")+2 skips the colon and quote and length-1 drops the last
						// quote, giving hi.
						LogUtil.logWay("收到聊天室消息:" + data.substring(data.indexOf(":") + 2, data.length() - 1));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int senderUid = Integer.parseInt(from);
								if (leftSeat.containsUser(senderUid) || rightSeat.containsUser(senderUid)) { //发送者在座位上
									int senderPoi = getSeatPosition(senderUid);
									if (isGift) {
										String giftFrom = msg.getStringAttribute("from", "");
										String giftTo = msg.getStringAttribute("to", "");
										int num = msg.getIntAttribute("num", 1);
										String giftId = msg.getStringAttribute("giftId", "");
										// The gift image is the last "+"-separated part of the
										// body.
										String[] parts = data.split("\\+");
										String giftImage = "";
										if (parts.length > 0) {
											giftImage = parts[parts.length - 1];
										}
										LogUtil.logWay("收到礼物:" + giftId + " num:" + num + "谁发的：" + giftFrom + "发给谁：" + giftTo + "   " + giftImage);
										addMessage(data.substring(data.indexOf(":") + 2, data.length() - 1), 0, giftId, num);
										showGift(Integer.parseInt(giftTo), Integer.parseInt(giftFrom), AppState.giftNameMap.get(giftId), AppState.giftIconMapAlt.get(giftId), getSeatUser(senderPoi).getUserAt(senderPoi).getUserImg(), num, giftImage);
									} else {
										RoomMessageBean bean = new RoomMessageBean(from, data.substring(data.indexOf(":") + 2, data.length() - 1), 1, -1);
										bean.poi = senderPoi;
										bean.userName = getSeatUser(senderPoi).getUserAt(senderPoi).getUserName();
										messageAdapter.addMessage(bean);
									}
								}
							}
						});
						continue;
					default:
						continue;
				}
			}
		}
	}

	@Override
	public void onRoomMessage(RoomMessageBean bean) { //房间消息处理
		if (bean != null) {
			if (bean.isOut) {
				if (bean.type == 1) {
					showLeaveDialog(1);
				} else {
					if (bean.type == 2) {
						Intent intent = new Intent();
						intent.putExtra("roomId", roomId);
						setResult(2, intent);
					}
					// A differing AppState.joinRoomId means the player is switching rooms, so
					// result 3 carries the new id.
					if (AppState.joinRoomId != roomId) { //要加入其他房间
						Intent intent = new Intent();
						LogUtil.logWay("加入房间号：" + AppState.joinRoomId);
						intent.putExtra("roomId", AppState.joinRoomId);
						setResult(3, intent);
					}
					leaveRoom(); //退出房间
				}
			} else if (bean.uid != 0) { //发言人
				speakerMuted = !bean.isSpeaker;
				setSeatSpeaking(getSeatPosition(bean.uid), speakerMuted);
			} else if (bean.audioVolumeInfos != null) { //音量信息
				for (IRtcEngineEventHandler.AudioVolumeInfo info : bean.audioVolumeInfos) {
					int uid = info.uid;
					int volume;
					// Volume 0–84 is level 1, 85–169 is level 2 and above is level 3, so 120 gives
					// level 2; uid 0 is the local player.
					if (info.volume < 85) {
						volume = 1;
					} else if (info.volume < 170) {
						volume = 2;
					} else {
						volume = 3;
					}
					setSeatBadge(uid == 0 ? myPoi : getSeatPosition(uid), volume);// 0 为自己
					if (uid == 0) {
						int drawable = volume == 1 ? R.drawable.bg_yuyingdi : (volume == 2 ? R.drawable.bg_yuyingzhong : R.drawable.bg_yuyinggao);
						micIcon.setImageResource(drawable);//本人声音强度标识
					}
				}
			}
		}
	}
}
