/*
 * Bundles one render target: its bitmap, the canvas drawing into it and the tile it covers, with
 * the tile transform and its inverse that POILayer uses to map the bitmap onto the current view.
 */
package com.beltavio.android.lbs.views.layers.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class RenderFrame
{
	public final long createdAt = System.currentTimeMillis();
	public final Bitmap bitmap;
	public final RenderTile tile;
	public final Canvas canvas;
	public final Matrix matrix;
	public final Matrix inverseMatrix;
	public RenderFrame(Bitmap bitmap, Canvas canvas, RenderTile tile)
    {
        super();
        this.canvas = canvas;
        this.bitmap = bitmap;
        this.tile = tile;
        if (tile != null)
        {
        	this.matrix = tile.transform;
        	this.inverseMatrix = new Matrix();
        	// If tile.transform cannot be inverted, inverseMatrix stays the identity.
        	this.matrix.invert(inverseMatrix);
        } else
        {
        	this.matrix = null;
        	this.inverseMatrix = null;
        }
    }
	public RenderFrame(Canvas canvas)
	{
		this(null, canvas, null);
	}

}
