/*
 * Links one game room's three incoming channels to two callback interfaces. EMClient chat messages
 * and EventBus RoomMessageBean events go to MessageListener, and '#'-separated TCP command lines
 * from NettyManager are parsed by CommandDispatcher into CommandListener calls. The constructor
 * registers all three sources and opens the TCP connection. leaveRoom removes each registration,
 * closes TCP, unbinds the engine service and leaves the chat room, so it is the matching teardown
 * for each instance. buildResult turns a game-over result code into display text and switches the
 * backstage sound through updateBackstage.
 */
package com.velbetro.langren.activity.gameroom;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.utils.LogUtil;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Controls chat room (EMClient) and TCP (NettyManager) lifecycle.
 */
public class ChatRoomController implements EMMessageListener {

    /**
     * May be null; both delivery paths check it before each call.
     */
    private MessageListener messageListener;
    private CommandDispatcher commandDispatcher;
    /**
     * Set once in the constructor and never replaced, so leaveRoom reads it without a null check.
     */
    private Subscription subscription;

    /**
     * Callback for room messages from the EventBus and chat messages from EMClient.
     */
    public interface MessageListener {
        void onRoomMessage(RoomMessageBean msg);
        void onMessagesReceived(List<EMMessage> messages);
    }

    /**
     * Callback interface for TCP server commands.
     */
    public interface CommandListener {
        void onUserJoin(String[] cmd);
        void onUserLeave(String[] cmd, int index);
        void onUserOut(String[] cmd);
        void onGameStart(String[] cmd);
        void onNightStart(String[] cmd);
        void onCheckResult(String[] cmd);
        void onDeathInfo(String[] cmd);
        void onRoundInfo(String[] cmd);
        void onSpeakStart(String[] cmd);
        void onVoteResult(String[] cmd);
        void onGameOver(String[] cmd);
        void onReadyStatus(String[] cmd);
        void onWolfVote(String[] cmd);
        void onHunterSkill(String[] cmd);
        void onSeatLock(String[] cmd);
        void onHunterActionEnd(String[] cmd);
        void onLastWords(String[] cmd);
        void onMicControl(String[] cmd);
        void onWildChildRage(String[] cmd);
        void onSoulStoneTriggered(String[] cmd);
        void onWildChildBound(String[] cmd);
        void onOwnerChanged(String[] cmd);
        void onRoleConfig(String[] cmd);
        void onCupidAction(String[] cmd);
    }

    /**
     * Constructing the controller already subscribes to all three sources, with no separate start
     * call. Room events are subscribed on an io thread and observed on the Android main thread, so
     * onRoomMessage runs on the main thread.
     */
    public ChatRoomController(MessageListener messageListener, CommandListener commandListener) {
        this.messageListener = messageListener;

        // Register EMClient message listener
        EMClient.getInstance().chatManager().addMessageListener(this);

        // Subscribe to typed EventBus messages
        subscription = EventBus.getInstance()
                .observe(RoomMessageBean.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureBuffer()
                .subscribe(new RoomMessageSubscriber());

        // Create command dispatcher with callback-based listener
        commandDispatcher = new CommandDispatcher(commandListener);
        // The dispatcher is kept in a field because the same instance must be passed to
        // removeMessageListener in leaveRoom.
        NettyManager.getInstance().addMessageListener(commandDispatcher);

        // Connecting comes after the dispatcher is registered, so the dispatcher is already
        // attached to NettyManager when the connection is opened.
        NettyManager.getInstance().connect(0);
    }

    // EMClient callbacks
    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        // Forwards the whole batch unchanged; with no listener the batch is dropped.
        if (messageListener != null) {
            messageListener.onMessagesReceived(messages);
        }
    }

