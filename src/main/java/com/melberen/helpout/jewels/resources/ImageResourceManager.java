/*
 * Maps each skin index to drawable resource ids for tiles, the player piece and backgrounds, and
 * turns those ids into scaled Bitmaps for drawing. The constructor copies entry i of every lookup
 * table into a per-skin SkinImageResources record. getImage then picks an id by level parity,
 * piece size and orientation. It decodes the id through the Context, scales it, rotates it for
 * vertical pieces, and caches the result in a map shared across calls. The single instance is
 * reached through getInstance, and getInstance(Context) must have set the Context before anything
 * is decoded.
 */
package com.melberen.helpout.jewels.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.melberen.helpout.jewels.R;

import java.util.HashMap;

public class ImageResourceManager
{

	/**
	 * Set only by getInstance(Context). getImage and getBackgroundImage dereference it to reach
	 * the app resources, so it is null until that call is made.
	 */
	private Context									context;
	/**
	 * Built lazily by whichever of getImage or getBackgroundImage decodes first, then reused by
	 * both, so the 16 KiB scratch buffer is allocated once.
	 */
	private BitmapFactory.Options					opt;

	/**
	 * Each table holds one entry per skin in order 0 to 12, and the constructor copies entry i
	 * into skin i. The tile tables are arrays of one-element arrays, and getImage picks within the
	 * inner array by tipo. In the V variants some entries repeat the horizontal drawable; getImage
	 * still rotates those, because rotation follows the isHorizontal flag, not the table.
	 */
	private final int[][]							ir_Oddt2		= {{R.drawable.pjade2 },{R.drawable.ptiger2 },{R.drawable.pkrypto2 },{R.drawable.papatite2},{R.drawable.psilver2},{R.drawable.psmeraldo2},{R.drawable.pgold2},{R.drawable.ptanzanite2},{R.drawable.prubino2},{R.drawable.pmalachite2},{R.drawable.pacqua2},{R.drawable.pametista2},{R.drawable.pdiamond2}};
	private final int[][]							ir_Oddt2V		= {{R.drawable.pjade2v },{R.drawable.ptiger2v },{R.drawable.pkrypto2v },{R.drawable.papatite2},{R.drawable.psilver2v},{R.drawable.psmeraldo2},{R.drawable.pgold2},{R.drawable.ptanzanite2v},{R.drawable.prubino2},{R.drawable.pmalachite2v},{R.drawable.pacqua2},{R.drawable.pametista2v},{R.drawable.pdiamond2}};
	private final int[][]							ir_Oddt3		= {{R.drawable.pjade3 },{R.drawable.ptiger3 },{R.drawable.pkrypto3 },{R.drawable.papatite3},{R.drawable.psilver3},{R.drawable.psmeraldo3},{R.drawable.pgold3},{R.drawable.ptanzanite3},{R.drawable.prubino3},{R.drawable.pmalachite3},{R.drawable.pacqua3},{R.drawable.pametista3},{R.drawable.pdiamond3}};
	private final int[][]							ir_Oddt3V		= {{R.drawable.pjade3v },{R.drawable.ptiger3v },{R.drawable.pkrypto3v },{R.drawable.papatite3},{R.drawable.psilver3v},{R.drawable.psmeraldo3},{R.drawable.pgold3},{R.drawable.ptanzanite3v},{R.drawable.prubino3},{R.drawable.pmalachite3v},{R.drawable.pacqua3v},{R.drawable.pametista3v},{R.drawable.pdiamond3}};
	private final int[]								ir_Oddpl		= {R.drawable.pplayer1,R.drawable.pplayer2,R.drawable.pplayer3,R.drawable.pplayer4,R.drawable.pplayer5,R.drawable.pplayer6,R.drawable.pplayer7,R.drawable.pplayer8,R.drawable.pplayer9,R.drawable.pplayer10,R.drawable.pplayer11,R.drawable.pplayer12,R.drawable.pplayer14};
	private final int[]								ir_OddBgr		= {R.drawable.bgjade_mid,R.drawable.bgtiger_mid,R.drawable.bgcomics_mid,R.drawable.bgquarto_mid,R.drawable.bgbox2,R.drawable.bgemerald_mid,R.drawable.bggold_mid,R.drawable.bgtanzanite_mid,R.drawable.bgvulcano_mid,R.drawable.bgmalachite_mid,R.drawable.bgwinday_mid,R.drawable.bgwinsunset_mid,R.drawable.bgwinnight_mid};
	private final int[]								ir_OddUpperBgr	= {R.drawable.bgjade_top,R.drawable.bgtiger_top,R.drawable.bgcomics_top,R.drawable.bgquarto_top,R.drawable.bgbox1_top,R.drawable.bgemerald_top,R.drawable.bggold_top,R.drawable.bgtanzanite_top,R.drawable.bgvulcano_top,R.drawable.bgmalachite_top,R.drawable.bgwinday_top,R.drawable.bgwinsunset_top,R.drawable.bgwinnight_top};
	private final int[]								ir_OddLowerBgr	= {R.drawable.bgjade_bot,R.drawable.bgtiger_bot,R.drawable.bgcomics_bot,R.drawable.bgquarto_bot,R.drawable.bgbox1_bot,R.drawable.bgemerald_bot,R.drawable.bggold_bot,R.drawable.bgtanzanite_bot,R.drawable.bgvulcano_bot,R.drawable.bgmalachite_bot,R.drawable.bgwinday_bot,R.drawable.bgwinsunset_bot,R.drawable.bgwinnight_bot};

