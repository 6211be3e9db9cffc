package com.belbevik.the_attack.core;

import com.belbevik.the_attack.R;
import com.belbevik.the_attack.SoloGameActivity;

import java.util.ArrayList;
import java.util.Random;

/**
 * Computer player. Each turn it lists every legal move and picks one according to its level.
 */
public class IA extends Player {

	/**
	 * String resources listed in the order EASY, MODERATE, HARD, whose values run 1 to 3.
	 */
	public static final int [] IA_LEVEL = new int []{
		R.string.text_easy,
		R.string.text_moderate,
		R.string.text_hard
	};

	public static final int EASY = 1; 
	public static final int MODERATE = 2;
	public static final int HARD = 3;
	public int [][] knownMap;
	public int mapSize = 10;
	private int level = EASY;

	
	public IA(int color, int mapSize, int level) {
		super(color, mapSize);
		this.mapSize = mapSize;
		this.level = level;
		initializeKnownMap();
	}
	
	/**
	 * All cells start at 0. Java already zero-fills a new array, so the loop only restates that.
	 */
	public void initializeKnownMap() {
		knownMap = new int[mapSize][mapSize];
		for (int i=0;i<mapSize*mapSize;i++) {
			knownMap[i/mapSize][i%mapSize] = 0;
		}
	}

	public void play(Map map, SoloGameActivity main) {
		System.out.println("IA plays...");
		
		// Get all possible moves
		ArrayList<int []> validMoves = getAllValidMoves(map);
		// With no legal move the turn goes back to the activity. The play methods must not run on
		// an empty list, because nextInt(0) throws IllegalArgumentException.
		if(validMoves.size()==0){
			main.noMovePossible(this);
		}
		else{
			// A level outside 1 to 3 matches no case, and then no move is made.
			switch(level){

			case EASY:
				playEasy(main, map, validMoves);
				break;

			case MODERATE:
				playModerate(main, map, validMoves);
				break;

			case HARD:
				playHard(main, map, validMoves);
				break;

			}
		}		
	}

	private void playEasy(SoloGameActivity main, Map map,
			ArrayList<int[]> validMoves) {
		// Choose one randomly

		// Randomize for choosing a random move
		Random randomGenerator = new Random();
		int[] randomMove = validMoves.get(randomGenerator.nextInt(validMoves.size()));
		int fromX = randomMove[0];
		int fromY = randomMove[1];
		int toX = randomMove[2];
		int toY = randomMove[3];
		Pawn att = map.getPawn(fromX,fromY);
		Pawn dest = map.getPawn(toX,toY);
		// Colour 0 marks an empty cell, which gets a plain move. getAllValidMoves never offers an
		// own-coloured target, so any other colour here is a battle.
		if(dest.getColor()==0){
			main.animateMove(fromX,fromY,toX,toY);
		}
		else{
			if(dest.getColor() != att.getColor()){
				main.animateBattle(fromX,fromY,toX,toY);
			}
		}
	}

	private void playModerate(SoloGameActivity main, Map map,
			ArrayList<int[]> validMoves) {
		// Apply some intelligence for choosing a move

		// Evaluate each move and keep the best one
		ArrayList<int []> bestMove = new ArrayList<int []>();
		// -100 is below every score the evaluators give for ranks -2 to 10. So the first move
		// always seeds bestMove, and bestMove is never empty at the draw below.
		int bestScore = -100;
		for(int [] move : validMoves){
			int score = evaluateMoveModerate(map,move);
			// Moves with equal scores are all kept, so the pick among the best ones is random.
			if(score>bestScore){
				bestScore=score;
				bestMove.clear();
				bestMove.add(move);
			}
			else{
				if(score==bestScore){
					bestMove.add(move);
				}
			}
		}

		// Randomize for choosing a random move
		Random randomGenerator = new Random();
		int[] nextMove = bestMove.get(randomGenerator.nextInt(bestMove.size()));
		int fromX = nextMove[0];
		int fromY = nextMove[1];
		int toX = nextMove[2];
		int toY = nextMove[3];
		Pawn att = map.getPawn(fromX,fromY);
		Pawn dest = map.getPawn(toX,toY);
		if(dest.getColor()==0){
			main.animateMove(fromX,fromY,toX,toY);
		}
		else{
			if(dest.getColor() != att.getColor()){
				main.animateBattle(fromX,fromY,toX,toY);
			}
		}
	}

	private void playHard(SoloGameActivity main, Map map,
			ArrayList<int[]> validMoves) {
		// Apply some intelligence for choosing a move

		// Evaluate each move and keep the best one
		ArrayList<int []> bestMove = new ArrayList<int []>();
		int bestScore = -100;
		for(int [] move : validMoves){
			int score = evaluateMoveHard(map,move);
			if(score>bestScore){
				bestScore=score;
				bestMove.clear();
				bestMove.add(move);
			}
			else{
				if(score==bestScore){
					bestMove.add(move);
				}
			}
		}

		// Randomize for choosing a random move
		Random randomGenerator = new Random();
		int[] nextMove = bestMove.get(randomGenerator.nextInt(bestMove.size()));
		int fromX = nextMove[0];
		int fromY = nextMove[1];
		int toX = nextMove[2];
		int toY = nextMove[3];
		Pawn att = map.getPawn(fromX,fromY);
		Pawn dest = map.getPawn(toX,toY);
		if(dest.getColor()==0){
			main.animateMove(fromX,fromY,toX,toY);
		}
		else{
			if(dest.getColor() != att.getColor()){
				main.animateBattle(fromX,fromY,toX,toY);
			}
		}
	}