    /**
     * EMMessageListener requires the command, read, delivery and change callbacks, but the
     * controller ignores all of them.
     */
    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
        // Not handled
    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {
        // Not handled
    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {
        // Not handled
    }

    @Override
    public void onMessageChanged(EMMessage message, Object object) {
        // Not handled
    }

    /**
     * Build game result display data: [result title, result message, value passed to updateBackstage].
     */
    public Object[] buildResult(String resultType, int playerTeam, boolean isInLover) {
        // Slot 0 is the winning side, slot 1 is the player's outcome text and slot 2 is the sound
        // value. For example, resultType "0" with playerTeam 0 gives the good-side title, the +10
        // loss text and 4; with playerTeam 1 it gives the +20 win text instead.
        Object[] result = new Object[3];
        switch (resultType) {
            case "0":
                result[0] = "好人胜利";
                result[1] = (playerTeam == 0) ? "游戏失败!本局您经验值＋10，加油哦" : "游戏胜利!本局您经验值＋20，太棒了";
                result[2] = 4;
                break;
            // Codes "1" and "2" produce identical output. Here playerTeam 0 is the winning case,
            // the reverse of code "0".
            case "1":
                result[0] = "狼人胜利";
                result[1] = (playerTeam != 0) ? "游戏失败!本局您经验值＋10，加油哦" : "游戏胜利!本局您经验值＋20，太棒了";
                result[2] = 5;
                break;
            case "2":
                result[0] = "狼人胜利";
                result[1] = (playerTeam != 0) ? "游戏失败!本局您经验值＋10，加油哦" : "游戏胜利!本局您经验值＋20，太棒了";
                result[2] = 5;
                break;
            // The lover outcome depends only on isInLover, not on playerTeam, and a lover win
            // shows +40.
            case "3":
                result[0] = "情侣胜利";
                result[1] = isInLover ? "游戏胜利!本局您经验值＋40，太棒了" : "游戏失败!本局您经验值＋10，加油哦";
                result[2] = 5;
                break;
        }
        // Any resultType outside "0" to "3" leaves result[2] null, so this unboxing throws
        // NullPointerException before returning. A null resultType already fails at the switch.
        updateBackstage((Integer) result[2]);
        return result;
    }

    /**
     * Stops the backstage engine, then starts it with the given value.
     */
    public void updateBackstage(int sound) {
        // joinChannel stops what plays and rejoins the voice channel before the new sound plays.
        EngineClient.getInstance().joinChannel();
        EngineClient.getInstance().playSound(sound);
    }

    /**
     * Remove EMClient, TCP listeners and leave chat room.
     */
    public void leaveRoom(String chatroomId) {
        // Unsubscribe from EventBus
        if (!subscription.isUnsubscribed()) {
            // The check makes a repeated leaveRoom call skip this step.
            subscription.unsubscribe();
        }

        // Remove command listener
        if (commandDispatcher != null) {
            NettyManager.getInstance().removeMessageListener(commandDispatcher);
        }

        // Disconnect TCP
        LogUtil.logWay("TCP断开");
        // The dispatcher is detached before the connection closes, so commands are no longer
        // routed through it during shutdown.
        NettyManager.getInstance().close();
        EngineClient.getInstance().unbindService();
        // Removing this listener stops onMessageReceived forwarding before the chat room is left.
        EMClient.getInstance().chatManager().removeMessageListener(this);
        EMClient.getInstance().chatroomManager().leaveChatRoom(chatroomId);
    }

    /**
     * Dispatches TCP server commands to callback-based listener.
     */
    private class CommandDispatcher implements ConnectionListener.MessageListener {
        /**
         * May be null, in which case each delivery is only logged and nothing is dispatched.
         */
        private CommandListener listener;

        public CommandDispatcher(CommandListener listener) {
            this.listener = listener;
        }

        @Override
        public void onMessage(String cmd) {
            LogUtil.logWay(cmd);
            if (listener == null) return;

            // Every line of a delivery is one command. An empty line gives parts [""] and
            // matches no case.
            for (String actualCmd : cmd.split("\n")) {
                // Example: "1#a#b\n2#c" calls onUserJoin with ["1","a","b"], then onUserLeave with
                // ["2","c"] and 1. The code stays at index 0 of the array each callback receives.
                // Because split drops trailing empty strings, a final newline adds no extra
                // command.
                String[] parts = actualCmd.split("#");
                LogUtil.logWay("执行命令: " + parts[0]);

                // Codes 6, 11, 14, 15, 19, 20 and any unknown code fall through silently.
                // onUserLeave always receives type 1.
                switch (parts[0]) {
                    case "1": listener.onUserJoin(parts); break;
                    case "2": listener.onUserLeave(parts, 1); break;
                    case "3": listener.onUserOut(parts); break;
                    case "4": listener.onGameStart(parts); break;
                    case "5": listener.onNightStart(parts); break;
                    case "7": listener.onCheckResult(parts); break;
                    case "8": listener.onDeathInfo(parts); break;
                    case "9": listener.onRoundInfo(parts); break;
                    case "10": listener.onSpeakStart(parts); break;
                    case "12": listener.onVoteResult(parts); break;
                    case "13": listener.onGameOver(parts); break;
                    case "16": listener.onReadyStatus(parts); break;
                    case "17": listener.onWolfVote(parts); break;
                    case "18": listener.onHunterSkill(parts); break;
                    case "21": listener.onSeatLock(parts); break;
                    case "22": listener.onHunterActionEnd(parts); break;
                    case "23": listener.onLastWords(parts); break;
                    case "24": listener.onMicControl(parts); break;
                    case "25": listener.onWildChildRage(parts); break;
                    case "26": listener.onSoulStoneTriggered(parts); break;
                    case "27": listener.onWildChildBound(parts); break;
                    case "28": listener.onOwnerChanged(parts); break;
                    case "29": listener.onRoleConfig(parts); break;
                    case "30": listener.onCupidAction(parts); break;
                }
            }
        }
    }

    /**
     * Dispatches typed RoomMessageBean from EventBus to messageListener.
     */
    private class RoomMessageSubscriber extends Subscriber {
        /**
         * Raw Subscriber, so onNext receives Object and casts it; anything that is not a
         * RoomMessageBean throws ClassCastException at that cast.
         */
        @Override
        public void onCompleted() {}

        /**
         * Completion and errors from the stream are not forwarded to messageListener.
         */
        @Override
        public void onError(Throwable e) {}

        @Override
        public void onNext(Object msg) {
            deliverMessage((RoomMessageBean) msg);
        }

        /**
         * Calling this directly delivers on the caller's thread instead of the main thread that
         * the subscription path uses.
         */
        public void deliverMessage(RoomMessageBean msg) {
            if (messageListener != null) {
                messageListener.onRoomMessage(msg);
            }
        }
    }
}