	/**
	 * As written, each Even table matches its Odd counterpart id for id, so level parity currently
	 * yields the same drawable. Changing only one side makes even and odd levels look different.
	 */
	private final int[][]							ir_Event2		= {{R.drawable.pjade2 },{R.drawable.ptiger2 },{R.drawable.pkrypto2 },{R.drawable.papatite2},{R.drawable.psilver2},{R.drawable.psmeraldo2},{R.drawable.pgold2},{R.drawable.ptanzanite2},{R.drawable.prubino2},{R.drawable.pmalachite2},{R.drawable.pacqua2},{R.drawable.pametista2},{R.drawable.pdiamond2}};
	private final int[][]							ir_Event2V		= {{R.drawable.pjade2v },{R.drawable.ptiger2v },{R.drawable.pkrypto2v },{R.drawable.papatite2},{R.drawable.psilver2v},{R.drawable.psmeraldo2},{R.drawable.pgold2},{R.drawable.ptanzanite2v},{R.drawable.prubino2},{R.drawable.pmalachite2v},{R.drawable.pacqua2},{R.drawable.pametista2v},{R.drawable.pdiamond2}};
	private final int[][]							ir_Event3		= {{R.drawable.pjade3 },{R.drawable.ptiger3 },{R.drawable.pkrypto3 },{R.drawable.papatite3},{R.drawable.psilver3},{R.drawable.psmeraldo3},{R.drawable.pgold3},{R.drawable.ptanzanite3},{R.drawable.prubino3},{R.drawable.pmalachite3},{R.drawable.pacqua3},{R.drawable.pametista3},{R.drawable.pdiamond3}};
	private final int[][]							ir_Event3V		= {{R.drawable.pjade3v },{R.drawable.ptiger3v },{R.drawable.pkrypto3v },{R.drawable.papatite3},{R.drawable.psilver3v},{R.drawable.psmeraldo3},{R.drawable.pgold3},{R.drawable.ptanzanite3v},{R.drawable.prubino3},{R.drawable.pmalachite3v},{R.drawable.pacqua3v},{R.drawable.pametista3v},{R.drawable.pdiamond3}};
	private final int[]								ir_Evenpl		= {R.drawable.pplayer1,R.drawable.pplayer2,R.drawable.pplayer3,R.drawable.pplayer4,R.drawable.pplayer5,R.drawable.pplayer6,R.drawable.pplayer7,R.drawable.pplayer8,R.drawable.pplayer9,R.drawable.pplayer10,R.drawable.pplayer11,R.drawable.pplayer12,R.drawable.pplayer14};
	private final int[]								ir_EvenBgr		= {R.drawable.bgjade_mid,R.drawable.bgtiger_mid,R.drawable.bgcomics_mid,R.drawable.bgquarto_mid,R.drawable.bgbox2,R.drawable.bgemerald_mid,R.drawable.bggold_mid,R.drawable.bgtanzanite_mid,R.drawable.bgvulcano_mid,R.drawable.bgmalachite_mid,R.drawable.bgwinday_mid,R.drawable.bgwinsunset_mid,R.drawable.bgwinnight_mid};
	private final int[]								ir_EvenUpperBgr	= {R.drawable.bgjade_top,R.drawable.bgtiger_top,R.drawable.bgcomics_top,R.drawable.bgquarto_top,R.drawable.bgbox1_top,R.drawable.bgemerald_top,R.drawable.bggold_top,R.drawable.bgtanzanite_top,R.drawable.bgvulcano_top,R.drawable.bgmalachite_top,R.drawable.bgwinday_top,R.drawable.bgwinsunset_top,R.drawable.bgwinnight_top};
	private final int[]								ir_EvenLowerBgr	= {R.drawable.bgjade_bot,R.drawable.bgtiger_bot,R.drawable.bgcomics_bot,R.drawable.bgquarto_bot,R.drawable.bgbox1_bot,R.drawable.bgemerald_bot,R.drawable.bggold_bot,R.drawable.bgtanzanite_bot,R.drawable.bgvulcano_bot,R.drawable.bgmalachite_bot,R.drawable.bgwinday_bot,R.drawable.bgwinsunset_bot,R.drawable.bgwinnight_bot};

