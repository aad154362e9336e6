/*
 * Fills a footer of five slots from a list of menu entries; each slot is a text, an image button
 * and its layout, looked up by resource id in the given Activity. The constructor resolves the
 * views once, so it must run after the Activity's content view holding those ids is set.
 * fillFooter labels the slots in list order, picks the selected or normal icon through theme
 * attributes, and tags both button and layout with the 1-based slot number. The Activity must
 * implement View.OnClickListener and can read that tag to tell the clicks apart.
 */
package com.dorlenex.tracker.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.entities.MenuEntry;

import java.util.ArrayList;
import java.util.List;

public class FooterHelper {
	private Activity context;
	private View.OnClickListener onClickListener;
	private List<TextButtonLayout> idList;
	
	public FooterHelper(Context context){
		this.context = (Activity)context;
		onClickListener = (View.OnClickListener)context;
		idList = new ArrayList<TextButtonLayout>();
		
		idList.add(new TextButtonLayout(this.context, R.id.text1, R.id.button1, R.id.layout1));
		idList.add(new TextButtonLayout(this.context, R.id.text2, R.id.button2, R.id.layout2));
		idList.add(new TextButtonLayout(this.context, R.id.text3, R.id.button3, R.id.layout3));
		idList.add(new TextButtonLayout(this.context, R.id.text4, R.id.button4, R.id.layout4));
		idList.add(new TextButtonLayout(this.context, R.id.text5, R.id.button5, R.id.layout5));
	}
	
	/**
	 * active is 1-based: active 2 marks the entry at count 1 as selected, and 0 marks none.
	 * entryList may hold at most five entries, one per slot.
	 */
	public void fillFooter(int active, List<MenuEntry> entryList){
		int count = 0;
		// Entries hold theme attribute indexes that are resolved to drawable ids here; the array
		// is recycled after the loop.
		TypedArray ta = context.obtainStyledAttributes(R.styleable.Theme);
		for (MenuEntry menuentry: entryList){
			
			
			idList.get(count).getText().setText(menuentry.getName());
			
			if (count == active - 1){
				idList.get(count).getButton().setImageResource(ta.getResourceId(menuentry.getImageSelected(), 0));
			} else {
				idList.get(count).getButton().setImageResource(ta.getResourceId(menuentry.getImage(), 0));
			}
			idList.get(count).getButton().setOnClickListener(onClickListener);
			idList.get(count).getButton().setTag(count+1);
			
			idList.get(count).getLayout().setOnClickListener(onClickListener);
			idList.get(count).getLayout().setTag(count+1);

			count++;
		}
		ta.recycle();
		
	}
	
	
	private class TextButtonLayout{
		private TextView text;
		private ImageButton button;
		private LinearLayout layout;
		
		protected TextButtonLayout(Activity context, int textid, int buttonid, int layoutid){
			this.text = (TextView) context.findViewById(textid);
			this.button = (ImageButton) context.findViewById(buttonid);
			this.layout = (LinearLayout) context.findViewById(layoutid);
		}

		public TextView getText() {
			return text;
		}
		public ImageButton getButton() {
			return button;
		}

		public LinearLayout getLayout(){
			return this.layout;
		}
		
	}
}
