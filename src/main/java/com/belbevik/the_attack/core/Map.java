package com.belbevik.the_attack.core;

import com.belbevik.the_attack.R;

import java.util.ArrayList;

public class Map {

	public static final int [] MAP_SIZE = {
		10,
		5
	};

	public static final int [] MAP_ICON = {
		R.drawable.ic_map_classic,
		R.drawable.ic_map_sand,
		R.drawable.ic_map_snow,
		R.drawable.ic_map_space
	};

	public static final int [] MAP_BACKGROUND = {
		R.drawable.boardgame,
		R.drawable.boardgame_sand,
		R.drawable.boardgame_snow,
		R.drawable.boardgame_space
	};


	public static final int [] MAP_BACKGROUND_CUT1 = {
		R.drawable.boardgame_cut,
		R.drawable.boardgame_sand_cut1,
		R.drawable.boardgame_snow_cut1,
		R.drawable.boardgame_space_cut
	};

	public static final int [] MAP_BACKGROUND_CUT2 = {
		R.drawable.boardgame_cut2,
		R.drawable.boardgame_sand_cut2,
		R.drawable.boardgame_snow_cut2,
		R.drawable.boardgame_space_cut2
	};


	private int mapSize;
	private Pawn [][] grid;
	private ArrayList<Pawn> graveyard1;
	private ArrayList<Pawn> graveyard2;
	private Player player1;
	private Player player2;
	private Player player0;


	public Map(Player player0, Player player1, Player player2, int mapSize){
		this.mapSize = mapSize;
		this.grid = new Pawn[mapSize][mapSize];
		this.graveyard1 = new ArrayList<Pawn>();
		this.graveyard2 = new ArrayList<Pawn>();
		this.player1 = player1;
		this.player2 = player2;
		this.player0 = player0;
	}

	public void addPawn(int PosX, int PosY, Pawn pawn) {
		grid[PosX][PosY] = pawn;
	}

	/**
	 * This swaps the two cells rather than copying. After killPawn the target holds an empty pawn,
	 * so the attacker's old cell ends up empty.
	 */
	public void movePawn(int fromX, int fromY, int toX, int toY) {
		Pawn pawnToMove = grid[fromX][fromY];
		grid[fromX][fromY] = grid[toX][toY];
		grid[toX][toY] = pawnToMove;
	}

	public void killPawn(int posX, int posY) {
		Pawn dead = getPawn(posX, posY);
		// Pawns whose colour matches neither player go to no graveyard.
		if(dead.getColor()==player1.getColor()){
			graveyard1.add(dead);
		}
		else{
			if(dead.getColor()==player2.getColor()){
				graveyard2.add(dead);
			}
		}
		// A dead pawn is replaced by a new colour-0, rank-0 pawn, never null, so later getPawn
		// callers can read its colour.
		grid[posX][posY] = new Pawn(new Player(0, mapSize), 0, R.drawable.ic_empty);
	}