	/**
	 * Holds scaled bitmaps keyed by resource id followed by orientation; for example, id 42 drawn
	 * vertically is stored under "42false". The key carries no size, so a bitmap cached for one
	 * cellDim is returned for any other cellDim until emptyCache clears the map.
	 */
	private HashMap<String, Bitmap>					hm				= new HashMap<String, Bitmap>();

	/**
	 * One record per skin, indexed by the skin argument of every lookup. Only indexes 0 to 12 are
	 * filled by the constructor, so skin must lie in that range.
	 */
	private SkinImageResources[]					ir				= new SkinImageResources[Constants.N_SKINS];

	/**
	 * Holds the resource ids chosen for one skin: four tile arrays per parity (two- and
	 * three-cell, horizontal and vertical), plus single ids for the player and for the middle,
	 * upper and lower backgrounds. It stores what the constructor sets and does nothing else.
	 */
	private class SkinImageResources
	{
		public int[]	tipi2Even;
		public int[]	tipi2EvenV;
		public int[]	tipi3Even;
		public int[]	tipi3EvenV;

		public int[]	tipi2Odd;
		public int[]	tipi2OddV;
		public int[]	tipi3Odd;
		public int[]	tipi3OddV;

		public int		playerOdd;

		public int		playerEven;

		public int		backgroundOdd;

		public int		backgroundEven;

		public int[] getTipi2Odd()
		{
			return tipi2Odd;
		}

		public int[] getTipi2OddV()
		{
			return tipi2OddV;
		}
		
		public void setTipi2Odd(int[] tipi2Odd)
		{
			this.tipi2Odd = tipi2Odd;
		}

		public void setTipi2OddV(int[] tipi2OddV)
		{
			this.tipi2OddV = tipi2OddV;
		}
		
		public int[] getTipi3Odd()
		{
			return tipi3Odd;
		}
		
		public int[] getTipi3OddV()
		{
			return tipi3OddV;
		}
		
		public void setTipi3Odd(int[] tipi3Odd)
		{
			this.tipi3Odd = tipi3Odd;
		}

		public void setTipi3OddV(int[] tipi3OddV)
		{
			this.tipi3OddV = tipi3OddV;
		}
		
		public int[] getTipi2Even()
		{
			return tipi2Even;
		}

		public int[] getTipi2EvenV()
		{
			return tipi2EvenV;
		}
		
		public void setTipi2Even(int[] tipi2Even)
		{
			this.tipi2Even = tipi2Even;
		}

		public void setTipi2EvenV(int[] tipi2EvenV)
		{
			this.tipi2EvenV = tipi2EvenV;
		}
		
		public int[] getTipi3Even()
		{
			return tipi3Even;
		}

		public int[] getTipi3EvenV()
		{
			return tipi3EvenV;
		}
		
		public void setTipi3Even(int[] tipi3Even)
		{
			this.tipi3Even = tipi3Even;
		}

		public void setTipi3EvenV(int[] tipi3EvenV)
		{
			this.tipi3EvenV = tipi3EvenV;
		}

		public int getPlayerOdd()
		{
			return playerOdd;
		}

		public void setPlayerOdd(int playerOdd)
		{
			this.playerOdd = playerOdd;
		}

		public int getPlayerEven()
		{
			return playerEven;
		}

		public void setPlayerEven(int playerEven)
		{
			this.playerEven = playerEven;
		}

		public int getBackgroundOdd()
		{
			return backgroundOdd;
		}

		public void setBackgroundOdd(int backgroundOdd)
		{
			this.backgroundOdd = backgroundOdd;
		}

		public int getBackgroundEven()
		{
			return backgroundEven;
		}

		public void setBackgroundEven(int backgroundEven)
		{
			this.backgroundEven = backgroundEven;
		}
		
		
		
		
		//upper
		
		
		public int getUpperBackgroundOdd()
		{
			return upperBackgroundOdd;
		}

		public void setUpperBackgroundOdd(int upperBackgroundOdd)
		{
			this.upperBackgroundOdd = upperBackgroundOdd;
		}

		public int getUpperBackgroundEven()
		{
			return upperBackgroundEven;
		}

		public void setUpperBackgroundEven(int upperBackgroundEven)
		{
			this.upperBackgroundEven = upperBackgroundEven;
		}
		
		public int getLowerBackgroundOdd()
		{
			return lowerBackgroundOdd;
		}

		public void setLowerBackgroundOdd(int lowerBackgroundOdd)
		{
			this.lowerBackgroundOdd = lowerBackgroundOdd;
		}

		public int getLowerBackgroundEven()
		{
			return lowerBackgroundEven;
		}

		public void setLowerBackgroundEven(int lowerBackgroundEven)
		{
			this.lowerBackgroundEven = lowerBackgroundEven;
		}
		
