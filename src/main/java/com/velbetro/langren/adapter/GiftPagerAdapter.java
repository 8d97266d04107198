/*
 * Lays out gifts as ViewPager pages of up to eight, in two rows of four, and tracks one selected
 * gift across all pages. instantiateItem builds each page from nested LinearLayouts and tags the
 * page with its first gift's index. It tags each cell with that cell's own gift index and calls
 * bindGiftView to fill it. A click clears the old highlight, then stores the new view and index,
 * which getSelectedGift and bindGiftView read.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.bean.GiftBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GiftPagerAdapter extends PagerAdapter {
    private List<GiftBean> gifts = new ArrayList<>();
    private Context context;
    /**
     * -1 means no gift is chosen. Any other value is an index into gifts.
     */
    private int selectedPosition = -1;
    private View selectedView;
    public GiftPagerAdapter(Context context,List<GiftBean> gifts) {
        this.gifts = gifts;
        this.context = context;
    }
    /**
     * Returns null until a gift has been clicked.
     */
    public GiftBean getSelectedGift(){
        return selectedPosition!=-1?gifts.get(selectedPosition):null;
    }
    @Override
    public int getCount() {
        // One page per eight gifts, plus one: 13 gifts give 13/8+1 = 2 pages.
        return gifts==null?0:gifts.size()/8+1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the whole test.
        return view==object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //创建容器
        final LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        //每一页最多8个礼物，分两行
        //礼物的数量
        int count = gifts.size()>=(position+1)*8?8:gifts.size()-position*8;
        //容器数量
        int size = 0;
        // count is the number of gifts left for this page, capped at 8. For 13 gifts, page 1 gets
        // 13-8 = 5, which needs two rows.
        if (count>4){
            size = 2;
        }else{
            size = 1;
        }
        // index is the absolute gift index, starting at 8 times the number of earlier pages.
        int index = position*8;

        page.setTag(index);
        for (int i = 0;i<size;i++){
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // A height of 0 with weight 1 makes the rows share the page height equally.
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1.0f));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
            //添加礼物
            int n = 0;
            // Cells in this row: with count 6, row 0 gets 4 and row 1 gets 6-4 = 2. A count of 4
            // or less fills only row 0.
            if (count>=i*4+4){
                n=4;
            }else if (count<=4){
                n = count;
            }else{
                n=count-4;
            }
            for (int j = 0;j<n;j++){
                View view = View.inflate(context,R.layout.item_gift,null);
                view.setLayoutParams(layoutParams);
                view.setTag(index);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         //改变选择状态
                        if (selectedPosition!=-1){
                           int firstTag = (int) page.getTag();
                           //上次选择的位置在这一页
                           LogUtil.logWay("上一次选择的位置："+selectedPosition);
                           if (selectedPosition-firstTag<8&&(selectedPosition-firstTag)>=0&&firstTag>=0){
                                 // Example: firstTag 8 and selectedPosition 13 give i = 5, which
                                 // is child 1 of the second row.
                                 int i = selectedPosition-firstTag;//相对位置
                               ViewGroup viewGroup = (ViewGroup) ((i<4)?page.getChildAt(0):page.getChildAt(1));//找到相应容器
                               viewGroup.getChildAt((i>=4?i-4:i)).findViewById(R.id.iv_bk).setVisibility(View.GONE);//隐藏取消选择的背景
                             }
                            //因为selectedView有可能不是当前页对应的view，所以通过查找的方式找不到selectedView，必须事先存储起来
                            selectedView.findViewById(R.id.iv_bk).setVisibility(View.GONE);
                        }
                        //存储选择对象
                        selectedView = v;
                        selectedPosition = (int) v.getTag();
                        LogUtil.logWay("当前选择位置："+selectedPosition);
                        //改变选择状态
                        v.findViewById(R.id.iv_bk).setVisibility(View.VISIBLE);
                    }
                });
                linearLayout.addView(view);
                //配置数据
                bindGiftView(index,view);
                index++;
            }
            //补齐空缺的位置
            if (n!=4){
                // Blank views with the same weight keep each gift at a quarter of the row width.
                for (int k=0 ; k< (4-n);k++){
                    View view = new View(context);//空白View
                    view.setLayoutParams(layoutParams);
                    linearLayout.addView(view);
                }
            }
            page.addView(linearLayout);
        }
        // A one-row page gets an empty weighted row, so its gifts keep the height they have on a
        // full page.
        if (size!=2){
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1.0f));
            page.addView(linearLayout);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    public void bindGiftView(int index,View view){
        LogUtil.logWay("位置：" + index);
        GiftBean giftBean = gifts.get(index);
        LogUtil.logWay(giftBean.getName());
        ImageView giftIcon =((ImageView)view.findViewById(R.id.iv_img));
        // The icon resource is looked up in AppState.giftIconMap by the gift's mark. The
        // popularity text below gets a + only when positive: 5 shows +5, -3 shows -3, 0 shows 0.
        giftIcon.setImageResource(AppState.giftIconMap.get(giftBean.getMark()));
        ((TextView)view.findViewById(R.id.tv_price)).setText(""+giftBean.getPrice());
        ((TextView)view.findViewById(R.id.tv_attribute)).setText("人气 "+((giftBean.getPopularity()>0?"+"+giftBean.getPopularity():giftBean.getPopularity()+"")));
        //当礼物已经是选中状态
        if (index == selectedPosition){
            // Restores the highlight when a page holding the selected gift is built again.
            view.findViewById(R.id.iv_bk).setVisibility(View.VISIBLE);
        }
    }
}
