/*
 * Displays either game roles or game terms in one list, with the data and row layout fixed by a
 * type given at construction. Type 1 binds RoleBean entries into the help layout with a badge.
 * Types 2 and 3 bind TermBean entries into the term layout. For type 3, each row picks a layout by
 * which fields are filled: term with description, title image, description alone, or an icon row.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.bean.RoleBean;
import com.velbetro.langren.bean.TermBean;

import java.util.List;

/*
 * 角色和术语的适配器
 */
public class RoleTermAdapter extends BaseAdapter {

    private List<RoleBean> roles;
    private List<TermBean> terms;
    private Context context;
    private int type;//1:角色  2:术语  3:图文术语

    private int flowIcons[] = {
            R.drawable.icon_yiyewan,
            R.drawable.icon_erbaitian,
            R.drawable.icon_huihe
    };

    /**
     * Stores the untyped list as roles only for type 1 and as terms for every other type, so the
     * caller must pass the matching element type. The other list field stays null.
     */
    public RoleTermAdapter(List list, Context context, int type) {
        this.context = context;
        this.type = type;

        if (type == 1) {
            this.roles = list;
        } else {
            this.terms = list;
        }

    }

    @Override
    public int getCount() {
        // Reads only the list for the current type.
        return type == 1 ? roles.size() : terms.size();
    }

    @Override
    public Object getItem(int position) {
        return type == 1 ? roles.get(position) : terms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder comes from the recycled view's tag. The type never changes, so a recycled
        // view already holds the holder class this type expects.
        ViewHolder viewHolder = convertView != null ? (ViewHolder) convertView.getTag() : null;

        switch (type) {
            case 1:
                if (convertView == null) {
                    viewHolder = new RoleViewHolder(View.inflate(context, R.layout.item_help, null));
                }
                RoleViewHolder roleViewHolder = (RoleViewHolder) viewHolder;
                roleViewHolder.tvName.setText(roles.get(position).getName());
                roleViewHolder.tvDes.setText(roles.get(position).getDes());
                roleViewHolder.ivIcon.setImageResource(roles.get(position).getImg());
                // isGood chooses between the two badge backgrounds.
                roleViewHolder.ivSign.setImageResource(roles.get(position).isGood() ?
                        R.drawable.bg_haorenbiaoqian : R.drawable.bg_langrenbiaoqian);


                break;
            case 2:
                if (convertView == null) {
                    viewHolder = new TermViewHolder(View.inflate(context, R.layout.dialog_game_term, null));
                }

                TermViewHolder termViewHolder = (TermViewHolder) viewHolder;
                termViewHolder.tvDes.setText(terms.get(position).getDes());
                termViewHolder.tvTerm.setText(terms.get(position).getTerm());

                break;
            // Every branch below sets visibility on all the parts it uses, because a recycled view
            // may still show the layout of an earlier row.
            case 3:
                if (convertView == null) {
                    viewHolder = new TermViewHolder(View.inflate(context, R.layout.dialog_game_term, null));
                }

                TermViewHolder ruleHolder = ((TermViewHolder) viewHolder);
                // A row with both description and term filled is shown that way even if it also
                // has an image. An empty string counts as absent.
                if (!TextUtils.isEmpty(terms.get(position).getDes()) && !TextUtils.isEmpty(terms.get(position).getTerm())){

                    ruleHolder.rlText.setVisibility(View.GONE);
                    ruleHolder.rlDes.setVisibility(View.VISIBLE);

                    ruleHolder.ivTitle.setVisibility(View.GONE);
                    ruleHolder.tvDes.setVisibility(View.VISIBLE);
                    ruleHolder.tvTerm.setVisibility(View.VISIBLE);

                    ruleHolder.tvDes.setText(terms.get(position).getDes());
                    ruleHolder.tvTerm.setText(terms.get(position).getTerm());

                }else {

                    // An image id of 0 means the row has no image.
                    if (terms.get(position).getImg() != 0){

                        ruleHolder.ivTitle.setVisibility(View.VISIBLE);

                        ruleHolder.rlDes.setVisibility(View.GONE);
                        ruleHolder.rlText.setVisibility(View.GONE);

                        ruleHolder.ivTitle.setImageResource(terms.get(position).getImg());

                    }else {

                        if (!TextUtils.isEmpty(terms.get(position).getDes())){
                            ruleHolder.rlText.setVisibility(View.GONE);
                            ruleHolder.ivTitle.setVisibility(View.GONE);

                            ruleHolder.rlDes.setVisibility(View.VISIBLE);
                            ruleHolder.tvDes.setVisibility(View.VISIBLE);
                            ruleHolder.tvTerm.setVisibility(View.GONE);

                            ruleHolder.tvDes.setText(terms.get(position).getDes());

                        }else {
                            // Neither text nor image: show the icon row, where getNumber() indexes
                            // flowIcons (0 to 2).
                            ruleHolder.rlDes.setVisibility(View.GONE);
                            ruleHolder.ivTitle.setVisibility(View.GONE);
                            ruleHolder.rlText.setVisibility(View.VISIBLE);

                            ruleHolder.ivImg.setImageResource(flowIcons[terms.get(position).getNumber()]);
                            ruleHolder.tvText.setText(terms.get(position).getText());
                        }
                    }
                }

                break;
        }

        return viewHolder.itemView;

    }


    static class RoleViewHolder extends ViewHolder {
        public TextView tvName;
        public TextView tvDes;
        public ImageView ivIcon;
        public ImageView ivSign;

        public RoleViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDes = (TextView) itemView.findViewById(R.id.tv_des);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            ivSign = (ImageView) itemView.findViewById(R.id.iv_sign);
        }
    }

    /**
     * Serves both types 2 and 3, since both inflate the same term layout. Type 2 only sets tvTerm
     * and tvDes.
     */
    static class TermViewHolder extends ViewHolder {
        public RelativeLayout rlDes;
        public RelativeLayout rlText;

        public TextView tvTerm;
        public TextView tvDes;

        public ImageView ivTitle;

        public ImageView ivImg;

        public TextView tvText;

        public TermViewHolder(View itemView) {
            super(itemView);

            rlDes = (RelativeLayout) itemView.findViewById(R.id.rl_des);
            rlText = (RelativeLayout) itemView.findViewById(R.id.rl_text);

            tvTerm = (TextView) itemView.findViewById(R.id.tv_term);
            tvDes = (TextView) itemView.findViewById(R.id.tv_des);

            ivTitle = (ImageView) itemView.findViewById(R.id.iv_title);

            ivImg = (ImageView) itemView.findViewById(R.id.iv_img);

            tvText = (TextView) itemView.findViewById(R.id.tv_text);

        }
    }
}