		/**
		 * Declared after the accessors, which Java allows. Like the other ids, these stay 0 until
		 * the constructor calls the matching setter.
		 */
		public int		upperBackgroundOdd;

		public int		upperBackgroundEven;
		
		public int		lowerBackgroundOdd;
		
		public int		lowerBackgroundEven;
		
	}

	/**
	 * Private, so the only instance is the one the holder class creates. Every record must be
	 * allocated before the setters run, because each setter call dereferences ir[i]. The setters
	 * then store entry i of each Even and Odd table into skin i, keeping references to the inner
	 * tile arrays rather than copies.
	 */
	private ImageResourceManager()
	{
		ir[0] = new SkinImageResources();
		ir[1] = new SkinImageResources();
		ir[2] = new SkinImageResources();
		ir[3] = new SkinImageResources();
		ir[4] = new SkinImageResources();
		ir[5] = new SkinImageResources();
		ir[6] = new SkinImageResources();
		ir[7] = new SkinImageResources();
		ir[8] = new SkinImageResources();
		ir[9] = new SkinImageResources();
		ir[10] = new SkinImageResources();
		ir[11] = new SkinImageResources();
		ir[12] = new SkinImageResources();



		ir[0].setBackgroundEven(ir_EvenBgr[0]);
		ir[1].setBackgroundEven(ir_EvenBgr[1]);
		ir[2].setBackgroundEven(ir_EvenBgr[2]);
		ir[3].setBackgroundEven(ir_EvenBgr[3]);
		ir[4].setBackgroundEven(ir_EvenBgr[4]);
		ir[5].setBackgroundEven(ir_EvenBgr[5]);
		ir[6].setBackgroundEven(ir_EvenBgr[6]);
		ir[7].setBackgroundEven(ir_EvenBgr[7]);
		ir[8].setBackgroundEven(ir_EvenBgr[8]);
		ir[9].setBackgroundEven(ir_EvenBgr[9]);
		ir[10].setBackgroundEven(ir_EvenBgr[10]);
		ir[11].setBackgroundEven(ir_EvenBgr[11]);
		ir[12].setBackgroundEven(ir_EvenBgr[12]);

		ir[0].setBackgroundOdd(ir_OddBgr[0]);
		ir[1].setBackgroundOdd(ir_OddBgr[1]);
		ir[2].setBackgroundOdd(ir_OddBgr[2]);
		ir[3].setBackgroundOdd(ir_OddBgr[3]);
		ir[4].setBackgroundOdd(ir_OddBgr[4]);
		ir[5].setBackgroundOdd(ir_OddBgr[5]);
		ir[6].setBackgroundOdd(ir_OddBgr[6]);
		ir[7].setBackgroundOdd(ir_OddBgr[7]);
		ir[8].setBackgroundOdd(ir_OddBgr[8]);
		ir[9].setBackgroundOdd(ir_OddBgr[9]);
		ir[10].setBackgroundOdd(ir_OddBgr[10]);
		ir[11].setBackgroundOdd(ir_OddBgr[11]);
		ir[12].setBackgroundOdd(ir_OddBgr[12]);

		ir[0].setPlayerEven(ir_Evenpl[0]);
		ir[1].setPlayerEven(ir_Evenpl[1]);
		ir[2].setPlayerEven(ir_Evenpl[2]);
		ir[3].setPlayerEven(ir_Evenpl[3]);
		ir[4].setPlayerEven(ir_Evenpl[4]);
		ir[5].setPlayerEven(ir_Evenpl[5]);
		ir[6].setPlayerEven(ir_Evenpl[6]);
		ir[7].setPlayerEven(ir_Evenpl[7]);
		ir[8].setPlayerEven(ir_Evenpl[8]);
		ir[9].setPlayerEven(ir_Evenpl[9]);
		ir[10].setPlayerEven(ir_Evenpl[10]);
		ir[11].setPlayerEven(ir_Evenpl[11]);
		ir[12].setPlayerEven(ir_Evenpl[12]);

		ir[0].setPlayerOdd(ir_Oddpl[0]);
		ir[1].setPlayerOdd(ir_Oddpl[1]);
		ir[2].setPlayerOdd(ir_Oddpl[2]);
		ir[3].setPlayerOdd(ir_Oddpl[3]);
		ir[4].setPlayerOdd(ir_Oddpl[4]);
		ir[5].setPlayerOdd(ir_Oddpl[5]);
		ir[6].setPlayerOdd(ir_Oddpl[6]);
		ir[7].setPlayerOdd(ir_Oddpl[7]);
		ir[8].setPlayerOdd(ir_Oddpl[8]);
		ir[9].setPlayerOdd(ir_Oddpl[9]);
		ir[10].setPlayerOdd(ir_Oddpl[10]);
		ir[11].setPlayerOdd(ir_Oddpl[11]);
		ir[12].setPlayerOdd(ir_Oddpl[12]);

		ir[0].setTipi2Even(ir_Event2[0]);
		ir[1].setTipi2Even(ir_Event2[1]);
		ir[2].setTipi2Even(ir_Event2[2]);
		ir[3].setTipi2Even(ir_Event2[3]);
		ir[4].setTipi2Even(ir_Event2[4]);
		ir[5].setTipi2Even(ir_Event2[5]);
		ir[6].setTipi2Even(ir_Event2[6]);
		ir[7].setTipi2Even(ir_Event2[7]);
		ir[8].setTipi2Even(ir_Event2[8]);
		ir[9].setTipi2Even(ir_Event2[9]);
		ir[10].setTipi2Even(ir_Event2[10]);
		ir[11].setTipi2Even(ir_Event2[11]);
		ir[12].setTipi2Even(ir_Event2[12]);

		ir[0].setTipi2Odd(ir_Oddt2[0]);
		ir[1].setTipi2Odd(ir_Oddt2[1]);
		ir[2].setTipi2Odd(ir_Oddt2[2]);
		ir[3].setTipi2Odd(ir_Oddt2[3]);
		ir[4].setTipi2Odd(ir_Oddt2[4]);
		ir[5].setTipi2Odd(ir_Oddt2[5]);
		ir[6].setTipi2Odd(ir_Oddt2[6]);
		ir[7].setTipi2Odd(ir_Oddt2[7]);
		ir[8].setTipi2Odd(ir_Oddt2[8]);
		ir[9].setTipi2Odd(ir_Oddt2[9]);
		ir[10].setTipi2Odd(ir_Oddt2[10]);
		ir[11].setTipi2Odd(ir_Oddt2[11]);
		ir[12].setTipi2Odd(ir_Oddt2[12]);
		
		ir[0].setTipi2EvenV(ir_Event2V[0]);
		ir[1].setTipi2EvenV(ir_Event2V[1]);
		ir[2].setTipi2EvenV(ir_Event2V[2]);
		ir[3].setTipi2EvenV(ir_Event2V[3]);
		ir[4].setTipi2EvenV(ir_Event2V[4]);
		ir[5].setTipi2EvenV(ir_Event2V[5]);
		ir[6].setTipi2EvenV(ir_Event2V[6]);
		ir[7].setTipi2EvenV(ir_Event2V[7]);
		ir[8].setTipi2EvenV(ir_Event2V[8]);
		ir[9].setTipi2EvenV(ir_Event2V[9]);
		ir[10].setTipi2EvenV(ir_Event2V[10]);
		ir[11].setTipi2EvenV(ir_Event2V[11]);
		ir[12].setTipi2EvenV(ir_Event2V[12]);
		
		ir[0].setTipi2OddV(ir_Oddt2V[0]);
		ir[1].setTipi2OddV(ir_Oddt2V[1]);
		ir[2].setTipi2OddV(ir_Oddt2V[2]);
		ir[3].setTipi2OddV(ir_Oddt2V[3]);
		ir[4].setTipi2OddV(ir_Oddt2V[4]);
		ir[5].setTipi2OddV(ir_Oddt2V[5]);
		ir[6].setTipi2OddV(ir_Oddt2V[6]);
		ir[7].setTipi2OddV(ir_Oddt2V[7]);
		ir[8].setTipi2OddV(ir_Oddt2V[8]);
		ir[9].setTipi2OddV(ir_Oddt2V[9]);
		ir[10].setTipi2OddV(ir_Oddt2V[10]);
		ir[11].setTipi2OddV(ir_Oddt2V[11]);
		ir[12].setTipi2OddV(ir_Oddt2V[12]);

		ir[0].setTipi3Even(ir_Event3[0]);
		ir[1].setTipi3Even(ir_Event3[1]);
		ir[2].setTipi3Even(ir_Event3[2]);
		ir[3].setTipi3Even(ir_Event3[3]);
		ir[4].setTipi3Even(ir_Event3[4]);
		ir[5].setTipi3Even(ir_Event3[5]);
		ir[6].setTipi3Even(ir_Event3[6]);
		ir[7].setTipi3Even(ir_Event3[7]);
		ir[8].setTipi3Even(ir_Event3[8]);
		ir[9].setTipi3Even(ir_Event3[9]);
		ir[10].setTipi3Even(ir_Event3[10]);
		ir[11].setTipi3Even(ir_Event3[11]);
		ir[12].setTipi3Even(ir_Event3[12]);

		ir[0].setTipi3Odd(ir_Oddt3[0]);
		ir[1].setTipi3Odd(ir_Oddt3[1]);
		ir[2].setTipi3Odd(ir_Oddt3[2]);
		ir[3].setTipi3Odd(ir_Oddt3[3]);
		ir[4].setTipi3Odd(ir_Oddt3[4]);
		ir[5].setTipi3Odd(ir_Oddt3[5]);
		ir[6].setTipi3Odd(ir_Oddt3[6]);
		ir[7].setTipi3Odd(ir_Oddt3[7]);
		ir[8].setTipi3Odd(ir_Oddt3[8]);
		ir[9].setTipi3Odd(ir_Oddt3[9]);
		ir[10].setTipi3Odd(ir_Oddt3[10]);
		ir[11].setTipi3Odd(ir_Oddt3[11]);
		ir[12].setTipi3Odd(ir_Oddt3[12]);
		
		ir[0].setTipi3EvenV(ir_Event3V[0]);
		ir[1].setTipi3EvenV(ir_Event3V[1]);
		ir[2].setTipi3EvenV(ir_Event3V[2]);
		ir[3].setTipi3EvenV(ir_Event3V[3]);
		ir[4].setTipi3EvenV(ir_Event3V[4]);
		ir[5].setTipi3EvenV(ir_Event3V[5]);
		ir[6].setTipi3EvenV(ir_Event3V[6]);
		ir[7].setTipi3EvenV(ir_Event3V[7]);
		ir[8].setTipi3EvenV(ir_Event3V[8]);
		ir[9].setTipi3EvenV(ir_Event3V[9]);
		ir[10].setTipi3EvenV(ir_Event3V[10]);
		ir[11].setTipi3EvenV(ir_Event3V[11]);
		ir[12].setTipi3EvenV(ir_Event3V[12]);
		
		ir[0].setTipi3OddV(ir_Oddt3V[0]);
		ir[1].setTipi3OddV(ir_Oddt3V[1]);
		ir[2].setTipi3OddV(ir_Oddt3V[2]);
		ir[3].setTipi3OddV(ir_Oddt3V[3]);
		ir[4].setTipi3OddV(ir_Oddt3V[4]);
		ir[5].setTipi3OddV(ir_Oddt3V[5]);
		ir[6].setTipi3OddV(ir_Oddt3V[6]);
		ir[7].setTipi3OddV(ir_Oddt3V[7]);
		ir[8].setTipi3OddV(ir_Oddt3V[8]);
		ir[9].setTipi3OddV(ir_Oddt3V[9]);
		ir[10].setTipi3OddV(ir_Oddt3V[10]);
		ir[11].setTipi3OddV(ir_Oddt3V[11]);
		ir[12].setTipi3OddV(ir_Oddt3V[12]);

		
		// The upper and lower background ids are only handed out as ids by getUpperBackgrundImage
		// and getLowerBackgrundImage; this class never decodes them.
		ir[0].setUpperBackgroundEven(ir_EvenUpperBgr[0]);
		ir[1].setUpperBackgroundEven(ir_EvenUpperBgr[1]);
		ir[2].setUpperBackgroundEven(ir_EvenUpperBgr[2]);
		ir[3].setUpperBackgroundEven(ir_EvenUpperBgr[3]);
		ir[4].setUpperBackgroundEven(ir_EvenUpperBgr[4]);
		ir[5].setUpperBackgroundEven(ir_EvenUpperBgr[5]);
		ir[6].setUpperBackgroundEven(ir_EvenUpperBgr[6]);
		ir[7].setUpperBackgroundEven(ir_EvenUpperBgr[7]);
		ir[8].setUpperBackgroundEven(ir_EvenUpperBgr[8]);
		ir[9].setUpperBackgroundEven(ir_EvenUpperBgr[9]);
		ir[10].setUpperBackgroundEven(ir_EvenUpperBgr[10]);
		ir[11].setUpperBackgroundEven(ir_EvenUpperBgr[11]);
		ir[12].setUpperBackgroundEven(ir_EvenUpperBgr[12]);

		ir[0].setUpperBackgroundOdd(ir_OddUpperBgr[0]);
		ir[1].setUpperBackgroundOdd(ir_OddUpperBgr[1]);
		ir[2].setUpperBackgroundOdd(ir_OddUpperBgr[2]);
		ir[3].setUpperBackgroundOdd(ir_OddUpperBgr[3]);
		ir[4].setUpperBackgroundOdd(ir_OddUpperBgr[4]);
		ir[5].setUpperBackgroundOdd(ir_OddUpperBgr[5]);
		ir[6].setUpperBackgroundOdd(ir_OddUpperBgr[6]);
		ir[7].setUpperBackgroundOdd(ir_OddUpperBgr[7]);
		ir[8].setUpperBackgroundOdd(ir_OddUpperBgr[8]);
		ir[9].setUpperBackgroundOdd(ir_OddUpperBgr[9]);
		ir[10].setUpperBackgroundOdd(ir_OddUpperBgr[10]);
		ir[11].setUpperBackgroundOdd(ir_OddUpperBgr[11]);
		ir[12].setUpperBackgroundOdd(ir_OddUpperBgr[12]);
		
		
		ir[0].setLowerBackgroundEven(ir_EvenLowerBgr[0]);
		ir[1].setLowerBackgroundEven(ir_EvenLowerBgr[1]);
		ir[2].setLowerBackgroundEven(ir_EvenLowerBgr[2]);
		ir[3].setLowerBackgroundEven(ir_EvenLowerBgr[3]);
		ir[4].setLowerBackgroundEven(ir_EvenLowerBgr[4]);
		ir[5].setLowerBackgroundEven(ir_EvenLowerBgr[5]);
		ir[6].setLowerBackgroundEven(ir_EvenLowerBgr[6]);
		ir[7].setLowerBackgroundEven(ir_EvenLowerBgr[7]);
		ir[8].setLowerBackgroundEven(ir_EvenLowerBgr[8]);
		ir[9].setLowerBackgroundEven(ir_EvenLowerBgr[9]);
		ir[10].setLowerBackgroundEven(ir_EvenLowerBgr[10]);
		ir[11].setLowerBackgroundEven(ir_EvenLowerBgr[11]);
		ir[12].setLowerBackgroundEven(ir_EvenLowerBgr[12]);

		ir[0].setLowerBackgroundOdd(ir_OddLowerBgr[0]);
		ir[1].setLowerBackgroundOdd(ir_OddLowerBgr[1]);
		ir[2].setLowerBackgroundOdd(ir_OddLowerBgr[2]);
		ir[3].setLowerBackgroundOdd(ir_OddLowerBgr[3]);
		ir[4].setLowerBackgroundOdd(ir_OddLowerBgr[4]);
		ir[5].setLowerBackgroundOdd(ir_OddLowerBgr[5]);
		ir[6].setLowerBackgroundOdd(ir_OddLowerBgr[6]);
		ir[7].setLowerBackgroundOdd(ir_OddLowerBgr[7]);
		ir[8].setLowerBackgroundOdd(ir_OddLowerBgr[8]);
		ir[9].setLowerBackgroundOdd(ir_OddLowerBgr[9]);
		ir[10].setLowerBackgroundOdd(ir_OddLowerBgr[10]);
		ir[11].setLowerBackgroundOdd(ir_OddLowerBgr[11]);
		ir[12].setLowerBackgroundOdd(ir_OddLowerBgr[12]);
		
		
		
		
		
	}