	/**
	 * Equality is tested before the flag, bomb and spy rules. So a spy hitting a spy is DRAWN and
	 * both pawns die. Kill runs before move, so the swap carries the empty pawn back to the
	 * attacker's cell.
	 */
	public String battle(int attX, int attY, int defX, int defY){

		String result = "";

		// EQUALITY
		if(grid[attX][attY].getRank()==grid[defX][defY].getRank()){
			killPawn(attX,attY);
			killPawn(defX,defY);
			result = "DRAWN";
		}
		else{
			// DESTINATION IS A FLAG ?
			if(grid[defX][defY].getRank()==Pawn.FLAG){
				// This is a win for attacker
				killPawn(defX,defY);
				movePawn(attX,attY,defX,defY);
				result = "FLAG";
			}
			else{
				// DESTINATION IS A BOMB ?
				if(grid[defX][defY].getRank()==Pawn.BOMB){
					// If it's an attack with a rank 3 pawn, then this is a win for attacker
					if(grid[attX][attY].getRank()==Pawn.DEMINEUR){
						killPawn(defX,defY);
						movePawn(attX,attY,defX,defY);
						result = "WIN";
					}
					else{
						// This is a win for defender
						killPawn(attX,attY);
						result = "LOSS";
					}
				}
				else{
					// ATTACKER IS A SPY ?
					if(grid[attX][attY].getRank()==Pawn.ESPION){
						// If we attack the marshall, then this is a win for attacker
						if(grid[defX][defY].getRank()==Pawn.MARECHAL){
							killPawn(defX,defY);
							movePawn(attX,attY,defX,defY);
							result = "WIN";
						}
						else{
							// This is a win for defender
							killPawn(attX,attY);
							result = "LOSS";
						}
					}
					else{
						// ATTACKER > DESTINATION ?
						if(grid[attX][attY].getRank()>grid[defX][defY].getRank()){
							// This is a win for attacker
							killPawn(defX,defY);
							movePawn(attX,attY,defX,defY);
							result = "WIN";
						}
						else{
							// ATTACKER < DESTINATION ?
							if(grid[attX][attY].getRank()<grid[defX][defY].getRank()){
								// This is a win for defender
								killPawn(attX,attY);
								result = "LOSS";
							}
							else{
								// Ranks are ints, so once equality fails, either > or < holds and
								// ERROR is not reached.
								result = "ERROR";
							}
						}
					}
				}
			}
		}

		return result;
	}


	
	/**
	 * Applies the same rules in the same order as battle and returns the same result strings. Only
	 * the flag branch changes the grid.
	 */
	public String simulateBattle(int attX, int attY, int defX, int defY){

		String result = "";

		// EQUALITY
		if(grid[attX][attY].getRank()==grid[defX][defY].getRank()){
			result = "DRAWN";
		}
		else{
			// DESTINATION IS A FLAG ?
			if(grid[defX][defY].getRank()==Pawn.FLAG){
				// This is a win for attacker
				killPawn(defX,defY);
				movePawn(attX,attY,defX,defY);
				result = "FLAG";
			}
			else{
				// DESTINATION IS A BOMB ?
				if(grid[defX][defY].getRank()==Pawn.BOMB){
					// If it's an attack with a rank 3 pawn, then this is a win for attacker
					if(grid[attX][attY].getRank()==Pawn.DEMINEUR){
						// This is a win for attacker
						result = "WIN";
					}
					else{
						// This is a win for defender
						result = "LOSS";
					}
				}
				else{
					// ATTACKER IS A SPY ?
					if(grid[attX][attY].getRank()==Pawn.ESPION){
						// If we attack the marshall, then this is a win for attacker
						if(grid[defX][defY].getRank()==Pawn.MARECHAL){
							// This is a win for attacker
							result = "WIN";
						}
						else{
							// This is a win for defender
							result = "LOSS";
						}
					}
					else{
						// ATTACKER > DESTINATION ?
						if(grid[attX][attY].getRank()>grid[defX][defY].getRank()){
							// This is a win for attacker
							result = "WIN";
						}
						else{
							// ATTACKER < DESTINATION ?
							if(grid[attX][attY].getRank()<grid[defX][defY].getRank()){
								// This is a win for defender
								result = "LOSS";
							}
							else{
								result = "ERROR";
							}
						}
					}
				}
			}
		}

		return result;

	}

	/**
	 * Format: each cell as "colour#rank:", or "null:", in row-major order with x outer, then "=",
	 * then graveyard1 and graveyard2 entries. With mapSize 10 that gives 100 cell entries.
	 */
	public String writeMap(){
		String result = "";
		for (int i=0;i<mapSize;i++){
			for (int j=0;j<mapSize;j++){
				if(grid[i][j]!=null){
					result+= grid[i][j].getColor()+"#"+grid[i][j].getRank()+":";
				}
				else{
					result+= "null"+":";
				}
			}
		}
		result+="=";
		for(Pawn p : graveyard1){
			result+= p.getColor()+"#"+p.getRank()+":";
		}
		for(Pawn p : graveyard2){
			result+= p.getColor()+"#"+p.getRank()+":";
		}
		return result;
	}
	
	/**
	 * Prepending reverses the cell order. Cell (i,j) lands at index (n-1-i)*n + (n-1-j), which is
	 * the board turned 180 degrees, so with size 10, (0,0) becomes index 99. The graveyards are
	 * written in swapped order.
	 */
	public String writeReverseMap(){
		String result = "";
		for (int i=0;i<mapSize;i++){
			for (int j=0;j<mapSize;j++){
				if(grid[i][j]!=null){
					result = grid[i][j].getColor()+"#"+grid[i][j].getRank()+":"+result;
				}
				else{
					result = "null"+":"+result;
				}
			}
		}
		result+="=";
		for(Pawn p : graveyard2){
			result+= p.getColor()+"#"+p.getRank()+":";
		}
		for(Pawn p : graveyard1){
			result+= p.getColor()+"#"+p.getRank()+":";
		}
		return result;
	}

