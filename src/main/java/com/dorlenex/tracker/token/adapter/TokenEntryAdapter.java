/*
 * Adapts a token list to list rows, each showing the token's name over two lines with its
 * localized start and end dates. Each row is inflated fresh, and the shared token field is
 * overwritten by both getItem and row creation.
 */
package com.dorlenex.tracker.token.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.token.entities.Token;

import java.util.List;

public class TokenEntryAdapter extends BaseAdapter{

	private ObvizoPreferences pref;
	private Context mContext;
    private List<Token> tokenList;
    /**
     * Scratch reference reassigned on each getItem and row build; it holds no state between calls.
     */
    private Token token;
	
    /**
     * Keeps the caller's list reference, so getCount reflects whatever that list holds when it is
     * called.
     */
    public TokenEntryAdapter(Context context, List<Token> tokenList) {
            super();
        	mContext = context;
        	pref = ObvizoPreferences.getInstance(mContext);
    	    this.tokenList = tokenList;
    }

    public int getCount() {
	    return tokenList.size();
    }

    public Object getItem(int position) {
	    token = tokenList.get(position);
	    return token;
    }

    /**
     * Ids are list positions, so they shift when the list changes.
     */
    public long getItemId(int position) {
	    return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
	    return createViewFromResource(position, convertView, parent);
    }

    /**
     * Drop-down rows reuse the same layout as normal rows.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    return createViewFromResource(position, convertView, parent);
	}
    
    private View createViewFromResource(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    	token = tokenList.get(position);
        // convertView is ignored, so every call inflates a new row.
        View v = mInflater.inflate(R.layout.row_2line_variable, parent, false);
        TextView text1 = (TextView) v.findViewById(R.id.text1);
        text1.setText(token.getName());
        TextView text2 = (TextView) v.findViewById(R.id.text2);
        // Yields, for example, "<VALID_FROM text>: <start>\n<VALID_UNTIL text>: <max>", with the
        // dates formatted using the current Texte.
        String dates = pref.getText(T.VALID_FROM) + ": " + token.getStartDateAsString(pref.getTexte()) + "\n" + 
        		pref.getText(T.VALID_UNTIL) + ": " + token.getMaxDateAsString(pref.getTexte());
        text2.setText(dates);
	    return v;
    }

}
