package com.belbevik.the_attack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.the_attack.core.IA;
import com.belbevik.the_attack.core.Map;
import com.belbevik.the_attack.core.Pawn;
import com.belbevik.the_attack.core.Player;
import com.belbevik.the_attack.core.Save;
import com.belbevik.the_attack.database.DatabaseDAO;

import java.util.ArrayList;
import java.util.HashMap;

public class SoloGameActivity extends Activity {

	private SoloGameActivity main;
	private Player currentPlayer;
	private Map map;
	private Player player0;
	private Player player1;
	private IA playerIA;
	private Pawn selectedPawn; //pour la fonction de déplacement des pions
	private int selectedPawnGridPosX;
	private int selectedPawnGridPosY;
	
	private GridView mapGridView;
	private GridView graveYard1;
	private GridView graveYardIA;

	private String playerName;
	private int mapSize;
	private int mapBackground;

	private HashMap<Pawn, Integer> alivePawns = new HashMap<Pawn, Integer>();
	private HashMap<Pawn, Integer> killedPawns = new HashMap<Pawn, Integer>();

	private boolean flagCatch = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_solo_game);
		this.main = this;

		//Récupération des informations de MainActivity
		Intent intent = getIntent();
		playerName = intent.getStringExtra("profile");
		mapSize = intent.getIntExtra("mapsize", 10);
		mapBackground = intent.getIntExtra("mapbackground", R.drawable.boardgame_space);
		player0 = new Player(0, mapSize);
		player1 = new Player(intent.getIntExtra("player", 0), mapSize);
		playerIA = new IA(intent.getIntExtra("ia", 0), mapSize ,intent.getIntExtra("level", 1));

		//Création de la map
		map = new Map(player0, player1, playerIA, mapSize);

		//Placement des pions sur les cases du jeu
		//Lecture de la map transmise par l'Intent
		map.readMap(intent.getStringExtra("map"));

		// player1 always moves first, even when the map comes from a saved game.
		this.currentPlayer = player1;

		mapGridView = (GridView) findViewById(R.id.mapGridView);
		// The column count must equal mapSize for the position / size and position % size
		// conversions in the listeners to give row and column.
		mapGridView.setNumColumns(mapSize);
		mapGridView.setBackgroundResource(mapBackground);

		graveYard1 = (GridView) findViewById(R.id.graveYard1GridView);
		graveYard1.setNumColumns(mapSize);

		graveYardIA = (GridView) findViewById(R.id.graveYard2GridView);
		graveYardIA.setNumColumns(mapSize);

		drawMap(currentPlayer);
	}

	private void drawMap(Player player) {

		mapGridView.setAdapter(new MapAdapter(this, map, player.getColor()));

		mapGridView.setOnItemClickListener(mapTouchListener);
		mapGridView.setOnItemLongClickListener(mapLongTouchListener);

		graveYard1.setAdapter(new GraveYardAdapter(main, map, player1.getColor()));
		graveYardIA.setAdapter(new GraveYardAdapter(main, map, playerIA.getColor()));

		// If player1 has no legal move, the game ends as an IA win. This check runs on every
		// redraw, including the first one from onCreate.
		if(getAllValidMoves(map, player1).size() == 0){
			//Plus de déplacement possible pour le joueur, donc défaite
			noMovePossible(player1);
		}
	}

	/**
	 * Affiche toute la map à l'utilisateur
	 */
	private void showMap() {
		mapGridView.setAdapter(new MapAdapter(this, map, -1));
	}

	/**
	 * Cache toute la map à l'utilisateur
	 */
	private void hideMap() {
		mapGridView.setAdapter(new MapAdapter(this, map, player0.getColor()));
	}
	
	/**
	 * Bloque la sélection de toutes les cases du GridView
	 * (une case cliquable intercepte le clic avant le GridView)
	 */
	private void makeMapUnclickable() {
		// A clickable child swallows the tap before the GridView sees it, so setting every cell to
		// true blocks all moves until cleaningMovingPossibilities or a new adapter resets the
		// cells.
		for(int i = 0; i<mapGridView.getChildCount(); i++){
			mapGridView.getChildAt(i).setClickable(true);
		}
	}

	/**
	 * Animation de bataille entre 2 pions
	 * @param attX La ligne de la position du pion attaquant
	 * @param attY La colonne de la position du pion attaquant
	 * @param defX La ligne de la position du pion défendant
	 * @param defY La colonne de la position du pion défendant
	 */
	public void animateBattle(final int attX, final int attY, final int defX, final int defY) {
		final Pawn att = map.getPawn(attX, attY);
		final Pawn def = map.getPawn(defX, defY);
		// Grid children are laid out row by row, so the child index is size * row + column. On a
		// 10-wide map, row 2, column 4 is child 24.
		final ImageView attIv = (ImageView) mapGridView.getChildAt((map.getSize()*attX) + attY);
		final ImageView defIv = (ImageView) mapGridView.getChildAt((map.getSize()*defX) + defY);
		CountDownTimer battleTimer;

		attIv.setAlpha(200);
		defIv.setAlpha(200);
		attIv.setImageResource(att.getDrawable());
		defIv.setImageResource(def.getDrawable());

		// Two seconds with no work per tick. The battle is resolved only in onFinish, so the map
		// is unchanged while both pawns are shown.
		battleTimer = new CountDownTimer(2000,1000) {

			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				String res = map.battle(attX, attY, defX, defY);
				
				// The flag ends the game for the attacker. currentPlayer still holds the attacker
				// because the turn has not been switched yet.
				if(res.equals("FLAG")){
					//Le drapeau a été capturé donc ça finit la partie
					showMap();
					mapGridView.setOnItemClickListener(null);
					flagCatch = true;
					showEndGameDialog(currentPlayer);
				}else{
					// Only an attack by player1 updates the two images and the graveyards and
					// hands the turn to the IA. An IA attack instead saves and redraws the whole
					// board for player1.
					if(currentPlayer.equals(player1)){
						if(res.equals("DRAWN")){
							attIv.setAlpha(50);
							defIv.setAlpha(50);
							attIv.setImageResource(R.drawable.ic_empty);
							defIv.setImageResource(R.drawable.ic_empty);
						}else if(res.equals("WIN")){
							attIv.setAlpha(50);
							defIv.setAlpha(255);
							attIv.setImageResource(R.drawable.ic_empty);
							defIv.setImageResource(att.getDrawable());
						}else if(res.equals("LOSS")){
							attIv.setAlpha(50);
							defIv.setAlpha(255);
							attIv.setImageResource(R.drawable.ic_empty);
							// On a loss the defending IA pawn stays on its square but is shown
							// with the IA hidden image.
							defIv.setImageResource(playerIA.getHiddenDrawable());
						}
		
						// currentPlayer is switched before playerIA.play. The else branches of
						// animateBattle and animateMove rely on it being the IA in order to give
						// the turn back to player1.
						currentPlayer = playerIA;
		
						//updating graveyard
						graveYard1.setAdapter(new GraveYardAdapter(main, map, player1.getColor()));
						graveYardIA.setAdapter(new GraveYardAdapter(main, map, playerIA.getColor()));
		
						playerIA.play(map, main);
		
					}else{
		
						currentPlayer = player1;
						// Saving happens only once the IA's turn is complete, so a stored game
						// always resumes with player1 to play.
						saveGame();
		
						// Redrawing also re-checks whether player1 still has a legal move.
						drawMap(player1);
					}
				}
			}
		};
		battleTimer.start();
	}

	/**
	 * Animation de déplacement du pion sans bataille
	 * @param fromX La ligne de départ
	 * @param fromY La colonne de départ
	 * @param toX La ligne d'arrivée
	 * @param toY La colonne d'arrivée
	 */
	public void animateMove(final int fromX, final int fromY, final int toX, final int toY) {
		ImageView fromIv = (ImageView) mapGridView.getChildAt((map.getSize()*fromX) + fromY);
		fromIv.setAlpha(200);
		CountDownTimer moveTimer;

		moveTimer = new CountDownTimer(2000,1000) {

			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				// The move is applied only after the delay, so the map keeps the old position
				// while the source cell is highlighted.
				map.movePawn(fromX, fromY, toX, toY);
				if(currentPlayer.equals(player1)){
					currentPlayer = playerIA;	
				}else{
					currentPlayer = player1;

					saveGame();
					drawMap(player1);
				}
			}
		};

		moveTimer.start();
	}

	public void noMovePossible(Player player) {
		showMap();
		if(player1.equals(player)){
			showEndGameDialog(playerIA);
		}else{
			showEndGameDialog(player1);
		}
	}
	
	/**
	 * Met en évidence les possibilités de déplacements du pion
	 */
	private void showingMovingPossibilities() {
		// Pawns of rank 0 or below never move. A rank 2 pawn slides any number of squares in a
		// straight line, stopping before an ally or a rank -3 square and on the first enemy. Every
		// other positive rank moves one square.
		if(selectedPawn.getRank() > 0){
			//Le pion est mobile ; un pion de rang 2 peut avancer de plusieurs cases tant qu'il n'y a que des cases vides devant
			//Vers la gauche
			if(selectedPawnGridPosY > 0){
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
					//Le pion peut se déplacer de plusieurs cases horizontalement vers la gauche
					for(int i=1; selectedPawnGridPosY-i >= 0; i++){
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY-i);
						if(testedPawn.getColor() == selectedPawn.getColor()){
							//Impossible de sauter par dessus ses pions
							break;
						}else if(testedPawn.getRank() == -3){
							//Infranchissable
							break;
						}else{
							ImageView iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX*map.getSize())+selectedPawnGridPosY-i);
							iv.setAlpha(100);
							// Making the cell non-clickable lets the GridView receive the tap,
							// which is what turns this cell into a selectable destination.
							iv.setClickable(false);
							// A non-zero colour marks an occupied enemy cell. It is highlighted as
							// an attack target, and the slide ends there.
							if(testedPawn.getColor() != 0){
								//Il y a un pion ennemi donc forcement fin de la recherche de déplacements possibles
								break;
							}
						}
					}
				}else{
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY-1);
					if(testedPawn.getColor() != selectedPawn.getColor()){
						if(testedPawn.getRank() != -3){
							//Déplacement possible parce que le pion suivant est pas infranchissable et n'est pas un allié
							ImageView iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX*map.getSize())+selectedPawnGridPosY-1);
							iv.setAlpha(100);
							iv.setClickable(false);
						}
					}
				}
			}

			//Vers la droite
			if(selectedPawnGridPosY < map.getSize()-1){
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
					//Le pion peut se déplacer de plusieurs cases horizontalement vers la droite
					for(int i=1; selectedPawnGridPosY+i <= map.getSize()-1; i++){
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY+i);
						if(testedPawn.getColor() == selectedPawn.getColor()){
							//Impossible de sauter par dessus ses pions
							break;
						}else if(testedPawn.getRank() == -3){
							//Infranchissable
							break;
						}else{
							ImageView iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX*map.getSize())+selectedPawnGridPosY+i);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(testedPawn.getColor() != 0){
								//Il y a un pion ennemi donc forcement fin de la recherche de déplacements possibles
								break;
							}
						}
					}
				}else{
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX, selectedPawnGridPosY+1);
					if(testedPawn.getColor() != selectedPawn.getColor()){
						if(testedPawn.getRank() != -3){
							//Déplacement possible parce que le pion suivant est pas infranchissable et n'est pas un allié
							ImageView iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX*map.getSize())+selectedPawnGridPosY+1);
							iv.setAlpha(100);
							iv.setClickable(false);
						}
					}
				}
			}

			//Vers le haut
			if(selectedPawnGridPosX > 0){
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
					//Le pion peut se déplacer de plusieurs cases verticalement vers le haut
					for(int i=1; selectedPawnGridPosX-i >= 0; i++){
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX-i, selectedPawnGridPosY);
						if(testedPawn.getColor() == selectedPawn.getColor()){
							//Impossible de sauter par dessus ses pions
							break;
						}else if(testedPawn.getRank() == -3){
							//Infranchissable
							break;
						}else{
							ImageView iv = (ImageView) mapGridView.getChildAt(((selectedPawnGridPosX-i)*map.getSize())+selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(testedPawn.getColor() != 0){
								//Il y a un pion ennemi donc forcement fin de la recherche de déplacements possibles
								break;
							}
						}
					}
				}else{
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX-1, selectedPawnGridPosY);
					if(testedPawn.getColor() != selectedPawn.getColor()){
						if(testedPawn.getRank() != -3){
							//Déplacement possible parce que le pion suivant est pas infranchissable et n'est pas un allié
							ImageView iv = (ImageView) mapGridView.getChildAt(((selectedPawnGridPosX-1)*map.getSize())+selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
						}
					}
				}
			}

			//Vers le bas
			if(selectedPawnGridPosX < map.getSize()-1){
				if(selectedPawn.getRank() == Pawn.ECLAIREUR){
					//Le pion peut se déplacer de plusieurs cases verticalement vers le bas
					for(int i=1; selectedPawnGridPosX+i <= map.getSize()-1; i++){
						Pawn testedPawn = map.getPawn(selectedPawnGridPosX+i, selectedPawnGridPosY);
						if(testedPawn.getColor() == selectedPawn.getColor()){
							//Impossible de sauter par dessus ses pions
							break;
						}else if(testedPawn.getRank() == -3){
							//Infranchissable
							break;
						}else{
							ImageView iv = (ImageView) mapGridView.getChildAt(((selectedPawnGridPosX+i)*map.getSize())+selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
							if(testedPawn.getColor() != 0){
								//Il y a un pion ennemi donc forcement fin de la recherche de déplacements possibles
								break;
							}
						}
					}
				}else{
					Pawn testedPawn = map.getPawn(selectedPawnGridPosX+1, selectedPawnGridPosY);
					if(testedPawn.getColor() != selectedPawn.getColor()){
						if(testedPawn.getRank() != -3){
							//Déplacement possible parce que le pion suivant est pas infranchissable et n'est pas un allié
							ImageView iv = (ImageView) mapGridView.getChildAt(((selectedPawnGridPosX+1)*map.getSize())+selectedPawnGridPosY);
							iv.setAlpha(100);
							iv.setClickable(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Enlève la mise en évidence des possibilités de déplacements du pion sélectionné
	 */
	private void cleaningMovingPossibilities() {
		// Restores the resting state: player1's cells stay non-clickable so they can be selected,
		// and every other cell swallows taps. Rank 0 cells are dimmed to 50; every other cell gets
		// full alpha.
		for(int i = 0; i<mapGridView.getChildCount(); i++){
			ImageView iv = (ImageView) mapGridView.getChildAt(i);
			// Child index i maps back to row i / size and column i % size. With size 10, child 37
			// is row 3, column 7.
			Pawn testedPawn = map.getPawn(i/map.getSize(), i%map.getSize());
			if(testedPawn.getColor() == player1.getColor()){
				iv.setClickable(false);
			}else{
				iv.setClickable(true);
			}
			if(testedPawn.getRank() == 0){
				iv.setAlpha(50);
			}else{
				iv.setAlpha(255);
			}
		}		
	}

	/**
	 * Ouvre une Dialog affichant certaines informations du pion en paramètre
	 * @param p Le pion dont on veut connaître les informations
	 */
	private void showPawnDetails(Pawn p) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_pawn_details, null);
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.show();
		//Positionnement de la Dialog en haut, sans assombrir l'arrière-plan
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP;
		// Clearing FLAG_DIM_BEHIND keeps the board visible behind the details dialog.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		ImageView pawnImage = (ImageView) dialog.findViewById(R.id.pawnImage);
		pawnImage.setImageResource(p.getDrawable());
		TextView pawnName = (TextView) dialog.findViewById(R.id.pawnName);
		TextView pawnRank = (TextView) dialog.findViewById(R.id.pawnRank);
		TextView pawnAmount = (TextView) dialog.findViewById(R.id.pawnQuantity);
		TextView pawnSpec = (TextView) dialog.findViewById(R.id.pawnSpec);

		pawnName.setText(getResources().getString(p.getName()));
		pawnRank.setText(getResources().getString(R.string.text_rank)+" "+p.getRankStr());
		pawnSpec.setText(getResources().getString(p.getSpec()));

		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		pawnName.setTypeface(font);
		pawnRank.setTypeface(font);
		pawnAmount.setTypeface(font);
		pawnSpec.setTypeface(font);
	}

	/**
	 * Ouvre une Dialog affichant le détail du score obtenu
	 * @param player Le joueur gagnant
	 */
	private void showEndGameDialog(Player player) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_score_game, null);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		// The dialog cannot be cancelled with back. Its close button is the only way out, and it
		// also ends the activity.
		dialog.setCancelable(false);
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));

		TextView txt = (TextView) dialog.findViewById(R.id.endGameDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView) dialog.findViewById(R.id.TextView1);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) dialog.findViewById(R.id.TextView2);
		txt2.setTypeface(font);
		TextView txt3 = (TextView) dialog.findViewById(R.id.scoreTitleTextView);
		txt3.setTypeface(font);

		ImageView winnerColor = (ImageView) dialog.findViewById(R.id.winnerColorImageView);
		winnerColor.setImageResource(player.getHiddenDrawable());
		ImageView closeEndGameDialogButton = (ImageView) dialog.findViewById(R.id.closeEndGameDialogButton);
		closeEndGameDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
		});

		TextView scoreNumberTextView = (TextView) dialog.findViewById(R.id.scoreNumberTextView);
		scoreNumberTextView.setTypeface(font);

		LinearLayout scoreDetailsLayout = (LinearLayout) dialog.findViewById(R.id.scoreDetailsLayout);
		int score = 0;
		// Only a player1 win gets a score and the pawn lists. getGameScore fills alivePawns and
		// killedPawns, so it must run before the list adapters are built.
		if(player.getColor() == player1.getColor()){
			score = getGameScore();
			scoreNumberTextView.setText("Total :  "+score);

			ListView aliveList = (ListView) dialog.findViewById(R.id.pawnLiveListView);
			aliveList.setAdapter(new ScoreDetailsArrayAdapter(main, new String[alivePawns.size()], alivePawns, playerIA.getLevel()));
			ListView killList = (ListView) dialog.findViewById(R.id.pawnKillListView);
			killList.setAdapter(new ScoreDetailsArrayAdapter(main, new String[killedPawns.size()], killedPawns, playerIA.getLevel()));
		}else{
			scoreNumberTextView.setText("Total :  0");
			scoreDetailsLayout.setVisibility(android.view.View.GONE);
		}
		
		// The database is updated as soon as the dialog is shown, not when it is closed.
		updateDatabase(player, score);
	}

	/**
	 * Met à jour la base de données
	 * Modification du/des profiles
	 * @param winner Le gagnant de la partie
	 * @param score le score à enregistrer
	 */
	private void updateDatabase(Player winner, int score) {
		//Suppression de toute les proposition de sauvegarde
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		if(playerName != null){
			db.deleteSave(Save.SOLO,playerName);

			Profile p = db.getProfile(playerName);

			if(winner.getColor() == player1.getColor()){
				p.setGameWinNumber(p.getGameWinNumber()+1);
				int exp = playerIA.getLevel();
				// Experience is the IA level times 1 on a 5 map and times 4 on a 10 map. Any other
				// size keeps the bare level. Level 3 on a 10 map gives 12.
				if(mapSize == 5){
					exp*=1;
				}else if(mapSize == 10){
					exp*=4;
				}
				p.setExp(p.getExp()+exp);
				Intent intent = new Intent();
				intent.putExtra("size", mapSize);
				intent.putExtra("background", mapBackground);
				intent.putExtra("ia", playerIA.getLevel());
				// The "flag" extra is present only when the win came from a flag capture, not from
				// the IA running out of moves.
				if(flagCatch){
					intent.putExtra("flag", playerIA.getColor());
				}
				intent.putExtra("exp", p.getExp());
				intent.putExtra("score", score);
				// Result code 2 carries the win details, and code 1 marks a loss. Without a
				// profile name no result is set and only the "default" save is deleted.
				setResult(2, intent); 

			}else{
				p.setGameLostNumber(p.getGameLostNumber()+1);
				setResult(1); 
			}

			//Modification du nombre de partie gagné ou perdu
			db.updateProfile(p);

		}else{
			db.deleteSave(Save.SOLO,Profile.DEFAULT);
		}

		db.close();
	}

	/**
	 * Calcule le score du joueur « joueurUn » / « Player1 »
	 * Enregistre d'abord tous les pions vivants puis les pions tués
	 * @return Le score multiplié par le niveau de l'IA
	 */
	private int getGameScore() {
		int score = 0;
		// Clearing the maps first keeps repeated calls from counting the same pawns twice.
		alivePawns.clear();
		killedPawns.clear();

		//Calcul des pièces situées dans la map
		for(int posX=0; posX<mapSize; posX++){
			for(int posY=0; posY<mapSize; posY++){
				Pawn pw = map.getPawn(posX, posY);
				if(pw.getColor() == player1.getColor()){
					// Rank -2 is worth 30 and rank -1 is worth 100. Any other rank is worth 10 per
					// rank, so rank 0 and rank -3 add nothing. The same rule applies to player1
					// pawns still on the map and to IA pawns in the IA graveyard, and the sum is
					// multiplied by the IA level. Two surviving rank 3 pawns (60) plus one killed
					// rank -1 pawn (100) at level 2 give 320.
					if(pw.getRank() == Pawn.BOMB){
						score+=30;
						//Le rang -2 rapporte 30 points
					}else if(pw.getRank() == Pawn.FLAG){
						score+=100;
						//Le rang -1 rapporte 100 points
					}else{
						score+=pw.getRank()*10;
					}
					//ajout du pion dans l'historique des pions vivants
					if(!alivePawns.containsKey(pw)){
						//Le pion n'est pas encore enregistré
						alivePawns.put(pw, 1);
					}else{
						//Le pion est déjà enregistré, on augmente juste son nombre d'occurrence
						alivePawns.put(pw, alivePawns.get(pw)+1);
					}
				}
			}
		}
		System.out.println("map : "+score);	
		//Calcul des pièces situées dans le cimetière
		for(int pos=0; pos<map.getDeadCount(playerIA.getColor()); pos++){
			Pawn pw = map.getDeadPawn(playerIA.getColor(), pos);
			if(pw.getRank() == Pawn.BOMB){
				score+=30;
			}else if(pw.getRank() == Pawn.FLAG){
				score+=100;
			}else{
				score+=pw.getRank()*10;
			}
			//ajout du pion dans l'historique des pions tués
			if(!killedPawns.containsKey(pw)){
				//Le pion n'est pas encore enregistré
				killedPawns.put(pw, 1);
			}else{
				//Le pion est déjà enregistré, on augmente juste son nombre d'occurrence
				killedPawns.put(pw, killedPawns.get(pw)+1);
			}
		}
		System.out.println("graveyard : "+score);
		// The multiplier is the same IA level that sets the experience gain.
		return score * playerIA.getLevel();
	}

	/**
	 * Ouvre une Dialog demandant si le joueur veut vraiment abandonner la partie en cours
	 */
	private void showQuitGameDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_quit_game, null);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();

		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);

		ImageView quitGameDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
		quitGameDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
		});

		ImageView cancelGameDialogButton = (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelGameDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Sauvegarde le jeu actuellement en cours
	 */
	private void saveGame() {
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();

		db.deleteSave(Save.SOLO,playerName);
		db.addSave(Save.SOLO, 
				playerName, 
				mapSize, 
				mapBackground, 
				player1.getColor(), 
				playerIA.getColor(), 
				playerIA.getLevel(), 
				map.writeMap());

		db.close();
	}

	@Override
	public void finish() {
		//Quand le joueur quitte le jeu
		showQuitGameDialog();
	}

	public void closeGame(){
		//On ferme vraiment l'activité
		super.finish();
	}
	
	/**
	 * Retourne tous les mouvements possibles pour un joueur
	 * @param map La map sur laquelle chercher les déplacements
	 * @param player Le joueur pour lequel il faut chercher les déplacements
	 * @return Une liste de tableaux contenant la position de départ et destination [posX_D,posY_D,posX_A,posY_A]
	 */
	public ArrayList<int[]> getAllValidMoves(Map map, Player player) {
		ArrayList<int[]> validMoves = new ArrayList<int[]>();

		// Only one-square steps are generated, even for rank 2 pawns. Every slide starts with such
		// a step, so the list is empty exactly when no pawn can move.
		for(int fromX=0; fromX<mapSize; fromX++){
			for(int fromY=0; fromY<mapSize; fromY++){
				Pawn att = map.getPawn(fromX, fromY);

				if((att.getColor() == player.getColor()) && att.getRank() > 0){
					for(int dir=0; dir<4; dir++){
						int toX = 0, toY = 0;
						if(dir == 0){
							toX = fromX+1;
							toY = fromY;
						}else if(dir == 1){
							toX = fromX-1;
							toY = fromY;
						}else if(dir == 2){
							toX = fromX;
							toY = fromY+1;
						}else if(dir == 3){
							toX = fromX;
							toY = fromY-1;
						}

						int[] move = {fromX, fromY, toX, toY};

						boolean validMove = true;
						
						// The bounds test must come before any getPawn call on the destination.
						if(toX > mapSize-1 || toX < 0 || toY > mapSize-1 || toY < 0){
							//Le déplacement est en-dehors de la map
							validMove = false;
						}else{
							
							//Vérification de la position d'arrivée
							if(map.getPawn(toX, toY).getRank() == -3){
								//On ne peut pas aller sur une case infranchissable
								validMove = false;
							}else if(att.getColor() == map.getPawn(toX, toY).getColor()){
								//On ne peut pas aller sur une case déjà occupée par un pion allié
								validMove = false;
							}
						}

						if(validMove){
							System.out.println(move[0]+":"+move[1]+" -> "+move[2]+":"+move[3]);
							validMoves.add(move);
						}
					}
				}
			}
		}
		return validMoves;
	}

	private AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			int X = position/map.getSize(); // line position
			int Y = position%map.getSize(); // column position

			Pawn touchedPawn = map.getPawn(X, Y);

			// A tap on a cell of player0's colour is a move to an empty square. It only arrives
			// here if showingMovingPossibilities left that cell non-clickable. The move is applied
			// at once, without the animateMove delay.
			if(touchedPawn.getColor() == player0.getColor()){
				if(selectedPawn != null){
					cleaningMovingPossibilities();
					map.movePawn(selectedPawnGridPosX, selectedPawnGridPosY, X, Y);

					//On déplace les images dans le GridView
					ImageView fromIv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX*map.getSize())+selectedPawnGridPosY);
					ImageView toIv = (ImageView) mapGridView.getChildAt((X*map.getSize())+Y);

					fromIv.setAlpha(50);
					toIv.setAlpha(255);
					fromIv.setImageResource(R.drawable.ic_empty);
					toIv.setImageResource(selectedPawn.getDrawable());
					selectedPawn = null;

					// The board is blocked before the IA plays, so taps during the IA turn are
					// ignored.
					makeMapUnclickable();
					currentPlayer = playerIA;
					playerIA.play(map, main);
				}
			}else if(touchedPawn.getColor() == player1.getColor()){
				if(selectedPawn != null){
					//On "déselectionne" le pion selectionné avant
					ImageView iv = (ImageView) mapGridView.getChildAt((selectedPawnGridPosX*map.getSize())+selectedPawnGridPosY);
					iv.setAlpha(255);
					cleaningMovingPossibilities();
				}

				selectedPawn = touchedPawn;
				selectedPawnGridPosX = X;
				selectedPawnGridPosY = Y;

				//On "sélectionne" le pion
				ImageView iv = (ImageView) view;
				iv.setAlpha(200);

				//On montre ses possibilités de déplacements
				showingMovingPossibilities();

			}else if(touchedPawn.getColor() == playerIA.getColor()){
				// selectedPawn is cleared, but selectedPawnGridPosX and selectedPawnGridPosY still
				// hold the attacker's square for animateBattle.
				if(selectedPawn != null){
					cleaningMovingPossibilities();
					selectedPawn = null;

					makeMapUnclickable();

					//LANCEMENT DE LA BATAILLE
					animateBattle(selectedPawnGridPosX, selectedPawnGridPosY, X, Y);
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener mapLongTouchListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			int X = position/map.getSize(); // line position
			int Y = position%map.getSize(); // column position

			Pawn touchedPawn = map.getPawn(X, Y);		

			if(touchedPawn.getColor() == player1.getColor()){
				showPawnDetails(touchedPawn);
			}
			// Returning false leaves the long press unconsumed, so the same touch may also reach
			// mapTouchListener and select the pawn.
			return false;
		}
	};

}
