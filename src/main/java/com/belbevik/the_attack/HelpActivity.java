/*
 * Shows a help screen listing each pawn type with its rank, amount, ability and the pawns it beats
 * or loses to. onCreate fills a blue and a red list of twelve pawns in the same rank order. It
 * hands both lists to HelpArrayAdapter, which draws one row per blue pawn and compares it with
 * every red pawn. The action bar's up button closes the activity through onOptionsItemSelected.
 */
package com.belbevik.the_attack;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;

import java.util.ArrayList;

public class HelpActivity extends Activity  {

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.text_help));
		actionBar.setLogo(R.drawable.ic_help);

		// The font's asset path is read from a string resource, so the same face goes on the
		// action bar title and the heading text.
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font)); 

		// The action bar title belongs to the platform layout, not the app's, so its id is looked
		// up by name in the "android" package at runtime; a theme without that view keeps its font.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTextView = (TextView)findViewById(abTitleId);
		if (abTextView != null)
			abTextView.setTypeface(font);

		TextView textView = (TextView)findViewById(R.id.textView1);
		textView.setTypeface(font);

		ArrayList<Pawn> bluePawnsList = new ArrayList<Pawn>();
		// The same player object is passed to every pawn in both lists; the two lists differ only
		// in their drawable ids.
		Player player = new Player(0,0);
		// Ranks run from 10 down to 1, then -2 and -1 for the last two pieces. Each rank is paired
		// with its own drawable, and this order sets the order of the rows.
		bluePawnsList.add(new Pawn(player,10, R.drawable.ic_marechal_bleu));
		bluePawnsList.add(new Pawn(player,9, R.drawable.ic_general_bleu));
		bluePawnsList.add(new Pawn(player,8, R.drawable.ic_colonel_bleu));
		bluePawnsList.add(new Pawn(player,7, R.drawable.ic_major_bleu));
		bluePawnsList.add(new Pawn(player,6, R.drawable.ic_capitain_bleu));
		bluePawnsList.add(new Pawn(player,5, R.drawable.ic_lieutenant_bleu));
		bluePawnsList.add(new Pawn(player,4, R.drawable.ic_sergeant_bleu));
		bluePawnsList.add(new Pawn(player,3, R.drawable.ic_demineur_bleu));
		bluePawnsList.add(new Pawn(player,2, R.drawable.ic_eclaireur_bleu));
		bluePawnsList.add(new Pawn(player,1, R.drawable.ic_espion_bleu));
		bluePawnsList.add(new Pawn(player,-2, R.drawable.ic_bombe_bleu));
		bluePawnsList.add(new Pawn(player,-1, R.drawable.ic_drapeau_bleu));

		// The red list keeps the blue list's order, which sets the order of the icons inside each
		// row's two strips.
		ArrayList<Pawn> redPawnsList = new ArrayList<Pawn>();
		redPawnsList.add(new Pawn(player,10, R.drawable.ic_marechal_rouge));
		redPawnsList.add(new Pawn(player,9, R.drawable.ic_general_rouge));
		redPawnsList.add(new Pawn(player,8, R.drawable.ic_colonel_rouge));
		redPawnsList.add(new Pawn(player,7, R.drawable.ic_major_rouge));
		redPawnsList.add(new Pawn(player,6, R.drawable.ic_capitaine_rouge));
		redPawnsList.add(new Pawn(player,5, R.drawable.ic_lieutenant_rouge));
		redPawnsList.add(new Pawn(player,4, R.drawable.ic_sergeant_rouge));
		redPawnsList.add(new Pawn(player,3, R.drawable.ic_demineur_rouge));
		redPawnsList.add(new Pawn(player,2, R.drawable.ic_eclaireur_rouge));
		redPawnsList.add(new Pawn(player,1, R.drawable.ic_espion_rouge));
		redPawnsList.add(new Pawn(player,-2, R.drawable.ic_bombe_rouge));
		redPawnsList.add(new Pawn(player,-1, R.drawable.ic_drapeau_rouge));

		ListView pawnListView = (ListView) findViewById(R.id.helpListView);

		// The String array holds only nulls; its length of twelve tells the adapter how many rows
		// to draw, while the pawn data comes from the two lists.
		pawnListView.setAdapter(new HelpArrayAdapter(this,new String[bluePawnsList.size()], bluePawnsList, redPawnsList));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		// The home id is the up button; finishing returns to the previous screen, and every other
		// item falls through to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ok = true;
			break;
		default :
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
}
