/*
 * Shows the game's help screen as a dialog with three buttons that open a content page and two
 * that dismiss it. onCreateDialog inflates the layout, keeps its views in fields and routes every
 * button to onClick. onClick hides the menu buttons and shows the description layout. It then
 * fills one ListView through RoleTermAdapter, passing mode 1 for roles, 2 for terms or 3 for
 * rules. Each content list is built from the string and icon arrays on its first click and kept in
 * a field, so later clicks reuse it for as long as this object lives.
 */
package com.velbetro.langren.views;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.RoleTermAdapter;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.RoleBean;
import com.velbetro.langren.bean.TermBean;
import com.velbetro.langren.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The view fields are null until onCreateDialog runs, and they are replaced each time the dialog
 * is created again.
 */
public class HelpDialog extends BaseDialog implements View.OnClickListener{

    /**
     * Shared object handed out by getInstance; it is created lazily and nothing here sets it back
     * to null.
     */
    private static HelpDialog instance;
    //关闭按钮及各分类图标按钮
    private ImageButton closeButton,ruleButton,introduceButton,termButton;
    //第二个关闭按钮
    private ImageButton closeSecondaryButton;
    /**
     * Extra image made visible only on the rules page; nothing in this class hides it again.
     */
    private View ruleImage;

    //章节标签
    private ImageView titleImage;
    //描述列表
    private ListView infoList;

    //描述根布局
    private View descLayout;
    //角色信息
    private List<RoleBean> roles;
    /**
     * Term rows, built on the first terms click.
     */
    private List<TermBean> terms;
    /**
     * Rules page rows in display order: a header image followed by its rows, for each of three
     * sections.
     */
    private List<TermBean> ruleTerms;


    //角色描述
    private String[] roleNames = new String[]{"狼人","村民","女巫","猎人","预言家","野孩子","术士","爱神"};
    /**
     * Matched by index to roleNames and roleIcons; the role loop reads all three with one index
     * bounded by roleNames, so they must have the same length.
     */
    private String[] roleDescriptions = new String[]{"隐匿于好人之中，夜间行动，每晚可杀死一名玩家，杀光好人获胜",
            "平民一枚，无任何特殊技能，协助神职将狼人一一除掉",
            "每局有一瓶解药和一瓶毒药，每晚最多可使用其中一瓶",
            "在被狼人杀死或白天被投票处决时，可选择枪杀场上一名玩家，也可以放弃使用技能，若被女巫毒死则不触发枪杀技能",
            "每晚可查验一名玩家是否为狼人，当有野孩子或者爱神时，预言家可以精准查出其身份",
            "每局第一个黑夜绑定一名玩家为自己主人，主人被杀或票死后，野孩子会因暴怒而加入狼人阵营，主人逃跑不触发变狼",
            "每局可选择一名玩家绑定灵魂石，被绑定的玩家死亡后将获得一次重生",
            "每局选择二名玩家绑定为情侣，情侣中一人死亡，另一人会立即殉情，若为狼狼恋，爱神将变为狼人"};

    //角色头像
    private  int[] roleIcons = new int[]{R.drawable.bg_langren,R.drawable.bg_cunming,R.drawable.bg_nvwu,
    R.drawable.bg_lieren,R.drawable.bg_yuyanjia,R.drawable.bg_yehaizi,R.drawable.bg_shushi,
    R.drawable.bg_aishenbz};