	/**
	 * Drops the cache's references to every scaled bitmap and asks the VM to collect. Bitmaps
	 * already returned stay alive while callers hold them, and the next getImage call decodes
	 * again at whatever cellDim it is given.
	 */
	public void emptyCache()
	{
		hm.clear();
		System.gc(); 
	}
	
	/**
	 * Returns the bitmap for one piece, sized from cellDim. Player pieces are two cells wide;
	 * other pieces are two cells wide when isTwoDim and three otherwise, and every piece is one
	 * cell high before rotation. tipo selects an element of the chosen tile array, so it must
	 * satisfy 0 <= tipo < 1 to keep the index inside it.
	 */
	public Bitmap getImage(int cellDim, int skin, int level, double tipo, boolean isTwoDim, boolean isHorizontal, boolean isPlayer)
	{
		// The parity test also holds for negative levels: -3 % 2 is -1, which is not 0, so -3
		// counts as odd.
		boolean isOdd = (level % 2 != 0);
		SkinImageResources irTmp = ir[skin];
		int imageIndex;
		int cellWidthMultiplier;
		int cellHeightMultiplier = 1;
		
		// Player pieces ignore isTwoDim and tipo and always take the skin's single player id.
		// isHorizontal still decides rotation and forms part of the cache key.
		if (isPlayer)
		{
			cellWidthMultiplier = 2;
			if (isOdd)
			{
				imageIndex = irTmp.getPlayerOdd();
			}
			else
			{
				imageIndex = irTmp.getPlayerEven();
			}
		}
		else
		{
			int[] tipiImages;
			if (isTwoDim)
			{
				cellWidthMultiplier  = 2;
				if (isOdd)
				{
					
					if (isHorizontal)
					{
						tipiImages = irTmp.getTipi2Odd();
					}
					else
					{
						tipiImages = irTmp.getTipi2OddV();
					}
				}
				else
				{
					
					if (isHorizontal)
					{
						tipiImages = irTmp.getTipi2Even();
					}
					else
					{
						tipiImages = irTmp.getTipi2EvenV();
					}
				}
			}
			else
			{
				cellWidthMultiplier  = 3;
				if (isOdd)
				{
					
					if (isHorizontal)
					{
						tipiImages = irTmp.getTipi3Odd();
					}
					else
					{
						tipiImages = irTmp.getTipi3OddV();
					}
				}
				else
				{
					
					if (isHorizontal)
					{
						tipiImages = irTmp.getTipi3Even();
					}
					else
					{
						tipiImages = irTmp.getTipi3EvenV();
					}
				}
			}
			// The index is floor(length * tipo). With the one-element arrays in the tables, any
			// tipo from 0 up to but not including 1 gives 0; for example, tipo 0.75 gives
			// floor(0.75) = 0. With a four-element array, 0.75 would give floor(3.0) = 3.
			imageIndex = tipiImages[(int)Math.floor(tipiImages.length*tipo)];
		}
		
		// The key depends only on imageIndex and isHorizontal, not on cellDim or on whether the
		// piece is a player; the hit check and the lookup build the same string.
		if (hm.containsKey(String.valueOf(imageIndex) + String.valueOf(isHorizontal)) )
		{
			return hm.get(String.valueOf(imageIndex) + String.valueOf(isHorizontal));
		}
		else
		{
			// Created lazily and shared with getBackgroundImage. inPurgeable and the reused
			// inTempStorage buffer apply to every later decode.
			if (opt == null)
			{
				opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inTempStorage = new byte[16 * 1024];
			}

			// Decodes the full-size drawable each time a key is missing. The context must already
			// be set through getInstance(Context), or this dereference fails.
			Bitmap b = BitmapFactory.decodeResource(context.getResources(), imageIndex, opt);
			// Scales to the piece's horizontal shape with 4 pixels taken off each side. For
			// example, cellDim 40 with a three-cell piece gives 3*40-4 = 116 by 1*40-4 = 36;
			// filtering is on for a smoother resize.
			Bitmap bTmp = Bitmap.createScaledBitmap(b, (cellWidthMultiplier*cellDim)  - 4, (cellHeightMultiplier*cellDim) - 4, true);
			// A vertical piece is the horizontal bitmap turned 90 degrees counter-clockwise, so
			// the 116 by 36 example becomes 36 by 116.
			if (!isHorizontal)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(-90);
				// The source rectangle covers the whole scaled bitmap. createBitmap applies the
				// rotation and returns a new bitmap with width and height swapped.
				bTmp = Bitmap.createBitmap(bTmp, 0, 0, (cellWidthMultiplier*cellDim) - 4,(cellHeightMultiplier*cellDim)  - 4, matrix, true); 	
			}
			// Only the final, possibly rotated, bitmap is cached, so later calls with the same id
			// and orientation skip decoding, scaling and rotation.
			hm.put(String.valueOf(imageIndex) + String.valueOf(isHorizontal), bTmp);
			return bTmp;
		}
	}

	/**
	 * Decodes the middle background for the skin and level parity and scales it to a square whose
	 * side is the canvas width, so its height is also c.getWidth(). Nothing is cached: each call
	 * decodes again and hands the caller a bitmap of its own.
	 */
	public Bitmap getBackgroundImage(Canvas c, int skin, int level)
	{
		if (opt == null)
		{
			opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			opt.inTempStorage = new byte[16 * 1024];
		}

		// Uses the same parity rule as getImage: an odd level picks backgroundOdd, and an even
		// one, including 0, picks backgroundEven.
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), ((level % 2 != 0) ? ir[skin].getBackgroundOdd() : ir[skin].getBackgroundEven()), opt);
		Bitmap scaled = Bitmap.createScaledBitmap(b, c.getWidth(), c.getWidth(), true);
		// The full-size decode is released right after scaling, because only the scaled copy is
		// returned; a decode already at that size is returned itself and kept.
		if (scaled != b)
			b.recycle();

		return scaled;
	}
	
	/**
	 * Returns a drawable resource id rather than a bitmap and leaves decoding to the caller. Odd
	 * levels take the odd upper id and even levels the even one.
	 */
	public int getUpperBackgrundImage(int skin, int level)
	{
		return (level % 2 != 0) ? ir[skin].getUpperBackgroundOdd() : ir[skin].getUpperBackgroundEven();
	}
	
	/**
	 * Makes the same parity choice as the upper variant but returns the lower background id.
	 */
	public int getLowerBackgrundImage(int skin, int level)
	{
		return (level % 2 != 0) ? ir[skin].getLowerBackgroundOdd() : ir[skin].getLowerBackgroundEven();
	}
	
	/**
	 * The JVM initializes this holder, and so runs the private constructor, on the first
	 * getInstance call. Class initialization happens only once, even with several threads.
	 */
	private static class ImageResourceManagerHolder
	{
		private static final ImageResourceManager	INSTANCE	= new ImageResourceManager();
	}

	public static ImageResourceManager getInstance()
	{
		return ImageResourceManagerHolder.INSTANCE;
	}
	
	
	/**
	 * Overwrites the shared context on every call, so later decodes use the most recent caller's
	 * Context. getInstance() without arguments leaves the context as it was.
	 */
	public static ImageResourceManager getInstance(Context context)
	{
		ImageResourceManager cm = ImageResourceManagerHolder.INSTANCE;
		cm.context = context;
		return cm;
	}
}
