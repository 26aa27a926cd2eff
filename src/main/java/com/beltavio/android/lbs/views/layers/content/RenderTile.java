package com.beltavio.android.lbs.views.layers.content;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RenderTile
{
	public static final Bitmap.Config TILE_CONFIG = Bitmap.Config.ARGB_4444;
	private static final float MIN_SCALE = .3f;
	private static final float MAX_SCALE = .3f;
	private static final String TAG = RenderTile.class.getSimpleName();
	private static final boolean DEBUG_ENABLED = false;
	
	/**
	 * 10 MiB, i.e. 10 * 2^20 = 10,485,760 bytes, kept free after the tile buffers.
	 */
	private static final long MEMORY_RESERVE = 10L * (long) Math.pow(2, 20);
	private float scale = 0f;
	public final Matrix startMatrix;
	public final Matrix endMatrix;
	public final int height;
	public final int width;
	public final Matrix transform;
	public final Matrix inverseTransform;

	public RenderTile(int w, int h, Matrix start, Matrix end, int numBuffers)
	{
		this(w, h, start, end, false, numBuffers);
	}

	public RenderTile(int w, int h, Matrix start, Matrix end, boolean checkMemory, int numBuffers)
	{
		startMatrix = start;
		endMatrix = end;

		// Calculate scale factor and width/height
		float acceptedScale = 0f;
		int xMove = 0, yMove = 0,
			tileHeight = h, tileWidth = w, tmpXMove = 0, tmpYMove = 0, tmpTileHeight = 0, tmpTileWidth = 0;
		if (checkMemory)
		{
			
			/**
			 * Memory check, determine available memory (for the creation of a new
			 * tile) and calculate the largest possible tile that will fit into
			 * memory. That includes tiles larger (show more area of the map) to
			 * take a quick look at the surrounding POIs and their superior
			 * POIs.
			 */

			int bitDepth = 4;
			// Bytes per pixel, used for the memory estimate: 2 for 16-bit configs, 4 otherwise.
			if (TILE_CONFIG == Bitmap.Config.ARGB_4444 || TILE_CONFIG == Bitmap.Config.RGB_565)
			{
				bitDepth = 2;
			} else if (TILE_CONFIG == Bitmap.Config.ARGB_8888)
			{
				bitDepth = 4;
			}
			long mem = Runtime.getRuntime().freeMemory();
			do
			{
				// A candidate is accepted only on the next pass, after the loop condition has
				// checked that it fits in memory.
				if (scale >= MIN_SCALE)
				{
					acceptedScale = scale;
					xMove = tmpXMove;
					yMove = tmpYMove;
					tileHeight = tmpTileHeight;
					tileWidth = tmpTileWidth;
				}
				// Float steps of 0.1 may land just below 0.3, so the exact number of steps depends
				// on rounding.
				scale = (float) (scale + 0.1);
				tmpXMove = (int) (scale * w);
				tmpYMove = (int) (scale * h);
				tmpTileWidth = tmpXMove + w + tmpXMove;
				tmpTileHeight = tmpYMove + h + tmpYMove;
			} while (mem - (numBuffers * tmpTileWidth * tmpTileHeight * bitDepth) > MEMORY_RESERVE && scale <= MAX_SCALE);
		}
		// Without the memory check, or when nothing fits, the tile keeps w and h with no margin.
		scale = acceptedScale;
		height = tileHeight;
		width = tileWidth;
		transform = new Matrix(startMatrix);
		// Shifts content by the margin so the start view sits in the middle of the larger tile.
		transform.postTranslate(xMove, yMove);
		inverseTransform = new Matrix(endMatrix);
		inverseTransform.postTranslate(xMove, yMove);
	}

	@Override
	public boolean equals(Object object)
	{
		if (object == null || !(object instanceof RenderTile)) return false;
		// Equality is by transform alone; hashCode is not overridden to match.
		return ((RenderTile) object).transform.equals(transform);
	}
}
