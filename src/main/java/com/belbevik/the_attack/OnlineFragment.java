package com.belbevik.the_attack;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Online tab: its launch button opens OnlineActivity, which signs in and creates the match.
 */
public class OnlineFragment extends Fragment {

	private ChoiceGameActivity main;

	private ImageView launchButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_online, container, false);

		main = (ChoiceGameActivity) getActivity();

		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt = (TextView) v.findViewById(R.id.textView1);
		txt.setTypeface(font);

		launchButton = (ImageView) v.findViewById(R.id.launchOnlineGameImageView);
		launchButton.setOnClickListener(launchGameListener);

		return v;
	}

	private View.OnClickListener launchGameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(main, com.belbevik.the_attack.OnlineActivity.class);
			startActivity(intent);
		}
	};

}
