/*
 * Holds a player's name, experience and game counters, and derives from the experience both a rank
 * number and a rank icon. getRank and getRankPicture both work in steps of 100 experience, so the
 * two stay in line for non-negative values.
 */
package com.belbevik.the_attack;

public class Profile {
	
	public static final String DEFAULT = "default";

	private String name;
	private int exp, gamePlayedNumber, gameWinNumber, gameLostNumber;

	public Profile(String name, int exp, int gamePlayedNumber, int gameWinNumber,
			int gameLostNumber) {
		this.name = name;
		this.exp = exp;
		setGamePlayedNumber(gamePlayedNumber);
		setGameWinNumber(gameWinNumber);
		setGameLostNumber(gameLostNumber);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Integer division truncates toward zero, so 0–99 exp gives rank 1 and 250 gives 2 + 1 = 3; a
	 * negative value down to -99 also yields rank 1.
	 */
	public int getRank() {
		return (exp / 100) + 1;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public int getGamePlayedNumber() {
		return gamePlayedNumber;
	}

	public void setGamePlayedNumber(int gamePlayedNumber) {
		this.gamePlayedNumber = gamePlayedNumber;
	}

	public int getGameWinNumber() {
		return gameWinNumber;
	}

	public void setGameWinNumber(int gameWinNumber) {
		this.gameWinNumber = gameWinNumber;
	}

	public int getGameLostNumber() {
		return gameLostNumber;
	}

	public void setGameLostNumber(int gameLostNumber) {
		this.gameLostNumber = gameLostNumber;
	}
	
	@Override
	public String toString() {
		// Fields are joined with " - " in the constructor's argument order; rank is not included.
		return getName() + " - " + getExp() + " - " + getGamePlayedNumber() + " - " + getGameWinNumber() + " - " + getGameLostNumber();
	}
	
	public int getRankPicture() {
		int res = 0;
		// Thresholds run from highest to lowest, so the first match wins: 450 exp fails every test
		// down to 400 and gets the sergeant icon. A negative exp matches no branch and returns 0.
		if (this.exp >= 1000)
			res = R.drawable.ic_rank_marshal;
		else if (this.exp >= 900)
			res = R.drawable.ic_rank_general;
		else if (this.exp >= 800)
			res = R.drawable.ic_rank_colonel;
		else if (this.exp >= 700)
			res = R.drawable.ic_rank_major;
		else if (this.exp >= 600)
			res = R.drawable.ic_rank_captain;
		else if (this.exp >= 500)
			res = R.drawable.ic_rank_lieutenant;
		else if (this.exp >= 400)
			res = R.drawable.ic_rank_sergeant;
		else if (this.exp >= 300)
			res = R.drawable.ic_rank_miner;
		else if (this.exp >= 200)
			res = R.drawable.ic_rank_scout;
		else if (this.exp >= 100)
			res = R.drawable.ic_rank_spy;
		else if (this.exp >= 0)
			res = R.drawable.ic_empty;
		return res;
	}
	
}