	private int evaluateMoveModerate(Map map, int [] move){
		int score = 0;
		int fromX = move[0];
		int fromY = move[1];
		int toX = move[2];
		int toY = move[3];
		Pawn att = map.getPawn(fromX,fromY);
		Pawn dest = map.getPawn(toX,toY);
		if(dest.getColor()==0){
			score+= 1;

		}else{
			// If destination is a flag, then always prefer attack
			if(dest.getRank()==Pawn.FLAG){
				score+= 100;
			}
			// If destination is a spy, then always prefer attack
			if(dest.getRank()==Pawn.ESPION){
				score+= 10;
			}
			// If destination is a bomb, then prefer attacking it with a rank 3 pawn
			if(dest.getRank()==Pawn.BOMB){
				// Example: rank 3 on a bomb scores 10 + (3 - (-2)) = 15.
				if(att.getRank()==Pawn.DEMINEUR){
					score+= 10;
				}
				else{
					score-= 20;
				}
			}
			// If destination is a marshall, then always prefer attack with a spy
			if(dest.getRank()==Pawn.MARECHAL){
				// Example: a spy attacking the marshall scores 20, then 1 - 10 = -9 from the rank
				// comparison below, giving 11.
				if(att.getRank()==Pawn.ESPION){
					score+= 20;
				}
				else{
					score-= 10;
				}
			}
			// If att > dest, then prefer
			if(att.getRank()>dest.getRank()){
				score+= att.getRank()-dest.getRank();
			}
			else{
				score-= dest.getRank()-att.getRank();
			}

		}
		System.out.println("MOVE : "+fromX+":"+fromY+" => "+toX+":"+toY+" == "+score);
		return score;
	}

	private int evaluateMoveHard(Map map, int [] move){
		int score = 0;
		int fromX = move[0];
		int fromY = move[1];
		int toX = move[2];
		int toY = move[3];
		Pawn att = map.getPawn(fromX,fromY);
		Pawn dest = map.getPawn(toX,toY);
		if(dest.getColor()==0){
			score+= 1;
			// On an empty cell, a step toward a higher x scores 2 and any other step scores 1.
			if(toX>fromX){
				score+= 1;
			}

		}else{
			// If destination is a flag, then always prefer attack
			if(dest.getRank()==Pawn.FLAG){
				score += 100;
			}
			// If destination is a spy, then always prefer attack
			if(dest.getRank()==Pawn.ESPION){
				score +=30;
			}
			// If destination is a bomb, then prefer attacking it with a rank 3 pawn
			if(dest.getRank()==Pawn.BOMB){
				if(att.getRank()==Pawn.DEMINEUR){
					score +=20;
				}
				else{
					score -=10;
				}
			}
			// If destination is a marshall, then always prefer attack with a spy
			if(dest.getRank()==Pawn.MARECHAL){
				if(att.getRank()==Pawn.ESPION){
					score +=30;
				}
			}
			// If att > dest, then prefer
			if(att.getRank()>dest.getRank()){
				score +=dest.getRank()*2;
			}
			if(att.getRank()<dest.getRank()){
				score -=dest.getRank()*2;
			}

		}
		System.out.println("MOVE : "+fromX+":"+fromY+" => "+toX+":"+toY+" == "+score);
		return score;
	}

	/**
	 * Each move is {fromX, fromY, toX, toY}. Only own pawns with rank > 0 are moved, one step
	 * along x or y. Off-board cells, lakes (rank -3) and own pawns are excluded, so empty and
	 * enemy cells remain. Every cell must hold a non-null pawn.
	 */
	public ArrayList<int[]> getAllValidMoves(Map map) {

		System.out.println(map.writeMap());
		int fromX = 0;
		int fromY = 0;
		int toX = 0;
		int toY = 0;
		ArrayList<int []> validMoves = new ArrayList<int []>();
		Pawn att = null;
		int[] move = null;
		boolean validMove = true;

		for(fromX = 0; fromX<mapSize;fromX++){
			for(fromY = 0; fromY<mapSize;fromY++){

				// Is this pawn my own?
				att = map.getPawn(fromX,fromY);
				if(att.getColor() == color){

					// Can this pawn move?
					if(att.getRank()>0){

						// Then compute moves in every direction
						for(int dir=0;dir<4;dir++){

							toX = 0;
							toY = 0;
							if(dir==0){
								toX = fromX+1;
								toY = fromY;
							}
							else if(dir==1){
								toX = fromX-1;
								toY = fromY;
							}
							else if(dir==2){
								toX = fromX;
								toY = fromY+1;
							}
							else if(dir==3){
								toX = fromX;
								toY = fromY-1;
							}
							// A new array is built per candidate because the list keeps the
							// reference.
							move = new int[] {fromX,fromY,toX,toY};

							validMove = true;

							// Out of the map?
							if(toX<=mapSize-1 && toX>=0 && toY<=mapSize-1 && toY>=0){

								// Impossible move via lakes?
								if(map.getPawn(toX, toY).getRank()==-3){
									validMove = false;
								}
								else{
									// Obstacle via a pawn?
									if(att.getColor()==map.getPawn(toX, toY).getColor()){
										validMove = false;
									}
								}							}
							else{
								validMove = false;
							}

							if(validMove){
								validMoves.add(move);
							}

						}

					}
				}
			}
		}

		return validMoves;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