    //术语描述
    private String[] termNames = new String[]{"查杀","金水","银水","焊跳","强神","自刀","扛推","身份",
            "划水","挡刀","穿衣","脱衣","聊爆","贴脸","捞","归票","认出","前置位","后置位","顺推",
            "逆推","灵魂石"};
    /**
     * Paired by index with termNames; the terms loop is bounded by termNames, so a shorter array
     * here throws an index error.
     */
    private String[] termDescriptions = new String[]{"指预言家查验出某位玩家为狼人","指预言家查验出某位玩家为好人","指被女巫夜间救过的玩家",
            "指狼人自称神职","指技能比较强的神职","指夜间狼人为了骗药或骗取信任而自杀的行为","指好人判断不出谁是狼人的时候，必须推出一个玩家进行投票处决",
            "指假跳预言家，查杀另一个人，企图炸出他的身份","指发言没价值，提供不了有效线索","指假跳一个神职，帮该神职挨狼刀","指对其他玩家明说或者暗示出的自己的身份",
            "指玩家之前说自己是某个身份，后续又说自己并非该身份","指玩家言语前后矛盾，存在严重漏洞，一般是指狼人","指做出一些威胁、发毒誓、骂人等与游戏无关的发言，以求得他人信任的言行",
            "认为某玩家是好身份,为其进行辩解","通常由神职总结发言，号召大家集中将某玩家投票出局","玩家声称自己是好身份，但不是神职，是村民，如果不相信，可以把自己票出去","由于发言者通常由被刀的下一个玩家开始轮流发言，相对而言,先发言的位置称之为前置位",
            "由于发言者通常由被刀的下一个玩家开始轮流发言，相对而言,后发言的位置称之为后置位","没有线索时，按位置序号从小到大顺着推","没有线索时，按位置序号从大到小逆着推",
            "被术士绑定了灵魂石的玩家，死亡后将立即获得一次重生"};


    /**
     * Paired by index with roleConfigs, whose length bounds the loop; index 0 gives the six-player
     * row.
     */
    private String[] playerCounts = new String[]{"6人局","7人局","8人局","9人局","10人局","11人局","12人局"};
    private String[] roleConfigs = new String[]{"2狼1女巫3村民","2狼1女巫4村民","3狼1女巫1预言家3村民","3狼1女巫1预言家1猎人3村民"
            ,"3狼1女巫1预言家1猎人4村民","3狼1女巫1预言家1野孩子1猎人4村民","4狼1女巫1预言家1猎人4村民1特殊神职（野孩子，术士，爱神随机出现）"};
    /**
     * Includes section headings and a separator entry; each entry becomes a row with an empty
     * second argument.
     */
    private String[] winConditions = new String[]{"学生专区和标准模式：","好人阵营胜利条件：消灭所有狼人，获得20经验值；若失败，经验值+10",
            "狼人阵营胜利条件：杀掉所有好人，获得20经验值；若失败，经验值+10","——","烧脑模式：","好人阵营胜利：消灭所有狼人以及人狼情侣，经验值+20；若失败，经验值+10",
            "狼人阵营胜利：杀掉所有好人，若有人狼情侣需杀掉人狼情侣，经验值+20；若失败，经验值+10","情侣阵营胜利：人狼情侣存活，杀掉所有其他角色，经验值+40；若失败，经验值+10"};


    /**
     * Each step is added with its position, 0 to 2, as the second argument.
     */
    private String []flowTexts = new String[]{"狼人开始行动，每晚可杀一人，女巫可以选择是否救被杀掉的玩家，或者选择毒死一名玩家（同一夜女巫只能执行一个操作）预言家每晚可以查验一个玩家的身份。",
            "法官公布昨晚死亡的玩家，若是猎人死完则触发技能可以选择枪杀一名玩家（被女巫毒死不触发技能）。从随机玩家开始轮流发言，发言结束后，进行投票，得票最多者死亡。若平票则投票作废，进入下一个夜晚。",
            "按照上述相同流程，直至区分出胜利，游戏结束。"};

    /**
     * Public so that the fragment manager can recreate a shown dialog; the app itself gets the
     * one object that getInstance returns on every call.
     */
    public HelpDialog(){

    }