	public String mergeMap(String otherMap){
		String result = "";
		for (int i=0;i<mapSize;i++){
			for (int j=0;j<mapSize;j++){
				if(grid[i][j]!=null){
					result+= grid[i][j].getColor()+"#"+grid[i][j].getRank()+":";
				}
				else{
					// The index counts from the start of otherMap. The cell entries come first
					// there, so index i*mapSize+j picks the same cell.
					result+= otherMap.split(":")[i*mapSize+j]+":";
				}
			}
		}
		result+="=";
		for(Pawn p : graveyard1){
			result+= p.getColor()+"#"+p.getRank()+":";
		}
		for(Pawn p : graveyard2){
			result+= p.getColor()+"#"+p.getRank()+":";
		}
		return result;
	}

	/**
	 * Reuses the players' existing Pawn objects, matched by rank. The lists are cloned so that
	 * removing a used pawn does not alter the players' lists. The removal keeps two pawns of equal
	 * rank from mapping to one object.
	 */
	public void readMap(String mapData){

		ArrayList<Pawn> copyOfPawnList1 = (ArrayList<Pawn>) player1.getPawnList().clone();
		ArrayList<Pawn> copyOfPawnList2 = (ArrayList<Pawn>) player2.getPawnList().clone();
		
		String[] cells = mapData.split("=")[0].split(":");
		for (int i=0;i<mapSize;i++){
			for (int j=0;j<mapSize;j++){
				if(!cells[i*mapSize + j].equals("null")){
					int color = Integer.parseInt(cells[i*mapSize + j].split("#")[0]);
					int rank = Integer.parseInt(cells[i*mapSize + j].split("#")[1]);
					if(player1.getColor()==color){
						
						// VERY IMPORTANT : WORK WITH CLONE HERE 
						Pawn newPawn = null;
						// When several pawns share the rank, the last one in the list is taken.
						for(Pawn p : copyOfPawnList1){
							if(p.getRank()==rank){
								newPawn = p;
							}
						}
						addPawn(i,j,newPawn);
						copyOfPawnList1.remove(newPawn);
					}
					else{
						if(player2.getColor()==color){
							// VERY IMPORTANT : WORK WITH CLONE HERE 
							Pawn newPawn = null;
							for(Pawn p : copyOfPawnList2){
								if(p.getRank()==rank){
									newPawn = p;
								}
							}
							addPawn(i,j,newPawn);
							copyOfPawnList2.remove(newPawn);
						}
						else{
							// Cells whose colour matches neither player nor 0 are left as they
							// were.
							if(color==0){
								addPawn(i,j,new Pawn(player0,rank,R.drawable.ic_empty));
							}
						}
					}
				}
				else{
					addPawn(i,j,null);
				}
			}
		}
		// A trailing "=" leaves no empty string after split, so an empty graveyard section gives
		// length 1 and is skipped. Graveyards are appended to, not cleared.
		if(mapData.split("=").length>1){
			String[] graveyardEntries = mapData.split("=")[1].split(":");
			for(String entry : graveyardEntries){
				int color = Integer.parseInt(entry.split("#")[0]);
				int rank = Integer.parseInt(entry.split("#")[1]);
				if(player1.getColor()==color){
					Pawn newPawn = null;
					for(Pawn p : copyOfPawnList1){
						if(p.getRank()==rank){
							newPawn = p;
						}
					}
					graveyard1.add(newPawn);
					copyOfPawnList1.remove(newPawn);
				}
				else{
					if(player2.getColor()==color){
						Pawn newPawn = null;
						for(Pawn p : copyOfPawnList2){
							if(p.getRank()==rank){
								newPawn = p;
							}
						}
						graveyard2.add(newPawn);
						copyOfPawnList2.remove(newPawn);
					}
				}
			}
		}
	}


	public Pawn[][] getGrid() {
		return grid;
	}

	public Pawn getPawn(int posX, int posY){
		return grid[posX][posY];
	}

	/**
	 * Any colour other than player1's reads graveyard2.
	 */
	public Pawn getDeadPawn(int color, int pos){
		return (color==player1.getColor())? graveyard1.get(pos) : graveyard2.get(pos);
	}

	public int getSize() {
		return mapSize;
	}

	public int getDeadCount(int color) {
		return (color==player1.getColor()) ? graveyard1.size() : graveyard2.size();
	}



}
