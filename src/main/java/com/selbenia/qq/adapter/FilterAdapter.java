/*
 * Supplies the cells of a filter picker for one image category. The constructor fills a fixed list
 * of nine preview drawables with their effect names, chosen by the type string. getView draws each
 * entry as a square preview with its name below. The selected position lives in clickItem and is
 * drawn with a highlighted border. setSelection only stores the index, so the caller must refresh
 * the adapter for the border to move.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.FilterModel;
import com.selbenia.qq.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜适配器
 */
public class FilterAdapter extends BaseAdapter{

	/**
	 * Filled only in the constructor. An unmatched type leaves it empty, so getCount returns 0 and
	 * no cells are drawn.
	 */
	private List<FilterModel> list=new ArrayList<FilterModel>();
	
	private Context context;
	LayoutInflater mInflater;
	private int mWindowWidth;
	/**
	 * Starts at 0, which in every list is the 原图 entry.
	 */
	private int clickItem=0;

    public FilterAdapter(Context context,String type){
        this.context=context;
        mInflater=LayoutInflater.from(context);
        mWindowWidth= ScreenUtils.getScreenWidth(context);
        // type must not be null. "d" must match exactly, while "b", "e" and "f" match any string
        // ending in that letter. The checks run in order, so "ab" picks the second list.
        if(type.equals("d")){
            list.add(new FilterModel(R.drawable.food, "原图"));
            list.add(new FilterModel(R.drawable.food1, "烛光"));
            list.add(new FilterModel(R.drawable.food2, "沁心"));
            list.add(new FilterModel(R.drawable.food3, "鲜甜"));
            list.add(new FilterModel(R.drawable.food4, "午后"));
            list.add(new FilterModel(R.drawable.food5, "甘醇"));
            list.add(new FilterModel(R.drawable.food6, "清凉"));
            list.add(new FilterModel(R.drawable.food7, "纯净"));
            list.add(new FilterModel(R.drawable.food8, "香浓"));
        }else if(type.endsWith("b")){
            list.add(new FilterModel(R.drawable.share, "原图"));
            list.add(new FilterModel(R.drawable.share1, "淡雅"));
            list.add(new FilterModel(R.drawable.share2, "森系"));
            list.add(new FilterModel(R.drawable.share3, "优雅"));
            list.add(new FilterModel(R.drawable.share4, "胶片"));
            list.add(new FilterModel(R.drawable.share5, "复古"));
            list.add(new FilterModel(R.drawable.share6, "流年"));
            list.add(new FilterModel(R.drawable.share7, "温暖"));
            list.add(new FilterModel(R.drawable.share8, "新潮"));
        }else if(type.endsWith("e")){
            list.add(new FilterModel(R.drawable.attraction,"原图"));
            list.add(new FilterModel(R.drawable.attraction1,"清新"));
            list.add(new FilterModel(R.drawable.attraction2,"纯净"));
            list.add(new FilterModel(R.drawable.attraction3,"绚丽"));
            list.add(new FilterModel(R.drawable.attraction4,"低调"));
            list.add(new FilterModel(R.drawable.attraction5,"冷艳"));
            list.add(new FilterModel(R.drawable.attraction6,"温暖"));
            list.add(new FilterModel(R.drawable.attraction7,"优格"));
            list.add(new FilterModel(R.drawable.attraction8,"淡雅"));
        }else if(type.endsWith("f")){
            list.add(new FilterModel(R.drawable.child, "原图"));
            list.add(new FilterModel(R.drawable.child1, "唯美"));
            list.add(new FilterModel(R.drawable.child2, "自然"));
            list.add(new FilterModel(R.drawable.child3, "甜美"));
            list.add(new FilterModel(R.drawable.child4, "清凉"));
            list.add(new FilterModel(R.drawable.child5, "复古"));
            list.add(new FilterModel(R.drawable.child6, "粉嫩"));
            list.add(new FilterModel(R.drawable.child7, "柔光"));
            list.add(new FilterModel(R.drawable.child8, "典雅"));
        }
	}
	
	/**
	 * No range check and no redraw happen here. The border moves only when getView runs again.
	 */
	public void setSelection(int position){
		clickItem=position;
	}
	
	public int getSelection(){
		return clickItem;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return  list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since the list never changes after construction.
		return  position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
		
		if(convertView==null){
			// Inflated with a null parent, so the layout params of the XML root are dropped. The
			// explicit params on the next line set the cell size instead.
			convertView= mInflater.inflate(R.layout.item_filter,null);
            // The cell is a quarter of the screen width wide, and that width plus 20dp high to
            // leave room for the name. On a 1080 px screen it is 270 px wide.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(mWindowWidth / 4, mWindowWidth / 4 + ScreenUtils.dip2px(context,20f)));
			holder=new ViewHolder();
			holder.filter=(ImageView)convertView.findViewById(R.id.filter);
            holder.name=(TextView)convertView.findViewById(R.id.effect);
			convertView.setTag(holder);
		}else{
			// A reused view already carries its holder in its tag, so no lookups repeat.
			holder=(ViewHolder)convertView.getTag();
		}
        FilterModel fm=list.get(position);
		holder.filter.setImageResource(fm.getSourceId());
        holder.name.setText(fm.getEffectName());
		// The background is set in both branches because a reused view may still carry the
		// selected border from another position.
		if(clickItem==position){
			holder.filter.setBackgroundResource(R.drawable.image_border_select);
		}else{
			holder.filter.setBackgroundResource(R.drawable.image_border_not_select);
		}
		return convertView;
	}

    /**
     * Caches the two child views of a cell so that reuse skips findViewById.
     */
    class ViewHolder{
		ImageView filter;
		TextView name;
	}
}