    /**
     * Defers entirely to the base class; the dialog's content comes from onCreateDialog instead.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //单例
    public static HelpDialog getInstance(){
        // The unlocked check skips the lock once the object exists. The second check inside stops
        // two threads that both saw null from creating two objects. The lock is UserInfo's class
        // object, so it is shared with any other code that locks on it.
        if(instance == null){
            synchronized (UserInfo.class){
                if(instance == null){
                    instance = new HelpDialog();
                }
            }
        }
        return instance;
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //得到AlertDailog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the builder attaches it as the dialog's custom view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_newhelp, null);

        //初始化组件
        ruleButton = (ImageButton) view.findViewById(R.id.ib_rule);
        closeButton = (ImageButton) view.findViewById(R.id.ib_close);
        introduceButton = (ImageButton) view.findViewById(R.id.ib_introduce);
        termButton = (ImageButton) view.findViewById(R.id.ib_term);
        closeSecondaryButton = (ImageButton) view.findViewById(R.id.ib_closes);
        titleImage = (ImageView) view.findViewById(R.id.iv_title);
        infoList = (ListView) view.findViewById(R.id.lv_info);
        descLayout = view.findViewById(R.id.rl_des);
        //设置监听
        closeSecondaryButton.setOnClickListener(this);
        ruleButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        introduceButton.setOnClickListener(this);
        termButton.setOnClickListener(this);
        // Looked up as a plain View because only its visibility changes.
        ruleImage = view.findViewById(R.id.iv_guize);
        builder.setView(view);

        return builder.create();
    }

    /**
     * Handles all five buttons; any other id matches no case and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_rule:
                closeButton.setVisibility(View.GONE);
                ruleButton.setVisibility(View.GONE);
                introduceButton.setVisibility(View.GONE);
                termButton.setVisibility(View.GONE);
                // Built only once; a second rules click reuses the list, though a new adapter is
                // still created.
                if(ruleTerms == null){
                    ruleTerms = new ArrayList<>();

                    // The constructor taking only a drawable makes the section's header row.
                    ruleTerms.add(new TermBean(R.drawable.icon_juesepeizhi));
                    for (int i = 0; i < roleConfigs.length; i++){
                        // Row text is the role mix and the second argument is the player count;
                        // index 2 gives the eight-player mix with three wolves.
                        ruleTerms.add(new TermBean(roleConfigs[i],playerCounts[i]));
                    }
                    ruleTerms.add(new TermBean(R.drawable.icon_youxiliuchen));
                    for (int i = 0; i < flowTexts.length;  i++){
                        ruleTerms.add(new TermBean(flowTexts[i],i));
                    }
                    ruleTerms.add(new TermBean(R.drawable.icon_shengfupanduan));
                    for (int i = 0; i < winConditions.length; i++){
                        ruleTerms.add(new TermBean(winConditions[i],""));
                    }
                }
                descLayout.setVisibility(View.VISIBLE);
                titleImage.setImageResource(R.drawable.icon_youxiguize);
                // View.setPadding takes pixels, so this spacing varies with screen density.
                infoList.setPadding(26,44,26,44);
                infoList.setAdapter(new RoleTermAdapter(ruleTerms,getActivity(),3));
                ruleImage.setVisibility(View.VISIBLE);
                break;
            case R.id.ib_term:
                closeButton.setVisibility(View.GONE);
                ruleButton.setVisibility(View.GONE);
                introduceButton.setVisibility(View.GONE);
                termButton.setVisibility(View.GONE);
                if(terms == null){
                    terms = new ArrayList<>();
                    for(int i = 0 ; i < termNames.length; i++){
                        // Description comes first and name second, the same order as the rule
                        // rows.
                        terms.add(new TermBean(termDescriptions[i],termNames[i]));
                    }
                }
                descLayout.setVisibility(View.VISIBLE);
                infoList.setPadding(10,30,10,30);
                infoList.setAdapter(new RoleTermAdapter(terms,getActivity(),2));
                titleImage.setImageResource(R.drawable.icon_youxishuyu);
                break;
            case R.id.ib_close:
            // Both close buttons share this branch, so either one dismisses the dialog.
            case R.id.ib_closes:
                dismiss();
                break;
            case R.id.ib_introduce:
                closeButton.setVisibility(View.GONE);
                ruleButton.setVisibility(View.GONE);
                introduceButton.setVisibility(View.GONE);
                termButton.setVisibility(View.GONE);
                descLayout.setVisibility(View.VISIBLE);
                titleImage.setImageResource(R.drawable.icon_youxijuese);
                if(roles == null){
                    roles = new ArrayList<>();
                    for(int i = 0 ; i < roleNames.length; i++){
                        // The boolean is false only for the entry whose name is the wolf role and
                        // true for every other role.
                        roles.add(new RoleBean(roleNames[i],roleDescriptions[i],!roleNames[i].equals("狼人"),roleIcons[i]));
                    }
                }
                // Unlike the rules and terms pages, padding here is applied after the adapter is
                // set, and the title image is set before the list is built.
                infoList.setAdapter(new RoleTermAdapter(roles,getActivity(),1));
                infoList.setPadding(10,30,10,30);
                break;
        }
    }

}
