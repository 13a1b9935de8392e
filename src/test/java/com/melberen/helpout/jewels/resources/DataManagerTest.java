package com.melberen.helpout.jewels.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walks every level's path: a legal start, one block slide per step, the player free only at the
 * end; then the award and prerequisite tables.
 */
public class DataManagerTest {

	private final DataManager dm = DataManager.getInstance();

	/**
	 * Marks the cells of every block but the one at index skip, failing on a malformed block, a
	 * block off the 6x6 board or an overlap.
	 */
	private static boolean[][] board(String state, int skip) {
		boolean[][] used = new boolean[6][6];
		for (int b = 0; b < state.length() / 4; b++) {
			String s = state.substring(b * 4, b * 4 + 4);
			assertTrue(state, s.matches("[HV][23][0-5][0-5]"));
			for (int k = 0; b != skip && k < s.charAt(1) - '0'; k++) {
				int x = s.charAt(2) - '0' + (s.charAt(0) == 'H' ? k : 0);
				int y = s.charAt(3) - '0' + (s.charAt(0) == 'V' ? k : 0);
				assertTrue(state, x < 6 && y < 6 && !used[x][y]);
				used[x][y] = true;
			}
		}
		return used;
	}

	/** True when nothing stands between the player (the last block) and column 4. */
	private static boolean playerFree(String state) {
		int n = state.length() / 4 - 1;
		boolean[][] used = board(state, n);
		for (int x = state.charAt(n * 4 + 2) - '0' + 2; x < 6; x++)
			if (used[x][2])
				return false;
		return true;
	}

	@Test
	public void everyPathIsPlayable() {
		for (int set = 0; set <= 10; set++) {
			assertEquals(12, dm.getNMaxLevels(set));
			for (int level = 0; level < 12; level++) {
				String[] states = dm.getLevelInfo(set, level)[3].split("-");
				// a legal start with the player, H2 on row 2, last
				board(states[0], -1);
				assertTrue(states[0], states[0].matches(".*H2.2"));
				for (int i = 1; i < states.length; i++) {
					String a = states[i - 1], b = states[i];
					assertEquals(a.length(), b.length());
					assertFalse(a, playerFree(a));
					int moved = -1;
					for (int j = 0; j < a.length() / 4; j++)
						if (!a.regionMatches(j * 4, b, j * 4, 4)) {
							assertEquals(b, -1, moved);
							moved = j;
						}
					assertTrue(b, moved >= 0);
					String from = a.substring(moved * 4, moved * 4 + 4), to = b.substring(moved * 4, moved * 4 + 4);
					// same kind of block and the same row or column: only the coordinate along its axis changes
					int axis = from.charAt(0) == 'H' ? 2 : 3;
					assertTrue(b, from.regionMatches(0, to, 0, 2) && from.charAt(5 - axis) == to.charAt(5 - axis));
					// every cell the block sweeps, from the old start to the new end, is free of the other blocks
					boolean[][] used = board(a, moved);
					board(b, -1);
					int lo = Math.min(from.charAt(axis), to.charAt(axis)) - '0';
					int hi = Math.max(from.charAt(axis), to.charAt(axis)) - '0' + from.charAt(1) - '0';
					for (int c = lo; c < hi; c++)
						assertTrue(b, axis == 2 ? !used[c][from.charAt(3) - '0'] : !used[from.charAt(2) - '0'][c]);
				}
				assertTrue(states[states.length - 1], playerFree(states[states.length - 1]));
			}
		}
		assertEquals(0, dm.getNMaxLevels(11));
	}

	@Test
	public void awardsAndPrerequisites() {
		int[] seen = new int[44];
		for (int set = 0; set <= 10; set++) {
			int awards = 0;
			for (int level = 0; level < dm.getNMaxLevels(set); level++) {
				String[] info = dm.getLevelInfo(set, level);
				if (info[1] != null) {
					seen[Integer.parseInt(info[1])]++;
					awards++;
				}
				if (!"0".equals(info[0]))
					for (String p : info[2].split(","))
						assertTrue(info[2], Integer.parseInt(p) >= 0 && Integer.parseInt(p) < level);
			}
			assertEquals(4, awards);
			assertNotNull(dm.getLevelInfo(set, 11)[1]);
		}
		for (int i = 0; i < 44; i++)
			assertEquals(1, seen[i]);
		assertEquals(44, dm.getAwards().length);
		assertEquals(44, dm.getAwardsTaken().length);
	}
}
